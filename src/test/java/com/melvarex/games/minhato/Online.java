package com.melvarex.games.minhato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.melvarex.games.minhato.android.activity.OptionsActivity;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.HttpClients;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the online tests share: waiting for the app's background work, and signing in as a user does. */
public final class Online {
    /** The app's AsyncTasks run here, one at a time as on a device, so that a test can wait until they are done. */
    private static final ThreadPoolExecutor TASKS =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /** The app that freshProcess started for the current test. */
    private static Application processApp;

    private Online() {
    }

    /** Before the test's app starts: an earlier test's tasks have ended and its static state is gone, as in a new process. */
    public static void freshProcess() throws Exception {
        Application app = RuntimeEnvironment.application;
        if (app != null && app == processApp) return; // this test's app runs already
        clearProcess();
        if (RuntimeEnvironment.application != null) app = RuntimeEnvironment.application;
        processApp = RuntimeEnvironment.getApplication();
        if (app != null) processApp.onCreate(); // an earlier test's work started it: start it again, clean
    }

    /** A restart of the app: a new process finds the files, preferences and database the app left, and starts it. */
    public static void restart() throws Exception {
        clearProcess();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void clearProcess() throws Exception {
        await(() -> TASKS.getActiveCount() == 0 && TASKS.getQueue().isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        for (Field f : AppState.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (f.getType() == int.class) f.setInt(null, 0);
            else if (!f.getType().isPrimitive() && !(value instanceof CharSequence)) f.set(null, null);
        }
        HttpClients.resetClient();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance"); // its receivers outlive the test's app
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Waits until the app's tasks are done and the main looper has nothing left to run now. */
    public static void settle() {
        await(() -> TASKS.getActiveCount() == 0 && TASKS.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper (without moving its clock) until done holds, while the app's tasks run. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** From the app's start: Options, a tap on the account, and the sign-in screen gives back this account. */
    public static OptionsActivity signIn(String email, String name) throws Exception {
        StartTest.launch();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) options.getFragmentManager().findFragmentById(R.id.optionsView);
        ListView list = prefs.getView().findViewById(android.R.id.list);
        String accountKey = options.getString(R.string.username_key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (accountKey.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, i);
        Intent request = shadowOf(options).getNextStartedActivityForResult().intent;
        shadowOf(options).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("displayName", name));
        while (shadowOf(options).getNextStartedActivity() != null) continue; // the sign-in screen was shown and is done
        await(() -> AppState.session.isLoggedIn() && AppState.session.getUserId() > 0);
        return options;
    }

    /** A surface the game screens draw on under Robolectric, whose SurfaceView has none: a fresh canvas a frame, its texts kept. */
    @Implements(SurfaceView.class)
    public static class LiveSurface extends ShadowSurfaceView {
        static final Queue<String> TEXTS = new ConcurrentLinkedQueue<>();
        volatile int frames;
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            @Override public Canvas lockCanvas() {
                frames++;
                return new Canvas() {
                    @Override public void drawText(String text, float x, float y, Paint paint) { TEXTS.add(text); }
                };
            }
            @Override public void unlockCanvasAndPost(Canvas canvas) { }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
