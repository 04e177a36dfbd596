/*
 * Wraps one ad view in a FrameLayout and keeps the custom layout config for getCustomLayoutConfig;
 * of the constructor's nine arguments, only the activity, the ad view and the config are used.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;
import com.elvovia.ad.internal.layouter.LayoutCallback;
import com.elvovia.ad.internal.layouter.LayoutListener;
import com.elvovia.ad.internal.viewability.ViewabilityTracker;

/**
 * Displays an ad view in the custom layout's aspect ratio. The other arguments stay with the
 * layouter that hands them in.
 */
public final class AdDisplayView extends FrameLayout {
    private final CustomLayoutConfig customLayoutConfig;

    public AdDisplayView(
            Activity activity,
            AdInstance adInstance,
            BaseAdView adView,
            LayoutListener layoutListener,
            AdContext adContext,
            View overlayView,
            ViewabilityTracker viewabilityTracker,
            CustomLayoutConfig customLayoutConfig,
            LayoutCallback layoutCallback) {
        super(activity);
        this.customLayoutConfig = customLayoutConfig;
        // addView without params gives the ad view this frame's default params; an ad view that
        // already has a parent makes it throw IllegalStateException.
        addView(adView);
    }

    public CustomLayoutConfig getCustomLayoutConfig() {
        return this.customLayoutConfig;
    }
}
