/*
 * onPause writes "fullscreen paused" under each of adInstance's log entries, so adInstance must be
 * set before it runs; closed is the AtomicBoolean that AdController.exitFullscreen sets and that
 * the layouter test checks.
 */
package com.elvovia.ad.internal.fullscreen;

import android.util.Log;

import com.elvovia.ad.AdController;
import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One fullscreen session of an ad; closed once the ad leaves fullscreen.
 */
public final class FullscreenController {
    public AdController adController;
    public AdInstance adInstance;
    public final AtomicBoolean closed = new AtomicBoolean(false);

    public void onPause() {
        for (AdLogEntry entry : this.adInstance.logEntries) {
            AdLogger.log(Log.INFO, entry.source, "fullscreen paused", entry.globalInfo);
        }
    }
}
