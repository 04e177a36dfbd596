package com.vallafen.watchdog;

public final class R {
    private R() {
        // Prevent instantiation
    }
}
