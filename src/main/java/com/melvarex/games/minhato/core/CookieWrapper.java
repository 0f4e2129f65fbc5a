/*
 * Gives OkHttp cookies an identity for hashing. Two wrappers are equal when their cookies share
 * name, domain, path, secure flag and host-only flag, whatever their value or expiry. hashCode
 * combines the same five fields, so equal wrappers always hash alike, which CookieSet relies on to
 * replace cookies.
 */
package com.melvarex.games.minhato.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public class CookieWrapper {

    private Cookie cookie;

    CookieWrapper(Cookie cookie)
    {
        this.cookie = cookie;
    }

    /**
     * Keeps the input order and size and does not merge duplicates.
     */
    static List<CookieWrapper> fromCookies(Collection<Cookie> cookies){
        List<CookieWrapper> wrapper = new ArrayList<CookieWrapper>(cookies.size());
        for(Cookie c : cookies){
            CookieWrapper cw = new CookieWrapper(c);
            wrapper.add(cw);
        }
        return wrapper;
    }

    Cookie getCookie(){
        return cookie;
    }

    @Override
    public boolean equals(Object obj){
        return (obj instanceof CookieWrapper) &&
                ((CookieWrapper) obj).cookie.name().equals(cookie.name()) &&
                ((CookieWrapper) obj).cookie.domain().equals(cookie.domain()) &&
                ((CookieWrapper) obj).cookie.path().equals(cookie.path()) &&
                ((CookieWrapper) obj).cookie.secure() == cookie.secure() &&
                ((CookieWrapper) obj).cookie.hostOnly() == cookie.hostOnly();

    }

    @Override
    public int hashCode(){
        int result = 17;
        result = 31 * result + cookie.name().hashCode();
        result = 31 * result + cookie.domain().hashCode();
        result = 31 * result + cookie.path().hashCode();
        // Each boolean maps to 0 for true and 1 for false. The 17 and 31 chaining makes the result
        // depend on field order.
        result = 31 * result + (cookie.secure() ? 0 : 1);
        result = 31 * result + (cookie.hostOnly() ? 0 : 1);
        return result;
    }
}
