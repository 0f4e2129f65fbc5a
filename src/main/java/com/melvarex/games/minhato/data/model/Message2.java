/*
 * Holds one chat message of a game: the ids of the message, game, sender and receiver, the text
 * and send time, plus pending and archived flags. A message is filled either through setters after
 * the empty constructor or from a server JSON object.
 */
package com.melvarex.games.minhato.data.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {
    private int messageId;

    private int gameId;

    private int senderId;

    private int receiverId;

    private String text;

    private Date sentAt;

    private boolean pending;

    private boolean archived;

    // constructor
    public Message2(){ }

    /**
     * A missing key or a bad ts stops parsing at that point, so later fields keep their defaults
     * (0 or null) and no error reaches the caller. Pending and archived are never set from JSON.
     */
    public Message2(JSONObject message_object){
        // The ts text is read as UTC, so the resulting Date is the same instant whatever the
        // device's time zone.
        SimpleDateFormat formatDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatDateRead.setTimeZone(TimeZone.getTimeZone("UTC"));

        try{
            // Keys are read in this order, so a failure on ts, for example, leaves text null even
            // when message is present.
            setMessageId(message_object.getInt("id"));
            setGameId(message_object.getInt("gameID"));
            setSenderId(message_object.getInt("sender"));
            setReceiverId(message_object.getInt("receiver"));
            setSentAt(formatDateRead.parse(message_object.getString("ts")));
            setText(message_object.getString("message"));
        }
        catch (JSONException | ParseException err){}
    }

    // getters and setters
    public int getMessageId() {
        return messageId;
    }
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getGameId() {
        return gameId;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getText() {
        return text;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getSenderId() {
        return senderId;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isArchived(){
        return archived;
    }
}
