package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.HttpRequest;

public class GcmUnregisterRequest extends ApiRequest {

  private String     gcmId;

  public GcmUnregisterRequest(String gcmId) {
    this.gcmId = gcmId;
  }

  @Override
  public boolean handleResponse(HttpRequest req) {
    // Succeeds only on status 200 with a body starting with "OK"; nothing is changed locally.
    return isSuccess(req);
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php//gcm";
    HttpRequest req = new HttpRequest(url);
    // Same endpoint as registration, but sends gcm_id instead of gcm_uuid.
    req.addParam("gcm_id", gcmId);
    return send(req, HttpRequest.Method.POST);
  }
}
