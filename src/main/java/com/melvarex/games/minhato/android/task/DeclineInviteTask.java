/*
 * Declines an invitation by deleting it from the local store and then checking it against the
 * server, broadcasting the outcome as invite-changed. The broadcast carries the id, the check
 * result and the request's error text for receivers to show.
 */
package com.melvarex.games.minhato.android.task;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.api.request.InviteCheckRequest;
import com.melvarex.games.minhato.core.AppState;

public class DeclineInviteTask extends AsyncTask<Integer, Void, Void> {
	private NotificationManager notificationManager;
	private LocalBroadcastManager broadcaster;

	public DeclineInviteTask(LocalBroadcastManager broadcaster, NotificationManager notificationManager) {
		this.broadcaster = broadcaster;
		this.notificationManager = notificationManager;
	}

	@Override
	protected Void doInBackground(Integer... inviteIds) {
		// Unboxing the first argument throws NullPointerException if it is null.
		int inviteId = inviteIds[0];
		// The local copy is removed before the server call, so it is gone even when the check
		// fails.
		AppState.store.deleteInvitation(inviteId);
		InviteCheckRequest inviteChecker = new InviteCheckRequest(inviteId, false);
		Intent intentToSend = new Intent("invite-changed");
		intentToSend.putExtra("id", inviteId);
		intentToSend.putExtra("result", inviteChecker.execute());
		intentToSend.putExtra("failureReason", inviteChecker.getError());
		broadcaster.sendBroadcast(intentToSend);
		return null;
	}

}
