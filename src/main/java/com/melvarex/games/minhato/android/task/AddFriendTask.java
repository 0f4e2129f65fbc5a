package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.request.AddFriendRequest;

/**
 * Sends a friend request for the player id in params[0] and broadcasts "add-friend" with the
 * boolean outcome, whether it succeeded or failed.
 */
public class AddFriendTask extends AsyncTask<Integer, Void, Void> {
    private LocalBroadcastManager broadcastManager;

    public AddFriendTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void addFriend(Integer... params) {
        AddFriendRequest addFriendTask = new AddFriendRequest(params[0]);
        boolean result = addFriendTask.execute();
        Intent intent = new Intent("add-friend");
        intent.putExtra("result", result);
        broadcastManager.sendBroadcast(intent);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return addFriend(params);
    }
}
