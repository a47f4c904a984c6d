/*
 * Posts a like or favourite event to the ActivityLog service on a background thread and logs the
 * reply.
 */
package com.pelderio.helper;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the server that a user liked or favourited another user's shoot, so that the owner is
 * notified. Parameters: user id, post owner's user id, user name, action ("LIKE" or "FAV").
 */
public class ActivityLogTask extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... args) {
		// args must hold at least four strings in the documented order, or indexing throws.
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("userid", args[0]));
		params.add(new BasicNameValuePair("postuserid", args[1]));
		params.add(new BasicNameValuePair("username", args[2]));
		params.add(new BasicNameValuePair("action", args[3]));
		JSONObject json = new JsonHttpClient().makeHttpRequest(
				"https://app.example/webserviceAndroid/ActivityLog", "POST", params);
		// A failed request still logs, as "{}", because JsonHttpClient returns an empty object
		// instead of null.
		Log.d("ActivityLog", json.toString());
		return null;
	}
}
