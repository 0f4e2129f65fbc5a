/*
 * Keeps OkHttp cookies in a set where a cookie's identity is its name, domain, path, secure flag
 * and host-only flag, not its value. Adding a cookie with the same identity therefore replaces the
 * stored one. Iteration unwraps each entry, and removing through the iterator removes from the
 * backing set.
 */
package com.melvarex.games.minhato.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;

public class CookieSet implements Iterable<Cookie>
{
    /**
     * Walks the backing set of wrappers and hands out the wrapped Cookie for each one.
     */
    private class CookieIterator implements Iterator {

        private Iterator<CookieWrapper> delegate = CookieSet.this.cookies.iterator();

        public Cookie nextCookie() {
            CookieWrapper wrapper = delegate.next();
            return wrapper.getCookie();
        }

        @Override
        public boolean hasNext() {
            return this.delegate.hasNext();
        }

        @Override
        public Object next() {
            return nextCookie();
        }

        @Override
        public void remove() {
            delegate.remove();

        }
    }

    private Set<CookieWrapper> cookies = new HashSet<>();

    public void clear()
    {
        cookies.clear();
    }

    public void addAll(Collection<Cookie> collection)
    {
        List<CookieWrapper> cw_list = CookieWrapper.fromCookies(collection);

        for(CookieWrapper cw : cw_list){
            // Removing first is required because HashSet.add keeps an existing equal element,
            // which would leave the old value and expiry in place. Within one collection, a later
            // duplicate replaces an earlier one.
            cookies.remove(cw);
            cookies.add(cw);
        }
    }

    public void add(Cookie cookie)
    {
        CookieWrapper cw = new CookieWrapper(cookie);

        cookies.remove(cw);
        cookies.add(cw);
    }

    @Override
    public Iterator<Cookie> iterator() {
        return new CookieIterator();
    }
}
