/*
 * A task that sends nothing: execute and handleResponse both return false at once.
 */
package com.melvarex.games.minhato.api.request;

import com.melvarex.games.minhato.core.ApiRequest;

public class NullTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    @Override
    protected boolean handleResponse(ApiRequest response) {
        return false;
    }

    @Override
    public boolean execute() {
        return false;
    }
}
