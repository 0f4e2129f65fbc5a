/*
 * Turns repository changes into notifications and in-app broadcasts. The constructor registers the
 * minhato-channel notification channel on Android O and later. notifyPending walks the store's
 * pending games, invitations, users and messages. For each one it shows a notification where
 * preferences and object state call for one, sends a local broadcast with the object id, then
 * clears the pending flag and saves. Tappable notifications carry a broadcast PendingIntent for
 * the configured class, keyed by the event id, and the enable-notifications preference defaults to
 * on.
 */
package com.melvarex.games.minhato.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.api.request.PlaceholderRequest;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.data.model.Message2;
import com.melvarex.games.minhato.data.model.User;

public class NotificationHelper {

    private Context context = null;
    private String  title   = "";
    /**
     * When this is null, showIntentNotification only logs a warning and posts nothing.
     */
    private Class<?> activityClass = null;

    public NotificationHelper(Context context, String title, Class<?> activityClass) {
        this.context = context;
        this.title   = title;
        this.activityClass = activityClass;
        createChannel();
    }

    private void createChannel() {
       // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            NotificationChannel notificationChannel = new NotificationChannel(
                    "minhato-channel", EventChannel.channelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(-2147483499);

            // The sound is addressed through an android.resource URI built from the package name
            // and the raw resource id.
            String soundUri = "android.resource://" + context.getPackageName() + "/" + R.raw.gun_cocking_fast ;

            AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
            audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED);

            notificationChannel.setSound(Uri.parse(soundUri), audioAttributes.build());

            // The pattern alternates off and on in milliseconds: wait 0, vibrate 200, pause 100,
            // vibrate 200.
            notificationChannel.setVibrationPattern(new long[] {0, 200, 100, 200 });

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void notifyChatEvent(NotificationManagerCompat mgr, Message2 message) {
        final boolean enabled = AppState.preferences.getBoolean(
                this.context.getString(R.string.enable_notifications_key), true);
        // No notification is shown when notifications are disabled, when the message has game id
        // 0, or when the signed-in user sent it.
        if (!enabled)  {
            return;
        } else if (message.getGameId() == 0
                || AppState.session.getUserId() == message.getSenderId()) {
            return;
        }

        // Messages from senders not found in the store produce no notification.
        User user = AppState.store.getUser(message.getSenderId());
        if (user != null) {
            String messageText = message.getText();
            // Example: a 25-character text keeps its first 19 characters followed by " ... ",
            // while a text of exactly 20 characters is kept whole.
            if (messageText.length() > 20) {
                messageText = messageText.substring(0, 19) + " ... ";
            }
            messageText = user.getFirstName() + " said, \"" + messageText + "\"" ;
            this.showIntentNotification(mgr, "MinhatoPro-Game", messageText,
                    "com.melvarex.games.minhato.SHOW_GAME", "gameID", message.getGameId());
        }
    }

    private void notifyFriendChange(NotificationManagerCompat mgr, User user) {
    }

    private void notifyGameTurn(NotificationManagerCompat mgr, Game game) {
        final boolean enabled = AppState.preferences.getBoolean(
                this.context.getString(R.string.enable_notifications_key), true);
        if (!enabled) {
            return;
        } else if (!game.isPlayerToAct()) {
            return;
        }

        this.showIntentNotification(mgr, "MinhatoPro-Game",
                "Your move against " + game.getPlayersText(),
                "com.melvarex.games.minhato.SHOW_GAME", "gameID", game.getGameId());
    }

    private void notifyInvitation(NotificationManagerCompat mgr, GameInvitation invitation) {
        final boolean enabled = AppState.preferences.getBoolean(
                this.context.getString(R.string.enable_notifications_key), true);
        if (!enabled) {
            return;
        }

        // If the signed-in user is player 0, a notification appears only once others have
        // accepted. It reads "declined" when the game id is -1 and "accepted" otherwise. Any other
        // user is notified only while they have not accepted it themselves.
        if (AppState.session.getUserId() == invitation.getPlayer(0)) {
            if (invitation.haveOthersAccepted()) {
                this.showIntentNotification(
                        mgr, "MinhatoPro-Invitation",
                        String.format("%s invitation %s",
                                AppState.getPlayerName(invitation.getPlayer1()),
                                invitation.getGameId() == -1 ? "declined" : "accepted"),
                        "com.melvarex.games.minhato.SHOW_INVITE", "inviteID", invitation.getId());
            }
        } else if (!invitation.isAcceptedByMe()) {
            this.showIntentNotification(mgr, "MinhatoPro-Invitation",
                    String.format("%s invited you to play Minhato",
                            AppState.getPlayerName(invitation.getPlayer1())
                    ),
                    "com.melvarex.games.minhato.SHOW_INVITE", "inviteID", invitation.getId());
        }

        // Reached whenever notifications are enabled, whether or not anything was shown. The early
        // return when they are disabled leaves the dirty flag set.
        invitation.setDirty(false);
    }

