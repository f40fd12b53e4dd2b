package com.ralravel.zalo.zalosdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One HTTP request through HttpURLConnection. GET appends the params to the URL's query, POST
 * sends them as a url-encoded form. getJSON and getText answer null on any failure,
 * getResponseCode -1.
 */
public class HttpClientRequest {
	public enum Type {
		GET, POST
	}

	protected Type type;
	protected String url;
	protected List<String[]> params = new ArrayList<String[]>();

	public HttpClientRequest(Type type, String url) {
		this.type = type;
		this.url = url;
	}

	public void addParams(String key, String value) {
		params.add(new String[] { key, value });
	}

	public JSONObject getJSON() {
		try {
			String text = getText();
			// A body that is not JSON also answers null.
			return text == null ? null : new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	public String getText() {
		HttpURLConnection conn = null;
		try {
			conn = open();
			String body = readBody(conn);
			// Only reached after a response arrived, so a failed request never calls received.
			received(conn);
			return body;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The response body as UTF-8 text (the error body for a failure status). */
	public static String readBody(HttpURLConnection conn) throws IOException {
		// Status 400 and above are read from the error stream, so a failed request still returns
		// the server's body. The error stream can be null, which the next check handles.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream. With a 4096-byte buffer it never returns 0, so the
			// loop stops only at the end.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}

	public int getResponseCode() {
		HttpURLConnection conn = null;
		try {
			conn = open();
			int code = conn.getResponseCode();
			received(conn);
			return code;
		} catch (Exception e) {
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open() throws Exception {
		String query = encodeParams();
		String target = url;
		if (type == Type.GET && query.length() > 0) {
			target += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		// The hook runs before the POST body is written, because request headers can no longer be
		// set once getOutputStream has connected.
		beforeSend(conn);
		if (type == Type.POST) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		return conn;
	}

	private String encodeParams() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value is sent as an empty one. For example, key "a b" with null encodes as
			// "a+b=".
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
		}
		return sb.toString();
	}

	protected void beforeSend(HttpURLConnection conn) {
	}

	protected void received(HttpURLConnection conn) {
	}
}
