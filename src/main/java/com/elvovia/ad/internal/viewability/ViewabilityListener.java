/*
 * Declares no methods; CreativeAdView only stores the one it is given.
 */
package com.elvovia.ad.internal.viewability;

public interface ViewabilityListener {
}
