/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase can't be had here). getToken() hands out
 * the token of this install: made once ("stand-in-" + a random UUID) and kept in the app's
 * SharedPreferences file "firebase_instance_id", key "token". The Context is the one
 * FirebaseInitProvider handed to FirebaseApp when the app started; without it getInstance()
 * throws IllegalStateException, as Firebase does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        Context appContext = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseInstanceId(appContext);
        }
        return instance;
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = "stand-in-" + UUID.randomUUID();
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
