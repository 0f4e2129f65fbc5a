/*
 * Registers a new account in the background and stores the new credentials in the shared session
 * when the server accepts them. It then fetches the profile and sends everything in one
 * username-check broadcast. The register result doubles as the isAvailable flag that receivers
 * read.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.api.request.RegisterTask;
import com.melvarex.games.minhato.api.request.UserInfoTask;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.UserInfo;

public class RegisterAccountTask extends AsyncTask<UserInfo, Void, Void> {
	private LocalBroadcastManager broadcaster;
	
	public RegisterAccountTask(LocalBroadcastManager broadcaster) {
		this.broadcaster = broadcaster;
	}

	@Override
	protected Void doInBackground(UserInfo... userInfo) {
		UserInfo userInfo2 = userInfo[0];
		
		RegisterTask register = new RegisterTask(userInfo2.getUsername(),
				userInfo2.getPassword(), userInfo2.getUuid(), userInfo2.getNickname());
		
		// A false result is reported as the name being unavailable, and no session field changes
		// in that case.
		boolean isAvailable = register.execute();
		Intent intentToSend = new Intent("username-check");
		intentToSend.putExtra("isAvailable", isAvailable);
		if (isAvailable) {
			// The session is cleared first so no field from an earlier user survives next to the
			// new credentials. The register response is then stored both as the session id and as
			// an extra.
			AppState.session.clearSession();
			AppState.session.setUsername(userInfo2.getUsername());
			AppState.session.setPassword(userInfo2.getPassword());
			AppState.session.setEmail(userInfo2.getEmail());
			AppState.session.setFirstName(userInfo2.getFirstName());
			AppState.session.setNickname(userInfo2.getNickname());
			AppState.session.setSessionId(register.getResponse());
			intentToSend.putExtra("MinhatoProSession", register.getResponse());
			intentToSend.putExtra("username", userInfo2.getUsername());
			intentToSend.putExtra("email", userInfo2.getEmail());
			intentToSend.putExtra("name", userInfo2.getFirstName());
			intentToSend.putExtra("nickname", userInfo2.getNickname());			
		}

		// The profile fetch runs whether or not registration succeeded, and its extras are added
		// only when it works.
		UserInfoTask grabUserInfo = new UserInfoTask();
		boolean wasSuccessful = grabUserInfo.execute();

		if (wasSuccessful) {
			intentToSend.putExtra("userid", grabUserInfo.getUserId());
			// This replaces the name extra set from the form above with the server's first name,
			// so after a successful fetch the server's value is the one sent.
			intentToSend.putExtra("name", grabUserInfo.getFirstName());
			intentToSend.putExtra("image_url", grabUserInfo.getImageUrl());				
		}

		broadcaster.sendBroadcast(intentToSend);

		return null;
	}
	
}
