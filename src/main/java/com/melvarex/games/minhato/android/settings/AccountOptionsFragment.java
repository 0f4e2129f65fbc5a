/*
 * Shows and edits the player's account, profile, avatar and switch settings, backed by
 * AppState.session and AppState.preferences. onCreate inflates the screen, finds each preference
 * and attaches listeners that set the dirty flags imageChanged, profileChanged and accountChanged,
 * then fills the rows through updatePreferences. Tapping the account row runs Google sign-in,
 * whose result comes back through onActivityResult with code 9001 to handleSignInResult, which may
 * start a registration guarded by a 3-second timeout. The "username-check" and "userinfo-refresh"
 * broadcasts copy server values into the session and schedule a refresh after 1200 ms. onPause
 * unregisters those receivers and calls saveChanges, which persists the switches and starts
 * upload, update or register tasks according to the flags.
 */
package com.melvarex.games.minhato.android.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.AccountPreference;
import com.melvarex.games.minhato.android.BitmapDecoder;
import com.melvarex.games.minhato.android.ImagePreference;
import com.melvarex.games.minhato.android.task.ImagePreferenceLoadTask;
import com.melvarex.games.minhato.android.task.RefreshUserInfoTask;
import com.melvarex.games.minhato.android.task.RegisterAccountTask;
import com.melvarex.games.minhato.android.task.UpdateUserInfoTask;
import com.melvarex.games.minhato.android.task.UploadImageTask;
import com.melvarex.games.minhato.api.request.FriendListTask;
import com.melvarex.games.minhato.api.request.GameListRequest;
import com.melvarex.games.minhato.api.request.GcmRegisterRequest;
import com.melvarex.games.minhato.api.request.InviteListRequest;
import com.melvarex.games.minhato.api.request.UserInfoTask;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.core.UserInfo;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;

/**
 * Implements OnConnectionFailedListener because signIn passes this fragment to enableAutoManage as
 * the failure listener.
 */
