/*
 * Stand-in for Google Play services' GoogleSignIn (Play services can't be had here).
 * getLastSignedInAccount gives back the last account that a successful sign-in result
 * delivered (Auth.GoogleSignInApi.getSignInResultFromIntent keeps it in the app's
 * SharedPreferences file "google_sign_in", keys "email", "displayName", "photoUrl"),
 * or null when there was none.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        if (email == null) {
            return null;
        }
        String photoUrl = prefs.getString("photoUrl", null);
        return new GoogleSignInAccount(email, prefs.getString("displayName", null),
                photoUrl == null ? null : Uri.parse(photoUrl));
    }
}
