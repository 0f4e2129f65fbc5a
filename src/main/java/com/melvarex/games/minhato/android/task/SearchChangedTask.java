/*
 * Runs a friend search for the query passed as the first parameter and replaces the friend list in
 * AppState with its results. It then broadcasts "search-changed" with the request's boolean
 * result.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.FriendSearchRequest;

public class SearchChangedTask extends AsyncTask<String, Void, Void> {
    private LocalBroadcastManager broadcastManager;

    public SearchChangedTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void searchChanged(String... params) {
        FriendSearchRequest friendSearchRequest = new FriendSearchRequest(params[0]);
        Intent result = new Intent("search-changed");
        result.putExtra("result", friendSearchRequest.execute());
        // The friend list is replaced whatever execute() returned. This happens before the
        // broadcast, so receivers read the new list.
        AppState.setFriends(friendSearchRequest.getFriends());
        broadcastManager.sendBroadcast(result);
        return null;
    }

    @Override
    protected Void doInBackground(String... params) {
        return searchChanged(params);
    }
}