public class AccountOptionsFragment extends PreferenceFragment implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Runs the timeout and delayed refresh runnables on the thread that built the fragment;
     * onDestroy clears everything still queued on it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a new avatar was picked or loaded from the Google photo; while true,
     * updatePreferences does not overwrite the image row with the session image.
     */
    private boolean imageChanged;
    /**
     * Set only by the account row's change listener; saveChanges then compares the row's values
     * with the session and registers if any differ.
     */
    private boolean accountChanged;
    /**
     * Set by edits to name, nickname or random invites; saveChanges sends one UserInfo update and
     * clears it.
     */
    private boolean profileChanged;
    /**
     * Created lazily in signIn and reused while it stays connected.
     */
    private GoogleApiClient apiClient;
    private EditTextPreference namePreference;
    private EditTextPreference nicknamePreference;
    private ImagePreference imagePreference;
    private String notificationsKey;
    private String deckOnRightKey;
    private String randomInvitesKey;
    private SwitchPreference deckOnRightPreference;
    private SwitchPreference notificationsPreference;
    private SwitchPreference randomInvitesPreference;
    /**
     * Avatar decoded from the picked image, or copied from the image row on change, waiting for
     * saveChanges to cache and upload it.
     */
    private Bitmap pendingAvatar;
    private LocalBroadcastManager broadcastManager;
    private AccountPreference accountPreference;

    /**
     * Posted 3000 ms after a registration starts; usernameCheckReceiver removes it when a reply
     * arrives, otherwise it dismisses the progress dialog and shows the timeout toast.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppState.dismissProgressDialog();
            Toast.makeText(getActivity(), R.string.timeout_text, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Re-reads the session into the rows; posted with a delay by both receivers.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updatePreferences();
        }
    };

    /**
     * Applies a user info refresh: each of userid, name and image_url is copied into the session
     * only when present and different from the stored value, so unchanged fields cause no setter
     * call.
     */
    private final BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            Bundle extras = data.getExtras();
            // A broadcast without extras changes nothing and schedules no refresh.
            if (extras != null) {
                if (extras.containsKey("userid")) {
                    int userid = extras.getInt("userid");
                    if (userid != AppState.session.getUserId())
                        AppState.session.setUserId(userid);
                }

                if (extras.containsKey("name")) {
                    String name = extras.getString("name");
                    if (!name.equals(AppState.session.getName()))
                        AppState.session.setFirstName(name);
                    namePreference.setText(name);
                }

                if (extras.containsKey("image_url")) {
                    String image_url = extras.getString("image_url");
                    if (image_url != null && !image_url.equals(AppState.session.getImageUrl()))
                        AppState.session.setImageUrl(image_url);
                }


                // Each broadcast posts another refresh; the handler does not merge them, so two
                // quick broadcasts cause two updatePreferences calls.
                handler.postDelayed(refreshRunnable, 1200);
            }
        }
    };

    /**
     * Handles the reply to a registration; the timeout is removed first so its toast cannot appear
     * after a real answer.
     */
    private final BroadcastReceiver usernameCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            handler.removeCallbacks(timeoutRunnable);

            AppState.dismissProgressDialog();

            Bundle extras = data.getExtras();

            // A missing bundle or an isAvailable value of false leads to the invalid-account toast
            // and leaves the session untouched.
            if (extras != null && extras.getBoolean("isAvailable")) {
                if (extras.getBoolean("isAvailable"))
                    Toast.makeText(getActivity(), "Congratulations " + AppState.session.getName() + ".  You are now ready to play!", Toast.LENGTH_LONG).show();

                // The session id is stored before the follow-up task and requests below are
                // started.
                if (extras.containsKey("MinhatoProSession"))
                    AppState.session.setSessionId(extras.getString("MinhatoProSession"));

                if (extras.containsKey("username")) {
                    String username = extras.getString("username");
                    if (username != null && !username.equals(AppState.session.getUsername()))
                        AppState.session.setUsername(username);
                }

                if (extras.containsKey("name")) {
                    String name = extras.getString("name");
                    if (name != null && !name.equals(AppState.session.getName()))
                        AppState.session.setFirstName(name);

                    namePreference.setText(name);
                }

                if (extras.containsKey("nickname")) {
                    String nickname = extras.getString("nickname");
                    if (nickname != null && !nickname.equals(AppState.session.getNickname()))
                        AppState.session.setNickname(nickname);

                    nicknamePreference.setText(nickname);
                }

                if (extras.containsKey("email")) {
                    String email = extras.getString("email");
                    if (email != null && !email.equals(AppState.session.getEmail()))
                        AppState.session.setEmail(email);

                    accountPreference.setDetails(email);
                }

                if (extras.containsKey("userid")) {
                    int userid = extras.getInt("userid");
                    if (userid != AppState.session.getUserId())
                        AppState.session.setUserId(userid);
                }

                if (extras.containsKey("image_url")) {
                    String image_url = extras.getString("image_url");
                    if (image_url != null && !image_url.equals(AppState.session.getImageUrl()))
                        AppState.session.setImageUrl(image_url);
                }

                // With the session filled, it starts a user info refresh task and queues five
                // server requests, then refreshes the rows after 1200 ms.
                new RefreshUserInfoTask(broadcastManager).execute();

                AppState.sendRequest(getActivity(), new UserInfoTask());
                AppState.sendRequest(getActivity(), new FriendListTask());
                AppState.sendRequest(getActivity(), new InviteListRequest());
                AppState.sendRequest(getActivity(), new GameListRequest());
                AppState.sendRequest(getActivity(), new GcmRegisterRequest());

                handler.postDelayed(refreshRunnable, 1200);
            } else {
                Toast.makeText(getActivity(), "Sorry, that account is invalid.  Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    };

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(getClass().getSimpleName(), "handleSignInResult:" + result.isSuccess());
        boolean signInSuccess = false;
        if (result.isSuccess()) {
            // Signed in successfully.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                if (!(AppState.session.isRegistered() && AppState.session.getEmail().equalsIgnoreCase(acct.getEmail()))) {
                    // Stores the email as username, the "com.google" marker as password, the
                    // display name, the device model as nickname and the session uuid before the
                    // server call.
                    SharedPreferences.Editor editor = AppState.preferences.edit();

                    editor.putString(getString(R.string.username_key), acct.getEmail());
                    editor.putString(getString(R.string.password_key), "com.google");

                    editor.putString(getResources().getString(R.string.name_key), acct.getDisplayName());
                    editor.putString(getString(R.string.nickname_key), Build.MODEL);
                    editor.putString(getString(R.string.uuid_key), AppState.session.getUuid());
                    editor.apply();

                    // User id 0 and a null image url are sent for a new registration; the email
                    // serves as both username and email.
                    UserInfo userInfo = new UserInfo(0, acct.getEmail(), "com.google", acct.getEmail(), acct.getDisplayName(), null, AppState.session.getUuid(), Build.MODEL);

                    AppState.setProgressDialog(ProgressDialog.show(getActivity(), getString(R.string.registration_activity_label), getString(R.string.please_wait_text), true));

                    new RegisterAccountTask(broadcastManager).execute(userInfo);
                    // If no "username-check" reply arrives within 3000 ms, timeoutRunnable closes
                    // the dialog.
                    handler.postDelayed(timeoutRunnable, 3000);
                }

                // The Google photo is loaded asynchronously into the image row, and imageChanged
                // keeps updatePreferences from replacing it with the session image.
                Uri image_url = acct.getPhotoUrl();

                if (image_url != null) {
                    new ImagePreferenceLoadTask(imagePreference).execute(image_url.toString());
                    imageChanged = true;
                }

                signInSuccess = true;
            }
        }

        // A failed result or a null account shows the status code and message; pressing OK
        // finishes the host activity.
        if (!signInSuccess) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.select_google_account))
                    .setIcon(android.R.drawable.ic_menu_search)
                    .setMessage(getString(R.string.no_accounts_message) + "  " + Integer.toString(result.getStatus().getStatusCode()) + ":" + result.getStatus().getStatusMessage())
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    getActivity().finish();
                                }
                            }).create().show();
        }
    }

    /**
     * Treats the user as signed in when Google reports a last signed-in account, not by the
     * session's registered state; signed in, the account row is locked and the profile rows are
     * enabled, otherwise the reverse, with prompts as summaries.
     */
    private void updatePreferences() {
        if (GoogleSignIn.getLastSignedInAccount(getActivity().getApplicationContext()) != null) {
            accountPreference.setAccount(getString(R.string.registration_old_text));
            accountPreference.setDetails(AppState.session.getUsername());
            accountPreference.setEnabled(false);

            namePreference.setSummary(AppState.session.getName());
            nicknamePreference.setSummary(AppState.session.getNickname());
            randomInvitesPreference.setChecked(AppState.session.isRandomInvitesEnabled());

            // Image source: a cached bitmap for the session url, an async load on a cache miss, or
            // the "default" cache entry when the url is null or empty.
            if (!imageChanged) {
                String image_url = AppState.session.getImageUrl();
                if (image_url != null && image_url.length() > 0) {
                    if (AppState.imageCache.contains(image_url)) {
                        imagePreference.setImage(new BitmapDrawable(getResources(), AppState.imageCache.get(image_url)));
                    } else {
                        new ImagePreferenceLoadTask(imagePreference).execute(image_url);
                    }
                } else {
                    imagePreference.setImage(new BitmapDrawable(getResources(), AppState.imageCache.get("default")));
                }
            }

            namePreference.setEnabled(true);
            nicknamePreference.setEnabled(true);
            randomInvitesPreference.setEnabled(true);
            imagePreference.setEnabled(true);
            notificationsPreference.setEnabled(true);
        } else {
            String not_found_message = getString(R.string.registration_needed);

            accountPreference.setAccount(getString(R.string.select_account));
            accountPreference.setDetails(getString(R.string.select_account_details));
            accountPreference.setEnabled(true);
            namePreference.setSummary(not_found_message);
            nicknamePreference.setSummary(not_found_message);
            imagePreference.setImage(new BitmapDrawable(getResources(), AppState.imageCache.get("default")));
            imagePreference.setSummary(not_found_message);
            randomInvitesPreference.setSummary(not_found_message);

            namePreference.setEnabled(false);
            nicknamePreference.setEnabled(false);
            randomInvitesPreference.setEnabled(false);
            notificationsPreference.setEnabled(false);
            imagePreference.setEnabled(false);
        }

        // Both switches default to true when their keys were never saved.
        notificationsPreference.setChecked(AppState.preferences.getBoolean(notificationsKey, true));
        deckOnRightPreference.setChecked(AppState.preferences.getBoolean(deckOnRightKey, true));

        randomInvitesPreference.setChecked(AppState.session.isRandomInvitesEnabled());

        // Clearing the flags here means saveChanges only sends edits made after the latest
        // refresh.
        profileChanged = false;
        imageChanged = false;
    }

    /**
     * Builds a client asking for email and profile only when none exists or it is disconnected; if
     * building throws and no older client exists, sign-in is not started.
     */
    private void signIn() {
        if (apiClient == null || (!apiClient.isConnected())) {
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .build();

                // enableAutoManage uses client id 1 and needs the host to be a FragmentActivity,
                // otherwise the cast throws and is caught below.
                apiClient = new GoogleApiClient.Builder(getActivity())
                        .enableAutoManage((FragmentActivity) getActivity() /* FragmentActivity */,
                                1,
                                this /* OnConnectionFailedListener */)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), "Error creating Google Client" + e.getMessage());
                if (apiClient == null)
                    return;
            }
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // Code 9001 routes the result to handleSignInResult in onActivityResult.
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Saves in a fixed order: switches to preferences, then the avatar, then the profile update,
     * then a registration if the account row changed.
     */
    public void saveChanges() {
        AppState.preferences.edit().putBoolean(deckOnRightKey, deckOnRightPreference.isChecked()).putBoolean(notificationsKey, notificationsPreference.isChecked()).apply();

        // The new avatar is put into the cache under the current session url, so later refreshes
        // show it from the cache, and then uploaded.
        if (imageChanged && pendingAvatar != null) {
            if (AppState.session.getImageUrl() != null && AppState.session.getImageUrl().length() > 0) {
                AppState.imageCache.put(AppState.session.getImageUrl(), pendingAvatar);
            }

            new UploadImageTask(LocalBroadcastManager.getInstance(getActivity())).execute(pendingAvatar);

            imageChanged = false;
        }

        if (profileChanged) {
            // Keeps the session's id, credentials, email, image url and uuid, and takes name and
            // nickname from the edited rows.
            UserInfo userInfo = new UserInfo(AppState.session.getUserId(), AppState.session.getUsername(), AppState.session.getPassword(), AppState.session.getEmail(), namePreference.getText(),
                    AppState.session.getImageUrl(), AppState.session.getUuid(), nicknamePreference.getText());

            userInfo.setRandomInvitesEnabled(randomInvitesPreference.isChecked());

            new UpdateUserInfoTask(LocalBroadcastManager.getInstance(getActivity())).execute(userInfo);

            profileChanged = false;
        }

        if (accountChanged) {
            String username = accountPreference.getAccount();
            String name = namePreference.getText();
            String nickname = nicknamePreference.getText();

            // Registers only if any of username, name or nickname differs from the session; for
            // example, same username and nickname but a new name still registers.
            if (!(username.equals(AppState.session.getUsername()) && name.equals(AppState.session.getName()) && nickname.equals(AppState.session.getNickname()))) {
                // A registration sends user id 0 and a null image url, using the account name as
                // both username and email.
                UserInfo userInfo = new UserInfo(0, username, AppState.session.getPassword(), username, name, null, AppState.session.getUuid(), nickname);

                new RegisterAccountTask(LocalBroadcastManager.getInstance(getActivity())).execute(userInfo);
            }

            accountChanged = false;
            profileChanged = false;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
    }
    
    /**
     * Request code 0 comes from the image picker in onCreate, 9001 from signIn; other codes are
     * ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0: {
                // Accepts only results carrying a data URI; results carrying EXTRA_STREAM are
                // skipped.
                if (data != null && data.getParcelableExtra(Intent.EXTRA_STREAM) == null && data.getData() != null) {
                    try {
                        Uri imageFileUri = data.getData();
                        ContentResolver resolver = getActivity().getContentResolver();

                        InputStream is = resolver.openInputStream(imageFileUri);
                        // The first pass reads only the image size; the stream it consumed is
                        // closed and a fresh one is opened for the real decode, which passes the
                        // source size and a 120 by 120 target to BitmapDecoder.
                        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                        boundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, boundsOptions);

                        if (is != null) {
                            is.close();
                        }

                        pendingAvatar = BitmapDecoder.decodeStream(resolver.openInputStream(imageFileUri),
                                boundsOptions.outWidth, boundsOptions.outHeight, 120, 120);

                        imagePreference.setImage(new BitmapDrawable(getResources(), pendingAvatar));
                        imageChanged = true;
                    } catch (Exception e) {
                        Log.w(getClass().getSimpleName(), e);
                        e.printStackTrace();
                    }
                }

                return;
            }

            case 9001: {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                return;
            }
        }
    }

    /**
     * Preferences must be inflated from R.xml.options before findPreference can return the rows;
     * each row is looked up by the key string from resources and cast to its expected type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.options);

        String usernamePreferenceKey = getResources().getString(R.string.username_key);
        String namePreferenceKey = getResources().getString(R.string.name_key);
        String nicknamePreferenceKey = getResources().getString(R.string.nickname_key);
        String imagePreferenceKey = getResources().getString(R.string.image_url_key);
        notificationsKey = getResources().getString(R.string.enable_notifications_key);
        deckOnRightKey = getResources().getString(R.string.deck_on_right_key);
        randomInvitesKey = getResources().getString(R.string.random_invites_key);

        accountPreference = (AccountPreference) getPreferenceScreen().findPreference(usernamePreferenceKey);
        namePreference = (EditTextPreference) getPreferenceScreen().findPreference(namePreferenceKey);
        nicknamePreference = (EditTextPreference) getPreferenceScreen().findPreference(nicknamePreferenceKey);
        deckOnRightPreference = (SwitchPreference) getPreferenceScreen().findPreference(deckOnRightKey);
        notificationsPreference = (SwitchPreference) getPreferenceScreen().findPreference(notificationsKey);
        randomInvitesPreference = (SwitchPreference) getPreferenceScreen().findPreference(randomInvitesKey);
        imagePreference = (ImagePreference) getPreferenceScreen().findPreference(imagePreferenceKey);

        // Opens a content picker for any image type with request code 0; returning false leaves
        // further click handling to the framework.
        imagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(i, 0);
                return false;
            }
        });

        // Copies the row's bitmap as the avatar to upload and marks the image as changed.
        imagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                pendingAvatar = imagePreference.getBitmap();
                imageChanged = true;
                return true;
            }
        });

        accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                signIn();
                return false;
            }
        });

        // Marks the account as changed and refreshes the rows at once; returning true lets the new
        // value be stored.
        accountPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                accountChanged = true;
                updatePreferences();
                return true;
            }
        });

        // Name edits mark the profile dirty and show the new value as the summary at once.
        namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                profileChanged = true;
                namePreference.setSummary(newValue.toString());
                return true;
            }
        });

        nicknamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                profileChanged = true;
                nicknamePreference.setSummary(newValue.toString());
                return true;
            }
        });

        // The notifications switch enables or disables the random invites row; it sets no flag
        // because saveChanges always saves its checked state.
        notificationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                notificationsPreference.setChecked((Boolean) newValue);
                randomInvitesPreference.setEnabled((Boolean) newValue);
                return true;
            }
        });

        // Random invites is sent inside the profile UserInfo, so changing it marks the profile
        // dirty.
        randomInvitesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                profileChanged = true;
                randomInvitesPreference.setChecked((Boolean) newValue);
                return true;
            }
        });

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        updatePreferences();
    }

    /**
     * Receivers are removed before saving, so broadcasts arriving after this point no longer touch
     * the rows or the session.
     */
    @Override
    public void onPause() {
        super.onPause();

        broadcastManager.unregisterReceiver(usernameCheckReceiver);
        broadcastManager.unregisterReceiver(userInfoReceiver);

        saveChanges();
    }

    /**
     * Drops any pending timeout or refresh so neither runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Receivers are registered here and removed in onPause, so replies only reach the screen while
     * it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter usernameCheckFilter = new IntentFilter("username-check");
        broadcastManager.registerReceiver(usernameCheckReceiver, usernameCheckFilter);

        IntentFilter userInfoFilter = new IntentFilter("userinfo-refresh");
        broadcastManager.registerReceiver(userInfoReceiver, userInfoFilter);
    }
}
