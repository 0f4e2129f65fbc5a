/*
 * Base for the app's server calls: a subclass builds a core request in execute and passes it to
 * send, which hands the reply to the subclass's handleResponse. Replies are plain text, and a body
 * starting with "Failed" marks an error. setErrorFromMessage turns that error text into an E_
 * code, which is kept per instance and read back through getError.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;

public abstract class ApiRequest {

  public static final int E_OK                        = 0;
  public static final int E_TIMED_OUT                 = -1;
  public static final int E_NO_PLAYER_FOUND           = -2;
  public static final int E_UNKNOWN                   = -3;
  public static final int E_INVALID_INVITATION        = -4;
  public static final int E_INVALID_GAME              = -5;
  public static final int E_INVALID_USER              = -6;
  public static final int E_INVITATION_PENDING        = -7;
  public static final int E_NO_FLOWERS                = -8;

  /**
   * Any code without a case, E_OK included, falls through to "OK". E_TIMED_OUT reads "Timeout"
   * here, while setErrorFromMessage matches the text "Timed out".
   */
  public static String errorMessage(int code) {
    switch (code) {
      case E_TIMED_OUT:
        return "Timeout";
      case E_NO_PLAYER_FOUND:
        return "Not enough active players found";
      case E_UNKNOWN:
        return "Unknown";
      case E_INVALID_INVITATION:
        return "Invalid invitation";
      case E_INVALID_GAME:
        return "Invalid game";
      case E_INVALID_USER:
        return "Wrong user";
      case E_INVITATION_PENDING:
        return "Invitation pending";
      case E_NO_FLOWERS:
        return "No Flowers";
    }
    return "OK";
  }

  /**
   * Starts at E_OK. Only setErrorFromMessage and setTimeout change it, and nothing here sets it
   * back, so a reused instance keeps its last error.
   */
  private int errorCode = E_OK;

  /**
   * Returns "" unless the body is a failure. Otherwise it drops the first nine characters (the
   * six-letter marker plus three more) and every newline, leaving the text that
   * setErrorFromMessage compares.
   */
  protected String extractMessage(String body) {
    String message = "";
    if (body != null && isFailure(body)) {
      message = body.substring("FAILED".length() + 3);
      message = message.replace("\n", "");
    }
    return message;
  }

  public abstract boolean execute();

  protected abstract boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req);

  /**
   * A null body counts as failure, so code that goes on only when this is false can call getBody()
   * without a null check.
   */
  protected boolean isFailure(String body) {
    return (body == null || body.startsWith("Failed"));
  }

  protected boolean isSuccess(com.melvarex.games.minhato.core.ApiRequest req) {
    return (req.getStatusCode() == 200 && req.getBody().startsWith("OK"));
  }

  /**
   * The 401 check runs before handleResponse, so the session is cleared even when the subclass
   * then reports failure. Any exception from sending or handling is swallowed and returned as
   * false.
   */
  protected boolean send(com.melvarex.games.minhato.core.ApiRequest req, com.melvarex.games.minhato.core.ApiRequest.Method method) {
    try {
      req.send(method);

      if (req.getStatusCode() == 401) {
        AppState.session.clearSession();
      }

      return handleResponse(req);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Matching ignores case. Both "wrong user" texts give E_INVALID_USER, and any unmatched text,
   * including "", gives E_UNKNOWN.
   */
  protected void setErrorFromMessage(String body) {
    String message = extractMessage(body);
    if ("Invalid game".equalsIgnoreCase(message)) {
      errorCode = E_INVALID_GAME;
    }
    else if ("Timed out".equalsIgnoreCase(message)) {
      errorCode = E_TIMED_OUT;
    }
    else if ("Invalid invitation".equalsIgnoreCase(message)) {
      errorCode = E_INVALID_INVITATION;
    } else if ("Game wrong user".equalsIgnoreCase(message)) {
      errorCode = E_INVALID_USER;
    } else if ("Invitation wrong user".equalsIgnoreCase(message)) {
      errorCode = E_INVALID_USER;
    } else if ("Not enough active players found".equalsIgnoreCase(message)) {
      errorCode = E_NO_PLAYER_FOUND;
    } else if ("Invitation pending".equalsIgnoreCase(message)) {
      errorCode = E_INVITATION_PENDING;
    } else if ("No Flowers".equalsIgnoreCase(message)) {
      errorCode = E_NO_FLOWERS;
    } else {
      errorCode = E_UNKNOWN;
    }
  }

  protected void setTimeout() {
    errorCode = E_TIMED_OUT;
  }

  public int getError() {
    return errorCode;
  }
}
