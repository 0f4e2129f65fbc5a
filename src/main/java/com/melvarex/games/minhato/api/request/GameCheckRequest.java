/*
 * Fetches one game from the server and writes it into the local store, updating a stored copy or
 * inserting a new one. The other request classes run it after actions that change a game, to
 * refresh it.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.Game;

import java.text.ParseException;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCheckRequest extends ApiRequest {

  @Getter
  private int     gameId;
  private boolean notifyFlag;

  public GameCheckRequest(int gameId, boolean notifyFlag) {
    this.gameId = gameId;
    this.notifyFlag = notifyFlag;
  }

  /**
   * Any 200 reply returns true, including failure bodies, which set the error code, and malformed
   * JSON, which is dropped. Only a non-200 status gives false.
   */
  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (req.getStatusCode() == 200) {
      GameRepository store = AppState.store;
      if (isFailure(req.getBody())) {
        setErrorFromMessage(req.getBody());
      }  else {
        try {
          JSONObject oGame = new JSONObject(req.getBody());
          Game game = store.getGame(gameId);
          if (game != null) {
            // The turn flag is set only when updateFromJson reports a change, so an unchanged game
            // keeps its flag and is not rewritten.
            if (game.updateFromJson(oGame)) {
              game.setMyTurn(notifyFlag);
              store.updateGame(game);
            }
          } else {
            // A game unknown locally is always stored as the player's turn, whatever notifyFlag
            // says.
            game = new Game(oGame);
            game.setMyTurn(true);
            store.insertGame(game);
          }
        } catch (JSONException | ParseException je) {
          // malformed response is ignored
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/game/check";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("gameID", Integer.toString(gameId));
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
