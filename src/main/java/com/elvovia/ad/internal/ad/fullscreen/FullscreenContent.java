/*
 * A slot's content: type "button" or "creative" picks which of the other fields is used.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ad.AdCreative;

public final class FullscreenContent {
    public String type;
    public FullscreenButton button;
    public AdCreative creative;
}
