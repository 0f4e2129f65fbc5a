/*
 * Keeps the signed-in player's profile and session cookie. It loads them from AppState.preferences
 * at construction and writes each change back through an editor. A stored cookie whose saved
 * expiry has passed is dropped at startup; a live one is put back into the shared cookie jar, and
 * GcmRegisterRequest and UserInfoTask are passed to AppState.sendRequest. A new session cookie
 * arrives either through restoreCookies, which takes it from the jar after a request, or through
 * setSessionId; both store it for the next start. Changing the username, password or nickname
 * clears the session, and isLoggedIn then tries one re-registration with the stored credentials.
 */
package com.melvarex.games.minhato.core;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.melvarex.games.minhato.android.task.ImageViewLoadTask;
import com.melvarex.games.minhato.api.request.GcmRegisterRequest;
import com.melvarex.games.minhato.api.request.RegisterTask;
import com.melvarex.games.minhato.api.request.UserInfoTask;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.Cookie;

public class SessionManager {

    private Context context;
    /**
     * Null means no session; every login check in this class tests only this field.
     */
    private String sessionCookie;
    private UserInfo userInfo;
    private boolean randomInvites;
    private String imageUrl;
    /**
     * Counts re-sign-in attempts since the last clearSession or setSessionId; isLoggedIn allows
     * one.
     */
    private int loginAttempts;

    public SessionManager(Context context) {

        this.loginAttempts = 0;
        this.context = context;

        this.sessionCookie = AppState.preferences.getString("MinhatoProSession", null);                    
        // A missing uuid gets a fresh random value at each start until restoreCookies or
        // setSessionId saves it, and the nickname defaults to the device model.
        this.userInfo = new UserInfo(AppState.preferences.getInt("userID", 0),
            AppState.preferences.getString("username", null),
            AppState.preferences.getString("password", null),
            AppState.preferences.getString("email", null),
            AppState.preferences.getString("first_name", null),
            AppState.preferences.getString("image_url", null),
            AppState.preferences.getString("uuid", UUID.randomUUID().toString()),
            AppState.preferences.getString("nickname", Build.MODEL));
        this.randomInvites = AppState.preferences.getBoolean("random_invites", false);
        this.imageUrl = AppState.preferences.getString("image_url", null);
        // A missing CookieExpiry reads as 0, the start of 1970, which is always in the past, so a
        // cookie saved without an expiry is dropped here.
        if (new Date(AppState.preferences.getLong("CookieExpiry", 0)).before(new Date())) {
            sessionCookie = null;
        }
        if (sessionCookie != null) {
            // Domain and path come from what restoreCookies saved earlier, or from the defaults if
            // nothing was saved.
            ApiRequest.setCookie("MinhatoProSession", sessionCookie, new Date(AppState.preferences.getLong("CookieExpiry", 0)),
                    AppState.preferences.getString("CookieDomain", "example"), AppState.preferences.getString("CookiePath","/"));

            AppState.sendRequest(context, new GcmRegisterRequest());

            // send the sync request
            AppState.sendRequest(context, new UserInfoTask());
        }

    }

    private void signInAgain() {
        AppState.sendRequest(context, new RegisterTask(getUsername(), getPassword(), getUuid(), getNickname()));
    }

    /**
     * Falls back from the first name, to the part of the username before '@' (for "ana@host" this
     * gives "ana"), to "Player".
     */
    public String getDisplayName() {

        if (!TextUtils.isEmpty(this.userInfo.getFirstName())) {
            return this.userInfo.getFirstName();
        }

        if (!TextUtils.isEmpty(this.userInfo.getUsername()) && this.userInfo.getUsername().contains("@")) {
            return this.userInfo.getUsername().substring(0, this.userInfo.getUsername().indexOf("@"));
        }

        return "Player";
    }

    public String getEmail() {
        return this.userInfo.getEmail();
    }

