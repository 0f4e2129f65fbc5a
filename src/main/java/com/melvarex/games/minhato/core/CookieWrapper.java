package com.melvarex.games.minhato.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.l;

/**
 * Gives cookies equality over five fields so a HashSet can keep one per identity.
 */
public class CookieWrapper {

    private l cookie;

    CookieWrapper(l cookie)
    {
        this.cookie = cookie;
    }

    static List<CookieWrapper> fromCookies(Collection<l> cookies){
        List<CookieWrapper> wrapper = new ArrayList<CookieWrapper>(cookies.size());
        for(l c : cookies){
            CookieWrapper cw = new CookieWrapper(c);
            wrapper.add(cw);
        }
        return wrapper;
    }

    l getCookie(){
        return cookie;
    }

    @Override
    public boolean equals(Object obj){
        // equals and hashCode must use the same fields. Change both together or set lookups break.
        return (obj instanceof CookieWrapper) &&
                ((CookieWrapper) obj).cookie.a().equals(cookie.a()) &&
                ((CookieWrapper) obj).cookie.e().equals(cookie.e()) &&
                ((CookieWrapper) obj).cookie.f().equals(cookie.f()) &&
                ((CookieWrapper) obj).cookie.g() == cookie.g() &&
                ((CookieWrapper) obj).cookie.d() == cookie.d();

    }

    @Override
    public int hashCode(){
        int result = 17;
        result = 31 * result + cookie.a().hashCode();
        result = 31 * result + cookie.e().hashCode();
        result = 31 * result + cookie.f().hashCode();
        // Booleans contribute 0 or 1 to the hash.
        result = 31 * result + (cookie.g() ? 0 : 1);
        result = 31 * result + (cookie.d() ? 0 : 1);
        return result;
    }
}
