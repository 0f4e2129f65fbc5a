/*
 * Runs the online lobby: an expandable list of games, invitations, friends and fixed menu entries,
 * built by ListAdapter2 over AppState.store. Taps and long presses lead to dialogs that start work
 * through AppState.sendRequest or background tasks. Replies come back as local broadcasts, which
 * onResume registers and onPause unregisters, so a reply that arrives while paused is not seen
 * here. Most actions show a progress dialog, post timeoutRunnable after 3000 ms and often
 * syncRunnable after 1200 ms; a receiver that handles the reply cancels the timeout and closes the
 * dialog, otherwise the timeout does both. periodicRunnable reschedules itself every minute, and
 * the activity also handles the Play Services check, sign-in results, the daily reward and a
 * rewarded video ad.
 */
package com.melvarex.games.minhato.android.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.api.Linked;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.android.CustomTypefaceSpan;
import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.adapter.ListAdapter2;
import com.melvarex.games.minhato.android.dialog.HelpCombosDialog;
import com.melvarex.games.minhato.android.dialog.HelpSuitsDialog;
import com.melvarex.games.minhato.android.receiver.StartActivityReceiver;
import com.melvarex.games.minhato.android.receiver.StartupIntentReceiver;
import com.melvarex.games.minhato.android.task.AcceptInviteTask;
import com.melvarex.games.minhato.android.task.DailyRewardTask;
import com.melvarex.games.minhato.android.task.DeclineInviteTask;
import com.melvarex.games.minhato.android.task.GameCancelTask;
import com.melvarex.games.minhato.android.task.GameTimeoutTask;
import com.melvarex.games.minhato.android.task.InvitationDeclineTask;
import com.melvarex.games.minhato.android.task.InvitationNotificationCancelTask;
import com.melvarex.games.minhato.android.task.RegisterAccountTask;
import com.melvarex.games.minhato.android.task.RewardClaimTask;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.SessionManager;
import com.melvarex.games.minhato.core.UserInfo;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.api.request.ApiRequest;
import com.melvarex.games.minhato.api.request.FriendListTask;
import com.melvarex.games.minhato.api.request.GameCheckRequest;
import com.melvarex.games.minhato.api.request.GameListRequest;
import com.melvarex.games.minhato.api.request.GcmRegisterRequest;
import com.melvarex.games.minhato.api.request.InviteAcceptRequest;
import com.melvarex.games.minhato.api.request.InviteCheckRequest;
import com.melvarex.games.minhato.api.request.InviteDeclineRequest;
import com.melvarex.games.minhato.api.request.InviteGroupRequest;
import com.melvarex.games.minhato.api.request.InviteListRequest;
import com.melvarex.games.minhato.api.request.InviteSendRequest;
import com.melvarex.games.minhato.api.request.RemoveFriendTask;
import com.melvarex.games.minhato.api.request.TrackerTask;
import com.melvarex.games.minhato.api.request.UserInfoTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OnlineActivity extends AppCompatActivity
        implements RewardedVideoAdListener, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Menu titles for the sound toggle, read from resources in onCreate. The item shows the action a
   * tap would take, so enabled sound shows the off label.
   */
  private static String soundOnLabel;
  private static String soundOffLabel;
  /**
   * One main-thread Handler runs every delayed task here; onPause removes all three runnables from
   * it.
   */
  private final Handler handler = new Handler();
  /**
   * Fallback for a request that gets no reply. It is posted 3000 ms after a request starts, and it
   * closes the progress dialog and shows a timeout toast. Each reply receiver that handles a
   * pending request removes it first, so it runs only when no reply came in time.
   */
  private final Runnable timeoutRunnable = new Runnable() {
    public void run() {
      AppState.dismissProgressDialog();
      Toast.makeText(OnlineActivity.this, R.string.timeout_text,
              Toast.LENGTH_LONG).show();
    }
  };
  /**
   * Handles the result of a group invitation. The int extra id carries either an error code or,
   * when it matches none of the listed codes, the id of the new invitation.
   */
  private final BroadcastReceiver inviteResultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getExtras() != null && intent.getExtras().containsKey("id")) {
        String message = null;
        int id = intent.getExtras().getInt("id");
        if (id == ApiRequest.E_INVITATION_PENDING)
          message = getString(R.string.invitation_pending);
        if (id == ApiRequest.E_NO_PLAYER_FOUND)
          message = getString(R.string.not_enough_players);
        if (id == ApiRequest.E_UNKNOWN)
          message = getString(R.string.invitation_failed);
        if (id == ApiRequest.E_INVITATION_PENDING)
          message = getString(R.string.invitation_pending);
        if (id == ApiRequest.E_NO_FLOWERS)
          message = getString(R.string.no_flowers);
        // A known error code shows a dialog and stops there. Any other value is taken as an
        // invitation id: it is confirmed by a toast and checked with the server at once.
        if (message != null) {
          new AlertDialog.Builder(OnlineActivity.this)
                  .setTitle(R.string.invitation_result_title)
                  .setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
        } else {
          Toast.makeText(OnlineActivity.this,
                  getString(R.string.invitation_sent_text),
                  Toast.LENGTH_LONG).show();
          AppState.sendRequest(OnlineActivity.this, new InviteCheckRequest(id, false));
        }
      }
    }
  };
  /**
   * Refreshes the list from the store. For a logged-in session it may also re-send push
   * registration and load a reward video.
   */
  private final Runnable syncRunnable = new Runnable() {
    public void run() {
      OnlineActivity.this.adapter.refresh();
      if (AppState.session != null && AppState.session.isLoggedIn()) {
        long lastGcmTs = AppState.preferences.getLong("last_gcm_ts", 0);
        // Re-sends GcmRegisterRequest only when items are pending and the last registration is
        // more than 60 000 ms old. Example: last_gcm_ts 90 000 ms ago with 2 pending sends it; 30
        // 000 ms ago does not.
        if (AppState.getPendingCount() > 0 && lastGcmTs < System.currentTimeMillis() - 60000)
          AppState.sendRequest(OnlineActivity.this, new GcmRegisterRequest());
        // Scans only group 0, which onResume keeps expanded, for the entry with id -8.
        for (int childPos = 0; childPos < OnlineActivity.this.adapter.getChildrenCount(0);
             childPos++) {
          long id = OnlineActivity.this.adapter.getChildId(0, childPos);
          // if the daily reward entry is listed and no video is loaded, load a new video right away
          if (-8L == id) {
            // Skips when the ad object was never created in onCreate, or when a video is already
            // loaded.
            if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded())
              loadVideoAd();
          }
        }
      }
    }
  };
  /**
   * Minute-long loop started from onResume. It pings the tracker and renews registration when due,
   * then schedules itself again along with a list sync.
   */
  private final Runnable periodicRunnable = new Runnable() {
    public void run() {
      if (AppState.session != null && AppState.session.isLoggedIn()) {
        AppState.sendRequest(OnlineActivity.this, new TrackerTask());
        long lastGcmTs = AppState.preferences.getLong("last_gcm_ts", 0);
        long gcmAge = System.currentTimeMillis() - lastGcmTs;
        // Registers after 900 000 ms (15 minutes) in any case, or after 60 000 ms when items are
        // pending. Example: gcmAge 300 000 with nothing pending skips; with one pending it sends.
        if (gcmAge > 60000 * 15 || (AppState.getPendingCount() > 0 && gcmAge > 60000)) {
          AppState.sendRequest(OnlineActivity.this, new GcmRegisterRequest());
        }
      }
      // Removing before reposting keeps a single copy of this loop in the queue.
      handler.removeCallbacks(this);
      handler.postDelayed(this, 60000);
      // The list sync follows 1200 ms later, giving the requests above time to report back.
      handler.postDelayed(syncRunnable, 1200);
    }
  };
  /**
   * Result of a login or registration check; the boolean extra isAvailable decides success, and a
   * missing extra counts as failure.
   */
  private final BroadcastReceiver usernameCheckReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handler.removeCallbacks(timeoutRunnable);
      AppState.dismissProgressDialog();
      if (intent.getExtras() != null && intent.getExtras().containsKey("isAvailable") &&
              intent.getExtras().getBoolean("isAvailable")) {
        Toast.makeText(OnlineActivity.this, "Congratulations " + AppState.session.getUsername() +
                        ".  You are now ready to play!",
                Toast.LENGTH_LONG).show();
        // Keeps an existing session id and takes the one from the broadcast only when none is set.
        if (!AppState.session.hasSessionId())
          AppState.session.setSessionId(intent.getExtras().getString("MinhatoProSession"));
        // Loads user info, friends, invitations and games, then refreshes the list 1200 ms later
        // to show them.
        AppState.sendRequest(OnlineActivity.this, new UserInfoTask());
        AppState.sendRequest(OnlineActivity.this, new FriendListTask());
        AppState.sendRequest(OnlineActivity.this, new InviteListRequest());
        AppState.sendRequest(OnlineActivity.this, new GameListRequest());
        handler.postDelayed(syncRunnable, 1200);
      } else {
        Toast.makeText(OnlineActivity.this,
                "Sorry, that username and password is invalid.  Please try again.",
                Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Reply to a cancel request. It deletes the invitation named by id from the store when that
   * extra is present, then refreshes.
   */
  private final BroadcastReceiver cancelInvitationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handler.removeCallbacks(timeoutRunnable);
      AppState.dismissProgressDialog();
      if (intent.getExtras() != null && intent.getExtras().containsKey("id"))
        AppState.store.deleteInvitation(intent.getExtras().getInt("id"));
      Toast.makeText(OnlineActivity.this, "Invitation Cleared", Toast.LENGTH_SHORT).show();
      OnlineActivity.this.adapter.refresh();
    }
  };

  /**
   * Reply when another player took a random game first; it only ends the wait and refreshes.
   */
  private final BroadcastReceiver randomResultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handler.removeCallbacks(timeoutRunnable);
      AppState.dismissProgressDialog();
      Toast.makeText(OnlineActivity.this, "Another player beat you to that one!",
              Toast.LENGTH_SHORT).show();
      OnlineActivity.this.adapter.refresh();
    }
  };

  /**
   * Invitation update. When it carries both a nonzero failureReason and an id, the error is shown
   * with the invitation's description, or #id if the store no longer has it, and the invitation is
   * deleted locally.
   */
  private final BroadcastReceiver inviteChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handler.removeCallbacks(timeoutRunnable);
      AppState.dismissProgressDialog();
      if (intent.hasExtra("failureReason")) {
        int errorCode = intent.getIntExtra("failureReason", 0);
        int inviteId = intent.getIntExtra("id", -1);
        if (inviteId != -1 && errorCode != 0) {
          GameInvitation inv = AppState.store.getInvitation(inviteId);
          Toast.makeText(OnlineActivity.this, "Error - " + ApiRequest.errorMessage(errorCode) +
                  " : " + (inv != null ? inv.getDescription() : "#" + Integer.toString(inviteId)) + " " +
                  "Clearing...", Toast.LENGTH_LONG).show();
          AppState.store.deleteInvitation(inviteId);
        }
      }
      OnlineActivity.this.adapter.refresh();
    }
  };

  /**
   * Refreshes only; it leaves the progress dialog and any pending timeout alone.
   */
  private final BroadcastReceiver inviteDeletedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      OnlineActivity.this.adapter.refresh();
    }
  };

  /**
   * Game update. It always refreshes; for game-changed broadcasts with a game id it may then open
   * or drop that game.
   */
  private final BroadcastReceiver gameChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handler.removeCallbacks(timeoutRunnable);
      AppState.dismissProgressDialog();
      OnlineActivity.this.adapter.refresh();
      if ("game-changed".equals(intent.getAction())) {
        int gameId = intent.getIntExtra("id", -1);
        if (gameId != -1) {
          Game game = AppState.store.getGame(gameId);
          if (game != null && game.getCurrentState() != null) {
            // An accepted game opens at once for the player in seat 0, the same rule openGame
            // applies.
            if ("Accepted".equalsIgnoreCase(game.getCurrentState()))
              if (game.getPlayerId(0) == AppState.session.getUserId())
                openGame(game.getGameId());
            // A nonzero failureReason shows an error toast, then removes the game from the store
            // and refreshes again.
            if (intent.getIntExtra("failureReason", 0) != 0) {
              int errorCode = intent.getIntExtra("failureReason", 0);
              Toast.makeText(OnlineActivity.this, "Error - " + ApiRequest.errorMessage(errorCode) +
                      " : " + game.getPlayersText() + " - Clearing...", Toast.LENGTH_LONG).show();
              AppState.store.deleteGame(gameId);
              OnlineActivity.this.adapter.refresh();
            }
          }
        }
      }
    }
  };
  /**
   * Created in onCreate only when AppState is not yet initialized; callers check it for null
   * before use.
   */
  private RewardedVideoAd rewardedVideoAd;
  
  /**
   * Set in onCreate. It clears invitation and game notifications by tag and id.
   */
  private NotificationManager notificationManager;
  
  /**
   * Offers the daily reward. Tapping collect starts a claim stamped with the current time.
   */
  private BroadcastReceiver dailyRewardReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      new AlertDialog.Builder(OnlineActivity.this)
              .setTitle(R.string.daily_reward_title)
              .setMessage(getString(R.string.daily_reward_details))
              .setPositiveButton(R.string.collect, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  new RewardClaimTask(broadcastManager)
                          .execute(new Date[] { new Date() });
                }
              }).create()
              .show();
    }
  };
  
  /**
   * Outcome of a reward claim. A result of OK, ignoring case, stores "0" under daily-reward, asks
   * the server for the next reward state and reschedules the sync; any other result is shown as an
   * error.
   */
  private BroadcastReceiver rewardClaimedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String result = intent.getStringExtra("result");
      if(result != null) {
        if (result.equalsIgnoreCase("OK")) {
          Toast.makeText(OnlineActivity.this, "Daily Reward Claimed", Toast.LENGTH_LONG).show();
          AppState.putString("daily-reward", "0");
          new DailyRewardTask(broadcastManager).execute();
          handler.removeCallbacks(syncRunnable);
          handler.postDelayed(syncRunnable, 1200);
          Log.i(getClass().getSimpleName(), "Daily reward collected successfully");
        } else {
          Toast.makeText(OnlineActivity.this, "Daily Reward Error " + result, Toast.LENGTH_LONG).show();
        }
      }

      // Runs for every outcome, including a missing result. Removing first leaves one pending sync
      // instead of two after the OK branch.
      handler.removeCallbacks(syncRunnable);
      handler.postDelayed(syncRunnable, 1200);
    }
  };
  /**
   * Local broadcast hub handed to the tasks, which report their results on it.
   */
  private LocalBroadcastManager broadcastManager;
  private Menu menu;

  /**
   * Rebuilt on every onResume, so it is null until the first resume; the code that can run earlier
   * checks it for null.
   */
  private ListAdapter2 adapter;

  /**
   * Builds the confirmation text from which slots are filled (-1 means empty) and, on confirm,
   * sends InviteGroupRequest with all four slots. A partner takes priority over rival3. Example:
   * partner 12, rival1 5, rival2 7 gives the team-game text, with players 5 and 7 against the user
   * and player 12.
   */
  private void showInviteDialog(int partner, int rival1, int rival2, int rival3) {
    String title = "";
    String message = "";
    if (partner != -1) {
      title = "Use 3 Flowers";
      message = String.format(Locale.US, "Invite %s & %s v %s & %s to a Team Game? (2X rewards)",
              AppState.getPlayerName(rival1),
              AppState.getPlayerName(rival2),
              AppState.session.getDisplayName(),
              AppState.getPlayerName(partner));
    } else if (rival3 != -1) {
      title = "Use 3 Flowers";
      message = String.format(Locale.US, "Invite %s, %s and %s to a 4 player game? (3X rewards)",
              AppState.getPlayerName(rival1),
              AppState.getPlayerName(rival2),
              AppState.getPlayerName(rival3));
    } else if (rival2 != -1) {
      title = "Use 2 Flowers";
      message = String.format(Locale.US, "Invite %s and %s to a 3 player game? (2X rewards)",
              AppState.getPlayerName(rival1), AppState.getPlayerName(rival2));
    } else {
      title = "Use 1 Flower";
      message = String.format(Locale.US, "Invite %s to a game?",
              AppState.getPlayerName(rival1));
    }
    new AlertDialog.Builder(OnlineActivity.this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.send_invitation,
                    new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // The request gets the slots exactly as they stand, -1 values included.
                        AppState.sendRequest(OnlineActivity.this,
                                new InviteGroupRequest(partner, rival1, rival2, rival3));
                      }
                    })
            .create()
            .show();
  }

  /**
   * Builds an invitation from the partner and rival flags on every Friend entry in all groups, not
   * from the tapped entry alone. The tapped entry is used only when nothing is flagged.
   */
  private void showFriendActions(final MenuEntry entry) {
    int partner = -1;
    int rival1 = -1;
    int rival2 = -1;
    int rival3 = -1;
    int errorCode = 0;

    for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
      for (int childPosition = 0;
           childPosition < adapter.getChildrenCount(groupPosition);
           childPosition++) {
        MenuEntry me = (MenuEntry)adapter.getChild(groupPosition, childPosition);
        if (me != null && me.getType() == MenuEntry.MenuEntryType.Friend) {
          // A partner flag fills the single partner slot unless the entry is also a rival (code 1)
          // or a partner is already set (code 2). Rivals fill up to three slots, and a fourth sets
          // code 3. A later error overwrites an earlier code.
          if (me.isPartner())
            if (partner == -1)
              if (!me.isRival())
                partner = me.getId();
              else
                errorCode = 1;
            else
              errorCode = 2;
          else if (me.isRival()) {
            if (rival1 == -1)
              rival1 = me.getId();
            else if (rival2 == -1)
              rival2 = me.getId();
            else if (rival3 == -1)
              rival3 = me.getId();
            else
              errorCode = 3;
          }
        }
      }
    }

    // With nothing flagged, offers a one-to-one invitation to the tapped friend or removal of that
    // friend.
    if (partner == -1 && rival1 == -1) {
      new AlertDialog.Builder(this)
              .setTitle(R.string.friend_action_title)
              .setMessage("Use 1 Flower to send an invitation or remove from friend list?")
              .setNegativeButton(R.string.remove_friend_label,
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          AppState.sendRequest(OnlineActivity.this,
                                  new RemoveFriendTask(entry.getId()));
                          // Removes the friend from the store at once, without waiting for the
                          // server, so the refresh below already drops the entry.
                          AppState.store.removeFriend(entry.getId());
                          Toast.makeText(OnlineActivity.this, "Friend removed.",
                                  Toast.LENGTH_SHORT).show();
                          OnlineActivity.this.adapter.refresh();
                        }
                      })
              .setPositiveButton(R.string.send_invitation,
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          AppState.sendRequest(OnlineActivity.this,
                                  new InviteSendRequest(entry.getId()));
                        }
                      }).setNeutralButton(android.R.string.cancel, null)
              .create().show();
    } else {
      // Shape checks on the choice: a partner with three rivals gives code 4, and a partner with
      // fewer than two rivals gives code 5. Example: partner and rival1 only leaves rival2 at -1,
      // so code 5. A partner with exactly two rivals keeps code 0.
      if (partner != -1 && rival3 != -1)
        errorCode = 4;
      else if (partner != -1 && rival2 == -1)
        errorCode = 5;

      String message = "Other error";
      // Code 0 is the only path to the invite dialog; every other code ends in showError.
      switch (errorCode) {
        case 1:
          message = "Partner cannot also be a rival";
          break;
        case 2:
          message = "Only 1 partner allowed";
          break;
        case 3:
          message = "Select 3 rivals maximum";
          break;
        case 5:
        case 4:
          message = "Invalid selections. 1 Partner/2 Rivals or up to 3 Rivals only.";
          break;
        case 0:
          showInviteDialog(partner, rival1, rival2, rival3);
          return;
      }
      showError(message);
    }
  }

  /**
   * Clears the invitation's notification, then shows a dialog. The user's own invitation offers
   * refresh or delete; one from another player offers accept or decline.
   */
  private void showInviteOptions(final GameInvitation invitation) {
    notificationManager.cancel("MinhatoPro-Invitation", invitation.getId());
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    if (!invitation.isFromOtherPlayer()) {
      dlg.setTitle(R.string.invite_title)
              .setMessage(R.string.invitation_options_message)
              .setPositiveButton(R.string.refresh,
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                          AppState
                                  .setProgressDialog(ProgressDialog.show(
                                          OnlineActivity.this,
                                          getString(R.string.busy_title),
                                          getString(R.string.refreshing_text),
                                          true));
                          // Refresh runs DeclineInviteTask, lists again after 1200 ms and gives
                          // the reply 3000 ms.
                          new DeclineInviteTask(OnlineActivity.this.broadcastManager,
                                  OnlineActivity.this.notificationManager).execute(
                                  invitation.getId());
                          handler.postDelayed(syncRunnable, 1200);
                          handler.postDelayed(timeoutRunnable, 3000);
                        }
                      })
              .setNeutralButton(android.R.string.cancel, null).setNegativeButton(
              R.string.delete, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          AppState
                  .setProgressDialog(ProgressDialog.show(OnlineActivity.this,
                          getString(R.string.busy_title),
                          getString(R.string.declining_text),
                          true));
          new InvitationDeclineTask(OnlineActivity.this.broadcastManager,
                  OnlineActivity.this.notificationManager).execute(
                  invitation.getId());
          handler.postDelayed(syncRunnable, 1200);
          handler.postDelayed(timeoutRunnable, 3000);
          // The store copy is deleted at once, before the task reports back.
          AppState.store.deleteInvitation(invitation.getId());
        }
      }).create().show();
    } else {
      // Accept and decline both send a request, then wait for a receiver or the 3000 ms timeout;
      // neither queues a sync.
      String message = getString(R.string.accept_text) +
              AppState.getPlayerName(invitation.getPlayer1()) + "? " + "(1 Flower)";
      dlg.setTitle(R.string.invitation_accept_title).setMessage(message)
              .setPositiveButton(R.string.accept,
                      new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                          AppState
                                  .setProgressDialog(ProgressDialog.show(
                                          OnlineActivity.this,
                                          getString(R.string.busy_title),
                                          getString(R.string.accepting_text),
                                          true));
                          AppState.sendRequest(OnlineActivity.this,
                                  new InviteAcceptRequest(
                                          invitation.getId()));
                          handler.postDelayed(timeoutRunnable, 3000);
                        }
                      })
              .setNeutralButton(android.R.string.cancel, null).setNegativeButton(
              R.string.decline, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          AppState
                  .setProgressDialog(ProgressDialog.show(OnlineActivity.this,
                          getString(R.string.busy_title),
                          getString(R.string.declining_text),
                          true));
          AppState.sendRequest(OnlineActivity.this,
                  new InviteDeclineRequest(invitation.getId()));
          handler.postDelayed(timeoutRunnable, 3000);
        }
      }).create().show();
    }
  }

  /**
   * Handles a sign-in result. On success the account is saved as the login in preferences and
   * registered; otherwise a dialog shows the status code and message and closes the activity.
   */
  private void handleSignInResult(GoogleSignInResult result) {
    Log.d(getClass().getSimpleName(), "handleSignInResult:" + result.isSuccess());
    boolean success = false;
    if (result.isSuccess()) {
      GoogleSignInAccount acct = result.getSignInAccount();
      if (acct != null) {
        success = true;
        // save the Google account as the login
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString(getString(R.string.username_key), acct.getEmail());
        // The stored password is the fixed string com.google, and the UserInfo built below gets
        // the same value.
        editor.putString(getString(R.string.password_key), "com.google");
        editor.putString(getResources().getString(R.string.name_key), acct.getDisplayName());
        // The device model is saved as the nickname.
        editor.putString(getString(R.string.nickname_key), Build.MODEL);
        editor.putString(getString(R.string.uuid_key), AppState.session.getUuid());
        editor.apply();

        UserInfo user =
                new UserInfo(0, acct.getEmail(), "com.google", acct.getEmail(), acct.getDisplayName(), null,
                        AppState.session.getUuid(), Build.MODEL);
        AppState.setProgressDialog(ProgressDialog.show(OnlineActivity.this,
                getString(R.string.registration_activity_label),
                getString(R.string.please_wait_text), true));
        // Registration replies through a broadcast; the 3000 ms timeout covers a reply that never
        // comes.
        new RegisterAccountTask(broadcastManager).execute(user);
        handler.postDelayed(timeoutRunnable, 3000);
      }
    }
    // Covers both a failed result and a successful one with no account; pressing OK finishes the
    // activity.
    if (!success) {
      // use fail dialog
      new AlertDialog.Builder(this).setTitle(getString(R.string.select_google_account))
              .setIcon(android.R.drawable.ic_menu_search).setMessage(
              getString(R.string.no_accounts_message) +
                      "  " + Integer.toString(result.getStatus().getStatusCode()) + ":" +
                      result.getStatus().getStatusMessage()).setPositiveButton(getString(android.R.string.ok),
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              }).create().show();
    }
  }

  /**
   * Plain error alert; its OK listener does nothing beyond letting the dialog close.
   */
  private void showError(String message) {
    new AlertDialog.Builder(this).setTitle(R.string.error_title)
            .setMessage(message).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).create().show();
  }

  /**
   * Decides what a tap on an invitation does from who sent it, whether the user accepted it, and
   * whether its game id is negative, zero or positive. Cases that do not return reach
   * showInviteOptions at the end.
   */
  private void handleInviteEntry(final MenuEntry entry) {
    final GameInvitation invitation = AppState.store.getInvitation(entry.getId());
    // The id may name an invitation already gone from the store, for example when it comes from a
    // notification intent.
    if (invitation == null) return;
    notificationManager.cancel("MinhatoPro-Invitation", invitation.getId());
    if (!invitation.isFromOtherPlayer()) {
      // it's our invitation
      if (invitation.getGameId() < 0) {
        AppState.setProgressDialog(ProgressDialog.show(
                OnlineActivity.this,
                "Working",
                "Clearing invitation...",
                true));
        new InvitationNotificationCancelTask(broadcastManager, notificationManager)
                .execute(invitation.getId());
        handler.postDelayed(timeoutRunnable, 3000);
        handler.postDelayed(syncRunnable, 1200);
        return;
      }
    } else {
      // it's not our invitation
      if (!invitation.isAcceptedByMe()) {       // it's rejected
        // Not accepted by the user: a negative game id is cleared through the server, a positive
        // one is dropped locally, and zero falls through to accept or decline.
        if (invitation.getGameId() != 0) {
          if (invitation.getGameId() < 0) {
            AppState.setProgressDialog(ProgressDialog.show(
                    OnlineActivity.this,
                    "Working",
                    "Clearing rejected invitation...",
                    true));
            new InvitationNotificationCancelTask(broadcastManager, notificationManager)
                    .execute(invitation.getId());
            handler.postDelayed(timeoutRunnable, 3000);
          } else { // delete it locally without a server request
            Toast.makeText(this, "Clearing old invitation.", Toast.LENGTH_SHORT).show();
            AppState.store.deleteInvitation(entry.getId());
            if (adapter != null)
              adapter.refresh();
          }
          return;
        }
      } else if (invitation.getGameId() == 0) {
        // Are we the only hold-out party?
        int accepted = 0;
        // Counts acceptances over all seats. With 3 players and 2 accepted, 2 equals 3 - 1, so if
        // player1 is the user the game starts here; otherwise the delete dialog appears.
        for (int i = 0; i < invitation.getPlayerCount(); i++)
          if (invitation.isAccepted(i))
            accepted += 1;
        if ((accepted == (invitation.getPlayerCount() - 1)) &&
                invitation.getPlayer1() == AppState.session.getUserId()) {
          AppState
                  .setProgressDialog(ProgressDialog.show(
                          OnlineActivity.this,
                          "Working",
                          "Starting new game...",
                          true));
          // Passes the invitation's game id, which is 0 on this branch, and clears the
          // notification with a second task.
          new AcceptInviteTask(broadcastManager, notificationManager).execute(
                  invitation.getId(), invitation.getGameId());
          handler.postDelayed(timeoutRunnable, 3000);
          new InvitationNotificationCancelTask(broadcastManager,
                  notificationManager).execute(
                  invitation.getId());
        } else {
          showDeleteInviteDialog(invitation);
        }
        return;
      } else if (invitation.getGameId() < 0) {
        // Accepted by the user with a negative game id: clears through the server and resyncs.
        AppState
                .setProgressDialog(ProgressDialog.show(OnlineActivity.this,
                        "Working",
                        "Clearing invitation...",
                        true));
        new InvitationNotificationCancelTask(broadcastManager,
                notificationManager).execute(
                invitation.getId());
        handler.postDelayed(timeoutRunnable, 3000);
        handler.postDelayed(syncRunnable, 1200);
        return;
      } else {
        // Accepted with a positive game id: asks the server for the invitation's current state,
        // and the reply comes back by broadcast.
        AppState.sendRequest(OnlineActivity.this,
                new InviteCheckRequest(invitation.getId(), false));
        return;
      }
    }
    showInviteOptions(invitation);
  }

  /**
   * Shown for an accepted invitation that still has no game. Refresh reruns DeclineInviteTask and
   * delete runs InvitationNotificationCancelTask; both wait with the usual 1200 ms sync and 3000
   * ms timeout.
   */
  private void showDeleteInviteDialog(final GameInvitation invitation) {
    new AlertDialog.Builder(OnlineActivity.this)
            .setTitle(R.string.invitation_title)
            .setMessage(getString(R.string.delete_text) +
                    AppState.getPlayerName(invitation.getPlayer2()) + "?")
            .setNegativeButton(R.string.refresh,
                    new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog,
                                          int which) {
                        AppState.setProgressDialog(ProgressDialog.show(
                                OnlineActivity.this,
                                getString(R.string.busy_title),
                                getString(R.string.refreshing_text),
                                true));
                        new DeclineInviteTask(OnlineActivity.this.broadcastManager,
                                OnlineActivity.this.notificationManager).execute(
                                invitation.getId());
                        handler.postDelayed(syncRunnable, 1200);
                        handler.postDelayed(timeoutRunnable, 3000);
                      }
                    })
            .setPositiveButton(R.string.delete,
                    new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog,
                                          int which) {
                        AppState.setProgressDialog(ProgressDialog.show(
                                OnlineActivity.this,
                                getString(R.string.busy_title),
                                getString(R.string.deleting_text),
                                true));
                        new InvitationNotificationCancelTask(
                                OnlineActivity.this.broadcastManager,
                                OnlineActivity.this.notificationManager).execute(
                                invitation.getId());
                        handler.postDelayed(syncRunnable, 1200);
                        handler.postDelayed(timeoutRunnable, 3000);
                      }
                    }).setNeutralButton(android.R.string.cancel, null)
            .create().show();
  }

  /**
   * Long-press menu for an online game. Refresh runs GameTimeoutTask and delete runs
   * GameCancelTask, each behind a progress dialog and the 3000 ms timeout.
   */
  private void showGameOptions(final int gameId) {
    new AlertDialog.Builder(OnlineActivity.this).setTitle(R.string.game_title)
            .setMessage(R.string.game_options_message).setPositiveButton(
            R.string.refresh, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppState.setProgressDialog(ProgressDialog.show(
                OnlineActivity.this,
                getString(R.string.busy_title),
                getString(R.string.refreshing_text),
                true));
        new GameTimeoutTask(OnlineActivity.this.broadcastManager,
                OnlineActivity.this.notificationManager)
                .execute(gameId);
        // Refreshes right away from the store; the task's result arrives later through
        // gameChangedReceiver.
        adapter.refresh();
        handler.postDelayed(timeoutRunnable, 3000);
      }
    }).setNeutralButton(android.R.string.cancel, null)
            .setNegativeButton(R.string.delete, new DialogInterface
                    .OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AppState.setProgressDialog(ProgressDialog.show(
                        OnlineActivity.this,
                        getString(R.string.busy_title),
                        getString(R.string.deleting_text),
                        true));
                new GameCancelTask(OnlineActivity.this.broadcastManager,
                        OnlineActivity.this.notificationManager)
                        .execute(gameId);
                handler.postDelayed(syncRunnable, 1200);
                handler.postDelayed(timeoutRunnable, 3000);
              }
            }).create().show();
  }

  /**
   * Clears the game's notification, then opens the stored game in NetGameActivity. A game missing
   * from the store is deleted there too, with a toast and a queued sync.
   */
  private void openGame(int gameId) {
    notificationManager.cancel("MinhatoPro-Game", gameId);
    Game game = AppState.store.getGame(gameId);
    if (game != null) {
      // Matches the status text exactly; a timed-out game is deleted instead of opened.
      if (game.getStatusText().equals("Timed out")) {
        Toast.makeText(getApplicationContext(),
                game.getPlayersText() + " " + getString(R.string.timeout_text),
                Toast.LENGTH_LONG).show();
        AppState.store.deleteGame(gameId);
        // From onCreate (a notification tap) the list does not exist yet; onResume builds it.
        if (adapter != null)
          adapter.refresh();
        return;
      }
      // The check request goes out before the open decision, so a player who only waits still gets
      // fresh state.
      AppState.sendRequest(OnlineActivity.this, new GameCheckRequest(gameId, false));
      // An accepted game, by current or prior state, opens only for the seat 0 player; others get a
      // waiting toast and a sync.
      if (game.getCurrentState().equals("Accepted") || (game.getPriorState() != null &&
              game.getPriorState().equals("Accepted"))) {
        if (game.getPlayerId(0) != AppState.session.getUserId()) {
          Toast.makeText(getApplicationContext(),
                  game.getPlayersText() + " " + getString(R.string.game_waiting),
                  Toast.LENGTH_LONG).show();
          handler.postDelayed(syncRunnable, 1200);
          return;
        }
      }
      // The action and the gameID extra match what onCreate and onNewIntent read for SHOW_GAME.
      Intent i = new Intent(getApplicationContext(), NetGameActivity.class);
      i.setAction("com.melvarex.games.minhato.SHOW_GAME");
      i.putExtra("gameID", gameId);
      startActivity(i);
    } else {
      Toast.makeText(getApplicationContext(), getString(R.string.not_found_text),
              Toast.LENGTH_LONG).show();
      AppState.store.deleteGame(gameId);
      handler.postDelayed(syncRunnable, 1200);
    }
  }

  /**
   * Does nothing until onCreateOptionsMenu has stored the menu. Sound counts as enabled when the
   * preference is absent.
   */
  private void updateSoundMenuItem() {
    if (menu != null) {
      MenuItem item = menu.findItem(R.id.toggle_sound);
      if (item != null) {
        boolean soundEnabled =
                AppState.preferences.getBoolean("SoundEnabled", true);
        item.setTitle(soundEnabled ? OnlineActivity.soundOffLabel : OnlineActivity
                .soundOnLabel);
        item.setIcon(soundEnabled ? R.drawable.ic_action_volume_on :
                R.drawable.ic_action_volume_muted);
      }
    }
  }

  /**
   * Asks the server for the daily reward when no claim time is stored, or when the stored UTC time
   * is more than 23 hours old.
   */
  private void checkDailyReward() {
    String lastClaim = AppState.lookupString("LastDailyReward", "");
    if (lastClaim.length() > 0) {
      SimpleDateFormat fmt =
              new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
      long now = System.currentTimeMillis();
      try {
        long lastClaimTs = fmt.parse(lastClaim).getTime();
        // 23 hours is 82 800 000 ms. A claim 22 hours ago gives since = 79 200 000 and sends
        // nothing; a claim 24 hours ago starts the task.
        long since = (now - lastClaimTs);
        if (since > (long)((60 * 60 * 1000) * 23)) // 23 hours since last claim
          new DailyRewardTask(broadcastManager).execute();
      } catch (ParseException e) {
        Log.w(getClass().getSimpleName(), "Invalid LastDailyReward value " +
                lastClaim);
      }
    } else {
      new DailyRewardTask(broadcastManager).execute();
    }
  }

  /**
   * Claim dialog offering either a loaded video or the store page for the upgrade. When no app
   * handles the market link, it falls back to the web store page.
   */
  private void showClaimDialog() {
    new AlertDialog.Builder(this)
            .setTitle(getString(R.string.daily_reward_claim_details))
            .setMessage(R.string.daily_reward_claim_options)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.watch_video,
                    new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded())
                          rewardedVideoAd.show();
                        else
                          Toast.makeText(OnlineActivity.this,
                                  "Not ready.  Please try again later.",
                                  Toast.LENGTH_LONG).show();
                      }
                    })
            .setNeutralButton(R.string.upgrade,
                    new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        try {
                          startActivity(new Intent(Intent.ACTION_VIEW,
                                  Uri.parse("market://details?id=" +
                                          "com.melvarex.games.minhatopro")));
                        } catch (ActivityNotFoundException anf) {
                          startActivity(new Intent(Intent.ACTION_VIEW,
                                  Uri.parse("https://play.google.com/store/" +
                                          "apps/details?id=com.melvarex.games.minhatopro")));
                        }
                      }
                    }).create().show();
  }

  /**
   * Starts loading a new rewarded video. Success or failure comes back through the listener
   * methods below, which only log.
   */
  private void loadVideoAd() {
    Log.d(getClass().getSimpleName(), "Loading new video ad for unit ca-app-pub-0000000000000000/0000000000");
    rewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
  }

  @Override
  public void onRewarded(RewardItem rewardItem) {
    Log.i(getClass().getSimpleName(), "Video ad rewarded - notifying server...");
    new RewardClaimTask(broadcastManager).execute(new Date[] { new Date() });
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode) {
    Log.d(getClass().getSimpleName(), "Video ad failed to load error " +
            Integer.toString(errorCode));
  }

  @Override
  public void onRewardedVideoAdLoaded() {
    Log.d(getClass().getSimpleName(), "Video ad loaded");
  }

  @Override
  public void onRewardedVideoAdOpened() {
    Log.d(getClass().getSimpleName(), "Video ad opened");
  }

  @Override
  public void onRewardedVideoStarted() {
    Log.d(getClass().getSimpleName(), "Video ad started");
  }

  @Override
  public void onRewardedVideoAdClosed() {
    Log.d(getClass().getSimpleName(), "Video ad closed");
  }

  @Override
  public void onRewardedVideoAdLeftApplication() {
    Log.d(getClass().getSimpleName(), "Video ad rewarded left application");
  }

  @Override
  public void onRewardedVideoCompleted() {
    Log.d(getClass().getSimpleName(), "Video ad completed");
  }

  /**
   * Routes activity results by request code. 9001 carries a sign-in result, and 1001 is the
   * resolution dialog that onCreate starts.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode) {
      case 9001:
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        handleSignInResult(result);
        break;
      case 1001:
        // If the error resolution was not successful we should not resolve further.
        if (resultCode == RESULT_CANCELED) {
          Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT)
                  .show();
          finish();
        }
        break;
    }
  }
  
  /**
   * Checks Play Services first; only when they are available does it create the session, schedule
   * the alarm and handle a SHOW_GAME or SHOW_INVITE launch intent. The title, sound labels and ad
   * setup run in either case.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    int gpsResultCode = 0;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.online);
    GoogleApiAvailability apiAvailability =
            GoogleApiAvailability.getInstance();
    gpsResultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
    // onResume and onPause use both managers whatever the check answers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    if (gpsResultCode == ConnectionResult.SUCCESS) {
      // The session lives in AppState and is created here only when nothing has set it yet.
      if (AppState.session == null) {
        AppState.session = new SessionManager(getApplicationContext());
        AppState.onlineActivityClass = StartActivityReceiver.class;
      }
      // Schedules the startup receiver's alarm only for a logged-in session.
      if (AppState.session.isLoggedIn()) StartupIntentReceiver.scheduleAlarm(getApplicationContext());
      Intent intent = getIntent();
      if ("com.melvarex.games.minhato.SHOW_GAME".equals(intent.getAction())) {
        int gameId = intent.getIntExtra("gameID", -1);
        boolean handled = intent.getBooleanExtra("handled", false);

        // Marks the launch intent so a later read of this same intent skips reopening the game.
        if (gameId > 0 && !handled) {
          // if we haven't handled this intent already
          intent.putExtra("handled", true);
          openGame(gameId);
        }
      }
      if ("com.melvarex.games.minhato.SHOW_INVITE".equals(intent.getAction())) {
        int inviteId = intent.getIntExtra("inviteID", -1);
        // Cancels the notification and handles the invite as a list tap would. The list is not
        // built until onResume, and the one path in handleInviteEntry that refreshes it checks for
        // null.
        if (inviteId > 0) {
          notificationManager.cancel("MinhatoPro-Invitation", inviteId);
          MenuEntry me = new MenuEntry(MenuEntry.MenuEntryType.Invite, inviteId);
          handleInviteEntry(me);
        }
      }
    } else {
      // instantiating the gms Api Availability Instance
      GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

      // Checking if the user can resolve the error
      if (availability.isUserResolvableError(gpsResultCode)) {
        // Let the user resolve the error
        availability.showErrorDialogFragment(this, gpsResultCode, 1001);
      } else {
        // Unrecoverable error
        String errorMessage = "Unknown issue";

        // The four listed codes each choose a specific message; any other code keeps the generic
        // text. OK finishes the activity.
        switch(gpsResultCode) {
          case 9:
            errorMessage = getString(R.string.gcm_invalid_text);
            break;
          case 2:
            errorMessage = getString(R.string.gcm_version_update_text);
            break;
          case 3:
            errorMessage = getString(R.string.gcm_disabled_text);
            break;
          case 1:
            errorMessage = getString(R.string.gcm_missing_text);
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gcm_error_title).setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    finish();
                  }
                })
                .create()
                .show();
      }
    }

    // Sets the action bar title to the app name in the bundled custom typeface.
    final SpannableString title = new SpannableString(AppState.getAppName());
    title.setSpan(new CustomTypefaceSpan(this, "SF_Wasabi.ttf"), 0, title.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ActionBar ab = getSupportActionBar();
    if (ab != null) ab.setTitle(title);

    // Stored in static fields read by updateSoundMenuItem and the toggle handler.
    soundOnLabel = getResources().getString(R.string.turn_sound_on_label);
    soundOffLabel = getResources().getString(R.string.turn_sound_off_label);
  
    // The ad SDK and video object are set up only when AppState reports it is not initialized;
    // otherwise rewardedVideoAd stays null and the ad paths skip it.
    if(!AppState.isInitialized()) {
      // Initialize the Mobile Ads SDK and create the rewarded video ad object
      MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
      rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
      rewardedVideoAd.setRewardedVideoAdListener(this);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu aMenu) {
    getMenuInflater().inflate(R.menu.onlinemenu, aMenu);
    // Kept so updateSoundMenuItem can retitle the toggle later, including from onResume.
    menu = aMenu;
    updateSoundMenuItem();
    return true;
  }

  @Override
  public void onDestroy() {
    if (rewardedVideoAd != null) {
      // Releases the video ad when one was created.
      rewardedVideoAd.destroy(this);
    }
    super.onDestroy();
  }

  /**
   * Handles SHOW_GAME and SHOW_INVITE for an activity that is already running, with the same
   * checks onCreate applies.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if ("com.melvarex.games.minhato.SHOW_GAME".equals(intent.getAction())) {
      int gameId = intent.getIntExtra("gameID", -1);
      boolean handled = intent.getBooleanExtra("handled", false);
      if (gameId > 0 && !handled) {
        // if we haven't handled this intent already
        intent.getExtras().putBoolean("handled", true);

        openGame(gameId);
      }
    }
    if ("com.melvarex.games.minhato.SHOW_INVITE".equals(intent.getAction())) {
      int inviteId = intent.getIntExtra("inviteID", -1);
      if (inviteId > 0) {
        notificationManager.cancel("MinhatoPro-Invitation", inviteId);
        MenuEntry me = new MenuEntry(MenuEntry.MenuEntryType.Invite, inviteId);
        handleInviteEntry(me);
      }
    }
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    Intent i;
    if (id == R.id.invite) {
      if (AppState.session.isRegistered()) {
        i = new Intent(this, InviteActivity.class);
      } else {
        Toast.makeText(this, getString(R.string.registration_needed),
                Toast.LENGTH_LONG).show();
        i = new Intent(this, OptionsActivity.class);
      }
      startActivity(i);
    } else if (id == R.id.toggle_sound) {
      // Flips the stored flag and retitles the item to the opposite action, matching
      // updateSoundMenuItem.
      boolean isSoundEnabled = !AppState.preferences.getBoolean("SoundEnabled", true);
      AppState.preferences.edit().putBoolean("SoundEnabled",
          isSoundEnabled).apply();
      item.setTitle(isSoundEnabled ? OnlineActivity.soundOffLabel : OnlineActivity
          .soundOnLabel);
      item.setIcon(isSoundEnabled ? R.drawable.ic_action_volume_on :
          R.drawable.ic_action_volume_muted);
    } else if (id == R.id.find_friends) {
      if (AppState.session.isRegistered()) {
        i = new Intent(this, FindFriendsActivity.class);
      } else {
        Toast.makeText(this, getString(R.string.registration_needed),
                Toast.LENGTH_LONG).show();
        i = new Intent(this, OptionsActivity.class);
      }
      startActivity(i);
    } else if (id == R.id.options) {
      i = new Intent(this, OptionsActivity.class);
      startActivity(i);
    } else if (id == R.id.helpSuits) {
      // Card graphics are set up on first use, sized from the frame's current width and height.
      if (CardDeck.getScreenHeight() == 0 || CardDeck.getScreenWidth() == 0) {
        CardDeck.initialize((Linked)getApplication(), getResources());
        View view = findViewById(R.id.online_frame);
        CardDeck.setScreenWidth(view.getWidth());
        CardDeck.setScreenHeight(view.getHeight());
      }
      HelpSuitsDialog dlg = new HelpSuitsDialog(this);
      dlg.setTitle(getString(R.string.suits_label));
      dlg.show();
    } else if (id == R.id.helpCombos) {
      if (CardDeck.getScreenHeight() == 0 || CardDeck.getScreenWidth() == 0) {
        CardDeck.initialize((Linked)getApplication(), getResources());
        View view = findViewById(R.id.online_frame);
        CardDeck.setScreenWidth(view.getWidth());
        CardDeck.setScreenHeight(view.getHeight());
      }
      HelpCombosDialog dlg = new HelpCombosDialog(this);
      dlg.setTitle(getString(R.string.combos_label));
      dlg.show();
    } else if (id == R.id.helpAbout) {
      i = new Intent(this, AboutMinhato.class);
      startActivity(i);
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Mirrors onResume: pauses the ad, unregisters every receiver and drops all pending runnables,
   * so no timeout or sync fires while the activity is hidden.
   */
  @Override
  protected void onPause() {
    // Pause the video ad when the main activity enters the
    // paused state. Resume the video ad when the activity returns
    // to the foreground.
    if (rewardedVideoAd != null) {
      rewardedVideoAd.pause(this);
    }
    broadcastManager.unregisterReceiver(gameChangedReceiver);
    broadcastManager.unregisterReceiver(cancelInvitationReceiver);
    broadcastManager.unregisterReceiver(inviteChangedReceiver);
    broadcastManager.unregisterReceiver(inviteDeletedReceiver);
    broadcastManager.unregisterReceiver(usernameCheckReceiver);
    broadcastManager.unregisterReceiver(randomResultReceiver);
    broadcastManager.unregisterReceiver(inviteResultReceiver);
    broadcastManager.unregisterReceiver(dailyRewardReceiver);
    broadcastManager.unregisterReceiver(rewardClaimedReceiver);
    handler.removeCallbacks(periodicRunnable);
    handler.removeCallbacks(timeoutRunnable);
    handler.removeCallbacks(syncRunnable);
    super.onPause();
  }

  /**
   * Registers the nine receivers by action name, rebuilds the list and its listeners, starts the
   * sync and minute loops, and checks the daily reward.
   */
  @Override
  protected void onResume() {
    // Resume the video ad
    // as necessary.
    if (rewardedVideoAd != null) {
      rewardedVideoAd.resume(this);
    }
    super.onResume();
    IntentFilter gcIntent = new IntentFilter("game-changed");
    broadcastManager.registerReceiver(gameChangedReceiver, gcIntent);
    IntentFilter icIntent = new IntentFilter("cancel-invitation");
    broadcastManager.registerReceiver(cancelInvitationReceiver, icIntent);
    IntentFilter iiIntent = new IntentFilter("invite-changed");
    broadcastManager.registerReceiver(inviteChangedReceiver, iiIntent);
    IntentFilter cidIntent = new IntentFilter("invite-deleted");
    broadcastManager.registerReceiver(inviteDeletedReceiver, cidIntent);
    IntentFilter ucIntent = new IntentFilter("username-check");
    broadcastManager.registerReceiver(usernameCheckReceiver, ucIntent);
    IntentFilter rrIntent = new IntentFilter("random-result");
    broadcastManager.registerReceiver(randomResultReceiver, rrIntent);
    IntentFilter irIntent = new IntentFilter("group-invite");
    broadcastManager.registerReceiver(inviteResultReceiver, irIntent);
    IntentFilter drIntent = new IntentFilter("daily-reward");
    broadcastManager.registerReceiver(dailyRewardReceiver, drIntent);
    IntentFilter rcIntent = new IntentFilter("reward-claimed");
    broadcastManager.registerReceiver(rewardClaimedReceiver, rcIntent);
    
    updateSoundMenuItem();
    final ExpandableListView expandableListView =
        findViewById(android.R.id.list);
    // A fresh adapter over the store each time; the previous one is dropped.
    adapter = new ListAdapter2(AppState.store, this);
    expandableListView.setAdapter(adapter);
    expandableListView.setEmptyView(findViewById(android.R.id.empty));
    expandableListView.setItemsCanFocus(false);
    // Group 0 stays open, and syncRunnable scans it for the reward entry.
    expandableListView.expandGroup(0);
    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View view,
                                  int groupPosition, int childPosition, long
                                          id) {
        // Dispatches on entry type; Other entries use fixed negative ids as menu targets. The
        // click is always consumed.
        MenuEntry me = (MenuEntry) adapter.getChild(groupPosition, childPosition);
        if (me != null) {
          int itemId = me.getId();
          switch (me.getType()) {
            case Game:
              // Game id 0 starts a local game in GameActivity; any other id opens the online game.
              if (itemId == 0)
                startActivity(new Intent(OnlineActivity.this, GameActivity.class));
              else
                openGame(itemId);
              break;
            case Invite:
              handleInviteEntry(me);
              break;
            case Friend:
              showFriendActions(me);
              break;
            case Other:
              if (-5 == itemId)
                startActivity(new Intent(OnlineActivity.this, OptionsActivity.class));
              if (-9 == itemId)
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://groups.google.com/group/minhato")));
              if (-2 == itemId)
                startActivity(new Intent(OnlineActivity.this, OptionsActivity.class));
              if (-1 == itemId)
                startActivity(new Intent(OnlineActivity.this, FindFriendsActivity.class));
              if (-6 == itemId)
                startActivity(new Intent(OnlineActivity.this, InviteActivity.class));
              if (-7 == itemId)
                startActivity(new Intent(OnlineActivity.this, GameDetailsActivity.class));
              // With AppState initialized the reward is claimed directly; otherwise the claim
              // dialog offers the video or the upgrade.
              if (-8 == itemId) {
                if (AppState.isInitialized()) {
                  new RewardClaimTask(broadcastManager)
                          .execute(new Date[] { new Date() });
                } else {
                  showClaimDialog();
                }
              }
              // -3 and -4 open suits or combos help, after the same lazy card setup the menu items
              // use.
              if (-3 == itemId || -4 ==
                      itemId) {
                if (CardDeck.getScreenWidth() == 0 ||
                        CardDeck.getScreenHeight() == 0) {
                  CardDeck.initialize((Linked)getApplication(),
                          getResources());
                  View frame =
                          findViewById(R.id.online_frame);
                  CardDeck.setScreenWidth(frame.getWidth());
                  CardDeck.setScreenHeight(frame.getHeight());
                }
                if (-3 == itemId) {
                  HelpSuitsDialog dlg =
                          new HelpSuitsDialog(OnlineActivity.this);
                  dlg.setTitle(getString(R.string.suits_label));
                  dlg.show();
                } else {
                  HelpCombosDialog dlg =
                          new HelpCombosDialog(OnlineActivity.this);
                  dlg.setTitle(getString(R.string.combos_label));
                  dlg.show();
                }
              }
              break;
            default:
              break;
          }
        }
        return true;
      }
    });
    expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
                                     long id) {

        // Converts the flat position into group and child. Only game and invite entries handle the
        // long press; returning false leaves any other entry to default handling.
        long packedPos = ((ExpandableListView) adapterView).getExpandableListPosition(position);
        MenuEntry me = (MenuEntry) adapter.getChild(
          ExpandableListView.getPackedPositionGroup(packedPos),
          ExpandableListView.getPackedPositionChild(packedPos));
        if (me != null) {
          switch (me.getType()) {
            case Game:
              // show refresh/delete options for an online game
              if (me.getId() != 0)
                showGameOptions(me.getId());
              // Consumes the press even for game id 0, which has no options.
              return true;
            case Invite:
              handleInviteEntry(me);
              return true;
          }
        }
        return false;
      }
    });
    // First sync after 400 ms, then the minute loop after 1200 ms.
    handler.postDelayed(syncRunnable, 400);
    handler.postDelayed(periodicRunnable, 1200);
    // A reply that came while paused found no receiver: the timeout onPause removed ends the wait.
    if (AppState.hasProgressDialog())
      handler.postDelayed(timeoutRunnable, 3000);
    
    // The daily reward is checked only for a logged-in session.
    if (AppState.session != null && AppState.session.isLoggedIn()) {
      checkDailyReward();
    }
  }
}
