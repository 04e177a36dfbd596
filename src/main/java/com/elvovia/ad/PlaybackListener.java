package com.elvovia.ad;

/**
 * Handed in by the library's caller to hear about playback.
 */
public interface PlaybackListener {
    void onPaused(int positionMs, int playbackState);
}
