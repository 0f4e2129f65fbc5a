/*
 * Posts a chat message for a game. The reply is the new chat id, which is then fetched with
 * GetChatTask so the sent message is stored in the repository.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

public class SendChatTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private int gameId;
    private String message;

    public SendChatTask(int gameId, String message) {
        super();
        this.gameId = gameId;
        this.message = message;
    }

    @Override
    protected boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            if (!isFailure(response.getBody())) {
                // The body must be a bare integer once newlines are removed; for example, "57\n"
                // gives 57. Any other body throws NumberFormatException out of this method.
                int chatId = Integer.parseInt(response.getBody().replace("\n",""));
                new GetChatTask(chatId, false).execute();
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/game/sendchat");
        request.addParam("gameID", Integer.toString(gameId));
        request.addParam("message", message);
        return send(request, ApiRequest.Method.POST);
    }
}
