/*
 * A Runnable that starts whichever ad view the controller holds when it runs, not when built.
 */
package com.elvovia.ad;

/**
 * Plays the controller's ad view.
 */
public final class AdPlaybackTask implements Runnable {
    public final AdController controller;

    public AdPlaybackTask(AdController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        this.controller.adView.start();
    }
}
