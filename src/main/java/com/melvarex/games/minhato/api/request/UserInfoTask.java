/*
 * Loads the signed-in user's profile and copies the id, first name, image URL and random-invite
 * flag into AppState.session, also keeping them for the getters. An empty first name falls back to
 * the session's current name.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;
import com.melvarex.games.minhato.core.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoTask extends com.melvarex.games.minhato.api.request.ApiRequest {

	private String firstName;
	private int userId;
    private String imageUrl;
    private boolean randomInvites;

    /**
     * Maps a null value and the text "null" in any case to "", so an image_url of "NULL" becomes
     * an empty URL. A missing key still throws JSONException.
     */
    private String getStringOrEmpty(JSONObject json, String key) throws JSONException {
        String val = json.getString(key);
        if (val == null || "null".equalsIgnoreCase(val))
            val = "";

        return val;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
	public boolean handleResponse(ApiRequest response) {
		if (response.getStatusCode() == 200) {
			if (!isFailure(response.getBody())) {
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    userId = json.getInt("id");
                    firstName = getStringOrEmpty(json, "first_name");
                    if (firstName.isEmpty())
                        firstName = AppState.session.getName();
                    imageUrl = getStringOrEmpty(json, "image_url");
                    randomInvites = getStringOrEmpty(json, "random_invites").equalsIgnoreCase("t");

                    // The session is written only after every field has been read, so a
                    // JSONException leaves the session unchanged. Fields read before the error are
                    // already set on this task.
                    AppState.session.setUserId(userId);
                    AppState.session.setFirstName(firstName);
                    AppState.session.setImageUrl(imageUrl);
                    AppState.session.setRandomInvites(randomInvites);
                } catch (JSONException e) {
                    // do nothing
                }

                // Returns true for a 200 non-failure reply even when its JSON was unreadable.
                return true;
            }
		}
		return false;
	}

	@Override
	public boolean execute() {
		return send(new ApiRequest("https://games.example/cgi/minhato/api.php/user"), ApiRequest.Method.GET);
	}

	public int getUserId() {
        return userId;
    }

	public String getFirstName() {
		return firstName;
	}

    public boolean isRandomInvites() {
        return randomInvites;
    }
}
