package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.melvarex.games.minhato.android.ScoreDialog;
import com.melvarex.games.minhato.android.activity.AboutMinhato;
import com.melvarex.games.minhato.android.activity.GameActivity;
import com.melvarex.games.minhato.android.dialog.HelpCombosDialog;
import com.melvarex.games.minhato.android.dialog.HelpSuitsDialog;
import com.melvarex.games.minhato.android.view.GameView;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Rect2;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The practice game as a user plays it: from the lobby's entry, with touches on the game view, while
 * GameView's own frame loop (its thread calling game.tick() and drawing) runs. Robolectric's
 * SurfaceView has no surface, so Online.LiveSurface gives it a valid one and a fresh canvas a frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Online.LiveSurface.class)
public class PracticeGameTest {

    /** The sounds the game made: Robolectric's MediaPlayer plays once it knows the media. */
    static final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    ActivityController<GameActivity> screen;

    @Before
    public void sounds() {
        RuntimeEnvironment.getApplication(); // MinhatoApplication.onCreate sets AppState.preferences
        AppState.session = null; // static: a sign-in of another test class would name the local player
        sounds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void leave() {
        if (screen != null) screen.pause(); // stops the frame loop's thread
    }

    // ---- the user's side: the lobby, touches, the menu, what shows ----

    /** From the app's start: the lobby's "Your move" group, entry "Practice game". */
    GameActivity practice() throws Exception {
        Activity lobby = StartTest.launch();
        ExpandableListView list = lobby.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertTrue(StartTest.text(adapter.getGroupView(0, true, null, list)).startsWith("Your move"));
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            View child = adapter.getChildView(0, c, false, null, list);
            if (StartTest.text(child).startsWith("Practice game"))
                list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)),
                        adapter.getChildId(0, c));
        }
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        return screen.get();
    }

    static GameView view(Activity activity) {
        return (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MinhatoGame game(Activity activity) {
        return (MinhatoGame) view(activity).getGame();
    }

    /** The title bar says so, and the game is in that state (a restored game's title comes first). */
    static boolean yourMove(Activity activity) {
        return title(activity).endsWith("Your Move") && "Your Move".equals(game(activity).getSubtitle());
    }

    static String title(Activity activity) {
        return String.valueOf(activity.getTitle());
    }

    /** Online.await, with room for the game's animations. */
    static void until(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press and release at one point. */
    static void tap(View view, int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Press near the card's top-left corner (the part a fanned hand shows), move onto the target's middle, let go. */
    static void drag(View view, Piece card, Piece target) {
        Rect2 to = target.getBounds();
        touch(view, MotionEvent.ACTION_DOWN, card.getX() + 3, card.getY() + 3);
        touch(view, MotionEvent.ACTION_MOVE, (to.left + to.right) / 2, (to.top + to.bottom) / 2);
        touch(view, MotionEvent.ACTION_UP, (to.left + to.right) / 2, (to.top + to.bottom) / 2);
    }

    static Piece card(int index) {
        return CardDeck.getDeck().getCard(index);
    }

    /** A pile of the state text (PA table, DR draw pile, Hn hand, Wn won pile) as deck indices. */
    static List<Integer> pile(MinhatoGame game, String key) {
        List<Integer> cards = new ArrayList<>();
        for (String line : game.serializeState().split("\n"))
            if (line.startsWith(key) && line.length() > key.length())
                for (String i : line.substring(key.length()).split(","))
                    cards.add(Integer.parseInt(i));
        return cards;
    }

    /**
     * A saved game as the app writes it (pref "Minhato"): the given lines, PC and Qn lines, and a draw
     * pile of every other card, with the cards of top last (the top card).
     */
    static String saved(String states, String top, String... piles) {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < 48; i++) rest.add(i);
        StringBuilder text = new StringBuilder(states.replace(" ", "\n")).append('\n');
        int seats = 0;
        for (String pile : piles) {
            text.append(pile).append('\n');
            if (pile.startsWith("H")) seats++;
            if (pile.length() > 2)
                for (String i : pile.substring(2).split(",")) rest.remove(Integer.valueOf(i));
        }
        for (String i : top.split(",")) if (!i.isEmpty()) rest.remove(Integer.valueOf(i));
        for (String i : top.split(",")) if (!i.isEmpty()) rest.add(Integer.valueOf(i));
        StringBuilder draw = new StringBuilder("DR");
        for (int i : rest) draw.append(draw.length() > 2 ? "," : "").append(i);
        text.append(draw).append("\nPC").append(seats).append('\n');
        for (int p = 0; p < seats; p++) text.append('Q').append(p).append("0\n");
        return text.toString();
    }

    /** The local player's half-turn: a card of its month on the table if there is one, else any table card. */
    static void play(Activity activity, Piece card) {
        MinhatoGame game = game(activity);
        List<Integer> table = pile(game, "PA");
        Piece target = null;
        for (int i : table)
            if (target == null || card(i).getColumn() == card.getColumn() && target.getColumn() != card.getColumn())
                target = card(i);
        drag(view(activity), card, target == null ? card : target);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title(Dialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean playing() {
        for (ShadowMediaPlayer sound : sounds)
            if (sound.getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    /** Two seats, the local player to move: H0 10 (Mar, red ribbon), 43 (Nov bright), 24 (Jul), 28 (Aug). */
    static final String MIDGAME = saved("GSH1 NSH1", "5,14",
            "PA9,12,40,41,42", "H010,43,24,28", "W02,6", "H129,33,36,44", "W10,1");

    static void resumeSaved(String text) {
        AppState.preferences.edit().putInt("Players", text.split("\nH").length - 1).putString("Minhato", text).commit();
    }

    // ---- the jobs ----

    /** Job 4: the first run is the two-computer demo, played to its end; OK deals the game against a computer, which you play. */
    @Test
    public void demoPlaysToItsEndThenYouPlay() throws Exception {
        GameActivity activity = practice();
        assertEquals(activity.getString(R.string.first_run_demo), ShadowToast.getTextOfLatestToast());
        until(() -> dialog() instanceof ScoreDialog, 150);
        Dialog score = dialog();
        String message = title(score);
        assertTrue(message, message.matches("Demo [12] won \\d+-\\d+!|Tie Game!"));
        assertTrue(text(score, R.id.textScore1).matches("Demo 1: \\d+.*"));
        assertTrue(text(score, R.id.textScore2).matches("Demo 2: \\d+.*"));
        score.findViewById(R.id.btnOK).performClick();
        until(() -> yourMove(activity), 30);
        MinhatoGame game = game(activity);
        assertEquals(20, pile(game, "DR").size());

        // a hand card, then the draw step, then the computer moves
        int hand = pile(game, "H0").get(0);
        List<Integer> table = pile(game, "PA");
        play(activity, card(hand));
        until(() -> title(activity).endsWith("Your Draw"), 20);
        assertFalse(pile(game, "H0").contains(hand));
        boolean captured = false;
        for (int t : table) captured |= card(t).getColumn() == card(hand).getColumn();
        assertEquals(captured, pile(game, "W0").contains(hand));
        assertEquals(!captured, pile(game, "PA").contains(hand));
        int computer = pile(game, "H1").size();
        List<Integer> draw = pile(game, "DR");
        int drawn = draw.get(draw.size() - 1);
        play(activity, card(drawn));
        until(() -> title(activity).contains("Computer"), 20);
        assertFalse(pile(game, "DR").contains(drawn));
        until(() -> yourMove(activity), 30);
        assertEquals(computer - 1, pile(game, "H1").size());
        assertEquals(18, pile(game, "DR").size());
    }

    /** Job 5: New game from the menu, with 3, 4 and 2 players. */
    @Test
    public void newGameWithTwoThreeOrFourPlayers() throws Exception {
        resumeSaved(MIDGAME);
        GameActivity activity = practice();
        until(() -> yourMove(activity), 20);
        int[][] deals = {{1, 7, 6}, {2, 5, 8}, {0, 10, 8}}; // menu item, cards a hand, cards on the table
        for (int[] deal : deals) {
            shadowOf(activity).clickMenuItem(R.id.newgame);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(deal[0]);
            until(() -> title(activity).endsWith(" - Dealing"), 20);
            until(() -> yourMove(activity), 30);
            MinhatoGame game = game(activity);
            int seats = deal[0] + 2;
            assertEquals(seats, title(activity).split(" - ")[0].split("-").length);
            assertEquals(48 - seats * deal[1] - deal[2], pile(game, "DR").size());
            assertEquals(seats, game.serializeState().split("\nH").length - 1);
        }
    }

    /** Job 6: the hint shakes the hand card the computer's rule picks, with its match on the table. */
    @Test
    public void hintShowsTheBestMatch() throws Exception {
        resumeSaved(MIDGAME);
        GameActivity activity = practice();
        until(() -> yourMove(activity), 20);
        // 43 would make four Novembers, which the rule keeps back; 10 takes the March on the table.
        int[] at = new int[48];
        for (int i = 0; i < 48; i++) at[i] = card(i).getX() * 1000 + card(i).getY();
        BooleanSupplier shaken = () -> card(10).getX() * 1000 + card(10).getY() != at[10] && card(9).getX() * 1000 + card(9).getY() != at[9];
        shadowOf(activity).clickMenuItem(R.id.hint);
        until(shaken, 30);
        for (int i = 0; i < 48; i++)
            assertTrue(i == 10 || i == 9 || card(i).getX() * 1000 + card(i).getY() == at[i]);
        until(() -> card(10).getX() * 1000 + card(10).getY() == at[10] && card(9).getX() * 1000 + card(9).getY() == at[9]
                && !card(10).isMarked() && !card(9).isMarked(), 10);
        assertEquals("Your Move", game(activity).getSubtitle());
    }

    /** Job 4: turned to landscape and back, the game shows again with card backs of its cards' size. */
    @Test
    public void cardBacksKeepTheCardsSizeAfterTurningBack() throws Exception {
        resumeSaved(MIDGAME);
        practice();
        for (String turn : new String[] {"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            screen.configurationChange().visible();
            until(() -> yourMove(screen.get()), 20);
        }
        GameView view = view(screen.get());
        assertTrue(view.getWidth() < view.getHeight());
        assertEquals(card(0).getSpriteWidth(), Piece.getTexture().getWidth());
        assertEquals(card(0).getSpriteHeight(), Piece.getTexture().getHeight());
    }

    /** Job 3: sound off and on from the menu: the item's label, the preference, and what plays on a capture. */
    @Test
    public void soundOffAndOn() throws Exception {
        resumeSaved(MIDGAME);
        GameActivity activity = practice();
        until(() -> yourMove(activity), 20);
        shadowOf(activity).clickMenuItem(R.id.toggle_sound);
        assertFalse(AppState.preferences.getBoolean("SoundEnabled", true));
        assertFalse(view(activity).isSoundEnabled());
        play(activity, card(10)); // captures the March on the table: a slap with sound on
        until(() -> title(activity).endsWith("Your Draw"), 20);
        assertFalse(playing());
        shadowOf(activity).clickMenuItem(R.id.toggle_sound);
        assertTrue(AppState.preferences.getBoolean("SoundEnabled", false));
        play(activity, card(14)); // the drawn April takes the April on the table
        until(() -> playing(), 20);
    }

    /** Job 2: help for the suits and the combos, and About, from the game's menu. */
    @Test
    public void helpFromTheMenu() throws Exception {
        resumeSaved(MIDGAME);
        GameActivity activity = practice();
        shadowOf(activity).clickMenuItem(R.id.helpSuits);
        Dialog suits = dialog();
        assertTrue(suits instanceof HelpSuitsDialog);
        assertEquals(activity.getString(R.string.suits_label), title(suits));
        assertEquals(48, ((GridView) suits.findViewById(R.id.gridSuits)).getAdapter().getCount());
        suits.dismiss();
        shadowOf(activity).clickMenuItem(R.id.helpCombos);
        Dialog combos = dialog();
        assertTrue(combos instanceof HelpCombosDialog);
        assertEquals(activity.getString(R.string.combos_label), title(combos));
        assertEquals(12 * 5, ((GridView) combos.findViewById(R.id.gridCombos)).getAdapter().getCount()); // five cells a meld
        combos.dismiss();
        shadowOf(activity).clickMenuItem(R.id.helpAbout);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutMinhato.class.getName(), about.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(AboutMinhato.class, about).setup().get();
        assertEquals(activity.getString(R.string.app_name), StartTest.text(shown.findViewById(android.R.id.content)));
    }

    /** Job 7: pressing a won pile spreads it over the table, letting go folds it; a tap on the status panel folds the panel. */
    @Test
    public void wonPileSpreadsAndPanelFolds() throws Exception {
        resumeSaved(MIDGAME);
        GameActivity activity = practice();
        until(() -> yourMove(activity), 20);
        GameView view = view(activity);
        MinhatoGame game = game(activity);
        Online.LiveSurface surface = Shadow.extract(view);
        until(() -> surface.frames > 0, 20);
        java.lang.reflect.Field panel = GameView.class.getDeclaredField("panelRect");
        panel.setAccessible(true);
        until(() -> { // the status panel is placed as a frame is drawn
            try {
                return panel.get(view) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 20);
        // the status panel sits at the left edge, halfway down
        tap(view, 6, view.getHeight() / 2);
        assertFalse(AppState.preferences.getBoolean("GamePanelVisible", true));
        Thread.sleep(900); // a second tap within 800 ms is taken as the same one
        tap(view, 6, view.getHeight() / 2);
        assertTrue(AppState.preferences.getBoolean("GamePanelVisible", false));

        Piece won = card(6);
        int x = won.getX(), y = won.getY();
        touch(view, MotionEvent.ACTION_DOWN, x + 3, y + 3);
        until(() -> won.getX() != x || won.getY() != y, 10);
        assertTrue(game.isPileSpread());
        touch(view, MotionEvent.ACTION_UP, x + 3, y + 3);
        assertFalse(game.isPileSpread());
        assertEquals(x, won.getX());
        assertEquals(y, won.getY());
    }

    /** Job 8: the game is saved as it goes; leave, start the app again, and the same game comes back. */
    @Test
    public void savedGameComesBackAfterARestart() throws Exception {
        AppState.preferences.edit().putInt("Players", 2).commit();
        GameActivity first = practice();
        until(() -> yourMove(first), 40);
        MinhatoGame game = game(first);
        play(first, card(pile(game, "H0").get(0)));
        until(() -> title(first).endsWith("Your Draw"), 20);
        List<Integer> draw = pile(game, "DR");
        play(first, card(draw.get(draw.size() - 1)));
        // saved as the computer's turn begins
        until(() -> AppState.preferences.getString("Minhato", "").startsWith("GSH2\nNSH2\n"), 20);
        List<Integer> hand = pile(game, "H0"), won = pile(game, "W0");
        screen.pause().stop().destroy();
        screen = null;

        GameActivity again = practice();
        MinhatoGame restored = game(again);
        assertNotEquals(game, restored);
        assertEquals(hand, pile(restored, "H0"));
        assertEquals(won, pile(restored, "W0"));
        until(() -> yourMove(again), 30); // the computer's turn, then yours
        assertEquals(hand.size(), pile(restored, "H0").size());
    }

    /**
     * Jobs 4 and 8: the last capture of a saved game ends it; the score dialog names the winner, OK
     * keeps the result in GameStats.dat and deals the next game.
     */
    @Test
    public void lastCaptureEndsTheGameAndKeepsItsStats() throws Exception {
        // Everything is won but the Marches 8 (in hand) and 9 (on the table); months 1-6 are yours.
        resumeSaved(saved("GSH1 NSH1", "", "PA9", "H08",
                "W00,1,2,3,4,5,6,7,10,11,12,13,14,15,16,17,18,19,20,21,22,23", "H1",
                "W124,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47"));
        GameActivity activity = practice();
        until(() -> yourMove(activity), 20);
        play(activity, card(8));
        until(() -> dialog() instanceof ScoreDialog, 20);
        Dialog score = dialog();
        // rows 110 + IL-E-SAM 100 + HUNG-DON 30 + CHO-SI-MA 20; rows 130 + PUNG-SI-MA 20 + BE-SI-MA 20
        assertEquals("Player won 260-170!", title(score));
        assertEquals("Player: 260 - IL-E-SAM, HUNG-DON, CHO-SI-MA", text(score, R.id.textScore1));
        assertEquals("Computer: 170 - PUNG-SI-MA, BE-SI-MA", text(score, R.id.textScore2));
        assertTrue(AppState.preferences.getString("Minhato", "").startsWith("GSEG\n"));
        File stats = activity.getFileStreamPath("GameStats.dat");
        assertFalse(stats.exists());

        score.findViewById(R.id.btnOK).performClick();
        List<String[]> rows = new CSVReader(new FileReader(stats)).readAll();
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        // wins, losses, ties; the best score and its line; the opponent's best and its line; the totals
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(row).subList(0, 3));
        assertEquals(Arrays.asList("260", "Player: 260 - IL-E-SAM, HUNG-DON, CHO-SI-MA"), Arrays.asList(row).subList(4, 6));
        assertEquals(Arrays.asList("170", "Computer: 170 - PUNG-SI-MA, BE-SI-MA"), Arrays.asList(row).subList(9, 11));
        assertEquals(Arrays.asList("260", "170"), Arrays.asList(row).subList(13, 15));
        until(() -> yourMove(activity), 40); // the winner leads the next deal
        assertEquals(10, pile(game(activity), "H0").size());
    }

    /** Job 5: a new game from the menu deals from the whole deck shuffled, not from the old game's draw pile. */
    @Test
    public void aNewGameShufflesTheWholeDeck() throws Exception {
        resumeSaved(MIDGAME);
        GameActivity activity = practice();
        until(() -> yourMove(activity), 20);
        List<Integer> draw = pile(game(activity), "DR"); // 31 cards
        shadowOf(activity).clickMenuItem(R.id.newgame);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> title(activity).endsWith(" - Dealing"), 20);
        until(() -> yourMove(activity), 30);
        assertNotEquals(draw.subList(0, 20), pile(game(activity), "DR"));
    }
}
