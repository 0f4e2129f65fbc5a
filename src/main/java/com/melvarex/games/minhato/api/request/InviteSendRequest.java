/*
 * Invites one rival to a game for the signed-in user. A created invitation is stored locally and
 * then checked at once, so its state is filled in straight away.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.GameInvitation;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteSendRequest extends ApiRequest {

  private int rivalId;
  /**
   * Stays 0 unless the reply parses into an invitation.
   */
  @lombok.Getter private int invitationId;

  public InviteSendRequest(int rivalId) {
    this.rivalId = rivalId;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      if (!isFailure(req.getBody())) {
        try {
          JSONObject oInvitation = new JSONObject(req.getBody());
          GameInvitation invitation = new GameInvitation(oInvitation);
          invitationId = invitation.getId();
          // Insertion comes before the check so that InviteCheckRequest updates this record
          // instead of inserting another one. A JSON error returns false, and nothing is stored.
          AppState.store.insertInvitation(invitation);
          (new InviteCheckRequest(invitation.getId(), false)).execute();
        } catch (JSONException je) {
          return false;
        }
      } else {
        // A failure still returns true, with the reason kept as an error code for getError.
        setErrorFromMessage(req.getBody());
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/invitation/invite";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("userID", Integer.toString(AppState.session.getUserId()));
    req.addParam("rival1", Integer.toString(rivalId));
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
