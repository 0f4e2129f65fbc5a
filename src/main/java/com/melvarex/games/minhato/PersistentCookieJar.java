/*
 * Serves as the OkHttp cookie jar, backed by a CookieSet. saveFromResponse adds every cookie from
 * a response. loadForRequest returns the cookies that match the URL and drops expired ones from
 * the store as it goes. add, clear and getCookies let other code seed, reset or copy the store.
 */
package com.melvarex.games.minhato;

import com.melvarex.games.minhato.core.CookieSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {
    private CookieSet store = new CookieSet();

    private static boolean isExpired(Cookie cookie)
    {
        // expiresAt is in epoch milliseconds, so a cookie that expires exactly now still counts as
        // valid.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();

        Iterator<Cookie> iter = store.iterator();
        // Expired cookies are pruned even when they do not match the URL. The iterator's remove
        // avoids a concurrent modification error.
        while(iter.hasNext()) {
            Cookie cookie = iter.next();
            if(PersistentCookieJar.isExpired(cookie)) {
                expired.add(cookie);
                iter.remove();
            }
            else if(cookie.matches(url)) {
                valid.add(cookie);
            }
        }

        return valid;
    }

    public void clear()
    {
        store.clear();
    }

    public void add(Cookie cookie)
    {
        store.add(cookie);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The url is not used; how a repeated cookie is merged depends on CookieSet.
        store.addAll(cookies);
    }

    public List<Cookie> getCookies()
    {
        // Callers get a new list, so changing it leaves the store as it is.
        List<Cookie> result = new ArrayList<>();
        for(Cookie cookie : store) {
            result.add(cookie);
        }
        return result;
    }
}
