/*
 * Registers the device for push messages by posting the session uuid. Success is judged by whether
 * the echoed token matches the current Firebase token.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.AppState;
import com.google.firebase.iid.FirebaseInstanceId;

public class GcmRegisterRequest extends ApiRequest {

  public GcmRegisterRequest() {
    // Only the counter is raised here; nothing in this class lowers it.
    AppState.setPendingCount(AppState.getPendingCount() + 1);
  }

  /**
   * The status code is not checked. The reply is compared from its sixth character on, and a body
   * shorter than five characters throws, which send turns into false.
   */
  @Override protected boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    if (isFailure(req.getBody())) {
      extractMessage(req.getBody());
      return false;
    } else if (!req.getBody().substring(5).equals(FirebaseInstanceId.getInstance().getToken())) {
      return false;
    }
    return true;
  }

  @Override public boolean execute() {
    String url = "https://server.example/api.php//gcm";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("gcm_uuid", AppState.session.getUuid());
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
