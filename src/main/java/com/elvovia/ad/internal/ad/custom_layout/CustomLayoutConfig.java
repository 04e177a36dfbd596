/*
 * Width and height give the ad's aspect ratio, such as 16 and 9.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public final class CustomLayoutConfig {
    public int width;
    public int height;
}
