/*
 * Stand-in for Firebase's RemoteMessage (Firebase can't be had here): a data message, built with
 * new RemoteMessage.Builder(address).addData(key, value)....build(). getFrom() gives back the
 * Builder's address (the stand-in uses it as the sender) and getData() the key/value pairs.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<String, String>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {

        private final String to;
        private final Map<String, String> data = new LinkedHashMap<String, String>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
