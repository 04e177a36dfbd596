package com.elvovia.ad.internal.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame that holds a fullscreen ad's layers.
 */
public final class AdViewGroup extends FrameLayout {
    public AdViewGroup(Context context) {
        super(context);
    }
}
