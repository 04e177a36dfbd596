package com.vallafen.storecountryresolver;

public final class R {
    private R() {
    }
}
