/*
 * Stand-in for Firebase's FirebaseMessagingService (Firebase can't be had here): a Service whose
 * onMessageReceived(RemoteMessage) the app overrides. No messages arrive by themselves; a test
 * (or another stand-in) creates the service and calls onMessageReceived with a message built by
 * RemoteMessage.Builder.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
