package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.HttpRequest;

public class InviteClearRequest extends ApiRequest {

  private int inviteId;

  public InviteClearRequest(int inviteId) {
    this.inviteId = inviteId;
  }

  @Override
  public boolean handleResponse(HttpRequest req) {
    // Changes nothing locally. The result only reports whether the status was 200 and the body did
    // not start with "Failed".
    return req.getStatusCode() == 200 && !isFailure(req.getBody());
  }

  public boolean execute() {
    String url = "https://server.example/api.php/invitation/clear";
    HttpRequest req = new HttpRequest(url);
    req.addParam("inviteID", Integer.toString(inviteId));
    return send(req, HttpRequest.Method.POST);
  }
}
