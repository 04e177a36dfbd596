/*
 * Carries an event's name, which AdController.onEvent writes into each log line.
 */
package com.elvovia.ad.internal;

public final class AdEvent {
    public String name;
}
