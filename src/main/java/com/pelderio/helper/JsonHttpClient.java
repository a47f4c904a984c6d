/*
 * Sends form-encoded parameters to a URL and parses the reply text as one JSON object. GET puts
 * them in a query string; any other method sends them as a POST body.
 */
package com.pelderio.helper;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends form-encoded requests to the server and parses its JSON reply. Never returns null: a failed
 * request gives an empty object, so the callers' reads fail as they do on a short reply.
 */
public class JsonHttpClient {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			String query = URLEncodedUtils.format(params, "utf-8");
			// Any method other than exactly "GET" is sent as POST.
			boolean get = "GET".equals(method);
			HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (!get) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("utf-8"));
				out.close();
			}
			// An error status, 400 or above, makes getInputStream throw, which ends at the catch
			// with an empty object.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Bytes are decoded as Latin-1, one char per byte, so no byte is lost. Callers that
			// need UTF-8 text re-encode it, as PeopleSearchActivity does for names.
			return new JSONObject(body.toString("iso-8859-1"));
		} catch (Exception e) {
			Log.e("JsonHttpClient", url + ": " + e);
			return new JSONObject();
		}
	}

	/**
	 * Sends only the page number, always by POST.
	 */
	public JSONObject getJsonForPage(String url, int page) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		return makeHttpRequest(url, "POST", params);
	}
}
