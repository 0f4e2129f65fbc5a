/*
 * Downloads the player's game list and merges it into the local store by game id: known games are
 * updated and unknown ones inserted. It is sent as a GET with no parameters.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.Game;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListRequest extends ApiRequest {

  /**
   * A JSON or parse error stops the loop, but games already written stay stored. Existing games
   * are saved only when updateFromJson reports a change.
   */
  private void parseGameList(String json) {
    try {
      GameRepository store = AppState.store;
      JSONArray list = new JSONArray(json);
      for (int i = 0; i < list.length(); i++) {
        JSONObject oGame = list.getJSONObject(i);
        int gId = oGame.getInt("id");
        Game game = store.getGame(gId);
        if (game != null) {
          if (game.updateFromJson(oGame)) {
            store.updateGame(game);
          }
        } else {
          game = new Game(oGame);
          store.insertGame(game);
        }
      }
    } catch (JSONException | ParseException je) {
      // malformed response is ignored
    }
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    // Unlike a game check, a failure body returns false here. The isFailure test also rules out a
    // null body before startsWith runs.
    if (req.getStatusCode() == 200 && !isFailure(req.getBody())) {
      if (!req.getBody().startsWith("None")) {
        parseGameList(req.getBody());
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/game/list";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.GET);
  }
}
