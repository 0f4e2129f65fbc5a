/*
 * Drives the chat of an online game through NetGameActivity and ChatActivity against the live
 * server, with Online.LiveSurface as the drawing surface so drawn texts can be checked. Each test
 * signs in a new app account, has an Opponent account open a game with it, and opens the game
 * screen. A tap on the name square yields the chat intent, and a ChatActivity built from that
 * intent sends messages. The first test checks the chat rows and reads the opponent's copies
 * through the tracker and game/getchat. The second test pushes opponent messages and follows the
 * unread count in AppState.store and the badge drawn on the game panel.
 */
package com.melvarex.games.minhato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melvarex.games.minhato.android.activity.ChatActivity;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.android.view.GamePanel;
import com.melvarex.games.minhato.core.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat of an online game (job 14): from a tap on a player's name, both ways, and the unread badge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Online.LiveSurface.class)
public class ChatTest {

    /** A tap on the app's own name square (one card wide, inside the right end of the hand, below the middle). */
    static Intent tapName(NetGameActivity game) {
        GamePanel panel = Opponent.panel(game);
        // The first card's sprite width is the unit. For a 480×800 panel with w = 40, x = 480 − 5
        // − 20 = 455 and y = 400 + 80 + 5 = 485.
        int w = CardDeck.getDeck().getCard(0).getSpriteWidth();
        int x = panel.getWidth() - 5 - w / 2, y = panel.getHeight() / 2 + 2 * w + 5;
        PracticeGameTest.tap(panel, x, y);
        // This is null when the tap started no activity.
        return shadowOf(game).getNextStartedActivity();
    }

    /** The messages the app's chat screen lists, as its rows show them. */
    static String rows(ChatActivity chat) {
        ListView list = chat.getListView();
        StringBuilder out = new StringBuilder();
        // Each row is built by the adapter with no recycled view, and its text becomes one line,
        // so tests can match with contains or startsWith.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(StartTest.text(list.getAdapter().getView(i, null, list))).append('\n');
        return out.toString();
    }

    /** The chat texts that reached this player, by the tracker and game/getchat. */
    static String received(Opponent who) throws Exception {
        StringBuilder out = new StringBuilder();
        String tracker = who.call("tracker");
        // A reply beginning with "None" means no updates reached this player. Otherwise the reply
        // is parsed as a JSON array.
        if (tracker.startsWith("None")) return "";
        // Only updates of type "c" are chats. Each one is fetched by its object_id, and messages
        // are appended in tracker order, which the assertion on sent order relies on.
        JSONArray updates = new JSONArray(tracker);
        for (int i = 0; i < updates.length(); i++)
            if (updates.getJSONObject(i).getString("update_type").equals("c"))
                out.append(new JSONObject(who.call("game/getchat", "chatID", "" + updates.getJSONObject(i).getInt("object_id")))
                        .getString("message")).append('\n');
        return out.toString();
    }

    static void send(ChatActivity chat) {
        // The message sent is whatever the input field holds at the click.
        chat.findViewById(R.id.btnSendMessage).performClick();
    }

    @After
    public void closeScreens() {
        // Runs after every test so that no screen of one test keeps working into the next.
        Opponent.closeAll();
    }

    @Test
    public void messagesGoBothWaysFromTheNameSquare() throws Exception {
        // The nanoTime suffix makes a new account on each run.
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        int gameId = bob.gameWithApp(Opponent.deal(3));
        NetGameActivity game = Opponent.open(gameId);
        Intent opened = tapName(game);
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(gameId, opened.getIntExtra("gameID", -1));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        EditText input = chat.findViewById(R.id.textMessage);

        // With the input still empty, sending is not possible.
        assertFalse(chat.findViewById(R.id.btnSendMessage).isEnabled());
        input.setText("Hello Bob");
        send(chat);
        Online.await(() -> rows(chat).contains("Hello Bob"));
        // The first row begins with the sender's name, which is the signed-in user's name.
        assertTrue(rows(chat).startsWith(AppState.session.getName()));
        chat.findViewById(R.id.btnCannedMsg).performClick();
        // The third canned entry only fills the input. The message goes out at the next send.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("Good game!", input.getText().toString());
        send(chat);
        Online.await(() -> rows(chat).contains("Good game!"));
        assertEquals("Hello Bob\nGood game!\n", received(bob));

        // from the other side: a push without the message, then one carrying it
        Opponent.push("c", Integer.parseInt(bob.call("game/sendchat", "gameID", "" + gameId, "message", "Hi Ann")), null);
        // The first push carries no payload, so the app has to fetch the message itself.
        Online.await(() -> rows(chat).contains("Hi Ann"));
        int id = Integer.parseInt(bob.call("game/sendchat", "gameID", "" + gameId, "message", "Your move."));
        // This push carries the game/getchat reply as its payload.
        Opponent.push("c", id, bob.call("game/getchat", "chatID", "" + id));
        Online.await(() -> rows(chat).contains("Your move."));
        // Two sent and two received messages give four rows, so neither push added a duplicate
        // row.
        assertEquals(4, chat.getListView().getAdapter().getCount());
    }

    @Test
    public void unreadMessagesShowAsABadgeOnTheGameScreen() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Opponent bob = Opponent.fresh("Bob");
        int gameId = bob.gameWithApp(Opponent.deal(5));
        NetGameActivity game = Opponent.open(gameId);
        for (String text : new String[] {"Hi", "Are you there?"})
            Opponent.push("c", Integer.parseInt(bob.call("game/sendchat", "gameID", "" + gameId, "message", text)), null);
        // Both messages arrived with no chat screen open, so both count as unread.
        Online.await(() -> AppState.store.getUnreadCount(gameId) == 2);
        // Texts are cleared and the corner is tapped, so the check that follows sees only texts
        // drawn after the tap.
        Online.LiveSurface.TEXTS.clear();
        PracticeGameTest.tap(Opponent.panel(game), 1, 1);
        Online.await(() -> Online.LiveSurface.TEXTS.contains("2"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tapName(game)).setup().get();
        assertTrue(rows(chat).contains("Are you there?"));
        Online.LiveSurface.TEXTS.clear();
        PracticeGameTest.tap(Opponent.panel(game), 1, 1);
        // Waiting for the player's name proves a new frame was drawn. Only then does the absence
        // of "2" show that opening the chat cleared the badge.
        Online.await(() -> Online.LiveSurface.TEXTS.contains("Ann Lee"));
        assertFalse(Online.LiveSurface.TEXTS.contains("2"));
    }
}
