/*
 * Stand-in for Firebase's FirebaseApp (Firebase can't be had here): holds the application
 * Context of the process. FirebaseInitProvider sets it up when the app starts (as Firebase does),
 * and FirebaseInstanceId takes its Context from it.
 * Where the provider is not created (Robolectric creates manifest providers only when asked to),
 * getInstance() falls back to the process's current Application (ActivityThread), and it also
 * follows that Application when it changes (a new Robolectric test). Only when neither is there
 * does it throw IllegalStateException, as Firebase does.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Sets up (or, given another application Context, replaces) the default app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.applicationContext != app) {
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        Context current = currentApplication();
        if (current != null && (instance == null || instance.applicationContext != current)) {
            instance = new FirebaseApp(current);
        }
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Declare the provider com.google.firebase.provider.FirebaseInitProvider in the manifest "
                    + "or call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
