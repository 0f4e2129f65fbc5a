/*
 * Exercises the app's push upkeep against GameServer: token registration, the gcm echo ping,
 * notification taps, the repeating alarm and the lobby's tracker poll. Most tests build a
 * PushTest.World, change server state through call, then trigger an app path such as a service
 * callback, a request, a PendingIntent, a broadcast or looper time. Online.settle then lets queued
 * requests finish before AppState.store, preferences or notifications are checked. echo asks the
 * server for the token it holds for this session's uuid, and token formats this install's token
 * the same way, so the two compare directly.
 */
package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.SignInTest.call;
import static com.melvarex.games.minhato.PushTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.android.activity.OnlineActivity;
import com.melvarex.games.minhato.android.service.CloudIDListenerService;
import com.melvarex.games.minhato.api.request.GcmRegisterRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.Game;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Token refresh, the //gcm ping, notification taps, the alarm and the tracker poll. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        Online.settle();
    }


    /**
     * The reply is compared with token(), so a match means the server holds this install's current
     * token.
     */
    static String echo(PushTest.World w) throws Exception {
        return call(w.aSession, "gcm", "gcm_uuid", AppState.session.getUuid());
    }

    static String token() {
        return "OK - " + FirebaseInstanceId.getInstance().getToken();
    }

    @Test
    public void tokenRefreshAndThePing() throws Exception {
        PushTest.World w = new PushTest.World();
        // The server's token is set to "stale" first, so the equality below can only hold if the
        // refresh sent the real token.
        call(w.aSession, "gcm", "gcm_id", "stale");
        // The service is created but not started, so onTokenRefresh runs only because it is called
        // directly here.
        Robolectric.buildService(CloudIDListenerService.class).create().get().onTokenRefresh();
        Online.settle();
        assertEquals(token(), echo(w));
        // the ping compares the echoed token with this install's
        assertTrue(new GcmRegisterRequest().execute());
        call(w.aSession, "gcm", "gcm_id", "stale");
        assertFalse(new GcmRegisterRequest().execute());
        // queued, a differing echo makes the app send its token again
        AppState.sendRequest(RuntimeEnvironment.getApplication(), new GcmRegisterRequest());
        // settle waits for the queued request, including the re-send it triggers, before the echo
        // is read.
        Online.settle();
        assertEquals(token(), echo(w));
    }

    @Test
    public void notificationTapOpensTheInvitationOrTheGame() throws Exception {
        PushTest.World w = new PushTest.World();
        w.fetchAll();
        Application app = RuntimeEnvironment.getApplication();
        // The notification is looked up by tag and id; sending its content PendingIntent and
        // idling the looper performs the activity start that a tap would.
        shadowOf(PushTest.notifications()).getNotification("MinhatoPro-Invitation", w.invite).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), start.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the comparison instead of matching by
        // chance.
        assertEquals(w.invite, start.getIntExtra("inviteID", 0));
        Robolectric.buildActivity(OnlineActivity.class, start).setup();
        assertEquals("Accept the invitation from Bob? (1 Flower)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Opening the invitation cancels its notification, so looking it up again gives null.
        assertNull(notification("MinhatoPro-Invitation", w.invite));

        shadowOf(PushTest.notifications()).getNotification("MinhatoPro-Game", w.game).contentIntent.send();
        ShadowLooper.idleMainLooper();
        start = shadowOf(app).getNextStartedActivity();
        // A game tap goes through OnlineActivity with this action, and that activity then starts
        // NetGameActivity, read from the activity's own shadow.
        assertEquals("com.melvarex.games.minhato.SHOW_GAME", start.getAction());
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class, start).setup().get();
        Intent game = shadowOf(online).getNextStartedActivity();
        assertEquals(NetGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(w.game, game.getIntExtra("gameID", 0));
    }

    @Test
    public void notificationTapOnATimedOutGameClearsIt() throws Exception {
        PushTest.World w = new PushTest.World();
        w.fetchAll();
        Game game = AppState.store.getGame(w.game);
        game.setStatusText("Timed out"); // as GameEventTask stores it when the server reports the time-out
        AppState.store.updateGame(game);
        shadowOf(PushTest.notifications()).getNotification("MinhatoPro-Game", w.game).contentIntent.send();
        ShadowLooper.idleMainLooper();
        OnlineActivity online = Robolectric.buildActivity(OnlineActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // A tap on a timed-out game removes it from the store and starts no game screen.
        assertNull(AppState.store.getGame(w.game));
        assertNull(shadowOf(online).getNextStartedActivity());
    }

    @Test
    public void theAlarmIsSetAtStartAndOnBoot() throws Exception {
        // No activity is built: the alarm must be set just by the app starting, which the
        // getApplication call below triggers.
        Online.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the null peek below
        // proves that only one alarm was set at start.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.interval);
        // The first trigger must fall about one minute from now, within 30 seconds either way, for
        // example now plus 45000 to 90000 ms.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60000) < 30000);
        assertEquals("com.melvarex.games.minhato.android.receiver.AlarmReceiver",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
        // After the boot broadcast the list, emptied above, holds an alarm again, so boot sets it
        // anew.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    /** Fires the app's alarm after quietHours without a push, with pending unanswered pings. */
    static void alarm(int quietHours, int pending) throws PendingIntent.CanceledException {
        // Moves the last push time back quietHours hours; 13 gives now minus 46,800,000 ms.
        // INTERVAL_HOUR is a long, so the product cannot overflow an int.
        AppState.preferences.edit().putLong("last_gcm_ts", System.currentTimeMillis() - quietHours * AlarmManager.INTERVAL_HOUR).apply();
        AppState.setPendingCount(pending);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Peeking leaves the alarm scheduled, so alarm can fire it again on later calls.
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        // Idling runs the receiver, and settle waits for any requests it queued.
        Online.settle();
    }

    @Test
    public void theAlarmAfterQuietPeriods() throws Exception {
        PushTest.World w = new PushTest.World();
        // A stale server token makes echo show whether the alarm re-sent the real one.
        call(w.aSession, "gcm", "gcm_id", "stale");
        // within 2 hours of the last push: nothing
        alarm(1, 0);
        // With one quiet hour nothing ran: the pending count stays 0 and the invitation was not
        // fetched.
        assertEquals(0, AppState.getPendingCount());
        assertNull(AppState.store.getInvitation(w.invite));
        // 12 quiet hours and more than 2 pings unanswered: the token is sent again, the clock restarts
        alarm(13, 3);
        assertEquals(token(), echo(w));
        assertEquals(0, AppState.getPendingCount());
        // The last push time is reset to within a minute of now, which restarts the quiet-period
        // clock.
        assertTrue(System.currentTimeMillis() - AppState.preferences.getLong("last_gcm_ts", 0) < 60000);
        assertNull(AppState.store.getInvitation(w.invite));
        // 13 quiet hours with 2 pending: a ping, and the tracker fetches what changed
        alarm(13, 2);
        // The pending count rises from 2 to 3 for the new ping, and the same run fetched the
        // invitation and the game and posted the notification.
        assertEquals(3, AppState.getPendingCount());
        assertNotNull(AppState.store.getInvitation(w.invite));
        assertEquals("Bob invited you to play Minhato", notification("MinhatoPro-Invitation", w.invite));
        assertNotNull(AppState.store.getGame(w.game));
    }

    @Test
    public void theLobbyPollsTheTrackerEveryMinute() throws Exception {
        // nanoTime makes the address unique, so each run signs up a fresh user.
        String email = "tp" + System.nanoTime() + "@example.org";
        PushTest.signIn(email, "Tia Poll");
        StartTest.launch();
        // Two seconds let the lobby's first poll run; an invitation made after this can only
        // arrive through a later poll.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Online.settle();
        String b = call(null, "register", "username", "b" + System.nanoTime(), "password", "pw", "uuid", "u", "name", "Bob");
        int invite = new JSONObject(call(b, "invitation/invite", "userID", new JSONObject(call(b, "user")).getInt("id"),
                "rival1", AppState.session.getUserId())).getInt("id");
        // Thirty seconds after the invitation no further poll has run, so the store still lacks
        // it.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Online.settle();
        assertNull(AppState.store.getInvitation(invite));
        // With 31 more seconds about 61 have passed since the first poll, crossing the one-minute
        // mark, so the poll fetches the invitation and posts its notification.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Online.settle();
        assertNotNull(AppState.store.getInvitation(invite));
        assertNotNull(notification("MinhatoPro-Invitation", invite));
    }
}
