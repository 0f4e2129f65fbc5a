/*
 * Fetches each named user field from the server in turn and copies each successful value into
 * AppState under the same key. One "properties-refresh" broadcast is sent after all the fields.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.UserFieldRequest;

/**
 * A task to refresh local application state with user's stored data.
 */
public class PropertiesRefreshTask extends AsyncTask<String, Void, Void> {
    private LocalBroadcastManager broadcastManager;

    public PropertiesRefreshTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void refreshProperties(String... properties) {
        for (String property : properties) {
            UserFieldRequest userFieldRequest = new UserFieldRequest(property);
            // A failed request keeps that key's earlier AppState value, and the loop moves on to
            // the next name.
            if (userFieldRequest.execute()){
                AppState.putString(property, userFieldRequest.getValue());
            }
        }
        // The broadcast goes out even when every request failed or no names were passed.
        Intent intent = new Intent("properties-refresh");
        broadcastManager.sendBroadcast(intent);
        return null;
    }

    @Override
    protected Void doInBackground(String... properties) {
        return refreshProperties(properties);
    }
}
