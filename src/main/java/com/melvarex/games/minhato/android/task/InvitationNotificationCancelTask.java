/*
 * Cancels an invitation's notification, sends the clear request for its id, and broadcasts
 * "cancel-invitation" with the id and the request result. Unlike InvitationDeclineTask, it leaves
 * the invitation in the local store.
 */
package com.melvarex.games.minhato.android.task;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.api.request.InviteClearRequest;

public class InvitationNotificationCancelTask extends AsyncTask<Integer, Void, Void> {
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    public InvitationNotificationCancelTask(LocalBroadcastManager broadcastManager, NotificationManager notificationManager) {
        this.broadcastManager = broadcastManager;
        this.notificationManager = notificationManager;
    }

    protected Void cancelInvitation(Integer... params) {
        InviteClearRequest clearRequest = new InviteClearRequest(params[0]);
        notificationManager.cancel("MinhatoPro-Invitation", params[0]);
        Intent result = new Intent("cancel-invitation");
        // The cast makes this an int extra, the same type InvitationDeclineTask puts under "id".
        result.putExtra("id", (int) params[0]);
        // execute() runs only after the notification is cancelled, so the notification is gone
        // even if the request fails.
        result.putExtra("result", clearRequest.execute());
        broadcastManager.sendBroadcast(result);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return cancelInvitation(params);
    }
}
