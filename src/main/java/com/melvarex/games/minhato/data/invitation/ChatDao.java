package com.melvarex.games.minhato.data.invitation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.games.minhato.data.model.Message2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Data access object for {@link Message} entity.
 */
public class ChatDao {

    /** The editable database for chat storage. */
    private SQLiteDatabase database;

    /** The columns to use for parceling a message. */
    private static final String[] COLUMNS = new String[] {
            ChatTable._ID, ChatTable.GAME_ID, ChatTable.SENDER_ID, ChatTable.RECEIVE_ID,
            ChatTable.TIMESTAMP, ChatTable.EVENT_FLAG, ChatTable.MESSAGE, ChatTable.READ_FLAG };

    /**
     * Construct with open database.
     * @param open The open SQLite database connection
     */
    public ChatDao(SQLiteDatabase open) {
        this.database = open;
    }

    /**
     * Convert a cursor to an {@link Message} object.
     * @param cursor The cursor result from a query
     * @return Message object
     */
    private Message2 toMessage(Cursor cursor) {

        // A new formatter per call because SimpleDateFormat keeps mutable state. UTC and Locale.US
        // keep the stored text the same whatever the device zone or locale. For example, 09:05:00
        // UTC is always stored as "… 09:05:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Message2 entity = null;
        if (null != cursor) {
            entity = new Message2();
            // Positions follow the order of COLUMNS, so reordering that array changes which value
            // lands in each setter.
            entity.setMessageId(cursor.getInt(0));
            entity.setGameId(cursor.getInt(1));
            entity.setSenderId(cursor.getInt(2));
            entity.setReceiverId(cursor.getInt(3));
            try {
                // Only ParseException is caught. An unparsable timestamp leaves sentAt unset and
                // the rest of the row still loads.
                entity.setSentAt(sdf.parse(cursor.getString(4)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The event column holds the pending state and the read column holds the archived state.
            // fillValues writes them the same way, so a message comes back as it was saved.
            entity.setPending(cursor.getInt(5) == 1);
            entity.setText(cursor.getString(6));
            entity.setArchived(cursor.getInt(7) == 1);
        }
        return entity;

    }

    /**
     * Fill values for insert or update of chat.
     * @param field The fields to be inserted or updated
     * @param message The message to be persisted
     */
    private void fillValues(ContentValues field, Message2 message) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // _id is not set here, so update() never changes a row's key.
        field.put(ChatTable.GAME_ID, message.getGameId());
        field.put(ChatTable.SENDER_ID, message.getSenderId());
        field.put(ChatTable.RECEIVE_ID, message.getReceiverId());
        field.put(ChatTable.TIMESTAMP, sdf.format(message.getSentAt()));
        field.put(ChatTable.EVENT_FLAG, message.isPending() ? 1 : 0);
        field.put(ChatTable.MESSAGE, message.getText());
        field.put(ChatTable.READ_FLAG, message.isArchived() ? 1 : 0);

    }

    /**
     * Insert a new message.
     * @param entity The {@link Message} to save
     * @return the row ID of the newly inserted row, or -1 if an error occurred
     */
    public long insert(Message2 entity) {

        ContentValues field = new ContentValues();
        // _id comes from the entity, so SQLite does not assign one. Reusing an existing ID makes
        // the insert fail, and insert() returns -1.
        field.put(ChatTable._ID, entity.getMessageId());
        fillValues(field, entity);
        return database.insert(ChatTable.TABLE, null, field);

    }

    /**
     * Update a message.
     * @param entity The {@link Message} to be updated to match
     * @return True if a row was affected
     */
    public boolean update(Message2 entity) {

        ContentValues field = new ContentValues();
        fillValues(field, entity);

        int affected = database.update(ChatTable.TABLE, field,
                ChatTable._ID + " = ?", new String[] {
                        String.valueOf(entity.getMessageId()) } );

        return affected > 0;

    }

    /**
     * Delete chat by game ID.
     * @param gameId The ID for the game associated with the chat
     * @return Number of rows affected
     */
    public int deleteByGame(int gameId) {
        String[] parms = { String.valueOf(gameId) };
        return database.delete(ChatTable.TABLE, ChatTable.GAME_ID + " = ?", parms);
    }

    /**
     * Get the count of unread messages.
     * @param gameId The ID of the game
     * @return Number of unread messages
     */
    public int countUnread(int gameId) {
        int count = 0;
        // Loads every message of the game and counts in memory. A message counts when its read
        // column is 0, so after markRead the count for that game is 0.
        List<Message2> messages = listByGame(gameId);
        for (Message2 m : messages) {
            if (!m.isArchived()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Find a message by its local document ID.
     * @param messageId The ID for the message to retrieve
     * @return The message
     */
    public Message2 findById(long messageId) {
        Cursor cursor = null;
        Message2 message = null;
        String selection = ChatTable._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(messageId) };
        String groupBy = null, having = null, orderBy = null, limit = "1";
        // The limit of one is enough because _id is the primary key.
        cursor = database.query(ChatTable.TABLE, COLUMNS, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            message = toMessage(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return message;
    }

    /**
     * Get the list of Messages.
     * @return The list of messages
     */
    public List<Message2> listEvents() {
        Cursor cursor = null;
        Message2 entity = null;
        // Newest first. The fixed-width UTC "yyyy-MM-dd HH:mm:ss" text sorts alphabetically in
        // time order, so "2:00" never sorts after "10:00" because the hour is written as "02".
        String selection = ChatTable.EVENT_FLAG + " = 1";
        String[] selectionArgs = null;
        String groupBy = null, having = null, orderBy = ChatTable.TIMESTAMP + " desc", limit = null;
        List<Message2> entities = new ArrayList<Message2>();
        cursor = database.query(ChatTable.TABLE, COLUMNS, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                entity = toMessage(cursor);
                if (null != entity) entities.add(entity);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return entities;
    }

    /**
     * Get all messages.
     * @param gameId The ID of the game we want messages for
     * @return All messages for this game
     */
    public List<Message2> listByGame(int gameId) {
        Cursor cursor = null;
        String selection = ChatTable.GAME_ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(gameId) };
        // Highest _id first, which is not necessarily the latest timestamp.
        String groupBy = null, having = null, orderBy = ChatTable._ID + " desc", limit = null;
        cursor = database.query(ChatTable.TABLE, COLUMNS, selection, selectionArgs, groupBy, having, orderBy, limit);
        List<Message2> list = new ArrayList<Message2>();
        if (cursor.moveToFirst()) {
            do {
                Message2 message = toMessage(cursor);
                if (null != message) {
                    list.add(message);
                }
            } while (cursor.moveToNext());
        }
        if(!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Mark all messages as read for a specific game.
     * @param gameId The game ID
     * @return The count of messages updated
     */
    public int markRead(int gameId) {

        // Sets read to 1 and event to 0 for every message of the game. These rows then drop out of
        // listEvents and no longer count in countUnread.
        ContentValues field = new ContentValues();
        field.put(ChatTable.READ_FLAG, 1);
        field.put(ChatTable.EVENT_FLAG, 0);

        int affected = database.update(ChatTable.TABLE, field,
                ChatTable.GAME_ID + " = ?", new String[] {
                        Integer.toString(gameId) } );

        return affected;

    }

}
