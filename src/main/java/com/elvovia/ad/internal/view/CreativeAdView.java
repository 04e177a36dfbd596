/*
 * Shows the creative's cached image inside contentView and keeps a play clock in two fields:
 * positionMs holds the time played up to the last pause, and playingSince holds the uptime of the
 * last start. The clock reads SystemClock.uptimeMillis, so tests move it with ShadowSystemClock.
 * resume and setActive(true) go through start, while setActive(false) and stop go through pause.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.ImageView;

import com.elvovia.ad.AdController;
import com.elvovia.ad.internal.ad.AdCreative;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;
import com.elvovia.ad.internal.viewability.ViewabilityListener;

/**
 * Plays a creative: its cached image is shown, and the play position advances only while playing.
 */
public final class CreativeAdView extends BaseAdView {
    public final ImageView creativeView;
    public ViewabilityListener viewabilityListener;
    public boolean playing;
    private int positionMs;
    private long playingSince;

    public CreativeAdView(
            Activity activity,
            AdContext adContext,
            AdController controller,
            AdInstance adInstance,
            AdCreative creative) {
        super(activity, adContext, controller, adInstance);
        this.creativeView = adContext.resourceCache.createView(activity, creative);
        this.contentView.addView(this.creativeView);
    }

    @Override
    public void start() {
        // A repeated start keeps the first playingSince, so no time already played is dropped.
        if (!this.playing) {
            this.playing = true;
            this.playingSince = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void pause() {
        // Banks the elapsed time before clearing playing: start, 500 ms, then pause gives 500, and
        // a second pause keeps 500.
        this.positionMs = getCurrentPositionMs();
        this.playing = false;
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void stop() {
        pause();
        // Zeroed after pause, so a stopped view reports 0.
        this.positionMs = 0;
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            resume();
        } else {
            pause();
        }
    }

    @Override
    public boolean isReady() {
        return this.creativeView.getDrawable() != null;
    }

    @Override
    public int getCurrentPositionMs() {
        // While playing, a stored 500, a start at uptime 1000 and a current uptime of 1250 give
        // 750.
        return this.playing
                ? this.positionMs + (int) (SystemClock.uptimeMillis() - this.playingSince)
                : this.positionMs;
    }

    @Override
    public void setViewabilityListener(ViewabilityListener viewabilityListener) {
        this.viewabilityListener = viewabilityListener;
    }
}