    public void setEmail(String email) {
        this.userInfo.setEmail(email);
        Editor editor = AppState.preferences.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public String getName() {
        return this.userInfo.getFirstName();
    }

    public void setFirstName(String firstName) {
        this.userInfo.setFirstName(firstName);
        Editor editor = AppState.preferences.edit();
        editor.putString("first_name", firstName);
        editor.apply();
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * A null URL removes the key. A non-empty URL not yet in AppState.imageCache starts an
     * ImageViewLoadTask to fetch it.
     */
    public void setImageUrl(String imageUrl) {

        this.imageUrl = imageUrl;
        Editor editor = AppState.preferences.edit();
        if (this.imageUrl != null) {
            editor.putString("image_url", imageUrl);
        } else {
            editor.remove("image_url");
        }
        editor.apply();

        // if invalid, load if we don't have the image in memory
        if (this.imageUrl != null && !this.imageUrl.isEmpty() && !AppState.imageCache.contains(this.imageUrl)) {
            new ImageViewLoadTask(0, null).execute(this.imageUrl);
        }
    }

    public String getNickname() {
        return userInfo.getNickname();
    }

    public void setNickname(String nickname) {
        userInfo.setNickname(nickname);
        Editor editor = AppState.preferences.edit();
        if (nickname != null) {
            editor.putString("nickname", nickname);
        } else {
            editor.remove("nickname");
        }
        editor.apply();
        // Clearing the session lets the next isLoggedIn call register again with the new nickname.
        clearSession();
    }

    public String getPassword() {
        return this.userInfo.getPassword();
    }

    public void setPassword(String password) {
        this.userInfo.setPassword(password);
        Editor editor = AppState.preferences.edit();
        editor.putString("password", password);
        editor.apply();
        clearSession();
    }

    public String getUsername() {
        return this.userInfo.getUsername();
    }

    public boolean isRegistered() {
        return !TextUtils.isEmpty(this.userInfo.getUsername());
    }

    public void setUsername(String username) {
        this.userInfo.setUsername(username);
        Editor editor = AppState.preferences.edit();
        editor.putString("username", username);
        editor.apply();
        clearSession();
    }

    public int getUserId() {
        return this.userInfo.getUserId();
    }

    /**
     * A zero id is kept only in memory, so any id already stored is read again at the next start.
     */
    public void setUserId(int userId) {
        if (userId != 0) {
            Editor editor = AppState.preferences.edit();
            editor.putInt("userID", userId);
            editor.apply();
        }
        this.userInfo.setUserId(userId);
    }

    public boolean isRandomInvitesEnabled() {
        return randomInvites;
    }

    public void setRandomInvites(boolean randomInvites) {
        this.randomInvites = randomInvites;
        Editor editor = AppState.preferences.edit();
        editor.putBoolean("random_invites", randomInvites);
        editor.apply();
    }

    public String getUuid() {
        return this.userInfo.getUuid();
    }

    /**
     * Clears every cookie in the shared jar, not just the session one, and resets the attempt
     * counter so isLoggedIn may try again.
     */
    public void clearSession() {
        this.sessionCookie = null;
        ApiRequest.clearCookies();
        loginAttempts = 0;
    }

    public boolean isLoggedIn() {
        // Without a session, try once to sign in again with the stored credentials.
        if (sessionCookie == null && loginAttempts < 1) {
            // The attempt is spent even when the username or password is null, so no further try
            // happens until clearSession or setSessionId resets it.
            loginAttempts++;
            if (this.userInfo.getUsername() != null && getPassword() != null) {
                signInAgain();
            }
        }

        return sessionCookie != null;
    }

    //Once we have the http client back have the manager fetch out the cookie as preference
    //for future app req that go through API
    public boolean restoreCookies() {

        boolean sessionSet = false;
        List<Cookie> cookies = ApiRequest.getCookies();
        for (Cookie cookie : cookies) {
            // The name is matched ignoring case, and the cookie's domain must occur within the
            // fixed API URL string (for example "api.example"). If several cookies match, the last
            // one wins.
            if ("MinhatoProSession".equalsIgnoreCase(cookie.name())) {
                if ("https://api.example/cgi/api.php/".contains(cookie.domain())) {
                    sessionCookie = cookie.value();

                    Editor editor = AppState.preferences.edit();
                    editor.putString("MinhatoProSession", sessionCookie);
                    // Saving the uuid here makes the generated id stay the same from then on.
                    editor.putString("uuid", userInfo.getUuid());
                    if (cookie.expiresAt() == 0l) {
                        // A session cookie with no expiry leaves no CookieExpiry, so the
                        // constructor drops it at the next start.
                        editor.remove("CookieExpiry");
                    } else {
                        editor.putLong("CookieExpiry", cookie.expiresAt());
                    }
                    editor.putString("CookieDomain", cookie.domain());
                    editor.putString("CookiePath", cookie.path());
                    editor.apply();

                    sessionSet = true;
                }
            }
        }
        return sessionSet;
    }

    public boolean hasSessionId() {
        return sessionCookie != null;
    }

    /**
     * Sets the expiry to now plus 258000 ms, which is 258 seconds, and puts the cookie into the
     * jar using the stored domain and path.
     */
    public void setSessionId(String sessionCookie) {

        // store the session cookie as saved preference
        this.sessionCookie = sessionCookie;
        Date expirationDate = new Date((new Date()).getTime() + 258000L);
        Editor editor = AppState.preferences.edit();
        editor.putString("MinhatoProSession", this.sessionCookie);
        editor.putString("uuid", userInfo.getUuid());
        editor.putLong("CookieExpiry", expirationDate.getTime());
        editor.apply();

        ApiRequest.setCookie("MinhatoProSession",this.sessionCookie, expirationDate,  AppState.preferences.getString("CookieDomain", "example"), AppState.preferences.getString("CookiePath","/"));
        loginAttempts = 0;
    }

}
