/*
 * Declares the storage contract for four record kinds: chat messages (Message2), users, games and
 * game invitations. Each kind has an insert, an update, a fetch of one record by int id and a list
 * of pending records. Beside these come full lists, deletes by id and a per-game unread count. The
 * interface itself fixes no meaning for the returned int and boolean values.
 */
package com.melvarex.games.minhato.data.api;

import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.data.model.Message2;
import com.melvarex.games.minhato.data.model.User;

import java.util.List;

public interface GameRepository {

    int insertMessage(Message2 message) ;
    int insertUser(User user);
    int insertGame(Game game);
    int insertInvitation(GameInvitation invitation);

    List<User> getUsers();
    List<Game> getGames();
    List<GameInvitation> getInvitations();
    List<Message2> getPendingMessages();
    List<User> getPendingUsers();
    List<Game> getPendingGames();

    int getUnreadCount(int gameId);

    boolean updateMessage(Message2 message);

    boolean updateUser(User user);
    boolean updateGame(Game game);
    boolean updateInvitation(GameInvitation invitation);

    boolean deleteInvitation(int invitationId);
    boolean deleteGame(int gameId);
    boolean removeFriend(int userId);

    Message2 getMessage(int messageId);
    Game getGame(int gameId);
    User getUser(int userId);
    List<Message2> getMessagesForGame(int gameId);
    List<GameInvitation> getPendingInvitations();
    GameInvitation getInvitation(int invitationId);

}
