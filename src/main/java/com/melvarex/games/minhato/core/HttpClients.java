package com.melvarex.games.minhato.core;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.melvarex.games.minhato.PersistentCookieJar;

import okhttp3.ab;
import okhttp3.u;
import okhttp3.w;

/**
 * Shared HTTP client with a persistent cookie jar and a fixed User-Agent.
 */
public class HttpClients 
{
    private static w httpClient;
    private static PersistentCookieJar cookieJar;

    public static class UserAgentInterceptor implements u {
        public final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        /**
         * Adds the User-Agent header to every outgoing request.
         */
        @Override
        public ab a(u.a_2 chain) throws IOException {
            // Rebuild the outgoing request with the User-Agent header and proceed
            return chain.a(chain.a().e()
                    .a("User-Agent", userAgent)
                    .b());
        }
    }

    public static w getHttpClient()
    {
        // Built on first use. After resetClient, the next call builds a new client and cookie jar.
        if (HttpClients.httpClient == null) {
            HttpClients.cookieJar = new PersistentCookieJar();
            HttpClients.httpClient = new w.a_2()
                .a(15L, TimeUnit.SECONDS)
                .b(15L, TimeUnit.SECONDS)
                .b(15L, TimeUnit.SECONDS)
                .a(HttpClients.cookieJar)
                .a(new UserAgentInterceptor("MinhatoPro/1.1"))
                .a();
        }
        return HttpClients.httpClient;
    }

    public static void resetClient()
    {
        // getCookieJar returns null until getHttpClient is called again.
        HttpClients.httpClient = null;
        HttpClients.cookieJar = null;
    }

    public static PersistentCookieJar getCookieJar()
    {
        return HttpClients.cookieJar;
    }

}
