/*
 * Stand-in for Google Play services' GoogleApiClient (Play services can't be had here).
 * The app only builds one to get the sign-in Intent (Auth.GoogleSignInApi.getSignInIntent).
 * There is no service to connect to: a built client counts as connected at once, and the
 * OnConnectionFailedListener is never called. The client keeps the application Context it
 * was built with (getContext()).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    /** Implemented by the app; the stand-in never reports a failure. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }

        /** Accepted and ignored: the stand-in client has no connection to manage. */
        public Builder enableAutoManage(FragmentActivity activity, int clientId,
                                        OnConnectionFailedListener listener) {
            return this;
        }

        /** Accepted and ignored: sign-in is the only API the stand-in offers. */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    private final Context context;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return true;
    }

    public Context getContext() {
        return context;
    }
}
