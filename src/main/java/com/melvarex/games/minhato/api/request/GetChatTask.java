/*
 * Fetches one chat message by id and stores it in the repository if it is not already there,
 * setting its pending flag from the notify value given at construction. SendChatTask uses this
 * task with notify false for a message it just sent.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.Message2;

import org.json.JSONException;
import org.json.JSONObject;

public class GetChatTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private int chatId;
    private boolean notify;

    public GetChatTask(int chatId, boolean notify) {
        super();
        this.chatId = chatId;
        this.notify = notify;
    }

    private void saveChat(String body) {
        try {
            GameRepository repo = AppState.store;
            JSONObject json = new JSONObject(body);
            // The lookup uses the id from the reply, not chatId. An already stored message is left
            // as it is, so fetching the same chat twice inserts it only once.
            Message2 existing = repo.getMessage(json.getInt("id"));
            if (existing == null) {
                Message2 msg = new Message2(json);
                // The pending flag is set from the constructor's notify value.
                msg.setPending(notify);
                repo.insertMessage(msg);
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    @Override
    public boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            if (!isFailure(response.getBody())) {
                if (!response.getBody().startsWith("None")) {
                    saveChat(response.getBody());
                }
                // Returns true for a 200 reply with a non-failure body, even when the JSON could
                // not be read. A failure body or any other status returns false, unlike
                // FriendInfoTask, which accepts any 200.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/game/getchat");
        request.addParam("chatID", Integer.toString(chatId));
        return send(request, ApiRequest.Method.POST);
    }
}
