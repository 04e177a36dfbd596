/*
 * Holds an ad's context, click address, log entries and viewability items; onClick opens clickUrl
 * in an ACTION_VIEW intent.
 */
package com.elvovia.ad.internal.hub.ad_instance;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.ViewabilityItem;

import java.util.ArrayList;
import java.util.List;

public final class AdInstance {
    public Context context;
    public String clickUrl;
    public final List<AdLogEntry> logEntries = new ArrayList<>();
    public final List<ViewabilityItem> viewabilityItems = new ArrayList<>();

    /**
     * Opens the ad's click-through address.
     */
    public void onClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.clickUrl));
        // NEW_TASK allows the activity to be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
