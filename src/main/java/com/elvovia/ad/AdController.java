package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvovia.ad.internal.AdEvent;
import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.fullscreen.FullscreenController;
import com.elvovia.ad.internal.view.BaseAdView;

/**
 * Owns one ad's playback: its view, the caller's playback listener and, while the ad is shown
 * fullscreen, its FullscreenController.
 */
public final class AdController {
    public FullscreenController fullscreenController;
    public BaseAdView adView;
    public PlaybackListener playbackListener;
    public int playbackState = BaseAdView.DEFAULT_STATE;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Leaves fullscreen: the FullscreenController is marked closed and dropped.
     */
    public void exitFullscreen() {
        if (this.fullscreenController != null) {
            this.fullscreenController.closed.set(true);
            this.fullscreenController = null;
        }
    }

    public void close() {
        exitFullscreen();
        this.adView.stop();
    }

    public void onEvent(int positionMs, AdEvent event) {
        for (AdLogEntry entry : this.adView.adInstance.logEntries) {
            AdLogger.log(Log.INFO, entry.source, event.name + " at " + positionMs + " ms", entry.globalInfo);
        }
    }
}
