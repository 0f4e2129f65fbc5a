/*
 * Downloads the whole friend list and merges each entry into the repository. Known users are
 * written back only when updateFromJson returns true, and unknown ids are inserted. Parsing stops
 * at the first malformed entry, keeping the entries merged before it.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.User;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private void saveFriendList(String body)  {
        try {
            GameRepository repo = AppState.store;
            // A list of stored users taken before the merge; each matched friend is removed from
            // it in the loop below.
            List<User> friends = repo.getUsers();
            JSONArray json = new JSONArray(body);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                User friend = repo.getUser(obj.getInt("id"));
                if (friend != null) {
                    // updateUser is called only when updateFromJson returns true, so an entry that
                    // reports no change causes no write.
                    if (friend.updateFromJson(obj))
                        repo.updateUser(friend);

                    for (User known : friends) {
                        if (known.getId() == friend.getId()) {
                            // The break right after remove stops the for-each from continuing over
                            // the changed list, which would otherwise throw
                            // ConcurrentModificationException.
                            friends.remove(known);
                            break;
                        }
                    }
                } else {
                    friend = new User(obj);
                    repo.insertUser(friend);
                }
            }
        } catch (JSONException | ParseException e) {
            // do nothing
        }
    }

    @Override
    protected boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            if (!isFailure(response.getBody())) {
                // A body starting with "None" skips the merge entirely. Users missing from the
                // reply are never deleted here.
                if (!response.getBody().startsWith("None")) {
                    saveFriendList(response.getBody());
                }
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean execute() {
        // A plain GET with no parameters.
        return send(new ApiRequest("https://games.example/cgi/minhato/api.php/friend/list"), ApiRequest.Method.GET);
    }
}
