/*
 * Keeps cookies in memory for an OkHttp client, keyed by exact host name. Each response replaces
 * that host's whole list rather than merging into it, and each request gets a fresh list copied
 * from the stored one, empty for an unknown host or a null URL.
 */
package eu.rallanor.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class HashMapCookieJar implements CookieJar
{

    private final Map<String, List<Cookie>> map = new HashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies)
    {
        if (url != null)
        {
            map.put(url.host(), cookies);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url)
    {
        List<Cookie> cookies = new ArrayList<Cookie>(1);

        if (url != null)
        {
            String host = url.host();
            if (map.containsKey(host))
            {
                cookies.addAll(map.get(host));
            }
        }

        return cookies;
    }
    
    public void clear()
    {
        map.clear();
    }
}
