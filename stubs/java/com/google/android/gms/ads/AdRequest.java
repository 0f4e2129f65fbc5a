/*
 * Stand-in for Google Mobile Ads' AdRequest (Play services can't be had here): an empty
 * request made with new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
