package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Every public method locks this instance. Multi-step operations (setCookies, clearForHost,
 * removeCookie) are therefore atomic against single calls, and getLock exposes the same monitor.
 */
public class FancyCookieStore extends BasicCookieStore
{
    public synchronized void setCookies(Iterable<? extends Cookie> newCookies)
    {
        // The clear and the re-add happen under one lock, so no reader sees a half-replaced set.
        // An empty iterable leaves the store empty.
        clear();

        for(Cookie cookie : newCookies)
        {
            addCookie(cookie);
        }
    }

    public synchronized void addCookie(Cookie cookie)
    {
        super.addCookie(cookie);
    }

    public synchronized void addCookies(Cookie[] cookies)
    {
        super.addCookies(cookies);
    }

    public synchronized void clear()
    {
        super.clear();
    }

    public synchronized boolean clearExpired(Date date)
    {
        return super.clearExpired(date);
    }

    public synchronized List<Cookie> getCookies()
    {
        return super.getCookies();
    }

    public synchronized String toString()
    {
        return super.toString();
    }

    /**
     * Clears all cookies associated with the supplied host.
     *
     * @param host host to clear all cookies for
     */
    public synchronized void clearForHost(final String host)
    {
        filterCookies(new CookieFilter()
        {
            public boolean shouldKeep(Cookie cookie)
            {
                // Matching is exact, case-sensitive string equality on the domain. A leading-dot
                // or subdomain form of the host is kept.
                return !host.equals(cookie.getDomain());
            }
        });
    }

    /**
     * Removes one cookie associated with the supplied host.
     *
     * @param cookieName Name of the cookie to remove.
     * @param host Host to which the cookie is associated with.
     */
    public synchronized void removeCookie(final String cookieName, final String host)
    {
        filterCookies(new CookieFilter()
        {
            public boolean shouldKeep(Cookie cookie)
            {
                // A cookie is removed only when both the domain and the name match. Same-named
                // cookies on other domains stay.
                if(host.equals(cookie.getDomain()))
                {
                    return !cookieName.equals(cookie.getName());
                }

                return true;
            }
        });
    }

    /**
     * Use to remove some set of cookies from the cookie store.
     *
     * @param filter Supplied filter with method shouldKeep that is invoked for each cookie to see
     *               if it should be kept.
     */
    private void filterCookies(CookieFilter filter)
    {
        List<Cookie> originalCookies = super.getCookies();
        List<Cookie> cookiesToKeep = new ArrayList<Cookie>();

        for(Cookie cookie : originalCookies)
        {
            if(filter.shouldKeep(cookie))
            {
                cookiesToKeep.add(cookie);
            }
        }

        super.clear();
        super.addCookies(cookiesToKeep.toArray(new Cookie[cookiesToKeep.size()]));
    }

    /**
     * Provides external code a lock that is the same as used internally.
     * Based on doing synchronization on <code>this</code> instance, thus sub optimal low-tech solution.
     * <b>The lock must be held for a very short period and no answer must be received back
     * from the server or disk inside the lock.</b>
     *
     * @return lock to use
     */
    public Object getLock()
    {
        return this;
    }

    private interface CookieFilter
    {
        boolean shouldKeep(Cookie cookie);
    }
 }
