/*
 * Turns a tapped notification into an activity launch. Only the SHOW_GAME and SHOW_INVITE actions
 * are accepted, the matching id extra is checked, and OnlineActivity is started with the same
 * action and extra. Broadcasts with any other action, or with a missing or non-positive id, are
 * dropped silently.
 */
package com.melvarex.games.minhato.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvarex.games.minhato.android.activity.OnlineActivity;

public class StartActivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = -1;
        Intent startIntent = null;
        String idParam = null;

        if ("com.melvarex.games.minhato.SHOW_GAME".equals(intent.getAction())) {
            id = intent.getIntExtra("gameID", -1);
            // Because the default is -1, a missing extra fails here just like an explicit zero or
            // a negative id.
            if (id <= 0) {
                return;
            }

            startIntent = new Intent(context, OnlineActivity.class);
            startIntent.setAction("com.melvarex.games.minhato.SHOW_GAME");
            idParam = "gameID";

        } else if ("com.melvarex.games.minhato.SHOW_INVITE".equals(intent.getAction())) {
            id = intent.getIntExtra("inviteID", -1);
            if (id <= 0) {
                return;
            }

            startIntent = new Intent(context, OnlineActivity.class);
            startIntent.setAction("com.melvarex.games.minhato.SHOW_INVITE");
            idParam = "inviteID";
        } else {
            return;
        }

        startIntent.putExtra(idParam, id);
        // NEW_TASK is required because a receiver's context is not an activity. CLEAR_TOP removes
        // activities stacked above an existing OnlineActivity instead of adding another copy.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
