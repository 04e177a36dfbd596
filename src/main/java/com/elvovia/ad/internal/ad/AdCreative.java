/*
 * A creative's address, which is also the key of its cached image in ResourceCache.
 */
package com.elvovia.ad.internal.ad;

public final class AdCreative {
    public String url;
}
