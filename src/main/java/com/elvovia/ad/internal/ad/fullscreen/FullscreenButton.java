/*
 * A fullscreen button's label and its color strings, such as #FFFFFF.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public final class FullscreenButton {
    public String text;
    public String textColor;
    public String backgroundColor;
}
