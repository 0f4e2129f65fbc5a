package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.PracticeGameTest.MIDGAME;
import static com.melvarex.games.minhato.PracticeGameTest.card;
import static com.melvarex.games.minhato.PracticeGameTest.dialog;
import static com.melvarex.games.minhato.PracticeGameTest.drag;
import static com.melvarex.games.minhato.PracticeGameTest.game;
import static com.melvarex.games.minhato.PracticeGameTest.pile;
import static com.melvarex.games.minhato.PracticeGameTest.play;
import static com.melvarex.games.minhato.PracticeGameTest.resumeSaved;
import static com.melvarex.games.minhato.PracticeGameTest.saved;
import static com.melvarex.games.minhato.PracticeGameTest.text;
import static com.melvarex.games.minhato.PracticeGameTest.title;
import static com.melvarex.games.minhato.PracticeGameTest.until;
import static com.melvarex.games.minhato.PracticeGameTest.view;
import static com.melvarex.games.minhato.PracticeGameTest.yourMove;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.melvarex.games.minhato.android.ScoreDialog;
import com.melvarex.games.minhato.android.activity.GameActivity;
import com.melvarex.games.minhato.core.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the practice game rests on, through GameActivity, GameView and MinhatoGame with the app's
 * cards. Most tests let GameView's frame loop run on its thread; the two that must place a game
 * after the loop's first passes stop the loop (onPause) and call game.tick() as the loop does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Online.LiveSurface.class)
public class GameRulesTest {
    ActivityController<GameActivity> screen;
    boolean stopped;

