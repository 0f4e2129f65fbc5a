/*
 * Accepts an invitation. The reply is either "OK", meaning the invitation is still open, or the id
 * of the game it started.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;

import lombok.Getter;

public class InviteAcceptRequest extends ApiRequest {

  @Getter
  private int inviteId;
  /**
   * Stays 0 until the server replies with a game id.
   */
  @Getter
  private int gameId = 0;

  public InviteAcceptRequest(int inviteId) {
    this.inviteId = inviteId;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      if (!isFailure(req.getBody())) {
        String body = req.getBody().replace("\n", "");
        // "OK" means no game yet, so the invitation is refreshed instead. Any other body must be a
        // bare integer; otherwise parseInt throws, gameId stays 0 and send returns false.
        if (body.equalsIgnoreCase("OK")) {
          (new InviteCheckRequest(inviteId, false)).execute();
        } else {
          gameId = Integer.parseInt(body);
          (new GameCheckRequest(gameId, false)).execute();
          // The game is fetched before the invitation is removed, so the local store is never left
          // holding neither.
          AppState.store.deleteInvitation(inviteId);
        }
      } else {
        setErrorFromMessage(req.getBody());
      }
      return true;
    }
    return false;
  }

  public boolean execute() {
    String url = "https://server.example/api.php/invitation/accept";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("inviteID", Integer.toString(inviteId));
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
