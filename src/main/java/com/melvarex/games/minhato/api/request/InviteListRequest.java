/*
 * Downloads the player's invitations and merges them into the local store by invitation id. Known
 * invitations are updated only when they changed, and unknown ones are inserted.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.GameInvitation;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteListRequest extends ApiRequest {

  /**
   * A JSON or parse error stops the loop, but invitations already written stay stored. Unlike an
   * invitation check, this path does not set the loaded flag.
   */
  private void parseInviteList(String json) {
    try {
      GameRepository store = AppState.store;
      JSONArray list = new JSONArray(json);
      for (int i = 0; i < list.length(); i++) {
        JSONObject oInvitation = list.getJSONObject(i);
        int inviteId = oInvitation.getInt("id");
        GameInvitation invite = store.getInvitation(inviteId);
        if (invite != null) {
          if (invite.update(oInvitation)) {
            store.updateInvitation(invite);
          }
        } else {
          store.insertInvitation(new GameInvitation(oInvitation));
        }
      }
    } catch (JSONException | ParseException je) {
      // malformed response is ignored
    }
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    // A "None" body is a valid empty list and returns true. A failure body returns false, and
    // isFailure also rules out a null body before startsWith is called.
    if (req.getStatusCode() == 200 && !isFailure(req.getBody())) {
      if (!req.getBody().startsWith("None")) {
        parseInviteList(req.getBody());
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/invitation/list";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.GET);
  }
}
