/*
 * Sends the user's first name, nickname and random-invite setting to the server; success is judged
 * by the shared isSuccess check.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

public class UpdateUserInfoTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private String firstName;
    private String nickname;
    private boolean randomInvites;

    public UpdateUserInfoTask(String firstName, String nickname, boolean randomInvites) {
        this.firstName = firstName;
        this.nickname = nickname;
        this.randomInvites = randomInvites;
    }

    @Override
    public boolean handleResponse(ApiRequest response) {
        return isSuccess(response);
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/user/info");
        request.addParam("first_name", firstName);
        request.addParam("name", nickname);
        // The boolean is sent as "t" or "f", the same encoding that UserInfoTask and
        // GameInvitation read back with equalsIgnoreCase("t").
        request.addParam("random_invites", randomInvites ? "t": "f");
        return send(request, ApiRequest.Method.POST);
    }
}
