/*
 * Wraps the one Context that the fullscreen layouter's constructor receives.
 */
package com.elvovia.ad.internal;

import android.content.Context;

public final class ViewContext {
    public Context context;
}
