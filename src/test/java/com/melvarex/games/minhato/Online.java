package com.melvarex.games.minhato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.melvarex.games.minhato.android.activity.OptionsActivity;
import com.melvarex.games.minhato.core.AppState;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the online tests share: waiting for the app's background work, and signing in as a user does. */
public final class Online {
    private Online() {
    }

    /** Runs the main looper (without moving its clock) until done holds, while the app's tasks run. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** From the app's start: Options, a tap on the account, and the sign-in screen gives back this account. */
    public static OptionsActivity signIn(String email, String name) throws Exception {
        StartTest.launch();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) options.getFragmentManager().findFragmentById(R.id.optionsView);
        ListView list = prefs.getView().findViewById(android.R.id.list);
        String accountKey = options.getString(R.string.username_key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (accountKey.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        Intent request = shadowOf(options).getNextStartedActivityForResult().intent;
        shadowOf(options).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("displayName", name));
        await(() -> AppState.session.isLoggedIn() && AppState.session.getUserId() > 0);
        return options;
    }
}
