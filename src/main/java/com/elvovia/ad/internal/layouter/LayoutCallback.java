/*
 * Declares no methods; AdDisplayView takes one but does not keep it.
 */
package com.elvovia.ad.internal.layouter;

public interface LayoutCallback {
}
