/*
 * Holds one user profile: the id, names, username, details, image URL, last server update time and
 * a pending flag, plus a cached display name. A profile comes from a server JSON object, from an
 * id alone or from setters; updateFromJson applies a server copy whose ts differs and marks the
 * user pending. Text setters turn null or the text "null" into an empty string, and the name
 * setters clear the cached display name so that toString rebuilds it.
 */
package com.melvarex.games.minhato.data.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private int id;

    private String firstName;

    private String lastName;

    private String username;

    private String details;

    private String imageUrl;

    private Date updatedAt;

    private boolean pending;

    private int version = 1;

    /**
     * Cache for toString; null means it is rebuilt on the next call.
     */
    private String displayName = null;

    // constructor
    public User(){ }

    /**
     * Stops silently at the first missing key or bad ts, leaving updatedAt null, so the next
     * updateFromJson always applies; the last name is not read here.
     */
    public User(JSONObject user_object){
        SimpleDateFormat formatDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            formatDateRead.setTimeZone(TimeZone.getTimeZone("UTC"));


            setId(user_object.getInt("id"));
            setUsername(user_object.getString("username"));
            setFirstName(user_object.getString("first_name"));
            setImageUrl(user_object.getString("image_url"));
            setDetails(user_object.getString("details"));
            setUpdatedAt(formatDateRead.parse(user_object.getString("ts")));
        }
        catch (JSONException | ParseException err){}

    }

    public User(int userId)
    {
            this.id = userId;
    }

    public void setDetails(String details)
    {
        // Any case of "null", such as "NULL", counts as absent.
        this.details = (details == null || "null".equalsIgnoreCase(details) ? "" : details);
    }

    public String getDetails()
    {
        return this.details ;
    }

    public void setId(int value)
    {
        this.id = value ;

    }
    public void setUpdatedAt(Date value)
    {
        this.updatedAt = value ;
    }

    public void setPending(boolean value)
    {
        this.pending = value ;

    }
    public boolean updateFromJson(JSONObject user)
            throws ParseException, JSONException {
        SimpleDateFormat formatDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatDateRead.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date at = formatDateRead.parse(user.getString("ts"));
        // Any difference counts, older or newer: an equal ts returns false and changes nothing,
        // while a ts one second earlier than the stored one still overwrites.
        if (this.updatedAt == null || at.compareTo(this.updatedAt) != 0)
        {
            // username, first_name and image_url are required and throw if absent, after any
            // earlier setters have run; details is optional.
            this.setUsername(user.getString("username"));
            this.setFirstName(user.getString("first_name"));
            this.setImageUrl(user.getString("image_url"));
            if (user.has("details"))
                this.setDetails(user.getString("details"));

            this.updatedAt = at;
            // In the shown code only setPending clears this flag again.
            this.pending = true ;
            return true ;
        }

        return false ;
    }

    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String value)
    {
        this.firstName = (value == null || "null".equalsIgnoreCase(value) ? "" : value);
        this.displayName = null ;
    }

    public int getId() {
        return id;
    }

    public void setImageUrl(String value)
    {
        // The image URL is not part of the display name, so the cache is left as is.
        this.imageUrl = (value == null || "null".equalsIgnoreCase(value) ? "" : value);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setLastName(String value)
    {
        this.lastName = (value == null || "null".equalsIgnoreCase(value) ? "" : value);
        this.displayName = null ;
    }

    public String getLastName() {
        return lastName;
    }

    public void setUsername(String value)
    {
        this.username = (value == null || "null".equalsIgnoreCase(value) ? "" : value);
        this.displayName = null ;
    }
    public Date getUpdatedAt()
    {
        return  this.updatedAt ;
    }

    public String getUsername()
    {
        return this.username ;
    }
    public boolean isPending()
    {
        return this.pending ;
    }

    @Override
    public String toString()
    {
        if (this.displayName == null) {
            // Uses first and last name when both are non-empty, else the first name if non-empty,
            // else username; a first name with an empty last name gives just the first name.
            this.displayName = (this.firstName != null && this.firstName.length() > 0 && this.lastName != null && this.lastName.length() > 0
                    ? this.firstName + " " + this.lastName
                    : this.firstName != null && this.firstName.length() > 0 ? this.firstName : username);
        }
        return this.displayName ;
    }

}
