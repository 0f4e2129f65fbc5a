package com.melvarex.games.minhato.api.request;


import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Makes no network call: execute and handleResponse always return true, and the object only holds
 * the login pin.
 */
@Getter
@RequiredArgsConstructor
public class PlaceholderRequest extends ApiRequest {

  private final String pin;

  @Override
  protected boolean handleResponse(com.melvarex.games.minhato.core.ApiRequest req) {
    return true;
  }

  @Override
  public boolean execute() {
    return true;
  }
}
