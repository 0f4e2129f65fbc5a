/*
 * Asks the server to remove a friend, then deletes that friend from the local repository.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;
import com.melvarex.games.minhato.core.AppState;

public class RemoveFriendTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private int friendId;

    public RemoveFriendTask(int friendId) {
        super();
        this.friendId = friendId;
    }

    @Override
    public boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            // The local removal runs for any 200 reply without an isFailure check, so a failure
            // message still deletes the friend locally.
            AppState.store.removeFriend(friendId);
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/friend/remove");
        request.addParam("userID", Integer.toString(friendId));
        return send(request, ApiRequest.Method.POST);
    }

}
