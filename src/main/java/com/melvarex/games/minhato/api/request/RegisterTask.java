/*
 * Registers a new account by posting the username, password, uuid and display name. The server's
 * reply is kept, with newlines removed, for getResponse.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

public class RegisterTask extends com.melvarex.games.minhato.api.request.ApiRequest {
	
	private String username;
	private String password;
	private String uuid;
	private String displayName;
	private String response;
	private boolean success;
	
	public RegisterTask(String username, String password, String uuid, String displayName) {
		this.username = username;
		this.password = password;
		this.uuid = uuid;
		this.displayName = displayName;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public boolean handleResponse(ApiRequest response) {
		// Reset first, so that a repeated call reports only the latest reply.
		success = false;
		if (response.getStatusCode() == 200) {
			if (!isFailure(response.getBody())) {
				// Newlines are stripped, so "abc\n" becomes "abc".
				this.response = response.getBody().replace("\n", "");
				success = true;
			}
		}
		
		// Unlike most tasks here, a 200 reply with a failure body returns false.
		return success;
	}

	@Override
	public boolean execute() {
		ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/register");
		request.addParam("username", username);
		request.addParam("password", password);
		request.addParam("uuid", uuid);
		request.addParam("name", displayName);
		return send(request, ApiRequest.Method.POST);
	}
}
