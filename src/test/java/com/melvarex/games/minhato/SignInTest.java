package com.melvarex.games.minhato;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvarex.games.minhato.core.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** No request of this test may still run when the next test's app starts. */
    @After
    public void letTheAppsWorkEnd() {
        Online.settle();
    }

    @Test
    public void signingInLeavesTheLobbyLoggedIn() throws Exception {
        Online.signIn("ann" + System.nanoTime() + "@example.org", "Ann Lee");
        Activity lobby = StartTest.launch();
        String text = StartTest.lobby(lobby);
        System.out.println(text);
        assertTrue(AppState.session.isLoggedIn());
        assertTrue(text.contains("Game details"));
    }
}
