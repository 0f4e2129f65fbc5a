package com.melvarex.games.minhato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.android.service.GCMIntentService;
import com.melvarex.games.minhato.android.view.GamePanel;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.movement.Rect2;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The other player of an online game, through the server's own protocol; and the app's side of a table. */
public final class Opponent {
    final Rival account;
    final int id;

    Opponent(String username, String password) throws Exception {
        account = new Rival(username, password, username);
        id = account.id;
    }

    /** A new account, a fresh name every time. */
    static Opponent fresh(String name) throws Exception {
        return new Opponent(name + System.nanoTime(), "pw");
    }

    /** A call to the stand-in server with this account's session (Rival.post); the body. */
    String call(String path, String... kv) {
        return account.post(path, kv);
    }

    String state(int gameId) throws Exception {
        return new JSONObject(call("game/check", "gameID", "" + gameId)).getString("currentState");
    }

    /**
     * The app's account invites this one and deals (this seat leads, the app's seat 1 plays first),
     * as the server's protocol lets the inviter do; the game id. A team (partner, rival) makes it a
     * team game: this seat and the partner (0 and 2) against the app and the rival (1 and 3).
     */
    int gameWithApp(String dealt, Opponent... team) throws Exception {
        Opponent app = new Opponent(AppState.session.getUsername(), AppState.session.getPassword());
        List<String> seats = new ArrayList<>(java.util.Arrays.asList("userID", "" + id, "rival1", "" + app.id));
        if (team.length == 2) seats.addAll(java.util.Arrays.asList("partner", "" + team[0].id, "rival2", "" + team[1].id));
        int invite = new JSONObject(call("invitation/invite", seats.toArray(new String[0]))).getInt("id");
        for (Opponent other : team) other.call("invitation/accept", "inviteID", "" + invite);
        int game = Integer.parseInt(app.call("invitation/accept", "inviteID", "" + invite));
        // The deal on this seat's turn, as the app sees it pushed, then the state after this seat's turn.
        call("game/state", "gameID", "" + game, "state", dealt.replaceFirst("GS..", "GSH1").replaceFirst("NS..", "NSH1"));
        push("g", game, null);
        Online.await(() -> AppState.store.getGame(game) != null && AppState.store.getGame(game).getCurrentState().startsWith("GSH1"));
        call("game/state", "gameID", "" + game, "state", dealt);
        return game;
    }

