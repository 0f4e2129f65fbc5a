/*
 * Posts a push registration id for removal and reports success only when the reply is a 200 whose
 * body starts with "OK".
 */
package com.melvarex.games.minhato.api.request;


public class GcmUnregisterRequest extends ApiRequest {

  private String     gcmId;

  public GcmUnregisterRequest(String gcmId) {
    this.gcmId = gcmId;
  }

  @Override
  public boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    return isSuccess(req);
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php//gcm";
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    req.addParam("gcm_id", gcmId);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.POST);
  }
}
