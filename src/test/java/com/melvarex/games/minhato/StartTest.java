/*
 * Launches the app as the device launcher would, then renders the lobby's expandable list as plain
 * text that tests can assert on. launch starts GameServer and resets the process before it
 * resolves and builds the launcher activity, then lets the activity's posted work run. lobby walks
 * the list adapter's groups and children, and text flattens each row's view tree into its visible
 * strings. StoreTest and SyncTest reuse launch and lobby.
 */
package com.melvarex.games.minhato;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import minhato.standin.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The README's start: the stand-in server, the app through its manifest, then the lobby's groups and entries, printed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        Online.settle();
    }


    /** Starts the launcher activity the manifest names. */
    static Activity launch() throws Exception {
        GameServer.start();
        Online.freshProcess();
        // Under the package's lazy application setting, this first request for the application is
        // what creates it, so Online.freshProcess must run before it.
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, so the test follows
        // whatever activity the manifest names rather than a hard-coded class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, with the same
        // intent a launcher tap would deliver.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Work posted to the main looper during setup only runs when the looper is idled; one
        // second of virtual time also runs delayed posts due by then.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** The lobby as text: a line a group, an indented line an entry. */
    static String lobby(Activity activity) {
        ExpandableListView list = activity.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        // For example, a "Practice" group with one entry "X" gives "Practice\n    X\n"; the
        // four-space indent is how callers tell entries from groups.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            out.append(text(adapter.getGroupView(g, true, null, list))).append('\n');
            // isLastChild is true only for the final child, so rows that draw differently at the
            // end of a group render as they do in the app.
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                out.append("    ").append(text(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list))).append('\n');
        }
        return out.toString();
    }

    static String text(View view) {
        // A hidden view and everything under it give nothing, so the text holds only what a user
        // could see.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                // A row with visible texts "Bob" and "1 friend" plus an empty one gives "Bob | 1
                // friend"; empty parts are skipped so separators never double.
                if (!t.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(t);
            }
        return out.toString();
    }

    @Test
    public void startShowsTheLobby() throws Exception {
        Activity activity = launch();
        String lobby = lobby(activity);
        System.out.println(lobby);
        // The whole lobby is printed for the reader of the run, while the assertion only needs the
        // Practice group to be present.
        assertTrue(lobby.contains("Practice"));
    }
}
