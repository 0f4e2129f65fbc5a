/*
 * Stand-in for Google Play services' GoogleApiAvailability (Play services can't be had here).
 * The availability check always answers ConnectionResult.SUCCESS, so the error branches
 * (isUserResolvableError, showErrorDialogFragment) are never needed; they answer plainly.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public final boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Shows nothing (there is nothing to resolve here) and answers false. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
