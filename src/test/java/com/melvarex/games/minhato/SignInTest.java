package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melvarex.games.minhato.android.activity.OptionsActivity;
import com.melvarex.games.minhato.core.AppState;

import java.util.concurrent.TimeUnit;

import minhato.standin.GameServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 9: signing in through Options and the stand-in, the session after a restart, a failed register and a 401. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * One client is shared by every call here and by other tests that import call.
     */
    static final OkHttpClient HTTP = new OkHttpClient();

    /** A call to the stand-in as another device makes it (form POST, or GET without pairs); the body. */
    static String call(String token, String path, Object... kv) {
        // Started before any request, since call may be the first thing a test does.
        GameServer.start();
        FormBody.Builder form = new FormBody.Builder();
        // kv must hold key, value pairs in turn; String.valueOf lets ints such as user ids be
        // passed directly.
        for (int i = 0; i < kv.length; i += 2) form.add((String) kv[i], String.valueOf(kv[i + 1]));
        Request.Builder req = new Request.Builder().url("https://games.example/cgi/minhato/api.php/" + path);
        if (token != null) req.header("Cookie", "MinhatoProSession=" + token);
        // With no pairs the request stays a GET, as in call(token, "user").
        if (kv.length > 0) req.post(form.build());
        try (Response r = HTTP.newCall(req.build()).execute()) {
            // OkHttp does not throw on 4xx or 5xx statuses, so error bodies come back as text like
            // any other.
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An account made through the protocol with Google sign-in's password; its session token. */
    static String account(String email, String firstName) {
        // Registers with the password Google sign-in uses, so the app can later sign in as this
        // account; the body of register is the session token.
        String token = call(null, "register", "username", email, "password", "com.google", "uuid", "x", "name", "");
        // random_invites "f" keeps the account out of random invitations.
        call(token, "user/info", "first_name", firstName, "name", "", "random_invites", "f");
        return token;
    }

    static JSONObject user(String token) {
        try {
            // The user endpoint is a GET returning the account as JSON; the tests read its "id".
            return new JSONObject(call(token, "user"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String unique(String name) {
        return name + System.nanoTime() + "@example.org";
    }

    /** Taps the row of the preference with this key in Options. */
    static void tap(OptionsActivity options, int key) {
        // The preferences are rows of the fragment's ListView, matched below by key.
        ListView list = ((PreferenceFragment) options.getFragmentManager().findFragmentById(R.id.optionsView)).getView().findViewById(android.R.id.list);
        // Every row whose key matches is clicked; an unknown key clicks nothing and fails no
        // assertion.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (options.getString(key).equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        // Waits for the work the click started, such as the sign-in request.
        Online.settle();
    }

    @After
    public void settle() {
        Online.settle();    // no task of this test runs into the next
    }

    @Test
    public void signingInLeavesTheLobbyLoggedInWithTheUsersListsFromBothHosts() throws Exception {
        // Bob befriends and invites Ann before the app signs in, so the app's first fetches must
        // find both.
        String ann = unique("ann"), bob = account(unique("bob"), "Bob");
        int annId = user(account(ann, "Ann")).getInt("id");
        call(bob, "friend/add", "userID", "" + annId);
        call(bob, "invitation/invite", "userID", "" + user(bob).getInt("id"), "rival1", "" + annId);
        Online.signIn(ann, "Ann Lee");
        assertEquals(annId, AppState.session.getUserId());
        // friend/list goes to games.example, invitation/list to server.example: both need the session cookie
        Online.await(() -> AppState.store.getUsers().size() == 1 && AppState.store.getInvitations().size() == 1);
        // The lobby text puts a group title on one line and its rows indented beneath it.
        String lobby = StartTest.lobby(StartTest.launch());
        assertTrue(lobby, lobby.contains("Invitation from Bob") && lobby.contains("Friends | 1 friend\n    Bob"));
    }

    @Test
    public void aRestartSignsTheStoredAccountInAgainByItself() throws Exception {
        String ann = unique("ann");
        Online.signIn(ann, "Ann Lee");
        int annId = AppState.session.getUserId();
        String carol = account(unique("carol"), "Carol");
        call(carol, "friend/add", "userID", "" + annId);
        AppState.preferences.edit().putLong("CookieExpiry", 1000L).commit();   // its session cookie has run out
        Online.restart();
        StartTest.launch();
        // The restart must sign in again by itself, with no tap, and then fetch Carol's
        // friendship.
        Online.await(() -> AppState.session.hasSessionId() && AppState.store.getUsers().size() == 1);
        String token = AppState.preferences.getString("MinhatoProSession", null);
        // The new token belongs to Ann's id on the server, so the stored account was reused rather
        // than a new one made.
        assertEquals(annId, user(token).getInt("id"));
        assertEquals(ann, AppState.session.getUsername());
    }

    @Test
    public void aRestartSoonAfterSigningInKeepsTheSession() throws Exception {
        Online.signIn(unique("ann"), "Ann Lee");
        Online.settle();
        String token = AppState.preferences.getString("MinhatoProSession", null);
        Online.restart();
        StartTest.launch();
        Online.settle();
        assertTrue(AppState.session.hasSessionId());
        assertEquals(token, AppState.preferences.getString("MinhatoProSession", null));   // not signed in anew
    }

    @Test
    public void leavingOptionsRightAfterSigningInEndsItsPendingRefresh() throws Exception {
        OptionsActivity options = Online.signIn(unique("ann"), "Ann Lee");
        // Pause, stop and destroy are called in lifecycle order; the test passes if idling the
        // looper afterwards throws nothing.
        Instrumentation user = InstrumentationRegistry.getInstrumentation();
        user.callActivityOnPause(options);
        user.callActivityOnStop(options);
        user.callActivityOnDestroy(options);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);   // the 1.2 s refresh finds no screen
    }

    @Test
    public void aFailedRegisterShowsTheInvalidAccountToastAndLeavesTheAppSignedOut() throws Exception {
        String ann = unique("ann");
        // Taking the email first with another password makes the app's register fail.
        call(null, "register", "username", ann, "password", "another", "uuid", "x", "name", "");
        Activity lobby = StartTest.launch();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(lobby);   // Options covers the lobby
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        tap(options, R.string.username_key);
        // The result stands in for the Google sign-in screen returning an email and display name.
        Intent request = shadowOf(options).getNextStartedActivityForResult().intent;
        shadowOf(options).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("email", ann).putExtra("displayName", "Ann"));
        Online.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Sorry, that account is invalid.  Please try again.", ShadowToast.getTextOfLatestToast());
        Online.settle();
        assertFalse(AppState.session.hasSessionId());
        // A user id of 0 means no account is held.
        assertEquals(0, AppState.session.getUserId());
    }

    @Test
    public void a401ClearsTheSessionAndTheStoredAccountSignsInAgain() throws Exception {
        Online.signIn(unique("ann"), "Ann Lee");
        int annId = AppState.session.getUserId();
        Online.settle();
        AppState.session.setSessionId("gone");      // a session the server no longer knows
        StartTest.launch();                          // the lobby's requests, as minutes pass, get 401
        Online.await(() -> {
            // Each check advances the main looper 100 ms, so the lobby's timed requests run and
            // meet the 401.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return AppState.session.hasSessionId() && !"gone".equals(AppState.preferences.getString("MinhatoProSession", null));
        });
        // The fresh token still maps to Ann's id, so the stored account signed in again.
        assertEquals(annId, user(AppState.preferences.getString("MinhatoProSession", null)).getInt("id"));
    }
}
