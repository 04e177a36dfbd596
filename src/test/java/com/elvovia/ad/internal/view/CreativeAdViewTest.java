/*
 * Checks CreativeAdView under Robolectric in three ways: the measured size reaches the creative
 * child's layout params, viewability items follow attach and detach, and touches reach the
 * DetectTouchUtils stub. setUp builds a fresh view for each test over the shared adInstance. Each
 * test that needs items adds them through item() before it attaches the view.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elvovia.ad.AdController;
import com.elvovia.ad.internal.ViewabilityItem;
import com.elvovia.ad.internal.ad.AdCreative;
import com.elvovia.ad.internal.cache.ResourceCache;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;
import com.elvovia.ad.internal.viewability.ViewabilityTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CreativeAdViewTest {
    /**
     * The same instance is passed to the view in setUp, so items that item() adds sit on the
     * instance the view holds.
     */
    private final AdInstance adInstance = new AdInstance();
    private Activity activity;
    private CreativeAdView adView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdContext adContext = new AdContext();
        adContext.resourceCache = new ResourceCache();
        adView = new CreativeAdView(activity, adContext, new AdController(), adInstance, new AdCreative());
    }

    /**
     * Needs adView, so it can only run after setUp; the tracker watches adView, and the enabled
     * flag is the one thing the attachment test varies between items.
     */
    private ViewabilityItem item(boolean enabled) {
        ViewabilityItem item = new ViewabilityItem();
        item.enabled = enabled;
        item.tracker = new ViewabilityTracker(adView);
        adInstance.viewabilityItems.add(item);
        return item;
    }

    @Test
    public void contentChildrenTakeTheMeasuredSize() {
        // Width is EXACTLY 300 and height AT_MOST 200; the test expects both bounds to become
        // plain pixel sizes, 300 by 200, on the creative child, with contentView holding that same
        // params object.
        adView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) adView.creativeView.getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        assertSame(lp, adView.contentView.childLayoutParams);
    }

    @Test
    public void trackingFollowsAttachmentForEnabledItems() {
        ViewabilityItem enabled = item(true);
        ViewabilityItem disabled = item(false);
        // Attaching through setContentView and idling the main looper lets attach callbacks and
        // posted work finish before the pre-draw pass.
        activity.setContentView(adView);
        shadowOf(Looper.getMainLooper()).idle();
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // Pre-draw listeners are fired by hand so the viewability check runs at a known point.
        observer.dispatchOnPreDraw();
        // Both items count as attached, but only the enabled one's tracker turns visible and the
        // view starts playing.
        assertTrue(enabled.attached && disabled.attached);
        assertTrue(enabled.tracker.visible);
        assertFalse(disabled.tracker.visible);
        assertTrue(adView.playing);

        ((FrameLayout) adView.getParent()).removeView(adView);
        // After removal both attached flags clear and playing stops, yet the enabled tracker still
        // reads visible.
        observer.dispatchOnPreDraw();
        assertFalse(enabled.attached || disabled.attached);
        assertTrue(enabled.tracker.visible);
        assertFalse(adView.playing);
    }

    @Test
    public void touchesAreHandedToDetectTouchUtils() {
        // An ACTION_DOWN at (1, 1); the stub logs the SDK package and the action name, which is
        // what the assertion matches.
        adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("com.elvovia.ad touch ACTION_DOWN", ShadowLog.getLogsForTag("DetectTouchUtils").get(0).msg);
    }
}