    @Before
    public void start() {
        RuntimeEnvironment.getApplication();
        AppState.session = null; // static: a sign-in of another test class would name the local player
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void leave() {
        if (!stopped) screen.pause();
    }

    /** The practice screen on a saved game, as the app comes back to it. */
    GameActivity open(String save) {
        resumeSaved(save);
        screen = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = screen.get();
        until(() -> yourMove(activity), 20);
        return activity;
    }

    /** The frame loop stopped; the test's own passes call game.tick() as GameView.run does. */
    MinhatoGame stepped() {
        AppState.preferences.edit().putInt("Players", 2).commit();
        screen = Robolectric.buildActivity(GameActivity.class).setup().pause();
        stopped = true;
        return game(screen.get());
    }

    static void passes(MinhatoGame game, BooleanSupplier done) {
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++) {
            game.tick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static List<String> bonuses() {
        List<String> shown = new ArrayList<>();
        for (android.widget.Toast toast : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            if (toast.getView() != null && toast.getView().findViewById(R.id.textBonus) != null)
                shown.add(((TextView) toast.getView().findViewById(R.id.textBonus)).getText().toString());
        return shown;
    }

    @Test
    public void captureTakesTheMonthAndDiscardGoesToTheTable() {
        GameActivity activity = open(MIDGAME);
        MinhatoGame game = game(activity);
        play(activity, card(24)); // no July on the table: a discard
        until(() -> title(activity).endsWith("Your Draw"), 20);
        assertTrue(pile(game, "PA").contains(24));
        assertFalse(pile(game, "H0").contains(24));
        play(activity, card(14)); // the drawn April takes the April on the table
        until(() -> !title(activity).endsWith("Your Draw"), 20);
        assertTrue(pile(game, "W0").containsAll(Arrays.asList(12, 14)));
        assertFalse(pile(game, "PA").contains(12));
        until(() -> yourMove(activity), 30);
        play(activity, card(43)); // three Novembers on the table: all four are taken
        until(() -> title(activity).endsWith("Your Draw"), 20);
        assertTrue(pile(game, "W0").containsAll(Arrays.asList(40, 41, 42, 43)));
    }

    @Test
    public void aCardOnAnotherMonthWhileItsOwnIsOnTheTableIsRefused() {
        GameActivity activity = open(MIDGAME);
        MinhatoGame game = game(activity);
        int x = card(10).getX(), y = card(10).getY();
        drag(view(activity), card(10), card(12)); // a March onto the April, with a March on the table
        until(() -> "Invalid move.  Please try again...".equals(ShadowToast.getTextOfLatestToast()), 10);
        until(() -> card(10).getX() == x && card(10).getY() == y, 10);
        assertEquals(Arrays.asList(10, 43, 24, 28), pile(game, "H0"));
        assertEquals(Arrays.asList(9, 12, 40, 41, 42), pile(game, "PA"));
        assertEquals("Your Move", game.getSubtitle());
    }

    /** A meld completed on the local player's first move is announced, after the loop's passes before any game. */
    @Test
    public void meldsAreAnnouncedAndScored() {
        MinhatoGame game = stepped();
        for (int i = 0; i < 5; i++) game.tick(); // passes of the countdown: no game yet, the computer is asked
        game.restoreState(null, MIDGAME);
        game.layoutPiles();
        passes(game, () -> "Your Move".equals(game.getSubtitle()));
        drag(view(screen.get()), card(10), card(9)); // the third red ribbon: HUNG-DON
        passes(game, () -> "Your Draw".equals(game.getSubtitle()));
        until(() -> !bonuses().isEmpty(), 5);
        assertEquals(Arrays.asList(screen.get().getString(R.string.bonusWithPoints, "Player", "HUNG-DON", 30)), bonuses());
        assertEquals("45-0 - Your Draw", title(screen.get())); // 5 + 5 + 5 + 0 and 30 for the meld
    }

    /** Four of a month dealt to the table go to the lead seat, four in a hand to its own pile; each scores 100 and is announced. */
    @Test
    public void fourOfAKindAtTheDeal() {
        MinhatoGame game = stepped();
        PracticeGameTest.view(screen.get()).startGame(2); // a new game: the local seat leads
        game.restoreState(null, saved("GSH1 NSDC", "", "PA28,29,30,31,0,4", "H01,5,8,9,12", "W0", "H144,45,46,47,2", "W1"));
        passes(game, () -> "Your Move".equals(game.getSubtitle()));
        assertTrue(pile(game, "W0").containsAll(Arrays.asList(28, 29, 30, 31)));
        assertTrue(pile(game, "W1").containsAll(Arrays.asList(44, 45, 46, 47)));
        assertEquals(Arrays.asList(0, 4), pile(game, "PA"));
        assertTrue(game.serializeState().contains("\nQ01\n") && game.serializeState().contains("\nQ11\n"));
        until(() -> bonuses().size() == 3, 5); // BE-SI-MA comes with the Decembers
        assertEquals(2, bonuses().stream().filter(b -> b.contains("4 of a Kind")).count());
        assertEquals("130-155 - Your Move", title(screen.get())); // 30 + 100; 35 + 100 + 20
    }

    /** With three seats the first seat holding the top score wins; each line gives the score and the melds. */
    @Test
    public void theScoreAndTheWinner() {
        // Player months 5-8, Computer 1 months 1-4, Computer 2 months 9-12: a finished game
        String months58 = "W016,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31";
        String months14 = "W10,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15";
        String months912 = "W232,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47";
        resumeSaved(saved("GSEG NSEG", "", "PA", "H0", months58, "H1", months14, "H2", months912));
        screen = Robolectric.buildActivity(GameActivity.class).setup();
        until(() -> dialog() instanceof ScoreDialog, 10);
        Dialog score = dialog();
        assertEquals("Computer 1 won!", PracticeGameTest.title(score));
        assertEquals("Player: 95 - CHO-SI-MA", text(score, R.id.textScore1));
        assertEquals("Computer 1: 210 - IL-E-SAM, HUNG-DON", text(score, R.id.textScore2));
        assertEquals("Computer 2: 125 - PUNG-SI-MA, BE-SI-MA", text(score, R.id.textScore3));
    }

    /** The state text the app saves loads back to the same piles, and the restored game saves the same text. */
    @Test
    public void theStateTextRoundTrip() {
        GameActivity activity = open(MIDGAME);
        List<String> lines = new ArrayList<>(Arrays.asList(game(activity).serializeState().split("\n")));
        List<String> expected = new ArrayList<>(Arrays.asList(MIDGAME.split("\n")));
        lines.sort(null);
        expected.sort(null);
        assertEquals(expected, lines);
        assertEquals(game(activity).serializeState(), AppState.preferences.getString("Minhato", null));
    }

    /** A game saved on the deal's last step, restored by a new screen: the four of a month on the table go to seat 0. */
    @Test
    public void aRestoredDealGivesTheTablesFourToTheFirstSeat() {
        GameActivity activity = open(saved("GSH1 NSDC", "", "PA28,29,30,31,0,4", "H01,5,8,9,12", "W0", "H12,6,10,13,14", "W1"));
        assertTrue(pile(game(activity), "W0").containsAll(Arrays.asList(28, 29, 30, 31)));
    }

    /** OK on the score dialog deals the next game on the same screen; the end of that game shows its own dialog. */
    @Test
    public void theNextGameEndsWithItsOwnScoreDialog() {
        // Everything is won but the Marches 8 (in hand) and 9 (on the table)
        String last = saved("GSH1 NSH1", "", "PA9", "H08", "W00,1,2,3,4,5,6,7,10,11,12,13,14,15,16,17,18,19,20,21,22,23",
                "H1", "W124,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47");
        MinhatoGame game = stepped();
        for (int played = 0; played < 2; played++) {
            game.restoreState(null, last); // a game at its last capture
            game.layoutPiles();
            passes(game, () -> "Your Move".equals(game.getSubtitle()));
            drag(view(screen.get()), card(8), card(9));
            passes(game, () -> dialog() instanceof ScoreDialog);
            assertEquals("Player won 260-170!", PracticeGameTest.title(dialog()));
            dialog().findViewById(R.id.btnOK).performClick();
            passes(game, () -> "Your Move".equals(game.getSubtitle()));
        }
    }
}
