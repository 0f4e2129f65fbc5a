/*
 * Holds the user-visible name of the notification channel that NotificationHelper registers.
 */
package com.melvarex.games.minhato.core;

public class EventChannel {
    public static final CharSequence channelName = "Minhato Events";
}
