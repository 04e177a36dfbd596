/*
 * Input for the fullscreen layouter: the aspect ratio, the slot, and the flag that decides whether
 * playback starts.
 */
package com.elvovia.ad.internal.layouter;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSlot;

public final class AdSettings {
    public CustomLayoutConfig displaySettings;
    public boolean playInFullscreen;
    public FullscreenSlot slot;
}
