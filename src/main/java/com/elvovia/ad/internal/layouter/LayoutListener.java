package com.elvovia.ad.internal.layouter;

import com.elvovia.ad.internal.AdEvent;

/**
 * Lifecycle and ad events of a laid-out ad.
 */
public interface LayoutListener {
    void close();

    void pause();

    void resume();

    void onStart();

    void onEvent(AdEvent event);
}
