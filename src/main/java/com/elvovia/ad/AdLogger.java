/*
 * Writes one log line at the given priority under tag source, prefixed "[globalInfo] ".
 */
package com.elvovia.ad;

import android.util.Log;

public final class AdLogger {
    private AdLogger() {
    }

    public static void log(int priority, String source, String message, String globalInfo) {
        Log.println(priority, source, "[" + globalInfo + "] " + message);
    }
}
