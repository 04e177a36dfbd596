/*
 * Slot size fractions per orientation; in the layouter test, 360 with 0.5 and 0.25 gives 180 by
 * 45.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public final class FullscreenPosition {
    public float portraitWidth;
    public float portraitHeight;
    public float landscapeWidth;
    public float landscapeHeight;
}
