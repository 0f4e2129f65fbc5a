/*
 * Tests finding players with FindFriendsActivity, adding them, inviting them and removing them,
 * and checks the lobby's Friends and Waiting rows. The app's own account comes from Rival.app and
 * signs in through the lobby. Other Rival accounts exist only on the server, and the tests check
 * the server side by posting to friend/list and invitation/list as them. The last test puts a
 * friend into the local store only, then feeds a tracker push to GCMIntentService. It checks that
 * the service removes that friend from the store and from a newly launched lobby.
 */
package com.melvarex.games.minhato;

import static com.melvarex.games.minhato.Rival.holds;
import static com.melvarex.games.minhato.Rival.listed;
import static com.melvarex.games.minhato.Rival.open;
import static com.melvarex.games.minhato.Rival.press;
import static com.melvarex.games.minhato.Rival.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.games.minhato.android.activity.FindFriendsActivity;
import com.melvarex.games.minhato.android.service.GCMIntentService;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding players and adding them (FindFriendsActivity), and the friend rows of the lobby. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * These are short names for the dialog buttons passed to press().
     */
    private static final int POSITIVE = android.content.DialogInterface.BUTTON_POSITIVE;
    private static final int NEGATIVE = android.content.DialogInterface.BUTTON_NEGATIVE;

    /** Types the text and presses Search; waits until the search's progress dialog is gone. */
    private static ListView search(FindFriendsActivity find, String text) {
        ((EditText) find.findViewById(R.id.searchText)).setText(text);
        // Search may open a progress dialog. The wait ends once the latest dialog is absent or
        // hidden, which is at once if the search opened none.
        find.findViewById(R.id.buttonSearch).performClick();
        Online.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The results list uses the platform list id.
        return find.findViewById(android.R.id.list);
    }

    @Test
    public void findAddAndInviteAPlayer() throws Exception {
        // Bea exists only on the server. Ann is the account the app signs in as.
        Rival bea = new Rival("Bea");
        Rival ann = Rival.app("Ann");
        Activity lobby = ann.signIn();
        FindFriendsActivity find = open(lobby, R.id.find_friends, FindFriendsActivity.class);

        ListView found = search(find, bea.username);
        // A search by username finds exactly one player, and that player's row shows the first
        // name.
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Bea", found.getAdapter().getItem(0).toString());

        found.performItemClick(null, 0, 0);
        // Positive on the Player dialog adds the friend. The server's friend list for Bea then
        // holds Ann, so the link shows from both sides.
        press("Player", "", POSITIVE);
        Online.await(() -> "Friend added!".equals(ShadowToast.getTextOfLatestToast()));
        Online.await(() -> AppState.store.getUser(bea.id) != null);
        assertTrue(holds(bea.post("friend/list"), "id", ann.id));

        found.performItemClick(null, 0, 0);
        // Negative on the same dialog sends an invitation instead. Bea's invitation list then
        // shows Ann as user1 and Bea as user2.
        press("Player", "", NEGATIVE);
        Online.await(() -> holds(bea.post("invitation/list"), "user1", ann.id, "user2", bea.id));

        // A newly launched lobby must list both the friend and the waiting invitation.
        Activity back = StartTest.launch();
        assertTrue(listed(back, "Friends", "Bea |"));
        assertTrue(listed(back, "Waiting", "Invitation to  Bea"));
    }

    @Test
    public void aSearchThatFindsNoOneOrNothingShowsAnEmptyList() throws Exception {
        Rival bea = new Rival("Bea");
        FindFriendsActivity find = open(Rival.app("Ann").signIn(), R.id.find_friends, FindFriendsActivity.class);

        Dialog before = ShadowDialog.getLatestDialog();
        ListView list = search(find, "");
        // A blank search opens no progress dialog, so the latest dialog is still the same object.
        assertSame("a blank search starts nothing", before, ShadowDialog.getLatestDialog());
        assertEquals(0, list.getAdapter().getCount());

        list = search(find, "nobody" + System.nanoTime());
        assertEquals(0, list.getAdapter().getCount());

        list = search(find, bea.username);
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) find.findViewById(R.id.searchText)).setText("");
        assertEquals("erasing the text empties the list", 0, list.getAdapter().getCount());
    }

    @Test
    public void aFriendRowRemovesTheFriendOrInvitesThem() throws Exception {
        Rival ann = Rival.app("Ann"), bea = new Rival("Bea"), cid = new Rival("Cid");
        // The friendships exist before sign-in, so the lobby loads them from the start.
        ann.befriend(bea, cid);
        Activity lobby = ann.signIn();
        Rival.await(lobby, () -> listed(lobby, "Friends", "Bea |") && listed(lobby, "Friends", "Cid |"));

        tap(lobby, "Bea |", false);
        press("Player", "Use 1 Flower to send an invitation or remove", NEGATIVE);
        // The toast and the row removal are checked at once. The server's friend list is only
        // awaited.
        assertEquals("Friend removed.", ShadowToast.getTextOfLatestToast());
        assertFalse(listed(lobby, "Friends", "Bea |"));
        Online.await(() -> !holds(ann.post("friend/list"), "id", bea.id));

        tap(lobby, "Cid |", false);
        press("Player", "Use 1 Flower", POSITIVE);
        Online.await(() -> "Invitation sent.".equals(ShadowToast.getTextOfLatestToast()));
        // After the invitation, Cid appears under Waiting and still under Friends.
        Rival.await(lobby, () -> listed(lobby, "Waiting", "Invitation to  Cid"));
        assertTrue(holds(cid.post("invitation/list"), "user1", ann.id, "user2", cid.id));
        assertTrue(listed(lobby, "Friends", "Cid |"));
    }

    /** A friend whose account the server no longer knows ("Friend not found") leaves the store and the lobby. */
    @Test
    public void aFriendTheServerDoesNotFindIsDropped() throws Exception {
        Rival ann = Rival.app("Ann");
        ann.signIn();
        // The test relies on the server having no user with this id.
        int gone = Integer.MAX_VALUE - 7;
        // The user is inserted into the local store only, so the lobby lists a friend the server
        // cannot find.
        AppState.store.insertUser(new User(new JSONObject("{\"id\":" + gone + ",\"username\":\"gus\",\"first_name\":\"Gus\","
                + "\"image_url\":\"\",\"details\":\"\",\"ts\":\"2020-01-01 00:00:00\"}")));
        assertTrue(listed(StartTest.launch(), "Friends", "Gus |"));

        GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
        // This is a friend update of type "f" for that id, handed straight to the service.
        push.onMessageReceived(new RemoteMessage.Builder("app")
                .addData("tracker", "{\"update_type\":\"f\",\"object_id\":" + gone + "}").build());
        // The service drops the user from the store on its own, and a new lobby then no longer
        // lists it.
        Online.await(() -> AppState.store.getUser(gone) == null);
        assertFalse(listed(StartTest.launch(), "Friends", "Gus |"));
    }
}
