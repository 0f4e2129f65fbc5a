/*
 * Polls the server for pending updates and starts a follow-up request for each one. Game,
 * invitation and friend updates each get their own check, always with the flag true. Each
 * follow-up's execute is called in turn inside the loop.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    private void processUpdates(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject update = data.getJSONObject(i);
            // Entries without "update_type" are skipped. Entries that have it must also carry
            // "object_id", or the loop stops with JSONException.
            if (update.has("update_type")) {
                String type = update.getString("update_type");
                int id = update.getInt("object_id");

                // Only the first letter picks the handler, so "game" and "g" both go to
                // GameCheckRequest. A type starting with any other letter is ignored.
                if (type.startsWith("g"))
                    new GameCheckRequest(id, true).execute();
                else if (type.startsWith("i"))
                    new InviteCheckRequest(id, true).execute();
                else if (type.startsWith("f"))
                    new FriendInfoTask(id, true).execute();
            }
        }
    }

    @Override
    public boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            if (!isFailure(response.getBody())) {
                if (!response.getBody().startsWith("None")) {
                    try {
                        // A JSONException stops processing partway through. Updates before the bad
                        // entry have already been dispatched, the rest are dropped, and the method
                        // still returns true.
                        processUpdates(new JSONArray(response.getBody()));
                    } catch (JSONException e) {
                        // do nothing
                    }
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/tracker");
        return send(request, ApiRequest.Method.GET);
    }

}
