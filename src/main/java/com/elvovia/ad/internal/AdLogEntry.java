/*
 * The log tag and the bracketed prefix used for one stream of ad log lines.
 */
package com.elvovia.ad.internal;

public final class AdLogEntry {
    public String source;
    public String globalInfo;
}
