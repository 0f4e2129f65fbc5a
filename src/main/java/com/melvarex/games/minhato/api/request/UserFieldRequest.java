/*
 * Reads one field of the signed-in user's profile with a GET to a path ending in the key. The
 * reply is expected to be a JSON object holding that key.
 */
package com.melvarex.games.minhato.api.request;


import org.json.JSONException;
import org.json.JSONObject;

public class UserFieldRequest extends ApiRequest {

  private String key;
  /**
   * Stays null after a "None" reply, a failure, malformed JSON or a reply without the key.
   */
  private String value;

  public UserFieldRequest(String key) {
    this.key = key;
  }

  private void parseValue(String json) {
    try {
      JSONObject oResponse = new JSONObject(json);
      // A missing key leaves any earlier value in place, and a value that is not a string makes
      // getString throw, which is dropped.
      if (oResponse.has(key)) {
        value = oResponse.getString(key);
      }
    } catch (JSONException je) {
      // malformed response is ignored
    }
  }

  public String getValue() {
    return value;
  }

  @Override
  protected boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    // A "None" body returns true with no value, while a failure body returns false.
    if (req.getStatusCode() == 200 && !isFailure(req.getBody())) {
      if (!req.getBody().startsWith("None")) {
        parseValue(req.getBody());
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean execute() {
    String url = "https://server.example/api.php/user/" + key;
    com.melvarex.games.minhato.core.ApiRequest req = new com.melvarex.games.minhato.core.ApiRequest(url);
    return send(req, com.melvarex.games.minhato.core.ApiRequest.Method.GET);
  }
}
