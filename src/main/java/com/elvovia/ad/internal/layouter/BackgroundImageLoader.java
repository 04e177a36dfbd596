package com.elvovia.ad.internal.layouter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;

public final class BackgroundImageLoader {
    private BackgroundImageLoader() {
    }

    /**
     * Decodes the ad's background image. Null when the ad has none, or when it can't be decoded,
     * which is logged to every log entry.
     */
    public static BitmapDrawable loadBackground(byte[] background, Resources resources, AdInstance adInstance) {
        if (background == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(background, 0, background.length);
        if (bitmap == null) {
            for (AdLogEntry entry : adInstance.logEntries) {
                AdLogger.log(Log.WARN, entry.source, "background image can't be decoded", entry.globalInfo);
            }
            return null;
        }
        return new BitmapDrawable(resources, bitmap);
    }
}
