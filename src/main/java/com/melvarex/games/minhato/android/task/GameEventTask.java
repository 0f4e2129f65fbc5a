/*
 * Processes one API request per task on a background thread and applies its side effects to
 * AppState, the local store, notifications and local broadcasts. Without a logged-in session only
 * a RegisterTask runs. Once logged in, a PlaceholderRequest posts a login-pin notification, a
 * NullTask runs the startup sync, and any other request is executed and then post-processed by
 * type. Game and invitation check requests go on to handleGameUpdate or handleInviteUpdate, which
 * may queue FriendInfoTask lookups through AppState.sendRequest. Every run ends by posting pending
 * notifications and clearing the context reference.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.NotificationHelper;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.api.request.ApiRequest;
import com.melvarex.games.minhato.api.request.FriendInfoTask;
import com.melvarex.games.minhato.api.request.FriendListTask;
import com.melvarex.games.minhato.api.request.FriendSearchRequest;
import com.melvarex.games.minhato.api.request.GameCheckRequest;
import com.melvarex.games.minhato.api.request.GameListRequest;
import com.melvarex.games.minhato.api.request.GcmRegisterRequest;
import com.melvarex.games.minhato.api.request.GcmUnregisterRequest;
import com.melvarex.games.minhato.api.request.InviteAcceptRequest;
import com.melvarex.games.minhato.api.request.InviteCheckRequest;
import com.melvarex.games.minhato.api.request.InviteDeclineRequest;
import com.melvarex.games.minhato.api.request.InviteGroupRequest;
import com.melvarex.games.minhato.api.request.InviteListRequest;
import com.melvarex.games.minhato.api.request.InviteSendRequest;
import com.melvarex.games.minhato.api.request.NullTask;
import com.melvarex.games.minhato.api.request.PlaceholderRequest;
import com.melvarex.games.minhato.api.request.RandomInviteTask;
import com.melvarex.games.minhato.api.request.RegisterTask;
import com.melvarex.games.minhato.api.request.UserInfoTask;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;

public class GameEventTask extends AsyncTask<ApiRequest, Void, Void> {
    /**
     * The Context is held weakly so the task does not keep it alive. get() returns null once the
     * Context is collected or after processEvents clears the reference.
     */
    private WeakReference<Context> contextRef;
    private NotificationManagerCompat notificationManager;
    private NotificationHelper notificationHelper;

    public GameEventTask(Context context, NotificationManagerCompat notificationManager, NotificationHelper notificationHelper) {
        this.contextRef = new WeakReference<>(context);
        this.notificationManager = notificationManager;
        this.notificationHelper = notificationHelper;
    }

    /**
     * Maps a finished GameCheckRequest's error code onto the local copy of the game. A timeout
     * marks the stored game "Timed out" and posts a notification that opens it, with the id under
     * the "gameID" extra. An invalid game or user removes the game. Any other code leaves the game
     * as it is and queues a FriendInfoTask for each player whose name in AppState still starts
     * with "Player-".
     */
    private void handleGameUpdate(GameCheckRequest gameCheckRequest) {
        Game game = AppState.store.getGame(gameCheckRequest.getGameId());
        switch (gameCheckRequest.getError()) {
            case ApiRequest.E_TIMED_OUT:
                if (game != null) {
                    game.setStatusText("Timed out");
                    AppState.store.updateGame(game);
                    notificationHelper.showIntentNotification(notificationManager, "MinhatoPro-Game", game.getPlayersText() + " - Timed out", "com.melvarex.games.minhato.SHOW_GAME", "gameID", gameCheckRequest.getGameId());
                }
                break;
            case ApiRequest.E_INVALID_GAME:
            case ApiRequest.E_INVALID_USER:
                AppState.store.deleteGame(gameCheckRequest.getGameId());
                break;
            default:
                if (game != null) {
                    for (int i = 0; i < game.getPlayerCount(); i++) {
                        // The context is checked on each pass because it is held weakly; with no
                        // context, no lookup is queued.
                        if (AppState.getPlayerName(game.getPlayerId(i)).startsWith("Player-") && contextRef.get() != null) {
                            AppState.sendRequest(contextRef.get(), new FriendInfoTask(game.getPlayerId(i), false));
                        }
                    }
                }
        }
    }

    /**
     * Does the same for invitations. A timeout, an invalid invitation or an invalid user cancels
     * the invitation's notification, deletes it locally and broadcasts "invite-deleted" with its
     * id. The invitation was read before the switch, so the player loop below still runs on that
     * copy after a deletion.
     */
    private void handleInviteUpdate(InviteCheckRequest inviteCheckRequest) {
        GameInvitation invitation = AppState.store.getInvitation(inviteCheckRequest.getInviteId());
        switch (inviteCheckRequest.getError()) {
            case ApiRequest.E_TIMED_OUT:
            case ApiRequest.E_INVALID_INVITATION:
            case ApiRequest.E_INVALID_USER:
                notificationManager.cancel("MinhatoPro-Invitation", inviteCheckRequest.getInviteId());
                AppState.store.deleteInvitation(inviteCheckRequest.getInviteId());
                notificationHelper.broadcastUpdate("invite-deleted", inviteCheckRequest.getInviteId());
        }
        if (invitation != null) {
            for (int i = 0; i < invitation.getPlayerCount(); i++) {
                // Skips the signed-in user and the -2 id, and queues a FriendInfoTask only for
                // players not yet in the local user store.
                if (invitation.getPlayer(i) != AppState.session.getUserId() && invitation.getPlayer(i) != -2) {
                    if (AppState.store.getUser(invitation.getPlayer(i)) == null) {
                        AppState.sendRequest(contextRef.get(), new FriendInfoTask(invitation.getPlayer(i), false));
                    }
                }
            }
        }
    }

    /**
     * Only events[0] is handled; any further parameters are ignored.
     */
    protected Void processEvents(ApiRequest... events) {
        ApiRequest event = events[0];
        // While no session is logged in, every request other than RegisterTask is dropped without
        // being executed.
        if (AppState.session == null || !AppState.session.isLoggedIn()) {
            if (event instanceof RegisterTask) {
                if (event.execute()) {
                    // An existing session id is kept; only a session without one takes the
                    // register response. The NullTask queued next runs the startup sync below once
                    // it is processed while logged in.
                    if (!AppState.session.hasSessionId()) {
                        AppState.session.setSessionId(((RegisterTask) event).getResponse());
                    }
                    AppState.sendRequest(contextRef.get(), new NullTask());
                }
            }
        } else {
            if (event instanceof PlaceholderRequest) {
                notificationHelper.notifyLoginPin(notificationManager, (PlaceholderRequest) event);
            } else if (event instanceof NullTask) {
                // Startup sync fetches user info, friends, invitations and games, then does push
                // registration. These run one after another on this thread, and their results are
                // not checked here.
                new UserInfoTask().execute();
                new FriendListTask().execute();
                new InviteListRequest().execute();
                new GameListRequest().execute();
                new GcmRegisterRequest().execute();
            } else {
                // Run the request and broadcast its result.
                if (event.execute()) {
                    // These type checks are separate ifs, not else-ifs, and they run only when
                    // execute() returned true.
                    if (event instanceof FriendSearchRequest) {
                        AppState.setFriends(((FriendSearchRequest) event).getFriends());
                    }
                    if (event instanceof InviteDeclineRequest) {
                        InviteDeclineRequest inviteDeclineRequest = (InviteDeclineRequest) event;
                        // A true execute that still carries a non-OK error removes the local
                        // invitation and its notification. "invite-changed" is broadcast in both
                        // cases.
                        if (inviteDeclineRequest.getError() != ApiRequest.E_OK) {
                            AppState.store.deleteInvitation(inviteDeclineRequest.getInviteId());
                            notificationManager.cancel("MinhatoPro-Invitation", inviteDeclineRequest.getInviteId());
                        }
                        notificationHelper.broadcastUpdate("invite-changed", inviteDeclineRequest.getInviteId());
                    }
                    if (event instanceof InviteAcceptRequest) {
                        InviteAcceptRequest inviteAcceptRequest = (InviteAcceptRequest) event;
                        if (inviteAcceptRequest.getError() != ApiRequest.E_OK) {
                            GameInvitation invitation = AppState.store.getInvitation(inviteAcceptRequest.getInviteId());
                            if (invitation != null && invitation.hasRemovedPlayer()) {
                                // "random-result" with the error goes out only for an invitation
                                // flagged with a removed player that came back
                                // E_INVALID_INVITATION, and only while the context is alive.
                                if (inviteAcceptRequest.getError() == ApiRequest.E_INVALID_INVITATION && contextRef.get() != null) {
                                    notificationHelper.broadcastUpdate("random-result", inviteAcceptRequest.getError());
                                }
                            }
                            AppState.store.deleteInvitation(inviteAcceptRequest.getInviteId());
                            notificationManager.cancel("MinhatoPro-Invitation", inviteAcceptRequest.getInviteId());
                        }
                        notificationHelper.broadcastUpdate("invite-changed", inviteAcceptRequest.getInviteId());
                    }
                    if (event instanceof RandomInviteTask) {
                        RandomInviteTask randomInviteTask = (RandomInviteTask) event;
                        notificationHelper.broadcastUpdate("random-result", randomInviteTask.getInvitationIdOrError());
                    }
                    if (event instanceof InviteGroupRequest) {
                        InviteGroupRequest inviteGroupRequest = (InviteGroupRequest) event;
                        // The "group-invite" value is the error code when the error is not E_OK
                        // and the invitation id otherwise, so a single int carries both outcomes.
                        notificationHelper.broadcastUpdate("group-invite", inviteGroupRequest.getError() != ApiRequest.E_OK ? inviteGroupRequest.getError() : inviteGroupRequest.getInvitationId());
                    }
                    if (event instanceof InviteSendRequest) {
                        InviteSendRequest inviteSendRequest = (InviteSendRequest) event;
                        notificationHelper.broadcastUpdate("group-invite", inviteSendRequest.getError() != ApiRequest.E_OK ? inviteSendRequest.getError() : inviteSendRequest.getInvitationId());
                    }
                } else if (event instanceof GcmRegisterRequest) {
                    // A failed push-registration request queues an unregister request with the
                    // current Firebase token.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Log.d(getClass().getSimpleName(), "GCM Ping failed.  Updating regid on server...");
                    AppState.sendRequest(contextRef.get(), new GcmUnregisterRequest(token));
                }
                // Check requests are followed up whether or not execute() succeeded, because the
                // handlers act on the error code.
                if (event instanceof GameCheckRequest) {
                    handleGameUpdate((GameCheckRequest) event);
                } else if (event instanceof InviteCheckRequest) {
                    handleInviteUpdate((InviteCheckRequest) event);
                }
            }
        }
        // This runs on every path, including the not-logged-in branch. It comes before clear(),
        // after which get() on the reference returns null.
        notificationHelper.notifyPending(notificationManager);
        contextRef.clear();
        return null;
    }

    @Override
    protected Void doInBackground(ApiRequest... events) {
        return processEvents(events);
    }
}
