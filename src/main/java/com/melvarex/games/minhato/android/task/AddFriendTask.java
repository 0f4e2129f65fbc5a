/*
 * Runs the add-friend API request off the main thread for the user id passed as the first
 * parameter. It then reports the request's boolean outcome in a local "add-friend" broadcast.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

public class AddFriendTask extends AsyncTask<Integer, Void, Void> {
    private LocalBroadcastManager broadcastManager;

    public AddFriendTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void addFriend(Integer... params) {
        com.melvarex.games.minhato.api.request.AddFriendTask addFriendTask = new com.melvarex.games.minhato.api.request.AddFriendTask(params[0]);
        boolean result = addFriendTask.execute();
        Intent intent = new Intent("add-friend");
        // The request's boolean result is sent under the "isAvailable" extra, so receivers read
        // that key and not "result".
        intent.putExtra("isAvailable", result);
        broadcastManager.sendBroadcast(intent);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return addFriend(params);
    }
}
