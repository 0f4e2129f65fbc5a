/*
 * Creates an invitation to a game of up to four players, either as two teams with a partner or as
 * a free-for-all with up to three rivals. A created invitation is stored locally and then checked
 * straight away.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.GameInvitation;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteGroupRequest extends ApiRequest {

  private int partnerId;
  private int rival1Id;
  private int rival2Id;
  private int rival3Id;
  /**
   * Stays 0 unless the reply parses into an invitation.
   */
  @lombok.Getter private int invitationId;

  public InviteGroupRequest(int partnerId, int rival1Id, int rival2Id, int rival3Id) {
    this.partnerId = partnerId;
    this.rival1Id = rival1Id;
    this.rival2Id = rival2Id;
    this.rival3Id = rival3Id;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      if (!isFailure(req.getBody())) {
        try {
          JSONObject oInvitation = new JSONObject(req.getBody());
          // The invitation is inserted before the check, so InviteCheckRequest finds a local copy
          // to update or to mark as timed out. A JSON error returns false, and nothing is stored.
          GameInvitation invitation = new GameInvitation(oInvitation);
          invitationId = invitation.getId();
          AppState.store.insertInvitation(invitation);
          (new InviteCheckRequest(invitation.getId(), false)).execute();
        } catch (JSONException je) {
          return false;
        }
      } else {
        // A failure body still returns true, with the error code readable through getError.
        setErrorFromMessage(req.getBody());
      }
      return true;
    }
    return false;
  }

  public boolean execute() {
    String url = "https://server.example/api.php/invitation/invite";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("userID", Integer.toString(AppState.session.getUserId()));
    req.addParam("rival1", Integer.toString(rival1Id));
    // -1 marks an absent player. With a partner, rival2 is always sent and rival3 is dropped.
    // Without one, rival2 and rival3 are sent only when set; for example, (-1, 5, 8, -1) sends
    // rival1=5 and rival2=8.
    if (partnerId != -1) {
      req.addParam("partner", Integer.toString(partnerId));
      req.addParam("rival2", Integer.toString(rival2Id));
    } else {
      if (rival2Id != -1)
        req.addParam("rival2", Integer.toString(rival2Id));
      if (rival3Id != -1)
        req.addParam("rival3", Integer.toString(rival3Id));
    }
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
