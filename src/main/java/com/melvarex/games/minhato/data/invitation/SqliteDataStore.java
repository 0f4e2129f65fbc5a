package com.melvarex.games.minhato.data.invitation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.User;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.data.model.Message2;

import java.util.List;

/**
 * An implementation of the {@link GameRepository} interface which holds
 * the game data in a SQLite database on the device.
 */
public class SqliteDataStore implements GameRepository {

    /** The context for database creation and connection. */
    private Context context;

    /** The connection to the editable database. */
    private SQLiteDatabase database;

    /** Flag updated when any chat table modification is made. */
    private boolean chatDirty;

    /** Flag updated when any game table modification is made. */
    private boolean gameDirty;

    /** Flag updated when any invitation table modification is made. */
    private boolean invitationDirty;

    /** Flag updated when any friend table modification is made. */
    private boolean friendDirty;

    /** Friend data access object. */
    private FriendDao friendDao;

    /** Game data access object. */
    private GameDao gameDao;

    /** Invitation data access object. */
    private InvitationDao invitationDao;

    /** Chat message data access object. */
    private ChatDao chatDao;

    /**
     * Inject a context to construct the helper needed to get the database.
     * @param context The current context
     */
    public SqliteDataStore(final Context context) {

        this.context = context;

        /*
         * Get (and potentially create) the writable database.
         */
        DatabaseHelper dbHelper = new DatabaseHelper(this.context);
        // May create the database file on first use, which is disk I/O on the calling thread.
        database = dbHelper.getWritableDatabase();

        /*
         * Migrate the version 1 database to version 2.
         */
        if (!dbHelper.tableHasColumn("invitation", "team")) {
            InvitationSchema.upgradeTable(database, 1, 2);
        }
        if (!dbHelper.tableHasColumn(GameTable.TABLE, GameTable.IS_TEAM)) {
            // This drops and recreates the game table, so all stored games are lost during this
            // migration.
            GameTable.upgrade(database, 1, 2);
        }

        // All DAOs share one connection, so they all see the migrated schema.
        gameDao = new GameDao(database);
        friendDao = new FriendDao(database);
        invitationDao = new InvitationDao(database);
        chatDao = new ChatDao(database);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUnreadCount(int gameId) {
        // Returns the number of messages whose read column is still 0.
        return chatDao.countUnread(gameId);
    }

    /**
     * Insert a message.
     * @param entity The {@link Message} to persist
     * @return The local ID of the newly created row, or -1 if an error occurred
     */
    @Override
    public int insertMessage(Message2 entity) {
        // Dirty flags are set before the write, whether or not it succeeds.
        chatDirty = true;
        // Narrowed from long. -1 stays -1, but a row ID above Integer.MAX_VALUE would wrap.
        return (int) chatDao.insert(entity);
    }

    /**
     * Insert a friend user.
     * @param entity The {@link Friend} to persist
     * @return The local ID of the newly created row, or -1 if an error occurred
     */
    @Override
    public int insertUser(User entity) {
        friendDirty = true;
        return (int) friendDao.insert(entity);
    }

    /**
     * Insert a game.
     * @param entity The {@link Game} to persist
     * @return The local ID of the newly created row, or -1 if an error occurred
     */
    @Override
    public int insertGame(Game entity) {
        gameDirty = true;
        return (int)gameDao.insert(entity);
    }

    /**
     * Insert a game invitation.
     * @param entity The {@link Invitation} to persist
     * @return The local ID of the newly created row, or -1 if an error occurred
     */
    @Override
    public int insertInvitation(GameInvitation entity) {
        invitationDirty = true;
        return (int) invitationDao.insert(entity);
    }

    /**
     * Get the list of all friends.
     * @return The list of all friends
     */
    @Override
    public List<User> getUsers() {
        return friendDao.listFriends();
    }

    /**
     * Get the list of all games.
     * @return The list of all games
     */
    @Override
    public List<Game> getGames() {
        return gameDao.listGames();
    }

    /**
     * Get the list of all invitations.
     * @return The list of all invitations
     */
    @Override
    public List<GameInvitation> getInvitations() {
        return invitationDao.getAll();
    }

    /**
     * Get the list of messages with the event flag set.
     * @return The list of messages
     */
    @Override
    public List<Message2> getPendingMessages() {
        return chatDao.listEvents();
    }

    /**
     * Update a message.
     * @param entity The {@link Message} to be updated to match
     * @return True if the message was updated, otherwise false
     */
    @Override
    public boolean updateMessage(Message2 entity) {
        chatDirty = true;
        return chatDao.update(entity);
    }

    /**
     * Update a friend user.
     * @param entity The {@link Friend} to be updated to match
     * @return True if the user was updated, otherwise false
     */
    @Override
    public boolean updateUser(User entity) {
        friendDirty = true;
        return friendDao.update(entity);
    }

    /**
     * Update a game.
     * @param entity The {@link Game} to be updated to match
     * @return True if the game was updated, otherwise false
     */
    @Override
    public boolean updateGame(Game entity) {
        gameDirty = true;
        return gameDao.update(entity);
    }

    /**
     * Update an invitation.
     * @param entity The {@link Invitation} to be updated to match
     * @return True if the invitation was updated, otherwise false
     */
    @Override
    public boolean updateInvitation(GameInvitation entity) {
        invitationDirty = true;
        return invitationDao.update(entity);
    }

    /**
     * Delete a friend user record.
     * @param id The ID of the user to be deleted
     * @return True if the user record was deleted, otherwise false
     */
    @Override
    public boolean removeFriend(int id) {
        friendDirty = true;
        return friendDao.deleteById((long)id);
    }

    /**
     * Delete a game and its chat messages.
     * @param id The ID of the game to be deleted
     * @return True if the game was deleted, otherwise false
     */
    @Override
    public boolean deleteGame(int id) {
        gameDirty = true;
        // Chat rows with this game ID are removed first. The return value reflects only the game
        // delete, so it can be false even though chat rows were removed.
        chatDao.deleteByGame(id);
        return gameDao.deleteById((long)id);
    }

    /**
     * Delete an invitation.
     * @param id The ID of the invitation to be deleted
     * @return True if the invitation was deleted, otherwise false
     */
    @Override
    public boolean deleteInvitation(int id) {
        invitationDirty = true;
        return invitationDao.deleteById(id);
    }

    /**
     * Get the list of friends with the event flag set.
     * @return The list of friends
     */
    @Override
    public List<User> getPendingUsers() {
        return friendDao.listEvents();
    }

    /**
     * Get the specified message.
     * @param id The id of the message
     * @return The message
     */
    @Override
    public Message2 getMessage(int id) {
        return chatDao.findById((long)id);
    }

    /**
     * Get the list of games with the event flag set.
     * @return The list of games
     */
    @Override
    public List<Game> getPendingGames() {
        return gameDao.listEvents();
    }

    /**
     * Mark all messages for a game as read and return them.
     * @param id The game ID
     * @return The list of messages
     */
    @Override
    public List<Message2> getMessagesForGame(int id) {
        // Marks messages before loading them, so the returned list already shows them read.
        // Opening a game's chat clears its unread count.
        chatDao.markRead(id);
        return chatDao.listByGame(id);
    }

    /**
     * Get the list of pending invitations.
     * @return The list of pending invitations
     */
    @Override
    public List<GameInvitation> getPendingInvitations() {
        return invitationDao.getEvents();
    }

    /**
     * Get the specified friend user.
     * @param id The ID of the user
     * @return The specified user
     */
    @Override
    public User getUser(int id) {
        return friendDao.findById((long)id);
    }

    /**
     * Get the specified game.
     * @param id The ID of the game
     * @return The specified game.
     */
    @Override
    public Game getGame(int id) {
        return gameDao.findById((long)id);
    }

    /**
     * Get the specified invitation.
     * @param id The ID of the invitation
     * @return The specified invitation
     */
    @Override
    public GameInvitation getInvitation(int id) {
        return invitationDao.getById(id);
    }

}
