/*
 * Stand-in for Google Play services' Auth (Play services can't be had here): the sign-in API
 * handle and Auth.GoogleSignInApi.
 *
 * getSignInIntent(client) gives an Intent for the sign-in screen: action
 * "com.google.android.gms.auth.GOOGLE_SIGN_IN", addressed to the app's own package. No such
 * screen exists here; a test (or a stand-in screen) answers the request with a result Intent.
 *
 * getSignInResultFromIntent(data) reads the account from the result Intent's String extras:
 *   "email"        the account's e-mail (required: without it, sign-in failed),
 *   "displayName"  the display name (may be absent),
 *   "photoUrl"     the photo URL (may be absent; parsed into a Uri).
 * With an e-mail, the result is successful (Status 0) and the account is also kept in the
 * app's SharedPreferences file "google_sign_in" (same keys) for
 * GoogleSignIn.getLastSignedInAccount; that uses the Context of the client last passed to
 * getSignInIntent, so without one the account is not kept. A null Intent or one without an
 * e-mail gives an unsuccessful result: no account, Status 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new StandInSignInApi();

    private Auth() {
    }

    private static final class StandInSignInApi implements GoogleSignInApi {

        /** Application Context of the client that asked for the last sign-in Intent. */
        private volatile Context context;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            if (client != null && client.getContext() != null) {
                context = client.getContext();
                intent.setPackage(context.getPackageName());
            }
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra("email");
            if (TextUtils.isEmpty(email)) {
                return new GoogleSignInResult(null, new Status(12501, "Sign-in cancelled: no account in the result"));
            }
            String displayName = data.getStringExtra("displayName");
            String photoUrl = data.getStringExtra("photoUrl");
            Context ctx = context;
            if (ctx != null) {
                ctx.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE).edit()
                        .putString("email", email)
                        .putString("displayName", displayName)
                        .putString("photoUrl", photoUrl)
                        .commit();
            }
            GoogleSignInAccount account = new GoogleSignInAccount(email, displayName,
                    photoUrl == null ? null : Uri.parse(photoUrl));
            return new GoogleSignInResult(account, new Status(0, null));
        }
    }
}
