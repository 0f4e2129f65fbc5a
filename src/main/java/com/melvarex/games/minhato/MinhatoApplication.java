/*
 * Acts as the Linked host that holds one portrait and one landscape CardDeck for CardDeck.getDeck,
 * for as long as the application object lives. At startup it fills AppState with the name,
 * version, preferences, data store, image cache and, when a username is stored, a session. It then
 * starts the default profile image task, deletes a stored history file, schedules the startup
 * alarm, and sends a request when the session is logged in.
 */
package com.melvarex.games.minhato;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melvarex.games.api.Linked;
import com.melvarex.games.minhato.android.cache.ImageCache;
import com.melvarex.games.minhato.android.receiver.StartActivityReceiver;
import com.melvarex.games.minhato.android.receiver.StartupIntentReceiver;
import com.melvarex.games.minhato.android.task.DefaultProfileImageTask;
import com.melvarex.games.minhato.api.request.NullTask;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.SessionManager;
import com.melvarex.games.minhato.data.invitation.SqliteDataStore;

import java.io.File;

public class MinhatoApplication extends Application implements Linked {
    /**
     * Both decks stay null until CardDeck.getDeck builds one with images scaled to the screen size
     * at that time.
     */
    private CardDeck landscapeDeck = null;
    private CardDeck portraitDeck = null;

    @Override
    public CardDeck getLandscapeDeck() {
        return this.landscapeDeck;
    }

    @Override
    public void setLandscapeDeck(CardDeck deck) {
        this.landscapeDeck = deck;
    }

    @Override
    public CardDeck getPortraitDeck() {
        return this.portraitDeck;
    }

    @Override
    public void setPortraitDeck(CardDeck deck) {
        this.portraitDeck = deck;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The name must be set first, because both version strings and the image cache are built
        // from it.
        AppState.setAppName(getString(R.string.app_name));
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The app version is the app name, a space, then the version name. For versionName "2.1" it
            // reads "<app name> 2.1".
            AppState.setAppVersion(AppState.getAppName() + " " + pInfo.versionName);
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.w(getClass().getSimpleName(), "Failed to get package version information");
            // Without package info the version reads "<app name> UNKNOWN".
            AppState.setAppVersion(AppState.getAppName() + " UNKNOWN");
        }
        AppState.preferences = getSharedPreferences("Minhato-Preferences", Context.MODE_PRIVATE);
        AppState.store = new SqliteDataStore(this);
        AppState.imageCache = new ImageCache(getApplicationContext(), (String) AppState.getAppName());
        new DefaultProfileImageTask(getResources()).execute();
        // A session is only installed when none exists and a username is stored; otherwise
        // AppState.session stays null.
        if(AppState.session == null) {
            SessionManager session = new SessionManager(getApplicationContext());
            if(session.getUsername() != null) {
                AppState.session = session;
                AppState.onlineActivityClass = StartActivityReceiver.class;
            }
        }
        // The history file is removed on every launch, and the result of delete is ignored.
        File historyFile = getApplicationContext().getFileStreamPath("GameHistory.dat");
        if(historyFile.exists()) {
            historyFile.delete();
        }
        StartupIntentReceiver.scheduleAlarm(getApplicationContext());
        if(AppState.session != null && AppState.session.isLoggedIn()) {
            AppState.sendRequest(getApplicationContext(), new NullTask());
        }
    }
}