    /** A deal for two seats: H0 and H1 ten cards each, eight on the table, twenty to draw. */
    static String deal(long seed) {
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < 48; i++) cards.add(i);
        Collections.shuffle(cards, new java.util.Random(seed));
        return state("H2", cards.subList(20, 28), cards.subList(28, 48), cards.subList(0, 10), "", cards.subList(10, 20), "");
    }

    static String state(String turn, List<Integer> pa, List<Integer> dr, List<Integer> h0, String w0, List<Integer> h1, String w1) {
        return "GS" + turn + "\nNS" + turn + "\nPA" + join(pa) + "\nDR" + join(dr) + "\nPC2\nH0" + join(h0) + "\nW0" + w0
                + "\nQ00\nH1" + join(h1) + "\nW1" + w1 + "\nQ10\n";
    }

    static String join(List<Integer> cards) {
        StringBuilder out = new StringBuilder();
        for (int c : cards) out.append(out.length() > 0 ? "," : "").append(c);
        return out.toString();
    }

    /** The cards of a state's line ("H1", "PA", ...). */
    static List<Integer> line(String state, String key) {
        List<Integer> cards = new ArrayList<>();
        for (String l : state.split("\n"))
            if (l.startsWith(key)) for (String c : l.substring(2).split(",")) if (!c.isEmpty()) cards.add(Integer.parseInt(c));
        return cards;
    }

    static String replace(String state, String key, List<Integer> cards) {
        return state.replaceFirst("(?m)^" + key + ".*$", key + join(cards));
    }

    /** Seat 0's turn by the rules: its hand's last card, then the draw's top card, each onto the table; the new state. */
    static String play(String state) {
        List<Integer> pa = line(state, "PA"), dr = line(state, "DR"), h0 = line(state, "H0"), w0 = line(state, "W0");
        for (int card : new int[] {h0.remove(h0.size() - 1), dr.remove(dr.size() - 1)}) {
            List<Integer> same = new ArrayList<>();
            for (int c : pa) if (c / 4 == card / 4) same.add(c);
            if (same.isEmpty()) {
                pa.add(card);
                continue;
            }
            List<Integer> taken = same.size() == 3 ? same : same.subList(0, 1);
            w0.add(card);
            w0.addAll(taken);
            pa.removeAll(taken);
        }
        String next = state.replaceFirst("GS..", "GSH2").replaceFirst("NS..", "NSH2");
        return replace(replace(replace(replace(next, "PA", pa), "DR", dr), "H0", h0), "W0", w0);
    }

    /** The state's lines, each pile's cards sorted, so that two states of the same table compare equal. */
    static String table(String state) {
        StringBuilder out = new StringBuilder();
        for (String key : new String[] {"PA", "DR", "H0", "W0", "H1", "W1"}) {
            List<Integer> cards = line(state, key);
            Collections.sort(cards);
            out.append(key).append(cards).append('\n');
        }
        return out.toString();
    }

    /** From the lobby, a tap on the game's row; the game screen it opens, once it shows the app's move. */
    static NetGameActivity open(int gameId) throws Exception {
        NetGameActivity game = Robolectric.buildActivity(NetGameActivity.class, fromLobby(gameId)).setup().get();
        if (game.isFinishing()) throw new AssertionError("game " + gameId + " closed: " + AppState.store.getGame(gameId));
        Online.await(() -> panel(game).getGame() != null);
        PANELS.add(panel(game));
        Online.settle(); // the lobby's and the screen's requests are done before the player moves
        awaitTurn(game, "H2", "Your Move");
        return game;
    }

    static final List<GamePanel> PANELS = new ArrayList<>();

    /** After a test: the game screens' frame loops have ended, as when the screens go away, and the app's work is done. */
    static void closeAll() {
        for (GamePanel panel : PANELS) panel.stop();
        PANELS.clear();
        Online.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> java.util.Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().equals(GamePanel.class.getName()) && f.getMethodName().equals("run"))));
        Online.settle();
    }

    /** The server's push of the dealt game (as FCM brings it), a new lobby, then a tap on the game's row; the intent it starts. */
    static Intent fromLobby(int gameId) throws Exception {
        push("g", gameId, null);
        Online.await(() -> AppState.store.getGame(gameId) != null && !"GSH1".equals(AppState.store.getGame(gameId).getCurrentState().substring(0, 4)));
        Activity lobby = StartTest.launch();
        ExpandableListView list = lobby.findViewById(android.R.id.list);
        int[] at = new int[1];
        try {
        Online.await(() -> {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(0); c++) {
                MenuEntry entry = (MenuEntry) list.getExpandableListAdapter().getChild(0, c);
                if (entry.getType() == MenuEntry.MenuEntryType.Game && entry.getId() == gameId) {
                    at[0] = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c));
                    return true;
                }
            }
            return false;
        });
        } catch (AssertionError e) {
            throw new AssertionError("game " + gameId + " not in the lobby:\n" + StartTest.lobby(lobby));
        }
        list.performItemClick(null, at[0], at[0]);
        Intent intent = null; // the last activity started: the game's screen
        for (Intent started; (started = shadowOf(lobby).getNextStartedActivity()) != null; ) intent = started;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        return intent;
    }

    static GamePanel panel(NetGameActivity activity) {
        return (GamePanel) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String shown(NetGameActivity activity) {
        MinhatoGame game = (MinhatoGame) panel(activity).getGame();
        return game == null ? "" : game.serializeState();
    }

    /** Waits until the screen's game rests in this turn ("H2": the app's move, "D2": its draw) and says so in the title. */
    static void awaitTurn(NetGameActivity activity, String turn, String title) {
        try {
            Online.await(() -> shown(activity).startsWith("GS" + turn + "\nNS" + turn) && String.valueOf(activity.getTitle()).endsWith(title));
        } catch (AssertionError e) {
            throw new AssertionError("title " + activity.getTitle() + ", shown\n" + shown(activity));
        }
    }

    /** A drag of a card onto another (or onto a point), by touch events through the screen's listener. */
    static void drag(NetGameActivity activity, int[] from, int[] to) {
        touch(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(activity, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(activity, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(activity, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    static void touch(NetGameActivity activity, int action, int x, int y) {
        PracticeGameTest.touch(panel(activity), action, x, y);
    }

    /** A point on this card of a pile ("PA", "H1", "DR") not covered by the pile's later cards. */
    static int[] spot(String state, String key, int card) {
        List<Integer> pa = line(state, key);
        Rect2 r = CardDeck.getDeck().getCard(card).getBounds();
        for (int y = r.top + 2; y < r.bottom; y += 3)
            for (int x = r.left + 2; x < r.right; x += 3) {
                boolean covered = false;
                for (int later : pa.subList(pa.indexOf(card) + 1, pa.size()))
                    covered |= CardDeck.getDeck().getCard(later).containsPoint(x, y);
                if (!covered) return new int[] {x, y};
            }
        throw new AssertionError("card " + card + " hidden");
    }

    /** The table card of the same month, or else the table's last card. */
    static int target(String state, int card) {
        List<Integer> pa = line(state, "PA");
        for (int c : pa) if (c / 4 == card / 4) return c;
        return pa.get(pa.size() - 1);
    }

    /** A push "tracker" message, as the Firebase stand-in delivers it to the app's service. */
    static void push(String type, int id, String payload) throws Exception {
        JSONObject tracker = new JSONObject().put("update_type", type).put("object_id", id);
        if (payload != null) tracker.put("payload", payload);
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("tracker", tracker.toString()).build());
    }
}
