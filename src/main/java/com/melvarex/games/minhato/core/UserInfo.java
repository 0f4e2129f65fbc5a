package com.melvarex.games.minhato.core;

/**
 * Holds one user's profile in memory through plain getters and setters. SessionManager builds it
 * from stored preferences and writes each change back to them itself.
 */
public class UserInfo {

    private int userId;
    private String username;
    private String password;
    private String email;
    private String firstName;
    private String imageUrl;
    private String uuid;
    private String nickname;
    /**
     * The constructor does not set this field, so it starts false until setRandomInvitesEnabled is
     * called.
     */
    private boolean randomInvitesEnabled;

    public UserInfo(int userId, String username, String password, String email, String firstName, String imageUrl, String uuid, String nickname) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.email = email;

        // When no first name is given and the username contains '@', the first name becomes the
        // part before it. For example, null and "ana@host" give "ana", while a username without
        // '@' leaves the given value. The setters never derive it again.
        if ((firstName == null || firstName.length() == 0) && username != null && username.indexOf('@') >= 0) {
            this.firstName = username.substring(0, username.indexOf('@'));
        } else {
            this.firstName = firstName;
        }

        this.imageUrl = imageUrl;
        this.uuid = uuid;
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRandomInvitesEnabled(boolean randomInvitesEnabled) {
        this.randomInvitesEnabled = randomInvitesEnabled;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getUserId() {
        return userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isRandomInvitesEnabled() {
        return randomInvitesEnabled;
    }

}
