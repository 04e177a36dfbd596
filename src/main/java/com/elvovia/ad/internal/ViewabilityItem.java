/*
 * Pairs a viewability tracker with attached and enabled flags; AdInstance keeps a list of these.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.internal.viewability.ViewabilityTracker;

public final class ViewabilityItem {
    public boolean attached;
    public boolean enabled;
    public ViewabilityTracker tracker;
}
