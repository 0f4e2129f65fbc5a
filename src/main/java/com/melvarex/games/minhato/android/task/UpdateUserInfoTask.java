/*
 * Pushes edited profile fields to the server and, only when that succeeds, copies them into the
 * shared session. It then broadcasts userinfo-updated with the success flag either way.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.UserInfo;

public class UpdateUserInfoTask extends AsyncTask<UserInfo, Void, Void> {
	private LocalBroadcastManager broadcaster;
	
	public UpdateUserInfoTask(LocalBroadcastManager broadcaster) {
		this.broadcaster = broadcaster;
	}

	@Override
	protected Void doInBackground(UserInfo... data) {
		UserInfo myInfo = data[0];
		// The fully qualified name separates the server request from this task, which has the same
		// simple name.
		com.melvarex.games.minhato.api.request.UpdateUserInfoTask updateUserInfo = 
				new com.melvarex.games.minhato.api.request.UpdateUserInfoTask(myInfo.getFirstName(), 
						myInfo.getNickname(), myInfo.isRandomInvitesEnabled());
		boolean wasSuccessful = updateUserInfo.execute();
		// On failure the session keeps its old values, so it never shows edits the server
		// rejected.
		if (wasSuccessful) {
			AppState.session.setFirstName(myInfo.getFirstName());
			AppState.session.setNickname(myInfo.getNickname());
			AppState.session.setRandomInvites(myInfo.isRandomInvitesEnabled());
		}
		Intent intentToSend = new Intent("userinfo-updated");
		intentToSend.putExtra("result", wasSuccessful);		
		// The broadcast is sent after the session is updated, so a receiver reads the new values.
		broadcaster.sendBroadcast(intentToSend);

		return null;
	}
	
}
