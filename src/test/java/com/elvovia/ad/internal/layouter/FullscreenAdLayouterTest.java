/*
 * Checks FullscreenAdLayouter through its visible effects: the children added to an AdViewGroup,
 * the layout params from createLayoutParams and addButtons, clicks, lifecycle calls and lines in
 * ShadowLog. setUp builds a fresh graph for each test: an instance with two log entries tagged ad0
 * and ad1 and a null globalInfo, a controller whose listener records "position/state" strings, and
 * a FullscreenController linked both ways. The layouter helpers build a new CreativeAdView for
 * each layouter and read the current settings and group fields, so a test changes those before
 * calling them.
 */
package com.elvovia.ad.internal.layouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.AdController;
import com.elvovia.ad.internal.AdEvent;
import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.ViewContext;
import com.elvovia.ad.internal.ad.AdCreative;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenButton;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenContent;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenPosition;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSlot;
import com.elvovia.ad.internal.cache.ResourceCache;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.fullscreen.FullscreenController;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;
import com.elvovia.ad.internal.view.AdViewGroup;
import com.elvovia.ad.internal.view.CreativeAdView;
import com.elvovia.ad.internal.viewability.ViewabilityTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdLayouterTest {
    /**
     * Each onPaused call adds "positionMs/playbackState", such as "500/0".
     */
    private final List<String> paused = new ArrayList<>();
    private final AdInstance adInstance = new AdInstance();
    private final AdContext adContext = new AdContext();
    private final AdController controller = new AdController();
    private final FullscreenController fullscreen = new FullscreenController();
    private final AdSettings settings = new AdSettings();
    private final FullscreenSlot slot = new FullscreenSlot();
    private Activity activity;
    private AdViewGroup group;
    private CreativeAdView adView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new AdViewGroup(activity);
        adInstance.context = activity;
        adInstance.clickUrl = "https://ads.example/click";
        // Two entries let the tests check that a line is written once per entry; their globalInfo
        // stays null, so each line starts with "[null] ".
        for (int i = 0; i < 2; i++) {
            AdLogEntry entry = new AdLogEntry();
            entry.source = "ad" + i;
            adInstance.logEntries.add(entry);
        }
        adContext.resourceCache = new ResourceCache();
        controller.playbackListener = (positionMs, state) -> paused.add(positionMs + "/" + state);
        controller.fullscreenController = fullscreen;
        fullscreen.adController = controller;
        fullscreen.adInstance = adInstance;
        slot.content = new FullscreenContent();
        slot.position = new FullscreenPosition();
        slot.position.portraitWidth = 0.5f;
        slot.position.portraitHeight = 0.25f;
        slot.position.landscapeWidth = 0.25f;
        slot.position.landscapeHeight = 0.5f;
        settings.slot = slot;
    }

    private FullscreenAdLayouter layouter() {
        return layouter(fullscreen);
    }

    private FullscreenAdLayouter layouter(FullscreenController fullscreenController) {
        AdCreative creative = new AdCreative();
        creative.url = "creative.png";
        // A new view on each call, registered as controller.adView, so controller calls reach the
        // latest layouter's view.
        adView = new CreativeAdView(activity, adContext, controller, adInstance, creative);
        controller.adView = adView;
        ViewContext viewContext = new ViewContext();
        viewContext.context = activity;
        // Reads group and settings at call time, so reassigning group before a call gives the new
        // layouter an empty group.
        return new FullscreenAdLayouter(group, activity, viewContext, adInstance, adView, adContext, settings,
                fullscreenController, new ViewabilityTracker(adView), null);
    }

    /**
     * Builds a blue "Install" button slot with the given gravity, lays it out at width 360, and
     * returns the container's first child, or null when none was added.
     */
    private View buttonSlot(String gravity) {
        slot.content.type = "button";
        slot.content.button = new FullscreenButton();
        slot.content.button.text = "Install";
        slot.content.button.textColor = "#FFFFFF";
        slot.content.button.backgroundColor = "#0000FF";
        slot.gravity = gravity;
        FullscreenAdLayouter layouter = layouter();
        layouter.addButtons(360);
        return layouter.container.getChildCount() == 0 ? null : layouter.container.getChildAt(0);
    }

    private static List<String> logged(int level, String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).stream().filter(log -> log.type == level).forEach(log -> messages.add(log.msg));
        return messages;
    }

    @Test
    public void constructorAddsTheContainerAndABackgroundLayerBeneathItOnlyForABackgroundImage() {
        FullscreenAdLayouter layouter = layouter();
        assertEquals(1, group.getChildCount());
        assertSame(layouter.container, group.getChildAt(0));

        // A real 4 by 4 PNG, so BitmapFactory decodes it and a background layer appears.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        adContext.background = png.toByteArray();
        // A fresh group, so the count below covers only the second layouter's views.
        group = new AdViewGroup(activity);
        FullscreenAdLayouter withBackground = layouter();
        assertEquals(2, group.getChildCount());
        // The background layer sits at index 0, beneath the container, and does not take clicks.
        assertTrue(group.getChildAt(0).getBackground() instanceof BitmapDrawable);
        assertFalse(group.getChildAt(0).isClickable());
        assertSame(withBackground.container, group.getChildAt(1));
    }

    @Test
    public void createLayoutParamsFitsTheAspectRatio() {
        FullscreenAdLayouter layouter = layouter();
        // With no displaySettings, the test only requires width plus height to be 0.
        FrameLayout.LayoutParams none = layouter.createLayoutParams(1080, 1920);
        assertEquals(0, none.width + none.height);

        settings.displaySettings = new CustomLayoutConfig();
        settings.displaySettings.width = 16;
        settings.displaySettings.height = 9;
        // 16:9 into 1080 by 1920 is limited by width: width 1080 and height 1080 × 9 / 16 = 607.5,
        // cut to 607, centered.
        FrameLayout.LayoutParams widthLimited = layouter().createLayoutParams(1080, 1920);
        assertEquals(List.of(1080, 607, Gravity.CENTER), List.of(widthLimited.width, widthLimited.height, widthLimited.gravity));

        settings.displaySettings.width = 9;
        settings.displaySettings.height = 16;
        // 9:16 into 1920 by 1080 is limited by height: height 1080 and width 1080 × 9 / 16 = 607.
        FrameLayout.LayoutParams heightLimited = layouter().createLayoutParams(1920, 1080);
        assertEquals(List.of(607, 1080), List.of(heightLimited.width, heightLimited.height));
    }

    @Test
    public void buttonSlotIsSizedPlacedAndOpensTheClickAddress() {
        TextView button = (TextView) buttonSlot("bottom_center");
        assertEquals("Install", button.getText().toString());
        // The color strings #FFFFFF and #0000FF parse to Color.WHITE and Color.BLUE, and the
        // background is a GradientDrawable filled with blue.
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(Color.BLUE, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        // Portrait size at 360: width 360 × 0.5 = 180, and height 45, which equals 180 × 0.25.
        assertEquals(List.of(180, 45, Gravity.BOTTOM | Gravity.CENTER), List.of(lp.width, lp.height, lp.gravity));

        button.performClick();
        assertEquals("https://ads.example/click", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void creativeSlotAfterARotationReplacesTheOldView() {
        // Cached under the creative's address, so the slot's image view gets a drawable.
        adContext.resourceCache.images.put("creative.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        slot.content.type = "creative";
        slot.content.creative = new AdCreative();
        slot.content.creative.url = "creative.png";
        FullscreenAdLayouter layouter = layouter();
        layouter.addButtons(800);
        View first = layouter.container.getChildAt(0);
        // A second addButtons, as after a rotation, must detach the first view and leave exactly
        // one child.
        layouter.addButtons(800);
        assertEquals(1, layouter.container.getChildCount());
        assertNull(first.getParent());
        ImageView creative = (ImageView) layouter.container.getChildAt(0);
        assertTrue(creative.getDrawable() instanceof BitmapDrawable);
        // Landscape size at 800: width 800 × 0.25 = 200, and height 100, which equals 200 × 0.5.
        assertEquals(List.of(200, 100), List.of(creative.getLayoutParams().width, creative.getLayoutParams().height));
    }

    @Test
    public void noViewForASlotWithoutItsData() {
        // Type button with no button object, then type creative with no creative: neither one adds
        // a view.
        slot.content.type = "button";
        FullscreenAdLayouter layouter = layouter();
        layouter.addButtons(360);
        slot.content.type = "creative";
        layouter.addButtons(360);
        assertEquals(0, layouter.container.getChildCount());
    }

    @Test
    public void gravityMapping() {
        // Each name pairs with its expected gravity; sideways is unknown, maps to -1 and gets
        // UNSPECIFIED_GRAVITY.
        String[] names = {"top_left", "middle_left", "bottom_left", "top_center", "center", "bottom_center",
                "top_right", "middle_right", "bottom_right", "sideways"};
        int[] gravities = {Gravity.TOP | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.CENTER, Gravity.CENTER,
                Gravity.BOTTOM | Gravity.CENTER, Gravity.TOP | Gravity.RIGHT, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.RIGHT, FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], gravities[i], ((FrameLayout.LayoutParams) buttonSlot(names[i]).getLayoutParams()).gravity);
        }
    }

    @Test
    public void aThrowingClickIsLoggedToEveryLogEntry() {
        // A null clickUrl makes Uri.parse throw NullPointerException inside onClick; performClick
        // must not throw, and the error is logged once under each entry's tag.
        adInstance.clickUrl = null;
        buttonSlot("center").performClick();
        assertTrue(logged(Log.ERROR, "ad0").get(0).contains("NullPointerException"));
        assertEquals(1, logged(Log.ERROR, "ad1").size());
    }

    @Test
    public void pausePausesTheViewAndTellsTheListenerUntilClosed() {
        FullscreenAdLayouter layouter = layouter();
        // Starts the clock, then ShadowSystemClock.advanceBy moves uptime by 500 ms, so the paused
        // position is exactly 500.
        adView.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        layouter.pause();
        assertFalse(adView.playing);
        // 500 is the position, and 0 is the controller's playbackState, which nothing here changes
        // from its default.
        assertEquals(List.of("500/0"), paused);
        // FullscreenController.onPause also logs under ad1; with a null globalInfo, the line is
        // "[null] fullscreen paused".
        assertEquals(List.of("[null] fullscreen paused"), logged(Log.INFO, "ad1"));

        // Once the session is closed, pause must not call the listener again, and resume must
        // leave controller.fullscreenController as it was.
        fullscreen.closed.set(true);
        layouter.pause();
        layouter.resume();
        assertEquals(1, paused.size());
        assertSame(fullscreen, controller.fullscreenController);
    }

    @Test
    public void resumeAndOnStartLeaveFullscreenAndRepostPlaybackOnlyWhenPlayInFullscreen() {
        // With playInFullscreen false, resume closes the session and clears
        // controller.fullscreenController, and the view stays stopped after the looper idles.
        layouter().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fullscreen.closed.get());
        assertNull(controller.fullscreenController);
        assertFalse(adView.playing);

        FullscreenController second = new FullscreenController();
        second.adController = controller;
        controller.fullscreenController = second;
        settings.playInFullscreen = true;
        layouter(second).onStart();
        // Playback is started by work posted to the main looper, so the check comes after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.closed.get());
        assertTrue(adView.playing);
    }

    @Test
    public void closeAndOnEventReachTheController() {
        FullscreenAdLayouter layouter = layouter();
        adView.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        AdEvent event = new AdEvent();
        event.name = "impression";
        // AdController.onEvent writes "[null] impression at 250 ms" under each entry's tag; only
        // ad0 is checked here.
        layouter.onEvent(event);
        assertEquals(List.of("[null] impression at 250 ms"), logged(Log.INFO, "ad0"));

        // close marks the session closed and stops the view, which pauses and then zeroes the
        // position.
        layouter.close();
        assertTrue(fullscreen.closed.get());
        assertFalse(adView.playing);
        assertEquals(0, adView.getCurrentPositionMs());
    }
}
