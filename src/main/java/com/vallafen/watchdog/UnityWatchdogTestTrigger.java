package com.vallafen.watchdog;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Test trigger for ANR scenario. Blocks the Unity UI thread indefinitely to simulate an ANR.
 */
public final class UnityWatchdogTestTrigger {
    private static final String TAG = "Watchdog";

    private UnityWatchdogTestTrigger() {}

    /**
     * Blocks the UI thread of the current Unity activity indefinitely so the ANR watchdog detects it.
     */
    public static void triggerTestANR() {
        // Looked up by reflection so this class builds without the Unity player; null on any
        // failure.
        Activity activity = getUnityPlayerActivity();
        if (activity == null) {
            Log.e(TAG, "triggerTestANR: no Unity activity");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                Log.w(TAG, "triggerTestANR: UI thread blocked indefinitely (will never wake up)");
                Object lock = new Object();
                synchronized (lock) {
                    // No other code can reach this lock to notify it, so only an interrupt ends
                    // the wait.
                    lock.wait();  // blocks forever; watchdog will report ANR
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "triggerTestANR: interrupted");
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        });
    }

    private static Activity getUnityPlayerActivity() {
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = unityPlayer.getField("currentActivity");
            return (Activity) currentActivity.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getUnityPlayerActivity: failed: " + e.getMessage());
            return null;
        }
    }
}
