/*
 * Static helpers that detach a view from a ViewGroup parent, parse a color string and set a
 * background drawable.
 */
package com.elvovia.ad.internal.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void removeFromParent(View view) {
        // A view without a ViewGroup parent is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
