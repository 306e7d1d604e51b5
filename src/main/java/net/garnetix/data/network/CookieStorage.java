package net.garnetix.data.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cookie jar of a Retrofit client: cookies are kept per host for the life of the
 * process and sent back to that host while they match the request and have not expired.
 */
public class CookieStorage implements CookieJar {

    /**
     * Keyed by the exact host, so a cookie set for a parent domain is sent back only to the host
     * that set it, never to a sibling subdomain.
     */
    private final Map<String, List<Cookie>> cookiesByHost = new HashMap<>();

    /**
     * A new cookie replaces a stored one with the same name, domain and path; an expired one (the
     * server's way to delete a cookie) only removes it.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> stored = cookiesByHost.get(url.host());
        if (stored == null) {
            stored = new ArrayList<>();
            cookiesByHost.put(url.host(), stored);
        }
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            Iterator<Cookie> iterator = stored.iterator();
            while (iterator.hasNext()) {
                Cookie old = iterator.next();
                // Name, domain and path together identify a cookie; the same name on another path
                // is kept as a separate cookie.
                if (old.name().equals(cookie.name())
                        && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    iterator.remove();
                }
            }
            // The old copy is already removed, so an expired cookie only deletes. OkHttp gives
            // session cookies an expiry far in the future, so they are kept.
            if (cookie.expiresAt() > now) {
                stored.add(cookie);
            }
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> stored = cookiesByHost.get(url.host());
        if (stored == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        Iterator<Cookie> iterator = stored.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            // Cookies that have expired since they were saved are dropped here.
            if (cookie.expiresAt() <= now) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
