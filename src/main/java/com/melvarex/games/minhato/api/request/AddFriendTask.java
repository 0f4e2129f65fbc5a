/*
 * Asks the server to add a user as a friend and, on an accepted reply, fetches that friend's
 * details so they reach the local repository.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

public class AddFriendTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private int friendId;

    public AddFriendTask(int friendId) {
        super();
        this.friendId = friendId;
    }

    @Override
    protected boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            if (!isFailure(response.getBody())) {
                // The follow-up runs with fromUpdate false, and its result is not checked.
                new FriendInfoTask(friendId, false).execute();
            }
            // Any 200 reply returns true, even with a failure body; only other status codes give
            // false.
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/friend/add");
        request.addParam("userID", Integer.toString(friendId));
        return send(request, ApiRequest.Method.POST);
    }
}
