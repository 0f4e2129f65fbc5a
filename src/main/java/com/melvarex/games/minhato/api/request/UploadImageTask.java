/*
 * Uploads an image to the server as a Base64 string form parameter and reports success through
 * isSuccess.
 */
package com.melvarex.games.minhato.api.request;

import android.util.Log;

import org.apache.commons.codec.binary.Base64;

import com.melvarex.games.minhato.core.ApiRequest;

import java.util.Locale;

public class UploadImageTask extends com.melvarex.games.minhato.api.request.ApiRequest {

    /**
     * Package-private and stored by reference, so any change to the caller's array before execute
     * runs changes what is sent.
     */
    byte[] imageData;

    public UploadImageTask(byte[] data) {
        this.imageData = data;
    }

    @Override
    public boolean handleResponse(ApiRequest response) {
        return isSuccess(response);
    }

    @Override
    public boolean execute() {
        ApiRequest request = new ApiRequest("https://games.example/cgi/minhato/api.php/user/upload");
        // Base64 produces 4 characters for every started 3 bytes; for example, 300 bytes become
        // 400 characters, as the log line shows.
        String data = new String(Base64.encodeBase64(imageData));
        Log.i(getClass().getSimpleName(), String.format(Locale.US, "Image %d bytes -> %d base64 bytes", imageData.length, data.length()));
        request.addParam("image", data);
        return send(request, ApiRequest.Method.POST);
    }
}
