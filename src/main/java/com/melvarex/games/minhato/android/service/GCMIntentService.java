/*
 * Handles incoming Firebase data messages by picking one handler from the first of four keys found
 * in the data map, and each handler parses its value as JSON. A tracker message first tries to
 * apply its inline payload directly to the local GameRepository and mark the object pending, then
 * has the shared NotificationHelper report it. If there is no payload, or it cannot be applied, a
 * check request for that object is sent to the server instead. A details message with a details
 * field, a tracker message with update_type, and a ping whose uuid matches the session all call
 * resetSyncTimestamp, whose stored time AlarmReceiver measures against.
 */
package com.melvarex.games.minhato.android.service;

import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.melvarex.games.minhato.android.receiver.StartActivityReceiver;
import com.melvarex.games.minhato.api.request.FriendInfoTask;
import com.melvarex.games.minhato.api.request.GameCheckRequest;
import com.melvarex.games.minhato.api.request.GcmUnregisterRequest;
import com.melvarex.games.minhato.api.request.GetChatTask;
import com.melvarex.games.minhato.api.request.InviteCheckRequest;
import com.melvarex.games.minhato.api.request.PlaceholderRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.NotificationHelper;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.data.model.Message2;
import com.melvarex.games.minhato.data.model.User;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    /**
     * Built on the first message and kept for the life of the service, so all later messages share
     * it.
     */
    private NotificationHelper notificationHelper = null;

    /**
     * Returns true only when something was written to the store. It returns false for an empty
     * payload, an unknown update_type, an object missing from the store, an update that reports no
     * change, a chat id already stored, or a JSON or parse error. The codes g, i, f and c select
     * the game, invitation, user and message branches.
     */
    private boolean applyPayload(String update_type, int objectId, String payload) {
        boolean succeeded = false;

        // A present but empty payload counts as not applied, so the caller falls back to a server
        // request.
        if (!payload.isEmpty()) {
            final GameRepository store = AppState.store;

            try {
                JSONObject object = new JSONObject(payload);
                if (update_type.equals("g")) {

                    final Game game = store.getGame(objectId);
                    // Games are only updated here, never created. An unknown id or an update that
                    // returns false leaves succeeded false, and the caller then sends a
                    // GameCheckRequest.
                    if (game != null && game.updateFromJson(object)) {
                        // The flags set here (myTurn, loaded, pending) are cleared again by
                        // notifyPending after it reports.
                        game.setMyTurn(true);
                        store.updateGame(game);
                        succeeded = true;

                        Log.d(this.getClass().getSimpleName(), "GCM-payload: updated game " + Integer.toString(objectId));
                    }
                } else if (update_type.equals("i")) {
                    final GameInvitation invitation = store.getInvitation(objectId);
                    if (invitation != null && invitation.update(object)) {
                        invitation.setLoaded(true);
                        store.updateInvitation(invitation);
                        succeeded = true;

                        Log.d(this.getClass().getSimpleName(), "GCM-payload: updated invitation " + Integer.toString(objectId));
                    }
                } else if (update_type.equals("f")) {
                    final User user = store.getUser(objectId);
                    if (user != null && user.updateFromJson(object)) {
                        user.setPending(true);
                        store.updateUser(user);
                        // Dropping the cache entry for the user's image URL stops a later lookup
                        // from returning the image cached before this update.
                        if (user.getImageUrl() != null) {
                            AppState.imageCache.remove(user.getImageUrl());
                        }
                        succeeded = true;

                        Log.d(this.getClass().getSimpleName(), "GCM-payload: updated friend " + Integer.toString(objectId));

                    }
                } else if (update_type.equals("c")) {
                    // Unlike the other branches, a message is only inserted when its id is new.
                    // The message is built from the payload JSON, while the duplicate check uses
                    // the tracker's object_id.
                    if (store.getMessage(objectId) == null) {
                        Message2 message = new Message2(object);
                        message.setPending(true);
                        store.insertMessage(message);
                        succeeded = true;

                        Log.d(this.getClass().getSimpleName(), "GCM-payload: created chat " + Integer.toString(objectId));
                    }
                }
            } catch (JSONException | ParseException e) { }
        }

        return succeeded;
    }

    // Update the about of a user
    private void handleDetails(String json) {
        // json is the value stored under the message's details key, which is itself parsed as a
        // JSON object.
        if (json == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // Without a details field the message is ignored and the sync timestamp is left alone.
            if (jsonObject.has("details")) {
                AppState.resetSyncTimestamp();

                int objectId = jsonObject.getInt("id");
                String details = jsonObject.getString("details");

                // An id of 0, or a user missing from the store, drops the details, but the sync
                // timestamp has already been reset by this point.
                if (objectId != 0) {
                    User user = AppState.store.getUser(objectId);
                    if (user != null) {
                        user.setDetails(details);
                        AppState.store.updateUser(user);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    // Resend registration information to googleCloud
    private void handlePing(String json) {
        if (json == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String uuid = jsonObject.getString("uuid");
            // A uuid that differs from the session's makes the app send its current token again.
            // Only a matching uuid counts as a received push and refreshes last_gcm_ts.
            if (!uuid.equals(AppState.session.getUuid())) {
                // If we don't match wrong UUID - push cloud id
                String token = FirebaseInstanceId.getInstance().getToken();
                AppState.sendRequest(getApplicationContext(), new GcmUnregisterRequest(token));
            } else {
                AppState.resetSyncTimestamp();
            }
        } catch (JSONException e) {}
    }

    // Accept a login PIN for the current user
    private void handleLoginCheck(String json) {
        if (json == null) {
            return;
        }

        try {
            JSONObject object = new JSONObject(json);
            // The login id arrives as a JSON string and is converted to an int before it is
            // compared with the session's user id.
            int user_id = Integer.valueOf(object.getString("login"));
            String pin = object.getString("pin");
            // Only a PIN addressed to the signed-in user is passed on, wrapped in a
            // PlaceholderRequest. A PIN for any other user is only logged.
            if (user_id == AppState.session.getUserId()) {
                Log.i(getClass().getSimpleName(), "Login PIN received");

                AppState.sendRequest(getApplicationContext(), new PlaceholderRequest(pin));
                return;
            } else {
                Log.i(getClass().getSimpleName(), "Login message from incorrect user ID!");

            }
        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), e);
            e.printStackTrace();
        }
    }

    /**
     * Resets the sync timestamp for any tracker message with update_type. It then either applies
     * the inline payload and notifies locally, or asks the server for the named object.
     */
    private void handleTracker(String json) {
        if (json == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("update_type")) {
                AppState.resetSyncTimestamp();
                String update_type = jsonObject.getString("update_type");
                int object_id = jsonObject.getInt("object_id");

                // Starts as true, so a message without a payload is treated as out of date and
                // triggers a server request.
                boolean outOfDate = true;
                if (jsonObject.has("payload")) {
                    outOfDate = !this.applyPayload(update_type, object_id, jsonObject.getString("payload"));
                }

                // Example: update_type g, object_id 5 and a payload that changes stored game 5
                // make outOfDate false. notifyPending then reports it, and no request goes out.
                if (!outOfDate) {
                    notificationHelper.notifyPending(NotificationManagerCompat.from(this.getApplicationContext()));

                    return;
                }

                // Each request gets the object id and true. An unrecognised update_type sends
                // nothing.
                if (update_type.equals("g")) {
                    AppState.sendRequest(this.getApplicationContext(), new GameCheckRequest(object_id, true));
                } else if (update_type.equals("i")) {
                    AppState.sendRequest(this.getApplicationContext(), new InviteCheckRequest(object_id, true));
                } else if (update_type.equals("f")) {
                    AppState.sendRequest(this.getApplicationContext(), new FriendInfoTask(object_id, true));
                } else if (update_type.equals("c")) {
                    AppState.sendRequest(this.getApplicationContext(), new GetChatTask(object_id, true));
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // StartActivityReceiver is the target class here, so intents in notifications from this
        // helper are addressed to that receiver.
        if (this.notificationHelper == null) {
            this.notificationHelper = new NotificationHelper(this.getApplicationContext(), (String) AppState.getAppName(), StartActivityReceiver.class);
        }

        message.getFrom();
        Map<String, String> payloadData = message.getData();
        // Keys are tested in this order and only the first match is handled. For example, a
        // message carrying both gcm_ping and tracker only gets the ping handling.
        if (payloadData.containsKey("gcm_ping")) {
            handlePing(payloadData.get("gcm_ping"));
        } else if (payloadData.containsKey("login-check")) {
            handleLoginCheck(payloadData.get("login-check"));
        } else if (payloadData.containsKey("details")) {
            handleDetails(payloadData.get("details"));
        } else if (payloadData.containsKey("tracker")) {
            handleTracker(payloadData.get("tracker"));
        }
    }
}
