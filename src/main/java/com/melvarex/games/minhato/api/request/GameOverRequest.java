/*
 * Reports a finished game's scores and specials to the server and then drops or refreshes the
 * local copy. Players three and four are optional, so the same request serves two- and four-player
 * games.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;

public class GameOverRequest extends ApiRequest {

  private int    gameId;
  private int[]  scores;
  private String message;
  private String[] specials;

  public GameOverRequest(int gameId, String message, int[] scores, String[] specials) {
    this.gameId = gameId;
    this.scores = scores;
    this.specials = specials;
    this.message = message;
  }

  /**
   * A failure saying the game is invalid or belongs to another user removes the local game. Other
   * failures leave it alone, and any 200 reply returns true.
   */
  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      if (isFailure(req.getBody())) {
        String err = extractMessage(req.getBody());
        if ("Invalid game".equalsIgnoreCase(err)) {
          AppState.store.deleteGame(gameId);
        } else if ("Game wrong user".equalsIgnoreCase(err)) {
          AppState.store.deleteGame(gameId);
        }
      } else if (isSuccess(req)) {
        // The game is deleted first, then fetched again. If the store no longer holds it, the
        // check takes its insert path and marks it as the player's turn.
        AppState.store.deleteGame(gameId);
        (new GameCheckRequest(gameId, false)).execute();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/game/over";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("gameID", Integer.toString(gameId));
    req.addParam("message", message);
    req.addParam("user1_score", Integer.toString(scores[0]));
    req.addParam("user2_score", Integer.toString(scores[1]));
    req.addParam("user1_special", specials[0]);
    req.addParam("user2_special", specials[1]);
    // Extra players are sent only with a positive score or a non-null special. For example, scores
    // {10, 7, 0} send user1_score 10 and user2_score 7 and omit user3_score.
    if (scores.length > 2 && scores[2] > 0)
      req.addParam("user3_score", Integer.toString(scores[2]));
    if (scores.length > 3 && scores[3] > 0)
      req.addParam("user4_score", Integer.toString(scores[3]));
    if (specials.length > 2 && specials[2] != null)
      req.addParam("user3_special", specials[2]);
    if (specials.length > 3 && specials[3] != null)
      req.addParam("user4_special", specials[3]);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
