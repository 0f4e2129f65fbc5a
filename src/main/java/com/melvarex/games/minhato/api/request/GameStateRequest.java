/*
 * Posts a new state string for a game, then either refreshes the game or removes it locally,
 * depending on the reply.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;

public class GameStateRequest extends ApiRequest {

  private int    gameId;
  private String state;

  public GameStateRequest(int gameId, String state) {
    this.gameId = gameId;
    this.state = state;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    // An invalid-game or wrong-user failure deletes the local game, while other failures change
    // nothing. Any non-failure body triggers a fresh GameCheckRequest whose result is discarded.
    if (req.getStatusCode() == 200) {
      if (isFailure(req.getBody())) {
        String err = extractMessage(req.getBody());
        if ("Invalid game".equalsIgnoreCase(err)) {
          AppState.store.deleteGame(gameId);
        } else if ("Game wrong user".equalsIgnoreCase(err)) {
          AppState.store.deleteGame(gameId);
        }
      } else {
        // refresh game details
        (new GameCheckRequest(gameId, false)).execute();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/game/state";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("gameID", Integer.toString(gameId));
    req.addParam("state", state);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
