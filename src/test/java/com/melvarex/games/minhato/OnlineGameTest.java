/*
 * Plays NetGameActivity as the signed-in app account against second accounts that act through
 * Opponent. An Opponent starts a game with the app from a state string, the screen for it is
 * opened, cards are dragged on the LiveSurface shadow set in @Config, and the state the server
 * then holds is compared with what the screen shows. await wraps Online.await for checks that
 * throw, playTurn makes one whole turn, and closeAll runs after each test.
 */
package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.melvarex.games.minhato.android.ScoreDialog;
import com.melvarex.games.minhato.android.activity.InviteActivity;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.android.dialog.HelpSuitsDialog;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.movement.Rect2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online game (jobs 13 and 6): two players, the app's account and one through the server's protocol. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Online.LiveSurface.class)
public class OnlineGameTest {

    /**
     * Lets a check throw checked exceptions, such as those of JSONObject.
     */
    interface Check { boolean test() throws Exception; }

    static void await(Check check) {
        Online.await(() -> {
            try {
                return check.test();
            } catch (Exception e) {
                // Turning the exception into an AssertionError ends the wait at once instead of
                // retrying until the timeout.
                throw new AssertionError(e);
            }
        });
    }

    /** A drag of the hand's last card, then of the drawn card, each onto the table card the rules want. */
    static void playTurn(NetGameActivity game) {
        String shown = Opponent.shown(game);
        // H1 is the app's hand in the shown state; its last card goes onto the table card that
        // Opponent.target picks for it.
        List<Integer> hand = Opponent.line(shown, "H1");
        int card = hand.get(hand.size() - 1);
        Opponent.drag(game, Opponent.spot(shown, "H1", card), Opponent.spot(shown, "PA", Opponent.target(shown, card)));
        // The state is read again after the draw phase begins, because the first drag changed the
        // table and the draw pile.
        Opponent.awaitTurn(game, "D2", "Your Draw");
        shown = Opponent.shown(game);
        List<Integer> draw = Opponent.line(shown, "DR");
        // The top of the draw pile is the last card of the DR line.
        int top = draw.get(draw.size() - 1);
        Opponent.drag(game, Opponent.spot(shown, "DR", top), Opponent.spot(shown, "PA", Opponent.target(shown, top)));
    }

    @After
    public void closeScreens() {
        Opponent.closeAll();
    }

    @Test
    public void aMoveGoesToTheOtherPlayerAndTheirsComesBack() throws Exception {
        // A new address each run gives a new account with no earlier games.
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        String dealt = Opponent.deal(7);
        int gameId = bob.gameWithApp(dealt);
        NetGameActivity game = Opponent.open(gameId);
        assertEquals(Opponent.table(dealt), Opponent.table(Opponent.shown(game)));

        playTurn(game);
        // The state starts with GSH1 once the app's move reached the server; settle then lets the
        // app's remaining work finish before the comparison.
        await(() -> bob.state(gameId).startsWith("GSH1"));
        Online.settle();
        String sent = bob.state(gameId);
        assertEquals(Opponent.table(Opponent.shown(game)), Opponent.table(sent));
        assertEquals(9, Opponent.line(sent, "H1").size());

        // Opponent.play derives Bob's move from the state the app sent; it is posted, then the
        // push tells the app to fetch it.
        String theirs = Opponent.play(sent);
        bob.call("game/state", "gameID", "" + gameId, "state", theirs);
        Opponent.push("g", gameId, null);
        Opponent.awaitTurn(game, "H2", "Your Move");
        assertEquals(Opponent.table(theirs), Opponent.table(Opponent.shown(game)));
    }

    @Test
    public void theLastMoveEndsTheGameWithTheScoresAndTheReport() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        List<Integer> rest = new ArrayList<>();
        // Cards 8 to 47 are the rest of the deck; a card's month is card / 4, so 0 and 1 share a
        // month, as do 4 and 5.
        for (int c = 8; c < 48; c++) rest.add(c);
        // one turn left: the app's 0 takes 1 from the table, then the drawn 5 takes 4
        String last = Opponent.state("H2", Arrays.asList(1, 4), Arrays.asList(5), new ArrayList<>(), "2,3,6,7",
                Arrays.asList(0), Opponent.join(rest));
        int gameId = bob.gameWithApp(last);
        NetGameActivity game = Opponent.open(gameId);
        playTurn(game);

        await(() -> ShadowDialog.getLatestDialog() instanceof ScoreDialog);
        Dialog scores = ShadowDialog.getLatestDialog();
        assertTrue(scores.isShowing());
        String title = String.valueOf(shadowOf(scores).getTitle());
        // The title begins with the display name given at sign-in.
        assertTrue(title, title.startsWith("Ann Lee won"));
        // A state starting with GSEG shows the server recorded the game's end.
        assertTrue(bob.state(gameId).startsWith("GSEG"));

