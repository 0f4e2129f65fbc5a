/*
 * Checks that the app's local SQLite store keeps the lobby across a restart, and that a game-list
 * sync recomputes whose turn it is. The first test fetches everything while the server runs and
 * records the lobby text. It then stops GameServer, restarts the app through Online.restart and
 * compares the rebuilt lobby row by row, restarting the server in a finally block. The second test
 * changes a game's state on the server through call and syncs again with GameListRequest.
 */
package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.SignInTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvarex.games.minhato.android.activity.OnlineActivity;
import com.melvarex.games.minhato.api.request.GameListRequest;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;

import java.util.concurrent.TimeUnit;

import minhato.standin.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The local store: games, invitations, friends and chat come back from SQLite after a restart. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        Online.settle();
    }


    @Test
    public void theLobbyComesBackFromSqliteAfterARestart() throws Exception {
        PushTest.World w = new PushTest.World();
        w.fetchAll();
        String before = StartTest.lobby(StartTest.launch());
        // Settling here lets the first app's requests finish against the live server before it is
        // stopped and before the old store is captured.
        Online.settle();
        GameRepository old = AppState.store;
        GameServer.stop();     // no server: what shows next can only come from the app's own store
        try {
            Online.restart();
            Activity lobby = Robolectric.buildActivity(OnlineActivity.class).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Online.settle();
            // A different store object shows the restart rebuilt it, so the rows below cannot come
            // from the old in-memory instance.
            assertNotSame(old, AppState.store);
            String after = StartTest.lobby(lobby);
            // Each row must appear in both texts; the check on before shows the row is really
            // drawn, so a miss in after means the store lost it. The "\n    Bob" part requires Bob
            // as an entry under Friends.
            for (String row : new String[] {"Invitation from Bob |", "Bob v Ann Push |", "Friends | 1 friend\n    Bob |"}) {
                assertTrue(before, before.contains(row));
                assertTrue(after, after.contains(row));
            }
            assertEquals("hello there, how are you doing", AppState.store.getMessagesForGame(w.game).get(0).getText());
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // above fails.
            GameServer.start();
        }
    }

    @Test
    public void aListedGameThatMovesOnToDealingIsNoLongerMyTurn() throws Exception {
        PushTest.World w = new PushTest.World();
        assertTrue(new GameListRequest().execute());   // stored as the sync stores it: my move
        assertTrue(AppState.store.getGame(w.game).isMyTurn());
        call(w.b, "game/state", "gameID", w.game, "state", "GSDE");
        assertTrue(new GameListRequest().execute());
        assertEquals("GSDE", AppState.store.getGame(w.game).getCurrentState());
        // The turn flag is derived again from the newly listed state rather than kept from the
        // earlier sync.
        assertFalse(AppState.store.getGame(w.game).isMyTurn());
    }
}
