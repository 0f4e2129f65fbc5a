/*
 * Declines the invitation whose id is the first parameter. It clears the invitation's
 * notification, sends the clear request, removes the invitation from the local store, and
 * broadcasts "cancel-invitation" with the id and the request result.
 */
package com.melvarex.games.minhato.android.task;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.InviteClearRequest;

public class InvitationDeclineTask extends AsyncTask<Integer, Void, Void> {
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    public InvitationDeclineTask(LocalBroadcastManager broadcaster, NotificationManager notificationManager) {
        this.broadcastManager = broadcaster;
        this.notificationManager = notificationManager;
    }

    protected Void declineInvitation(Integer... params) {
        int inviteId = params[0];
        // Uses the "MinhatoPro-Invitation" tag with the invitation id. Only a notification posted under
        // that tag and id is cleared.
        notificationManager.cancel("MinhatoPro-Invitation", inviteId);
        InviteClearRequest declineRequest = new InviteClearRequest(inviteId);
        boolean result = declineRequest.execute();
        Intent intent = new Intent("cancel-invitation");
        intent.putExtra("id", inviteId);
        intent.putExtra("result", result);
        // The local deletion does not depend on the server result. It happens before the
        // broadcast, so receivers that read the store no longer find the invitation.
        AppState.store.deleteInvitation(inviteId);
        broadcastManager.sendBroadcast(intent);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return declineInvitation(params);
    }
}
