/*
 * Stand-in for Google Play services' Api (Play services can't be had here): only a typed
 * handle such as Auth.GOOGLE_SIGN_IN_API, handed to GoogleApiClient.Builder.addApi.
 * O is the type of the options that go with the API.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
