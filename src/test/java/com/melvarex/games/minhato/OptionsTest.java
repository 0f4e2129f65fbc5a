/*
 * Robolectric tests of the options screen against a live test server, reached through the Online
 * and SignInTest helpers. Each test signs in with signIn, changes preferences through taps and
 * dialogs, then pauses the screen with leave and polls the server's user record or friend search
 * until the change shows there. Two tests then restart the app (Online.restart, then
 * StartTest.launch) and check that the settings come back and take effect in a practice game. The
 * game field holds that game's controller so that leaveTheGame can pause it after each test.
 */
package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.SignInTest.account;
import static com.melvarex.games.minhato.SignInTest.call;
import static com.melvarex.games.minhato.SignInTest.tap;
import static com.melvarex.games.minhato.SignInTest.unique;
import static com.melvarex.games.minhato.SignInTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melvarex.games.minhato.android.BitmapImage;
import com.melvarex.games.minhato.android.ImagePreference;
import com.melvarex.games.minhato.android.activity.GameActivity;
import com.melvarex.games.minhato.android.activity.OptionsActivity;
import com.melvarex.games.minhato.android.view.GameView;
import com.melvarex.games.minhato.core.AppState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 9 beyond signing in (Options: profile, picture, switches) and the avatar of job 19. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Set only by practice(), so it stays null in tests that never open a game, and the pause in
     * leaveTheGame is skipped.
     */
    ActivityController<GameActivity> game;

    @After
    public void leaveTheGame() {
        if (game != null) game.pause();     // stops the frame loop's thread
        Online.settle();                    // no task of this test runs into the next
    }

    /**
     * Finds a preference by its string-resource key in the fragment at R.id.optionsView; callers
     * cast the result to the preference type they expect.
     */
    static Preference pref(OptionsActivity options, int key) {
        return ((PreferenceFragment) options.getFragmentManager().findFragmentById(R.id.optionsView)).findPreference(options.getString(key));
    }

    /** Signed in, then 1.2 s pass: the profile rows are enabled. */
    static OptionsActivity signIn(String email) throws Exception {
        OptionsActivity options = Online.signIn(email, "Ann Lee");
        // The sign-in's own requests finish before the clock moves, so the 1.2 s wait counts from
        // a settled screen.
        Online.settle();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        Online.settle();
        return options;
    }

    static void edit(OptionsActivity options, int key, String text) {
        // The tap opens the preference's dialog. Its EditText and dialog exist only after that, so
        // the tap must come before setText and the positive-button click that commits the text.
        tap(options, key);
        EditTextPreference edit = (EditTextPreference) pref(options, key);
        edit.getEditText().setText(text);
        ((AlertDialog) edit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Online.settle();
    }

    static void leave(Activity activity) {
        // Calls onPause directly, without the other lifecycle steps. The tests read the server
        // only after this call and the settle that follows.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Online.settle();
    }

    /** The practice game from the lobby's entry, once its frame loop has set the game up. */
    MinhatoGame practice() {
        AppState.preferences.edit().putInt("Players", 2).apply();    // not the first run's demo
        game = Robolectric.buildActivity(GameActivity.class).setup();
        GameView view = (GameView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        // GameView sets its game on its frame loop's thread, so the game is polled for rather than
        // read just after setup.
        Online.await(() -> view.getGame() != null);
        return (MinhatoGame) view.getGame();
    }

    @Test
    public void theProfileReachesTheServerAndUserInfoBringsTheServersNameBack() throws Exception {
        // Eve's account is used only to search for Ann's new nickname, as another user would.
        String ann = unique("ann"), eve = account(unique("eve"), "Eve");
        account(ann, "Anna");
        OptionsActivity options = signIn(ann);
        // the Google name went with the sign-in; UserInfoTask brought the server's first name back
        assertEquals("Anna", AppState.session.getName());
        assertEquals("Anna", pref(options, R.string.name_key).getSummary());
        edit(options, R.string.name_key, "Annie");
        edit(options, R.string.nickname_key, "annie42");
        leave(options);
        // Polled because the profile reaches the server only after leave. The search must find Ann
        // under the new nickname with the new first name, so one result covers both edits.
        Online.await(() -> call(eve, "friend/find", "name", "annie42").contains("\"first_name\":\"Annie\""));
        assertEquals("annie42", AppState.session.getNickname());
        assertEquals("Annie", AppState.session.getName());
    }

    @Test
    public void aChosenPictureIsShownUploadedServedAndIsTheAvatarInAGame() throws Exception {
        OptionsActivity options = signIn(unique("ann"));
        ImagePreference image = (ImagePreference) pref(options, R.string.image_url_key);
        // assertSame checks identity: the row shows the cached "default" bitmap itself, not a copy
        // of it.
        assertSame(AppState.imageCache.get("default"), image.getBitmap());   // no picture yet: the default
        int color = Color.rgb(200, 30, 90);
        // The picture is a single colour and saved as lossless PNG, so the exact colour survives
        // and any pixel checked later matches, whatever the image is scaled to.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/ann.png");
        // The content resolver serves the PNG bytes at this URI. The tap then starts an
        // ACTION_GET_CONTENT pick, and receiveResult answers it with the URI, as if the user had
        // chosen the file.
        shadowOf(options.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        tap(options, R.string.image_url_key);
        Intent pick = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(options).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(color, image.getBitmap().getPixel(60, 60));
        leave(options);
        // The session token stored under "MinhatoProSession" is what user(token) needs to read
        // Ann's record from the server.
        String token = AppState.preferences.getString("MinhatoProSession", null);
        Online.await(() -> !user(token).optString("image_url").isEmpty());
        String url = user(token).getString("image_url");
        // The served URL is fetched directly and decoded, so the test checks the uploaded bytes
        // themselves, not only the URL.
        try (Response served = SignInTest.HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            byte[] bytes = served.body().bytes();
            assertEquals(color, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(10, 10));
        }
        Online.restart();                   // UserInfoTask brings the image_url, the image cache loads it
        StartTest.launch();
        Online.await(() -> url.equals(AppState.session.getImageUrl()) && AppState.imageCache.contains(url));
        // players is not public, so it is read by reflection. Element 0 is taken as the local
        // player and cast to LocalPlayer to reach its avatar bitmap.
        Field players = MinhatoGame.class.getDeclaredField("players");
        players.setAccessible(true);
        Object me = ((Object[]) players.get(practice()))[0];
        Bitmap avatar = ((BitmapImage) ((com.melvarex.games.minhato.android.LocalPlayer) me).getAvatar()).getBitmap();
        assertEquals(color, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
    }

    @Test
    public void theSwitchesReachNotificationsTheGameTableAndTheServer() throws Exception {
        // Bob invites Ann before she signs in, while notifications are on. Carol invites her only
        // after the switches have changed, so the two invitations test the switch both ways.
        String ann = unique("ann"), bob = account(unique("bob"), "Bob"), carol = account(unique("carol"), "Carol");
        int annId = user(account(ann, "Ann")).getInt("id");
        call(bob, "invitation/invite", "userID", "" + user(bob).getInt("id"), "rival1", "" + annId);
        OptionsActivity options = signIn(ann);
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notes).getAllNotifications().size());    // Bob's invitation, switch on
        // Each tap flips one switch. The asserts below expect random invites on, and notifications
        // and deck-on-right off.
        tap(options, R.string.random_invites_key);
        tap(options, R.string.enable_notifications_key);
        tap(options, R.string.deck_on_right_key);
        leave(options);
        String token = AppState.preferences.getString("MinhatoProSession", null);
        // The server stores the random-invites switch as "t", and the test polls until it arrives.
        Online.await(() -> "t".equals(user(token).optString("random_invites")));
        call(carol, "invitation/invite", "userID", "" + user(carol).getInt("id"), "rival1", "" + annId);
        Online.restart();
        StartTest.launch();
        // Both invitations must be in the store, and the settle lets any notification work finish
        // before the count is checked.
        Online.await(() -> AppState.store.getInvitations().size() == 2);
        Online.settle();
        assertEquals(1, shadowOf(notes).getAllNotifications().size());    // Carol's: none, switch off
        // A new options screen reads the switches back after the restart, from what the app now
        // holds.
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertFalse(((SwitchPreference) pref(again, R.string.enable_notifications_key)).isChecked());
        assertFalse(((SwitchPreference) pref(again, R.string.deck_on_right_key)).isChecked());
        assertTrue(((SwitchPreference) pref(again, R.string.random_invites_key)).isChecked());
        assertFalse(practice().isDeckOnRight());   // deck on the left
    }
}
