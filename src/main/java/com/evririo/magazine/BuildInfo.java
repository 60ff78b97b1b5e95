/*
 * Holds a fixed build timestamp, in epoch milliseconds, which the host app reports as its release
 * date.
 */
package com.evririo.magazine;

public final class BuildInfo {
    public static final java.util.Date buildDate = new java.util.Date(1502969342211L);
}
