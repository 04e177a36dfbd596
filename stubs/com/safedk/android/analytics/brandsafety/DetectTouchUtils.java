// Stand-in for an ad-monitoring SDK's touch detector (not served here): it only logs each touch
// handed to it.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {
    }

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
        Log.d("DetectTouchUtils", sdkPackage + " touch " + MotionEvent.actionToString(event.getAction()));
    }
}
