/*
 * Claims the daily reward by posting a timestamp and the app version. When the server does not
 * report a failure, the raw reply body is kept for getResponse.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DailyRewardTask extends com.melvarex.games.minhato.api.request.ApiRequest {
	
	private Date timestamp;
	private String appVersion;
	private String response;
	
	public DailyRewardTask(Date timestamp, CharSequence appVersion) {
		this.timestamp = timestamp;
		// The cast needs appVersion to be a String at runtime; any other CharSequence type throws
		// ClassCastException here.
		this.appVersion = (String) appVersion;
	}

	public String getResponse() {
		return response;
	}

	@Override
	protected boolean handleResponse(ApiRequest response) {
		if (response.getStatusCode() == 200) {
			if (!isFailure(response.getBody()))
				this.response = response.getBody();
			// Returns true for any 200 reply; response stays null when the body was a failure.
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean execute() {
		ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/user/dailyreward");
		// The timestamp is sent in UTC as "yyyy-MM-dd HH:mm:ss", the same pattern ActivityTask and
		// GameInvitation parse.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		request.addParam("ts", sdf.format(timestamp));
        request.addParam("app-version", appVersion);
		return send(request, ApiRequest.Method.POST);
	}

}
