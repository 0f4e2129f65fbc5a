/*
 * Drives InviteActivity and the lobby's invitation and game rows of the signed-in app, while other
 * accounts, as Rival objects, post to the server directly. Each outcome is checked on both sides:
 * the toasts and dialogs the app shows, and the invitation and game records read back from the
 * server through a Rival. random and mark work the invite screen's expandable list, and press
 * answers the confirmation dialogs. Online.await and Rival.await hold the test until the app's
 * background work has updated AppState or the lobby.
 */
package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.Rival.holds;
import static com.melvarex.games.minhato.Rival.listed;
import static com.melvarex.games.minhato.Rival.showing;
import static com.melvarex.games.minhato.Rival.open;
import static com.melvarex.games.minhato.Rival.press;
import static com.melvarex.games.minhato.Rival.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.activity.InviteActivity;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.GameInvitation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import minhato.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** InviteActivity (random, friend, group), the invitation and game rows of the lobby, and the errors they show. */
@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {
    private static final int POSITIVE = android.content.DialogInterface.BUTTON_POSITIVE;
    private static final int NEGATIVE = android.content.DialogInterface.BUTTON_NEGATIVE;
    private static final String RESULT = "Invitation result";

    /**
     * Looks only at the most recent dialog: true when none was ever shown or that one is no longer
     * showing, which is how the waits below tell that a task's dialog has closed.
     */
    private static boolean idle() {
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Sends the random invitation of InviteActivity's row "mode" (0-3), confirming its dialog. */
    private static void random(InviteActivity invite, int mode, String prompt) {
        ExpandableListView list = invite.findViewById(android.R.id.list);
        // Group 0 holds the random modes, so mode 2 becomes child 2 of group 0, turned into its
        // flat list position, and is confirmed under the prompt "Send a random 4 player".
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, mode)), mode);
        press("Invitation", prompt, POSITIVE);
    }

    /** Ticks the partner or rival box of a friend's row, binding all rows through one reused view as a list does. */
    private View row;

    private void mark(InviteActivity invite, Rival friend, int box) {
        ExpandableListView list = invite.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 1 holds the friends; every child whose MenuEntry id equals the friend's id gets
        // the click.
        for (int c = 0; c < adapter.getChildrenCount(1); c++)
            if (((MenuEntry) adapter.getChild(1, c)).getId() == friend.id) {
                // Because row is kept in a field, each call after the first hands the adapter the
                // view last bound to another friend, as a recycling list would.
                row = adapter.getChildView(1, c, false, row, list);
                row.findViewById(box).performClick();
            }
    }

    private static String invitations(Rival who) {
        // Reads the invitation list as that account, so a check can see the server's side of an
        // invitation.
        return who.post("invitation/list");
    }

    @Test
    public void randomInvitationsForTwoThreeFourPlayersAndTeams() throws Exception {
        // Three other accounts exist before Ann signs in so that the random invitations find
        // players; without them the server refuses, as theServersRefusalsShowTheirDialogs shows.
        new Rival("Bea");
        new Rival("Cid");
        new Rival("Dan");
        Rival ann = Rival.app("Ann");
        InviteActivity invite = open(ann.signIn(), R.id.invite, InviteActivity.class);
        String[] prompts = {"Send a random 2 player", "Send a random 3 player", "Send a random 4 player", "Send a random team"};
        for (int mode = 0; mode < 4; mode++) {
            // showedToast matches any toast since the last reset, so without this the first mode's
            // toast would end every later wait at once.
            ShadowToast.reset();
            random(invite, mode, prompts[mode]);
            Online.await(() -> ShadowToast.showedToast("Invitation sent."));
            // Ann's invitations in the store grow by one per mode (1 after mode 0, 4 after mode
            // 3), so earlier ones are still kept.
            assertEquals(mode + 1, AppState.store.getInvitations().stream().filter(sent -> sent.getPlayer1() == ann.id).count());
        }
        String mine = invitations(ann);
        // The four checks match the four modes in order: the 3 player one is the only one with
        // user3 -1, and the last two differ only in team f and t.
        assertTrue(holds(mine, "user1", ann.id, "user2", -2, "user3", -1, "team", "f"));
        assertTrue(holds(mine, "user2", -2, "user3", -2, "user4", -1));
        assertTrue(holds(mine, "user2", -2, "user3", -2, "user4", -2, "team", "f"));
        assertTrue(holds(mine, "user2", -2, "user3", -2, "user4", -2, "team", "t"));
    }

    @Test
    public void aFriendAloneAGroupWithPartnerAndRivalsAndAGroupRefused() throws Exception {
        Rival ann = Rival.app("Ann"), bea = new Rival("Bea"), cid = new Rival("Cid"), dan = new Rival("Dan");
        ann.befriend(bea, cid, dan);
        Activity lobby = ann.signIn();
        // Waits for the three friends to reach the store, so the invite screen lists their rows.
        Online.await(() -> AppState.store.getUsers().size() == 3);
        InviteActivity invite = open(lobby, R.id.invite, InviteActivity.class);

        // With no box ticked, a tap on a friend is a one-to-one invitation costing 1 Flower.
        tap(invite, "Bea", false);
        press("Player", "Use 1 Flower to send an invitation?", POSITIVE);
        Online.await(() -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(holds(invitations(bea), "user1", ann.id, "user2", bea.id, "user3", -1));

        // Bea as partner with Cid and Dan as rivals makes a team invitation at 3 Flowers.
        mark(invite, bea, R.id.check_partner);
        mark(invite, cid, R.id.check_rival);
        mark(invite, dan, R.id.check_rival);
        ShadowToast.reset();
        tap(invite, "Cid", false);
        String message = shadowOf(Rival.dialog("Use 3 Flowers", "Invite ")).getMessage().toString();
        // The two rivals may appear in either order, and .* stands for Ann's own display name.
        assertTrue(message, message.matches("Invite (Cid & Dan|Dan & Cid) v .* & Bea to a Team Game\\? \\(2X rewards\\)"));
        press("Use 3 Flowers", "Invite ", POSITIVE);
        Online.await(() -> ShadowToast.showedToast("Invitation sent."));
        assertTrue(holds(invitations(dan), "team", "t", "user1", ann.id, "user2", bea.id));

        // mark clicks Dan's rival box again, which leaves 1 partner and 1 rival, so the tap gives
        // the error toast and no dialog.
        mark(invite, dan, R.id.check_rival);
        tap(invite, "Bea", false);
        assertEquals("Invalid selections. 1 Partner/2 Rivals or up to 3 Rivals only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationRowsAcceptDeclineRefreshAndDelete() throws Exception {
        Rival ann = Rival.app("Ann"), bea = new Rival("Bea"), cid = new Rival("Cid"), dan = new Rival("Dan");
        ann.befriend(bea, cid, dan);
        // Bea's invitation takes both Ann and Cid, while the one from Dan and Ann's own two are
        // one-to-one; the ids Ann's invitations return are used below.
        bea.invite(ann, cid);
        dan.invite(ann);
        int toCid = ann.invite(cid), toDan = ann.invite(dan);
        Activity lobby = ann.signIn();
        Rival.await(lobby, () -> listed(lobby, "Your move", "Invitation from Dan") && AppState.store.getUsers().size() == 3);

        tap(lobby, "Invitation from Bea", false);
        press("Accept invitation", "Accept the invitation from Bea? (1 Flower)", POSITIVE);
        Rival.await(lobby, () -> listed(lobby, "Waiting", "Invitation from Bea"));
        // accepted2 t with accepted3 f means Ann's seat is taken and Cid's not yet, so the row
        // moves to Waiting.
        assertTrue(holds(invitations(bea), "user2", ann.id, "accepted2", "t", "accepted3", "f"));

        tap(lobby, "Invitation from Dan", false);
        press("Accept invitation", "Accept the invitation from Dan?", NEGATIVE);
        Rival.await(lobby, () -> !StartTest.lobby(lobby).contains("Invitation from Dan"));
        // Declining leaves the invitation on the server with gameID -1 and removes its row from
        // the lobby.
        assertTrue(holds(invitations(dan), "user2", ann.id, "gameID", -1));

        // Cid accepts behind the app's back, so Refresh finds a game and the row turns into a game
        // row named in either player order.
        cid.post("invitation/accept", "inviteID", "" + toCid);
        // The label has two spaces after "to"; the match must keep them.
        tap(lobby, "Invitation to  Cid", false);
        press("Invite players", "Refresh or delete this invitation?", POSITIVE);
        Rival.await(lobby, () -> listed(lobby, "Waiting", "Ann v Cid") || listed(lobby, "Waiting", "Cid v Ann"));
        assertFalse(StartTest.lobby(lobby).contains("Invitation to  Cid"));

        tap(lobby, "Invitation to  Dan", false);
        press("Invite players", "Refresh or delete this invitation?", NEGATIVE);
        Online.await(() -> "Invitation Cleared".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(StartTest.lobby(lobby).contains("Invitation to  Dan"));
        // After Delete the server no longer knows the invitation.
        assertEquals("Failed - Invalid invitation", dan.post("invitation/check", "inviteID", "" + toDan));

        // the user leaves the app while a Delete waits, and its reply comes meanwhile: back, the wait still ends
        CountDownLatch away = new CountDownLatch(1);
        // The app's tasks share one thread, so this blocked task keeps the Delete queued until
        // away is counted down, and the dialog stays up meanwhile.
        new AsyncTask<Void, Void, Void>() { // the app's tasks run one at a time: the Delete runs after this one
            @Override protected Void doInBackground(Void... none) {
                try { away.await(); } catch (InterruptedException e) { }
                return null;
            }
        }.execute();
        // tapped reports whether a row with that label was found, so the other player order is
        // tried next.
        if (!Rival.tapped(lobby, "Ann v Cid", true)) tap(lobby, "Cid v Ann", true);
        press("Game", "Refresh or delete this game?", NEGATIVE);
        assertFalse(idle());
        // Pauses every resumed screen, as leaving the app does.
        for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        away.countDown();
        // Lets the Delete run and its reply arrive while the screens are paused; the resume then
        // has to close the dialog still showing.
        Online.settle();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(lobby);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(idle());
    }

    @Test
    public void gameRowsOpenRefreshAndDelete() throws Exception {
        Rival ann = Rival.app("Ann"), dan = new Rival("Dan"), eve = new Rival("Eve");
        ann.befriend(dan, eve);
        int withDan = ann.invite(dan), withEve = ann.invite(eve);
        // Each accept returns the new game's id as text.
        String game = dan.post("invitation/accept", "inviteID", "" + withDan);
        String other = eve.post("invitation/accept", "inviteID", "" + withEve);
        Activity lobby = ann.signIn();
        Rival.await(lobby, () -> listed(lobby, "Waiting", "Ann v Dan |") && listed(lobby, "Waiting", "Ann v Eve |"));

        while (shadowOf(lobby).getNextStartedActivity() != null) ;
        tap(lobby, "Ann v Dan |", false);
        Intent opened = shadowOf(lobby).getNextStartedActivity();
        assertEquals(NetGameActivity.class.getName(), opened.getComponent().getClassName());
        // A short tap opens NetGameActivity with the server's game id as gameID.
        assertEquals(Integer.parseInt(game), opened.getIntExtra("gameID", 0));

        ShadowToast.reset();
        // A long tap on a game row opens the refresh or delete dialog.
        tap(lobby, "Ann v Dan |", true);
        press("Game", "Refresh or delete this game?", POSITIVE);
        Online.await(InvitationsTest::idle);
        // A refresh of a game the server still holds shows no toast and keeps the row.
        assertEquals("a game still on the server stays", null, ShadowToast.getTextOfLatestToast());
        assertTrue(listed(lobby, "Waiting", "Ann v Dan |"));

        // Eve ends her game on the server, so Ann's refresh afterwards drops its row.
        eve.post("game/over", "gameID", other, "message", "quit", "user1_score", "0", "user2_score", "0", "user1_special", "", "user2_special", "");
        tap(lobby, "Ann v Eve |", true);
        press("Game", "Refresh or delete this game?", POSITIVE);
        Rival.await(lobby, () -> !StartTest.lobby(lobby).contains("Ann v Eve"));

        tap(lobby, "Ann v Dan |", true);
        press("Game", "Refresh or delete this game?", NEGATIVE);
        Rival.await(lobby, () -> !StartTest.lobby(lobby).contains("Ann v Dan"));
        // Delete removes the game on the server as well as in the lobby.
        assertEquals("Failed - Invalid game", dan.post("game/check", "gameID", game));
    }

    /** Not enough active players, Invitation pending and No Flowers, each in the result dialog. */
    @Test
    public void theServersRefusalsShowTheirDialogs() throws Exception {
        GameServer.start();
        GameServer.reset();   // no other account may take random invitations
        Rival ann = Rival.app("Ann");
        InviteActivity invite = open(ann.signIn(), R.id.invite, InviteActivity.class);

        random(invite, 0, "Send a random 2 player");
        Online.await(() -> showing(RESULT));
        // Rival.dialog is given the result title and the text of the first refusal, when no other
        // account exists.
        Rival.dialog(RESULT, "Not enough players are available right now.");

        // With Bea present the random invitation goes out, and a second one while it is pending is
        // refused.
        Rival bea = new Rival("Bea");
        random(invite, 0, "Send a random 2 player");
        Online.await(() -> ShadowToast.showedToast("Invitation sent."));
        random(invite, 0, "Send a random 2 player");
        Online.await(() -> showing(RESULT));
        Rival.dialog(RESULT, "You already have a pending invitation.");

        // Clearing all of Ann's invitations ends the pending refusal, so only the Flowers can stop
        // the next send.
        for (GameInvitation sent : AppState.store.getInvitations()) ann.post("invitation/clear", "inviteID", "" + sent.getId());
        // Each invitation spends a Flower even when cleared at once; after these 19 and the random
        // one sent earlier, the next random send is refused for lack of Flowers.
        for (int flowers = 0; flowers < 19; flowers++) ann.post("invitation/clear", "inviteID", "" + ann.invite(bea));
        random(invite, 0, "Send a random 2 player");
        Online.await(() -> showing(RESULT));
        Rival.dialog(RESULT, "You have no flowers left to send an invitation.");
    }

    /** Invalid invitation: one its inviter withdrew is dropped on Accept; one's own the server lost, on Refresh with the error toast. */
    @Test
    public void invalidInvitationsAreCleared() throws Exception {
        Rival ann = Rival.app("Ann"), bea = new Rival("Bea"), cid = new Rival("Cid");
        ann.befriend(bea, cid);
        int fromBea = bea.invite(ann), toCid = ann.invite(cid);
        Activity lobby = ann.signIn();
        Rival.await(lobby, () -> listed(lobby, "Your move", "Invitation from Bea") && listed(lobby, "Waiting", "Invitation to  Cid"));
        // Both invitations are cleared on the server after the lobby listed them, so the app's
        // rows are stale.
        bea.post("invitation/clear", "inviteID", "" + fromBea);
        ann.post("invitation/clear", "inviteID", "" + toCid);

        tap(lobby, "Invitation from Bea", false);
        // Accepting the withdrawn invitation just drops its row; no toast is checked here.
        press("Accept invitation", "Accept the invitation from Bea?", POSITIVE);
        Rival.await(lobby, () -> !StartTest.lobby(lobby).contains("Invitation from Bea"));

        tap(lobby, "Invitation to  Cid", false);
        press("Invite players", "Refresh or delete this invitation?", POSITIVE);
        // A refresh of Ann's own lost invitation shows the error toast with its id before the row
        // is cleared.
        Online.await(() -> ("Error - Invalid invitation : #" + toCid + " Clearing...").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(StartTest.lobby(lobby).contains("Invitation to  Cid"));
    }
}
