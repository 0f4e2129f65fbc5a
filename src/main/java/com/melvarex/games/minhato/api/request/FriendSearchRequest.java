/*
 * Searches the server for users by name and keeps the hits that are neither already in the local
 * store nor the signed-in user. The list is built in handleResponse and read afterwards through
 * getFriends.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSearchRequest extends ApiRequest {

  /**
   * Stays null until a 200 reply with a non-failure body arrives; getFriends hides that null
   * behind an empty list.
   */
  private List<User> friends;

  private String      name;

  public FriendSearchRequest(String name) {
    this.name = name;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    try {
      // A 200 reply returns true even when its body is a failure, leaving the list empty.
      if (req.getStatusCode() == 200) {
        if (!isFailure(req.getBody())) {
          friends = new ArrayList<>();
          // A body starting with "None" means no hits, giving an empty but non-null list.
          if (req.getBody() != null && !req.getBody().startsWith("None")) {
            JSONArray list = new JSONArray(req.getBody());
            for (int i = 0; i < list.length(); i++) {
              JSONObject oFriend = list.getJSONObject(i);
              int fId = oFriend.getInt("id");
              // Users already stored locally are skipped. Because the list is assigned before
              // parsing, a JSON error part-way keeps the entries added so far, even though false
              // is returned.
              if (AppState.store.getUser(fId) == null) {
                User buddy = new User(oFriend);
                if (buddy.getId() != AppState.session.getUserId())
                  friends.add(new User(oFriend));
              }
            }
          }
        }
        return true;
      }
    } catch (JSONException je) {
      // malformed response is ignored
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/friend/find";

    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("name", name);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }

  public List<User> getFriends() {
    return friends != null ? friends : new ArrayList<>();
  }
}
