/*
 * Stand-in for Google Play services' GoogleSignInApi (Play services can't be had here):
 * the two calls the app makes through Auth.GoogleSignInApi. The behaviour is described in Auth.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
