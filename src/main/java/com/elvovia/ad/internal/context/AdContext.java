package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.cache.ResourceCache;

public final class AdContext {
    public ResourceCache resourceCache;
    /** The encoded background image, or null when the ad has none. */
    public byte[] background;
}
