/*
 * Tests GameDetailsActivity, opened from the lobby's Game details entry, and
 * PetalExpandableAdapter. The first test checks the inventory and activity rows of a new account,
 * the toast and the dialog those rows open, and then taps "Show more" until it is gone. Each tap
 * is traced through the static GameRefreshTask.activityDays. The second test stores PetalCount
 * values and reads the rows the adapter builds from them. Those rows show that 5 petals make a
 * flower and 10 flowers make a bouquet: for example, 137 gives 2 bouquets (100), 7 flowers (35)
 * and 2 petals.
 */
package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.melvarex.games.minhato.android.activity.GameDetailsActivity;
import com.melvarex.games.minhato.android.adapter.PetalExpandableAdapter;
import com.melvarex.games.minhato.android.task.GameRefreshTask;
import com.melvarex.games.minhato.core.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Game details: the inventory from PetalCount, the activity feed and "show more". */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        // Settling after each test keeps requests from this test out of the next test's app.
        Online.settle();
    }


    /** Taps the first child row of the activity's list whose text contains text; false if none. */
    static boolean tap(Activity activity, String text) {
        // The false flag is passed unchanged to Rival.tapped.
        return Rival.tapped(activity, text, false);
    }

    /** Opens Game details from the lobby entry, as the signed-in user taps it. */
    static Activity openDetails(Activity lobby) {
        assertTrue(tap(lobby, "Game details"));
        // The details screen is built from the intent the lobby tap started, so its extras match
        // what the app sends.
        Intent next = shadowOf(lobby).getNextStartedActivity();
        return Robolectric.buildActivity(GameDetailsActivity.class, next).setup().get();
    }

    @Test
    public void detailsShowInventoryAndFeedThenMore() throws Exception {
        // activityDays is static, so a value left by an earlier test would change the spans asked
        // for.
        GameRefreshTask.activityDays = 0;     // as in a fresh process
        PushTest.signIn("gd" + System.nanoTime() + "@example.org", "Gus Dee");
        Activity details = openDetails(StartTest.launch());
        // Inventory and feed load separately, so the test waits for both.
        Online.await(() -> StartTest.lobby(details).contains("2 bouquets |") && StartTest.lobby(details).contains("Welcome"));
        String text = StartTest.lobby(details);
        // The starting 100 petals give exactly 2 bouquets, so the other inventory rows are left
        // out.
        assertTrue(text, text.contains("2 bouquets | Ten flowers make a bouquet\nActivity | The last 1 day\n"));
        assertTrue(text, text.contains("< 1 minute ago | Welcome to Minhato: 100 petals to start with"));

        assertTrue(tap(details, "Welcome"));
        assertEquals("Welcome to Minhato: 100 petals to start with", ShadowToast.getTextOfLatestToast());
        assertTrue(tap(details, "2 bouquets"));
        // The dialog title names all three units, zeros included, unlike the rows.
        assertEquals("2 bouquets, 0 Flowers, 0 Petals",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

        List<Integer> asked = new ArrayList<>();
        while (tap(details, "Show more")) {
            // The first tap is compared with 1, the span of the first feed.
            int before = asked.isEmpty() ? 1 : asked.get(asked.size() - 1);
            // The wait needs both a new span and a plural header, so the recorded value belongs to
            // the reloaded feed.
            Online.await(() -> GameRefreshTask.activityDays != before && StartTest.lobby(details).contains(" days\n"));
            Online.settle(); // the list has taken the new feed before the next tap
            asked.add(GameRefreshTask.activityDays);
            assertTrue(StartTest.lobby(details).contains("The last " + GameRefreshTask.activityDays + " days\n    < 1 minute ago | Welcome"));
        }
        // The span grows 7, 14, 30 and then by 30 each time. The loop stops when no "Show more"
        // row is left.
        assertEquals(List.of(7, 14, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390), asked);
    }

    /** The inventory rows for a stored PetalCount. */
    static String inventory(String petalCount) {
        AppState.putString("PetalCount", petalCount);
        // A new adapter reads the PetalCount just stored.
        PetalExpandableAdapter adapter = new PetalExpandableAdapter(RuntimeEnvironment.getApplication());
        StringBuilder rows = new StringBuilder();
        for (int c = 0; c < adapter.getChildrenCount(0); c++)
            rows.append(StartTest.text(adapter.getChildView(0, c, false, null, null)).replaceAll(" \\|.*", "")).append(';');
        return rows.toString();
    }

    @Test
    public void petalsSplitIntoBouquetsFlowersAndPetals() throws Exception {
        Online.freshProcess();
        assertEquals("2 bouquets;7 flowers;2 petals;", inventory("137"));
        assertEquals("1 bouquet;4 petals;", inventory("54"));
        assertEquals("1 flower;1 petal;", inventory("6"));
        assertEquals("9 flowers;", inventory("45"));
        // A count of zero, a negative count or a non-numeric count each give no rows.
        assertEquals("", inventory("0"));
        assertEquals("", inventory("-3"));
        assertEquals("", inventory("lots"));
    }
}
