/*
 * Posts an invitation id for clearing and reports whether the reply is a non-failure 200. It
 * changes no local state.
 */
package com.melvarex.games.minhato.api.request;


public class InviteClearRequest extends ApiRequest {

  private int inviteId;

  public InviteClearRequest(int inviteId) {
    this.inviteId = inviteId;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    return req.getStatusCode() == 200 && !isFailure(req.getBody());
  }

  public boolean execute() {
    String url = "https://server.example/api.php/invitation/clear";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("inviteID", Integer.toString(inviteId));
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
