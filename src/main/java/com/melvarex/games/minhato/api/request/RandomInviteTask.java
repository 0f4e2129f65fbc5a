/*
 * Requests a game invitation with a random opponent for the given mode and stores the returned
 * invitation. It then runs InviteCheckRequest on that invitation straight away. The caller reads
 * the outcome through getInvitationIdOrError.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.GameInvitation;

import org.json.JSONException;
import org.json.JSONObject;

public class RandomInviteTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    /**
     * Stays 0 until a successful reply is parsed.
     */
    private int invitationId = 0;
    private String mode;

    public RandomInviteTask(String mode) {
        super();
        this.mode = mode;
    }

    /**
     * Packs both outcomes into one int: the invitation id when the error is E_OK, otherwise the
     * error code. For example, with E_OK and id 42 it returns 42.
     */
    public int getInvitationIdOrError() {
        if (getError() == E_OK)
            return invitationId;
        else
            return getError();
    }

    @Override
    public boolean handleResponse(ApiRequest response) {
        if (response.getStatusCode() == 200) {
            if (!isFailure(response.getBody())) {
                try {
                    GameInvitation inv = new GameInvitation(new JSONObject(response.getBody()));
                    AppState.store.insertInvitation(inv);

                    invitationId = inv.getId();

                    // Runs after the invitation is stored and invitationId is set, with false as
                    // its second argument; its result is not checked.
                    new InviteCheckRequest(invitationId, false).execute();
                } catch (JSONException e) {
                    // Only the JSONObject parse can throw here, because the GameInvitation
                    // constructor catches its own field errors. When this happens, nothing has
                    // been stored.
                    return false;
                }
            } else
                setErrorFromMessage(response.getBody());

            // A failure body still counts as handled; its error is kept for getInvitationIdOrError.
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/invitation/random");
        request.addParam("mode", mode);
        return send(request, ApiRequest.Method.POST);
    }

}
