// Stand-in for the Unity engine's player (not rebuilt): only the activity field that the
// watchdog's test trigger reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
