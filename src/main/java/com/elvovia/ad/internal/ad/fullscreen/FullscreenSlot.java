/*
 * One fullscreen slot: its content, its size fractions and a gravity name such as bottom_center.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public final class FullscreenSlot {
    public FullscreenContent content;
    public FullscreenPosition position;
    public String gravity;
}
