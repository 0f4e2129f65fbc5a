/*
 * Fetches one friend's profile and syncs it into the shared repository in AppState.store: a stored
 * user is updated and an unknown one is inserted. A "Friend not found" reply deletes the local
 * friend instead. After a sync with a non-empty image URL, the friend's cached image is dropped
 * and a load task is started for that URL. AddFriendTask and TrackerTask create instances of this
 * task.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.android.task.ImageViewLoadTask;
import com.melvarex.games.minhato.core.ApiRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.User;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInfoTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private int friendId;
    private boolean fromUpdate;

    public FriendInfoTask(int friendId, boolean fromUpdate) {
        super();
        this.friendId = friendId;
        this.fromUpdate = fromUpdate;
    }

    @Override
    protected boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            GameRepository repo = AppState.store;
            if (!isFailure(response.getBody())) {
                try {
                    JSONObject json = new JSONObject(response.getBody());

                    // Looked up by the requested friendId, not by an id read from the reply.
                    User friend = repo.getUser(friendId);
                    if (friend != null) {
                        // The stored user's pending flag is set from what updateFromJson returns.
                        friend.setPending(friend.updateFromJson(json));
                        repo.updateUser(friend);
                    } else {
                        friend = new User(json);
                        repo.insertUser(friend);
                    }

                    // The image refresh runs only for a non-null, non-empty URL. The cache entry
                    // is removed before the load task starts, so the old entry does not remain.
                    if (friend.getImageUrl() != null && friend.getImageUrl().length() > 0) {
                        AppState.imageCache.remove(friend.getImageUrl());
                        new ImageViewLoadTask(0, null).execute(friend.getImageUrl());
                    }

                } catch (JSONException | ParseException e) {
                    // do nothing
                }


            } else if ("Friend not found".equals(extractMessage(response.getBody()))) {
                // A failure body whose extracted message is exactly "Friend not found" is handled
                // as a removal: the friend's cached image and repository entry are both dropped,
                // if the friend is stored.
                User friend = repo.getUser(friendId);
                if (friend != null) {
                    AppState.imageCache.remove(friend.getImageUrl());
                    repo.removeFriend(friendId);
                }
            }

            // Any 200 reply returns true, including JSON errors swallowed above and other failure
            // messages.
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/friend/info");
        request.addParam("userID", Integer.toString(friendId));
        return send(request, ApiRequest.Method.POST);
    }
}
