package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.SignInTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.games.minhato.android.service.GCMIntentService;
import com.melvarex.games.minhato.core.AppState;

import java.util.ArrayList;
import java.util.List;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages delivered to GCMIntentService as FCM would, one data key at a time. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        Online.settle();
    }

    /**
     * The app signed in as A; B befriends A, invites A (accepted: a game where A is to move, with a
     * chat line) and invites A again (pending). aSession is A's own session with the app's install uuid.
     */
    static class World {
        final String email = "pa" + System.nanoTime() + "@example.org", b, aSession;
        final int a, bId, invite, game, chat;
        final List<String> broadcasts = new ArrayList<>();

        World() throws Exception {
            signIn(email, "Ann Push");
            a = AppState.session.getUserId();
            Online.settle();
            b = call(null, "register", "username", "b" + System.nanoTime(), "password", "pw", "uuid", "u", "name", "Bob");
            bId = new JSONObject(call(b, "user")).getInt("id");
            call(b, "user/info", "first_name", "Bob");
            call(b, "friend/add", "userID", a);
            aSession = call(null, "register", "username", email, "password", "com.google", "uuid", AppState.session.getUuid());
            int first = new JSONObject(call(b, "invitation/invite", "userID", bId, "rival1", a)).getInt("id");
            game = Integer.parseInt(call(aSession, "invitation/accept", "inviteID", first));
            call(b, "game/state", "gameID", game, "state", "GSH2");
            chat = Integer.parseInt(call(b, "game/sendchat", "gameID", game, "message", "hello there, how are you doing"));
            invite = new JSONObject(call(b, "invitation/invite", "userID", bId, "rival1", a, "rival2", -1)).getInt("id");
            IntentFilter filter = new IntentFilter("game-changed");
            for (String action : new String[] {"invite-changed", "friend-changed", "chat-event"}) filter.addAction(action);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction() + " " + intent.getIntExtra("id", 0));
                }
            }, filter);
        }

        /** Pushes a tracker update for each object, without payload, and waits for what it fetches. */
        void fetchAll() {
            push("tracker", tracker("f", bId, null));
            push("tracker", tracker("i", invite, null));
            push("tracker", tracker("g", game, null));
            push("tracker", tracker("c", chat, null));
            Online.settle();
        }
    }

    /** Signs in as a user does; the sign-in screen's request is then no longer among the started activities. */
    static void signIn(String email, String name) throws Exception {
        Online.signIn(email, name);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void push(String key, String value) {
        Robolectric.buildService(GCMIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData(key, value).build());
    }

    static String tracker(String type, int id, JSONObject payload) {
        return "{\"update_type\":\"" + type + "\",\"object_id\":" + id
                + (payload == null ? "" : ",\"payload\":" + JSONObject.quote(payload.toString())) + "}";
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the notification posted under tag and id, or null. */
    static String notification(String tag, int id) {
        Notification n = shadowOf(notifications()).getNotification(tag, id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void trackerWithoutPayloadFetchesAndNotifies() throws Exception {
        World w = new World();
        w.fetchAll();
        assertEquals("Bob", AppState.store.getUser(w.bId).getFirstName());
        assertEquals("Bob invited you to play Minhato", notification("MinhatoPro-Invitation", w.invite));
        assertEquals(w.bId, AppState.store.getInvitation(w.invite).getPlayer1());
        assertEquals("GSH2", AppState.store.getGame(w.game).getCurrentState());
        assertEquals("Bob said, \"hello there, how ar ... \"", notification("MinhatoPro-Game", w.game));
        assertEquals("hello there, how are you doing", AppState.store.getMessage(w.chat).getText());
        assertTrue(w.broadcasts.toString(), w.broadcasts.containsAll(List.of("invite-changed " + w.invite,
                "game-changed " + w.game, "chat-event " + w.chat)));
        // a friend known already: the changed name is fetched, stored and announced
        call(w.b, "user/info", "first_name", "Robert");
        push("tracker", tracker("f", w.bId, null));
        Online.settle();
        assertEquals("Robert", AppState.store.getUser(w.bId).getFirstName());
        assertTrue(w.broadcasts.contains("friend-changed " + w.bId));
    }

    @Test
    public void trackerPayloadIsAppliedWithoutFetching() throws Exception {
        World w = new World();
        w.fetchAll();
        notifications().cancelAll();
        w.broadcasts.clear();
        // payloads the server never sent: what is stored can only come from them
        JSONObject friend = new JSONObject(call(w.b, "friend/info", "userID", w.bId))
                .put("first_name", "Inline").put("ts", "2030-01-01 00:00:00");
        JSONObject invite = new JSONObject(call(w.b, "invitation/check", "inviteID", w.invite)).put("ts", "2030-01-01 00:00:00");
        JSONObject game = new JSONObject(call(w.b, "game/check", "gameID", w.game)).put("lastMove", "2030-01-01 00:00:00");
        JSONObject chat = new JSONObject(call(w.b, "game/getchat", "chatID", w.chat)).put("id", 9000 + w.chat).put("message", "inline");
        push("tracker", tracker("f", w.bId, friend));
        push("tracker", tracker("i", w.invite, invite));
        push("tracker", tracker("g", w.game, game));
        push("tracker", tracker("c", 9000 + w.chat, chat));
        Online.await(() -> w.broadcasts.size() >= 4);
        assertEquals("Inline", AppState.store.getUser(w.bId).getFirstName());
        assertEquals("Inline invited you to play Minhato", notification("MinhatoPro-Invitation", w.invite));
        assertEquals("Inline said, \"inline\"", notification("MinhatoPro-Game", w.game));
        assertEquals("inline", AppState.store.getMessage(9000 + w.chat).getText());
        assertTrue(w.broadcasts.toString(), w.broadcasts.containsAll(List.of("friend-changed " + w.bId,
                "invite-changed " + w.invite, "game-changed " + w.game, "chat-event " + (9000 + w.chat))));
    }

    @Test
    public void pingLoginCheckAndDetails() throws Exception {
        World w = new World();
        push("tracker", tracker("f", w.bId, null));
        Online.settle();
        // ping with this install's uuid: the quiet-period clock restarts
        AppState.preferences.edit().putLong("last_gcm_ts", 0).apply();
        AppState.setPendingCount(3);
        push("gcm_ping", "{\"uuid\":\"" + AppState.session.getUuid() + "\"}");
        assertTrue(System.currentTimeMillis() - AppState.preferences.getLong("last_gcm_ts", 0) < 60000);
        assertEquals(0, AppState.getPendingCount());
        // ping with another uuid: the token is sent again (the server held a stale one)
        call(w.aSession, "gcm", "gcm_id", "stale");
        push("gcm_ping", "{\"uuid\":\"another\"}");
        Online.settle();
        assertEquals("OK - " + FirebaseInstanceId.getInstance().getToken(),
                call(w.aSession, "gcm", "gcm_uuid", AppState.session.getUuid()));
        // a login PIN for another user is not shown; one for me is
        push("login-check", "{\"login\":\"" + (w.a + 1000) + "\",\"pin\":\"1111\"}");
        Online.settle();
        assertNull(notification("pin", 0));
        push("login-check", "{\"login\":\"" + w.a + "\",\"pin\":\"4321\"}");
        Online.settle();
        assertEquals("Login PIN: 4321", notification("pin", 0));
        // a friend's about text
        push("details", "{\"details\":\"Likes cards\",\"id\":" + w.bId + "}");
        assertEquals("Likes cards", AppState.store.getUser(w.bId).getDetails());
    }
}
