package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds an ad view's content; each child added takes the current child params.
 */
public final class ContentView extends FrameLayout {
    public FrameLayout.LayoutParams childLayoutParams;

    public ContentView(Context context, FrameLayout.LayoutParams childLayoutParams) {
        super(context);
        this.childLayoutParams = childLayoutParams;
    }

    @Override
    public void addView(View child) {
        addView(child, this.childLayoutParams);
    }
}