    /*
     * Fetch the user's objects from the database, notify about them and broadcast the information on
     * them out to the user interface components that may have active listeners on these updates.
     */
    public void notifyPending(NotificationManagerCompat mgr) {
        // Every pending game, invitation, user and message is notified and broadcast. Its
        // flag is then cleared and the object saved.
        final GameRepository store = AppState.store;

        for (Game game : store.getPendingGames()) {
            this.notifyGameTurn(mgr, game);
            this.broadcastUpdate("game-changed", game.getGameId());
            // Undoes the setMyTurn(true) that GCMIntentService.applyPayload sets when it applies a
            // game payload.
            game.setMyTurn(false);
            store.updateGame(game);
        }

        for (GameInvitation invitation : store.getPendingInvitations()) {
            this.notifyInvitation(mgr, invitation);
            this.broadcastUpdate("invite-changed", invitation.getId());
            // Undoes the setLoaded(true) that applyPayload sets on invitations.
            invitation.setLoaded(false);
            store.updateInvitation(invitation);
        }

        for (User user : store.getPendingUsers()) {
            this.notifyFriendChange(mgr, user);
            this.broadcastUpdate("friend-changed", user.getId());
            user.setPending(false);
            store.updateUser(user);
        }

        for (Message2 chat : store.getPendingMessages()) {
            this.notifyChatEvent(mgr, chat);
            this.broadcastUpdate("chat-event", chat.getMessageId());
            chat.setPending(false);
            store.updateMessage(chat);
        }

    }

    // Notify the user with the login PIN
    public void notifyLoginPin(NotificationManagerCompat mgr, PlaceholderRequest request) {
        // Uses tag pin with id 0, so a newer PIN replaces the previous PIN notification.
        this.showNotification(mgr, "pin", "Login PIN: " + request.getPin());
    }

    // Show a notification without a click action.
    public void showNotification(NotificationManagerCompat manager, String tag, String text) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this.context, "minhato-channel");
        notificationBuilder.setSmallIcon(R.drawable.ic_minhato_notify );
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.ic_notify));
        notificationBuilder.setLights(-2147483499, 800, 1600);
        String soundUri = "android.resource://" + context.getPackageName() + "/" + R.raw.gun_cocking_fast ;

        notificationBuilder.setSound(Uri.parse(soundUri));
        notificationBuilder.setVibrate(new long[] {0, 200, 100, 200 });

        notificationBuilder.setContentTitle(this.title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setAutoCancel(true);

        // Tag plus id 0 identify the notification, so each call with the same tag replaces the
        // last one.
        manager.notify(tag, 0, notificationBuilder.build());
    }

    /**
     * Builds a tappable notification whose broadcast PendingIntent carries intentAction and
     * eventId under extraName. Using eventId as the request code keeps separate intents for
     * different ids, and FLAG_UPDATE_CURRENT refreshes the extras for a repeated id. The tag and
     * eventId also identify the notification. For example, game 7's turn notice and a chat for
     * game 7 both use tag MinhatoPro-Game and id 7, so one replaces the other.
     */
    public void showIntentNotification(NotificationManagerCompat manager, String tag, String text, String intentAction, String extraName, int eventId) {
        if (this.activityClass != null) {
            Intent intent = new Intent(this.context, this.activityClass);
            intent.setAction(intentAction);
            intent.putExtra(extraName, eventId);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this.context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this.context, "minhato-channel");
            notificationBuilder.setSmallIcon(R.drawable.ic_minhato_notify);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
                    this.context.getResources(),R.drawable.ic_notify));
            notificationBuilder.setLights(-2147483499, 800, 1600);
            String soundUri = "android.resource://" + context.getPackageName() + "/" + R.raw.gun_cocking_fast ;

            notificationBuilder.setSound(Uri.parse(soundUri));
            notificationBuilder.setVibrate(new long[] {0, 200, 100, 200 });

            notificationBuilder.setContentTitle(this.title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);

            manager.notify(tag, eventId, notificationBuilder.build());
        } else {
            Log.w(this.getClass().getSimpleName(), "Notification attempted without activity class.");
        }
    }

    public void broadcastUpdate(String action, int id) {
        // The action string names the intent, so listeners register for names like
        // "game-changed" and read the "id" extra.
        final Intent intent = new Intent(action);
        // Delivery goes through LocalBroadcastManager, so only receivers registered in this
        // process see it.
        intent.putExtra("id", id);
        android.support.v4.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        System.gc();
    }
}
