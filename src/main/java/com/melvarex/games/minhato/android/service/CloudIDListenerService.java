/*
 * When Firebase issues a new instance token, reads the current token and passes it to the server
 * in a GcmUnregisterRequest, sent through AppState.sendRequest with the application context.
 */
package com.melvarex.games.minhato.android.service;

import com.melvarex.games.minhato.api.request.GcmUnregisterRequest;
import com.melvarex.games.minhato.core.AppState;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CloudIDListenerService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        AppState.sendRequest(getApplicationContext(), new GcmUnregisterRequest(token));
    }
}
