/*
 * Declines an invitation and removes it from the local store once the server no longer holds it
 * for this user.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;

import lombok.Getter;

public class InviteDeclineRequest extends ApiRequest {

  @Getter
  private int inviteId;

  public InviteDeclineRequest(int inviteId) {
    this.inviteId = inviteId;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      if (isFailure(req.getBody())) {
        String message = extractMessage(req.getBody());
        // Only the invalid-invitation and wrong-user failures fall through to deletion. Other
        // failures return true and keep the local invitation.
        if (!("Invalid invitation".equalsIgnoreCase(message) ||
                "Invitation wrong user".equalsIgnoreCase(message))) {
          return true;
        }
      }
      // Reached both on success and on those two failures. For example, a body failing with
      // "Invalid invitation" still deletes the local copy.
      AppState.store.deleteInvitation(inviteId);
      return true;
    }
    return false;
  }

  public boolean execute() {
    String url = "https://server.example/api.php/invitation/decline";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("inviteID", Integer.toString(inviteId));
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
