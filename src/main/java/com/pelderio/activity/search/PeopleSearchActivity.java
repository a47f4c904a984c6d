/*
 * Lists the people matching a search, loaded over HTTP one page at a time and appended in order.
 * Each PeopleLoadTask collects one page into its own rows through loadPeople, off the UI thread.
 * Its onPostExecute then appends them to people, advances page and calls updateList, which creates
 * the adapter once and re-arms the scroll listener that starts the next task. A pull-to-refresh
 * empties people, resets page to 1 and increments refreshes, so tasks created earlier drop their
 * results.
 */
package com.pelderio.activity.search;

import android.app.ActionBar;
import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PeopleAdapter;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.main.EndlessScrollListener;
import com.pelderio.main.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the people matching the "search_params" extra. They are fetched from the PeopleSearch
 * service one page at a time, and each page is appended to the list.
 */
public class PeopleSearchActivity extends ListActivity {
	// results get fetched while scrolling the list
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	// "success" of the last response; "0" is a page that brought no people
	private String success = null;
	PeopleAdapter adapter = null;
	private ArrayList<HashMap<String, String>> people = new ArrayList<HashMap<String, String>>();
	SwipeRefreshLayout refreshLayout;
	private String searchParams;

	private void updateList() {
		if (adapter == null) {
			// Created on the first successful page. It holds the people list itself, which later
			// pages grow in place.
			adapter = new PeopleAdapter(this, people, R.layout.people_single,
					new String[] { "voice_intro", "name", "username", "profile_pic_s", "dated", "user_id",
							"followercount", "followingcount" },
					new int[] { R.id.namePeople, R.id.dateJoinedPeople, R.id.usernamePeople, R.id.profPicPeople,
							R.id.ButtonTestPlayPause, R.id.SeekBarTestPlay, R.id.mediaTime,
							R.id.peopleFollowersCount, R.id.peopleFollowingCount });
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// Replaces the previous scroll listener; onLoadMore ignores its page argument and uses the
		// field.
		getListView().setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				new PeopleLoadTask().execute();
			}
		});
	}

	/**
	 * Runs on the background thread. A missing field ends the loop and keeps the people added
	 * before it.
	 */
	public void loadPeople(ArrayList<HashMap<String, String>> rows) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("search_params", searchParams));
		// page is read on the background thread and only changes in onPostExecute.
		params.add(new BasicNameValuePair("page", "" + page));
		JSONObject json = new JsonHttpClient().makeHttpRequest(
				"https://service.example/webserviceAndroid/PeopleSearch", "POST", params);
		// A reply without a readable success field counts as "0", so the page is asked again.
		success = "0";
		try {
			// Read before posts, so a reply with success but no posts array adds no rows yet keeps
			// its success value.
			success = json.getString("success");
			JSONArray posts = json.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				JSONObject c = posts.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (String key : new String[] { "username", "dated", "profile_pic_s", "user_id", "intro", "dob",
						"sex", "city", "country", "voice_intro", "name", "followercount", "followingcount" }) {
					map.put(key, c.getString(key));
				}
				// the name's Latin-1 bytes are read again with the default charset, as PeopleFragment does
				try {
					// Latin-1 maps each char back to one byte, so this recovers the reply's exact
					// bytes. For example, two bytes shown as two garbled chars become one letter
					// again when the default charset is UTF-8 and they form one UTF-8 sequence.
					map.put("name", new String(map.get("name").getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				rows.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class PeopleLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Taken when the task is created and compared with refreshes in onPostExecute.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to people in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		@Override
		protected Boolean doInBackground(Void... params) {
			loadPeople(rows);
			// The result is unused; onPostExecute reads rows and the shared success field.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (generation != refreshes) return; // a refresh started after this load
			// advanced first and stepped back when the page brought no people
			page++;
			((TextView) findViewById(android.R.id.empty)).setText("No people found for " + searchParams);
			// Example: a "0" reply for page 2 ends with page still at 2, so the next scroll asks
			// again. A good page 2 leaves page at 3 and appends its rows.
			if (success == null || success.equalsIgnoreCase("0")) {
				page--;
			} else {
				people.addAll(rows);
				updateList();
				refreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		// The starting intent must carry extras; search_params is sent with every page and shown
		// in the title.
		searchParams = getIntent().getExtras().getString("search_params");
		actionBar.setTitle("Searched for " + searchParams);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshFollow);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				people.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// refreshes is raised before the new task is created, so only the tasks started
				// earlier discard their pages.
				refreshes++; page = 1;
				new PeopleLoadTask().execute();
				refreshLayout.setRefreshing(false);
			}
		});
		new PeopleLoadTask().execute();
	}
}
