/*
 * Stand-in for Google Play services' GoogleSignInAccount (Play services can't be had here):
 * an e-mail, a display name and a photo URL (may be null). Made by the stand-in
 * Auth.GoogleSignInApi from the sign-in result Intent, and by GoogleSignIn from what it
 * remembered; the public constructor is the stand-in's own.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
