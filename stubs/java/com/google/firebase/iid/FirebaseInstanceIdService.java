/*
 * Stand-in for Firebase's FirebaseInstanceIdService (Firebase can't be had here): a Service
 * whose onTokenRefresh() the app overrides. Nothing here calls it (the stand-in token never
 * changes); a test drives it directly.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
