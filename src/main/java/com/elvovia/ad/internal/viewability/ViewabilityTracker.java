/*
 * Keeps the last visibility it saw in visible, which starts false, and logs "visible" or "hidden"
 * under tag ViewabilityTracker only when a pre-draw check differs from it, with a "[null] "
 * prefix.
 */
package com.elvovia.ad.internal.viewability;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvovia.ad.AdLogger;

/**
 * Watches its view's visibility before each draw, between startTracking and stopTracking, and
 * logs each change.
 */
public final class ViewabilityTracker implements ViewTreeObserver.OnPreDrawListener {
    public final View view;
    public boolean visible;

    public ViewabilityTracker(View view) {
        this.view = view;
    }

    public void startTracking() {
        this.view.getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void stopTracking() {
        this.view.getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        // isShown needs the view and all its ancestors visible and attached, and
        // getGlobalVisibleRect is false when the view is fully clipped.
        boolean nowVisible = this.view.isShown() && this.view.getGlobalVisibleRect(new Rect());
        if (nowVisible != this.visible) {
            this.visible = nowVisible;
            AdLogger.log(Log.INFO, "ViewabilityTracker", nowVisible ? "visible" : "hidden", null);
        }
        // Returning true lets the draw go ahead.
        return true;
    }
}
