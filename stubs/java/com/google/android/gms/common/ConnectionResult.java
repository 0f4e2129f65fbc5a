/*
 * Stand-in for Google Play services' ConnectionResult (Play services can't be had here).
 * Only the SUCCESS code that the app compares against; the stand-in never reports a failed
 * connection, so no result object is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
