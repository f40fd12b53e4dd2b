package com.ralravel.zalo.zalosdk.http;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * An HttpClientRequest that shares one cookie jar, gCookie, across requests: its cookies whose
 * path fits go out with each request, and Set-Cookie answers are kept in it. Cookies match by
 * path only (the SDK talks to one payment host).
 */
public class HttpClientRequestEx extends HttpClientRequest {
	public static BasicCookieStore gCookie = new BasicCookieStore();

	public HttpClientRequestEx(Type type, String url) {
		super(type, url);
	}

	public static void addCookie(String name, String value, String path) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setPath(path);
		// BasicCookieStore replaces an existing cookie with the same name, domain and path, so a
		// repeated Set-Cookie updates the value instead of adding another.
		gCookie.addCookie(cookie);
	}

	@Override
	protected void beforeSend(HttpURLConnection conn) {
		String path = conn.getURL().getPath();
		StringBuilder sb = new StringBuilder();
		for (Cookie c : gCookie.getCookies()) {
			// Prefix match: "/" goes with every request, and "/pay" also matches "/payment".
			if (path.startsWith(c.getPath())) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getName()).append('=').append(c.getValue());
			}
		}
		if (sb.length() > 0) {
			conn.setRequestProperty("Cookie", sb.toString());
		}
	}

	@Override
	protected void received(HttpURLConnection conn) {
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			// Compared case-insensitively. The status line's key is null and never matches.
			if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) {
				continue;
			}
			for (String line : h.getValue()) {
				for (HttpCookie hc : HttpCookie.parse(line)) {
					// A cookie without a Path is stored under "/", so it goes with every later
					// request. Domain and expiry are dropped.
					addCookie(hc.getName(), hc.getValue(), hc.getPath() == null ? "/" : hc.getPath());
				}
			}
		}
	}
}
