package com.melvarex.games.minhato.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reschedules the server-check alarm for any broadcast it receives.
 */
public class StartupIntentReceiver extends BroadcastReceiver {

    //Schedules alarms for calling the server
    public static void scheduleAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous alarm's intent instead of
        // adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        //Setting the time for the call - we start calling in 1 minute after the alarm set and then every 2 hours
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR / 60,
                AlarmManager.INTERVAL_HOUR * 2, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAlarm(context);
    }
}
