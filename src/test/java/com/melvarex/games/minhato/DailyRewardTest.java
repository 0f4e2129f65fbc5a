package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.android.activity.OnlineActivity;
import com.melvarex.games.minhato.api.request.UserFieldRequest;
import com.melvarex.games.minhato.core.AppState;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The daily reward: the check, the lobby entry, the claim through the rewarded video, the refusal. */
@RunWith(RobolectricTestRunner.class)
public class DailyRewardTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        Online.settle();
    }


    static String serverField(String key) {
        UserFieldRequest request = new UserFieldRequest(key);
        assertTrue(request.execute());
        return request.getValue();
    }

    /** The lobby after the app's queued work and the syncs it posts (the first at 400 ms, again at 2.4 s). */
    static String shown(Activity lobby) {
        Online.settle();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return StartTest.lobby(lobby);
    }

    /** Signs in a fresh account. */
    static void signIn() throws Exception {
        PushTest.signIn("dr" + System.nanoTime() + "@example.org", "Dora Rae");
    }

    @Test
    public void claimThroughTheVideoThenASecondIsRefused() throws Exception {
        signIn();
        Activity lobby = StartTest.launch();
        assertTrue(shown(lobby).contains("Daily reward | Claim your daily reward"));
        assertEquals("1", AppState.lookupString("daily-reward", ""));

        // Upgrade opens the store's page (the paid version stays a purchase)
        assertTrue(GameDetailsTest.tap(lobby, "Daily reward"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.melvarex.games.minhatopro", store.getDataString());
        assertFalse(AppState.isInitialized());

        // Watch video: the stand-in video rewards at once, the claim goes to user/dailyreward
        assertEquals("100", serverField("PetalCount"));
        assertTrue(GameDetailsTest.tap(lobby, "Daily reward"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Watch a video to claim today's reward, or upgrade.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Online.await(() -> "Daily Reward Claimed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("105", serverField("PetalCount"));
        assertFalse(shown(lobby).contains("Daily reward"));
        assertEquals("0", AppState.lookupString("daily-reward", ""));
        assertEquals(serverField("LastDailyReward"), AppState.lookupString("LastDailyReward", ""));

        // a second reward within 23 hours: the server refuses, the app shows nothing and counts nothing
        AtomicInteger replies = new AtomicInteger();
        LocalBroadcastManager.getInstance(lobby).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("result") == null) replies.incrementAndGet();
            }
        }, new IntentFilter("reward-claimed"));
        int toasts = ShadowToast.shownToastCount();
        ((OnlineActivity) lobby).onRewarded(null);
        Online.await(() -> replies.get() == 1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("105", serverField("PetalCount"));
    }

    static String hoursAgo(int hours) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(System.currentTimeMillis() - hours * 3600000L);
    }

    @Test
    public void theLobbyAsksAgainOnlyAfter23Hours() throws Exception {
        signIn();
        // a reward claimed 22 hours ago: the lobby asks nothing and lists no reward
        String claimed = hoursAgo(22);
        AppState.putString("LastDailyReward", claimed);
        Activity lobby = StartTest.launch();
        assertFalse(shown(lobby).contains("Daily reward"));
        assertEquals(claimed, AppState.lookupString("LastDailyReward", ""));
        lobby.finish();
        // 24 hours ago: the lobby asks the server, which has never given this account a reward
        AppState.putString("LastDailyReward", hoursAgo(24));
        Activity again = StartTest.launch();
        assertTrue(shown(again).contains("Daily reward | Claim your daily reward"));
        assertEquals("", AppState.lookupString("LastDailyReward", null));
    }
}
