package com.elvovia.ad.internal.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.AdCreative;

import java.util.HashMap;

/**
 * The ad's images, cached by address.
 */
public final class ResourceCache {
    public final HashMap<String, Bitmap> images = new HashMap<>();

    /**
     * Shows the creative's cached image; the view stays empty while it is not cached.
     */
    public ImageView createView(Activity activity, AdCreative creative) {
        ImageView view = new ImageView(activity);
        view.setImageBitmap(this.images.get(creative.url));
        return view;
    }
}
