/*
 * Lazily builds one shared OkHttpClient with 15-second timeouts, a PersistentCookieJar and an
 * interceptor that sets a fixed User-Agent. getHttpClient creates the client and the jar together
 * on first use. resetClient drops both, so the next getHttpClient call starts with a fresh jar.
 * getCookieJar returns null before the first build and after a reset.
 */
package com.melvarex.games.minhato.core;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.melvarex.games.minhato.PersistentCookieJar;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class HttpClients 
{
    private static OkHttpClient httpClient;
    private static PersistentCookieJar cookieJar;

    public static class UserAgentInterceptor implements Interceptor {
        public final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * Uses header rather than addHeader, so any User-Agent already on the request is replaced,
         * not duplicated.
         */
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // Rebuild the outgoing request with the User-Agent header and proceed
            return chain.proceed(chain.request().newBuilder()
                    .header("User-Agent", userAgent)
                    .build());
        }
    }

    public static OkHttpClient getHttpClient()
    {
        if (HttpClients.httpClient == null) {
            HttpClients.cookieJar = new PersistentCookieJar();
            // The jar is created in the same step as the client, so the client always uses the jar
            // that getCookieJar returns.
            HttpClients.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .cookieJar(HttpClients.cookieJar)
                .addInterceptor(new UserAgentInterceptor("MinhatoPro/1.1"))
                .build();
        }
        return HttpClients.httpClient;
    }

    public static void resetClient()
    {
        HttpClients.httpClient = null;
        HttpClients.cookieJar = null;
    }

    public static PersistentCookieJar getCookieJar()
    {
        return HttpClients.cookieJar;
    }

}
