package com.melvarex.games.minhato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import minhato.standin.GameServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Another player: an account made through the stand-in server's own protocol, with its session cookie.
 * Also the app's own account (made the same way first, so others can befriend and invite it), and the
 * taps on the lobby's rows and dialogs the tests share.
 */
final class Rival {
    private static final String API = "https://games.example/cgi/minhato/api.php/";

    final String name, username;
    final int id;
    private final String token;

    /** A fresh account with this first name that takes random invitations. */
    Rival(String name) throws Exception {
        this(name + System.nanoTime(), "pw", name);
        post("user/info", "first_name", name, "name", name, "random_invites", "t");
    }

    Rival(String username, String password, String name) throws Exception {
        GameServer.start();
        this.name = name;
        this.username = username;
        token = post("register", "username", username, "password", password, "uuid", "u" + System.nanoTime(), "name", name);
        id = new JSONObject(post("user")).getInt("id");
    }

    /** The app's account, as the Google sign-in will register it (password "com.google"). */
    static Rival app(String name) throws Exception {
        return new Rival(name.toLowerCase() + System.nanoTime() + "@example.org", "com.google", name);
    }

    /** The app signs in as this account (it must be app()'s); the lobby it then shows. */
    Activity signIn() throws Exception {
        Online.signIn(username, name);
        Online.settle();
        return StartTest.launch();
    }

    /** A POST (a GET with no fields) to the server as this player; the body comes back. Plain JDK HTTPS, so the app is not touched. */
    String post(String endpoint, String... fields) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(API + endpoint).openConnection();
            if (token != null) http.setRequestProperty("Cookie", "MinhatoProSession=" + token);
            if (fields.length > 0) {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < fields.length; i += 2)
                    form.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                http.setDoOutput(true);
                http.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void befriend(Rival... others) {
        for (Rival other : others) post("friend/add", "userID", "" + other.id);
    }

    /** Invites the others to one plain game; the new invitation's id. */
    int invite(Rival... others) throws Exception {
        String[] fields = {"userID", "" + id, "rival1", "" + others[0].id, "rival2", "-1", "rival3", "-1"};
        for (int i = 1; i < others.length; i++) fields[2 * i + 3] = "" + others[i].id;
        return new JSONObject(post("invitation/invite", fields)).getInt("id");
    }

    /** A screen the lobby's menu item opens. */
    static <T extends Activity> T open(Activity lobby, int menuItem, Class<T> screen) {
        shadowOf(lobby).clickMenuItem(menuItem);
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps (or long-presses) the first row of an expandable list whose text contains row. */
    static void tap(Activity screen, String row, boolean longPress) {
        if (!tapped(screen, row, longPress)) throw new AssertionError("no row " + row + " in\n" + StartTest.lobby(screen));
    }

    /** The same tap; false when no row contains row. */
    static boolean tapped(Activity screen, String row, boolean longPress) {
        ExpandableListView list = screen.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (StartTest.text(adapter.getChildView(g, c, false, null, list)).contains(row)) {
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, null, flat, adapter.getChildId(g, c));
                    else list.performItemClick(null, flat, adapter.getChildId(g, c));
                    return true;
                }
        return false;
    }

    /** The dialog on top, after checking its title and message start as given. */
    static AlertDialog dialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
        if (!shown.startsWith(title + " / " + message)) throw new AssertionError("dialog " + shown);
        return dialog;
    }

    /** Whether the dialog on top has this title (it may come from a task still running). */
    static boolean showing(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    /** Whether the server's list (a JSON array, or "None") holds an object with all these key, value pairs. */
    static boolean holds(String list, Object... pairs) {
        try {
            JSONArray array = new JSONArray(list.startsWith("[") ? list : "[]");
            next:
            for (int i = 0; i < array.length(); i++) {
                for (int k = 0; k < pairs.length; k += 2)
                    if (!String.valueOf(pairs[k + 1]).equals(array.getJSONObject(i).optString((String) pairs[k]))) continue next;
                return true;
            }
            return false;
        } catch (JSONException e) {
            throw new AssertionError(list, e);
        }
    }

    /** Presses a button of the dialog on top. */
    static void press(String title, String message, int button) {
        dialog(title, message).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Online.await on the lobby, telling its rows when it times out. */
    static void await(Activity lobby, BooleanSupplier done) {
        try {
            Online.await(done);
        } catch (AssertionError e) {
            throw new AssertionError(StartTest.lobby(lobby), e);
        }
    }

    /** Whether the lobby lists a row containing row in the group whose title starts with group. */
    static boolean listed(Activity lobby, String group, String row) {
        String current = "";
        for (String line : StartTest.lobby(lobby).split("\n")) {
            if (!line.startsWith("    ")) current = line;
            else if (current.startsWith(group) && line.contains(row)) return true;
        }
        return false;
    }
}
