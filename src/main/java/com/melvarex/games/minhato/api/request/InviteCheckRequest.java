/*
 * Fetches one invitation and brings the local store in line with it. An invitation that has become
 * a game is replaced by that game, a timed-out one is marked, and an open one is updated or
 * inserted.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.GameInvitation;

import java.text.ParseException;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteCheckRequest extends ApiRequest {

  @Getter
  private int     inviteId;
  private boolean notifyFlag;

  public InviteCheckRequest(int inviteId, boolean notifyFlag) {
    this.inviteId = inviteId;
    this.notifyFlag = notifyFlag;
  }

  /**
   * A "Timeout" body is not JSON. It marks an existing local invitation with game id -2 and sets
   * E_TIMED_OUT; when no local copy exists, nothing changes and no error is recorded.
   */
  private void applyCheckResult(String json) {
    GameRepository store = AppState.store;
    if (json.startsWith("Timeout")) {
      GameInvitation invite = store.getInvitation(inviteId);
      if (invite != null) {
        invite.setGameId(-2);
        invite.setLoaded(true);
        store.updateInvitation(invite);
        setTimeout();
      }
    } else {
      GameInvitation invite = store.getInvitation(inviteId);
      try {
        JSONObject oInvitation = new JSONObject(json);
        int gameId = oInvitation.getInt("gameID");
        // A positive gameID means the invitation turned into a game, so the local invitation is
        // deleted and the game is fetched. The early return skips the update branches.
        if (gameId > 0) {
          if (invite != null)
            store.deleteInvitation(invite.getId());
          (new GameCheckRequest(gameId, false)).execute();
          return;
        } else if (invite != null) {
          // An existing invitation is written back only when update reports a change.
          if (invite.update(oInvitation)) {
            invite.setLoaded(true);
            store.updateInvitation(invite);
          }
        } else {
          invite = new GameInvitation(oInvitation);
          invite.setLoaded(true);
          store.insertInvitation(invite);
        }
      } catch (JSONException | ParseException je) {
        // malformed response is ignored
      }
    }
  }

  /**
   * Any 200 reply returns true, and JSON errors in applyCheckResult are dropped.
   */
  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      if (isFailure(req.getBody())) {
        setErrorFromMessage(req.getBody());
        // An invalid-invitation failure, or either wrong-user text, removes the local invitation,
        // since both map to these codes.
        if (getError() == ApiRequest.E_INVALID_INVITATION || getError() == ApiRequest.E_INVALID_USER) {
          AppState.store.deleteInvitation(inviteId);
        }
      } else {
        applyCheckResult(req.getBody());
      }
      return true;
    }
    return false;
  }

  public boolean execute() {
    String url = "https://server.example/api.php/invitation/check";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("inviteID", Integer.toString(inviteId));
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