        scores.findViewById(R.id.btnOK).performClick();
        // Only a click on OK marks the game over for user2 on the server; the app's own activity
        // log then holds the dialog's title.
        await(() -> new JSONObject(bob.call("game/check", "gameID", "" + gameId)).getString("user2_over").equals("t"));
        Opponent app = new Opponent(AppState.session.getUsername(), AppState.session.getPassword());
        assertTrue(app.call("user/activity", "days", "1").contains("Game over: " + title));
    }

    @Test
    public void aTeamGameWithEqualTeamScoresIsATie() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        // With month = card / 4, cards 12 to 39 are 12/4 = 3 up to 39/4 = 9, the existing
        // comment's months 4 to 10.
        List<Integer> ours = new ArrayList<>(); // months 4-10; theirs are the rest of months 1-3, 11 and 12
        for (int c = 12; c < 40; c++) ours.add(c);
        // one turn left: the app's 0 takes 1 from the table, then the drawn 5 takes 4; each team has 270
        String last = "GSH2\nNSH2\nPA1,4\nDR5\nPC4\nH0\nW02,3,6,7,8,9,10,11,40,41,42,43,44,45,46,47\nQ00\nH10\nW1"
                + Opponent.join(ours) + "\nQ10\nH2\nW2\nQ20\nH3\nW3\nQ30\n";
        // Carl and Dave make up four players, for teams of two.
        NetGameActivity game = Opponent.open(bob.gameWithApp(last, Opponent.fresh("Carl"), Opponent.fresh("Dave")));
        playTurn(game);
        await(() -> ShadowDialog.getLatestDialog() instanceof ScoreDialog);
        assertEquals("Tie Game!", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void aDropOnAnotherMonthIsRefusedAndTheCardComesBack() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        String dealt = Opponent.deal(7);
        int gameId = bob.gameWithApp(dealt);
        NetGameActivity game = Opponent.open(gameId);
        // 29 (month 7) has 31 on the table, so it may not go onto 24 (month 6)
        assertTrue(Opponent.line(dealt, "PA").containsAll(Arrays.asList(31, 24)));
        // The card's place before the drag is kept, so the wait below can see it return.
        Rect2 home = CardDeck.getDeck().getCard(29).getBounds();
        Opponent.drag(game, Opponent.spot(dealt, "H1", 29), Opponent.spot(dealt, "PA", 24));
        await(() -> "Invalid move.  Please try again...".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> CardDeck.getDeck().getCard(29).getBounds().left == home.left);
        assertEquals(Opponent.table(dealt), Opponent.table(Opponent.shown(game)));
        // The server state is unchanged, so the refused move was never sent.
        assertEquals(dealt, bob.state(gameId));
    }

    @Test
    public void theMenuGivesAHintSoundInviteAndHelp() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        String dealt = Opponent.deal(11);
        NetGameActivity game = Opponent.open(bob.gameWithApp(dealt));
        Menu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);

        // the hint shakes a card of the hand together with the table card of its month
        game.onOptionsItemSelected(menu.findItem(R.id.hint));
        boolean shaken = false;
        // The marks may come a little later, so the check is retried for up to 10 seconds; a pair
        // counts when h / 4 == t / 4 and both cards are marked.
        for (long end = System.currentTimeMillis() + 10000; !shaken && System.currentTimeMillis() < end; Thread.yield())
            for (int h : Opponent.line(dealt, "H1"))
                for (int t : Opponent.line(dealt, "PA"))
                    shaken |= h / 4 == t / 4 && CardDeck.getDeck().getCard(h).isMarked() && CardDeck.getDeck().getCard(t).isMarked();
        assertTrue(shaken);

        MenuItem sound = menu.findItem(R.id.toggle_sound);
        game.onOptionsItemSelected(sound);
        // The default here is true, so false proves the toggle stored false; the next check uses
        // the opposite default for the same reason.
        assertFalse(AppState.preferences.getBoolean("SoundEnabled", true));
        assertEquals(game.getString(R.string.turn_sound_on_label), sound.getTitle().toString());
        game.onOptionsItemSelected(sound);
        assertTrue(AppState.preferences.getBoolean("SoundEnabled", false));
        assertEquals(game.getString(R.string.turn_sound_off_label), sound.getTitle().toString());

        game.onOptionsItemSelected(menu.findItem(R.id.invite));
        assertEquals(InviteActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        game.onOptionsItemSelected(menu.findItem(R.id.helpSuits));
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpSuitsDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewIntentForAnotherGameSwitchesTheScreenToIt() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob"), carl = Opponent.fresh("Carl");
        ActivityController<NetGameActivity> screen = Robolectric.buildActivity(NetGameActivity.class,
                Opponent.fromLobby(bob.gameWithApp(Opponent.deal(1)))).setup();
        Online.await(() -> Opponent.panel(screen.get()).getGame() != null);
        Opponent.PANELS.add(Opponent.panel(screen.get()));
        String second = Opponent.deal(2);
        int secondId = carl.gameWithApp(second);
        Intent intent = Opponent.fromLobby(secondId);
        // Pause, new intent, resume is how the system hands an intent to a running screen; the
        // same instance must switch to the second game.
        screen.pause().newIntent(intent).resume();
        NetGameActivity game = screen.get();
        assertEquals(secondId, game.getGameId());
        Opponent.awaitTurn(game, "H2", "Your Move");
        Opponent.PANELS.add(Opponent.panel(game));
        assertEquals(Opponent.table(second), Opponent.table(Opponent.shown(game)));
        // A tap on the opponent's name must carry the new game's id, not the first one.
        assertEquals(secondId, ChatTest.tapName(game).getIntExtra("gameID", -1));
    }
}
