/*
 * Lists the shoots for a searched tag, loaded over HTTP one page at a time and appended below the
 * earlier pages. onCreate starts the first ShootLoadTask. Each task gathers one page off the UI
 * thread through loadShoots, then on the UI thread appends the rows to shoots and advances page.
 * updateList binds the shared shoots list to the adapter and installs the scroll listener that
 * starts the next load. A swipe-to-refresh empties the list, resets page to 1 and raises
 * refreshes, so tasks created earlier throw their pages away.
 */
package com.pelderio.activity.search;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.HomeFeedAdapter;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.main.EndlessScrollListener;
import com.pelderio.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the shoots carrying the tag passed in the "search_params" extra. Shoots are fetched from
 * the HomeSearch service one page at a time, and each page is appended to the list.
 */
public class HomeSearchActivity extends ListActivity {
	// results get fetched while scrolling the list
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	/**
	 * This holds the "success" field of the last response. onPostExecute treats "0" as a page that
	 * brought no shoots.
	 */
	private String success = null;
	HomeFeedAdapter adapter = null;
	private ArrayList<HashMap<String, String>> shoots = new ArrayList<HashMap<String, String>>();
	SwipeRefreshLayout refreshLayout;
	private String tagSearch;
	private ProgressDialog progressDialog;

	/**
	 * Runs from the swipe listener. The list is emptied and the adapter told first, so stale rows
	 * vanish at once. refreshes is raised before the new task is created, so every older task
	 * drops its page.
	 */
	private void reload() {
		shoots.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshes++; page = 1; // reset page number
		Log.i("onRefresh", page + "");
		new ShootLoadTask().execute();
		refreshLayout.setRefreshing(false);
	}

	private void updateList() {
		if (adapter == null) {
			// The adapter is created only once, bound to the shoots list. Later pages only need
			// notifyDataSetChanged.
			adapter = new HomeFeedAdapter(this, shoots, R.layout.shoot_single, new String[0], new int[0]);
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// ListView keeps one scroll listener, so each call replaces the last. onLoadMore ignores
		// its page argument and loads the page held in the field.
		getListView().setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				new ShootLoadTask().execute();
			}
		});
	}

	/**
	 * This runs on the background thread and sends the current page and the searched tag. Every
	 * shoot carries the same keys as the home feed's.
	 */
	public void loadShoots(ArrayList<HashMap<String, String>> rows) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("search_params", tagSearch));
		// page is read here on the background thread and only advances in onPostExecute.
		params.add(new BasicNameValuePair("page", "" + page));
		JSONObject json = new JsonHttpClient().makeHttpRequest(
				"https://service.example/webserviceAndroid/HomeSearch", "POST", params);
		// A reply without a readable success field counts as "0", so the page is asked again.
		success = "0";
		try {
			// success is read before posts, so a reply with success but no posts array keeps its
			// success value and adds no rows.
			success = json.getString("success");
			JSONArray posts = json.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				JSONObject c = posts.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (String key : new String[] { "username", "image_path", "views", "tags", "dated", "userid",
						"profile_pic_s", "content_url", "content_id", "content_description", "image_path_m",
						"likes", "dislikes", "offensive", "favcount", "comments", "reshoot", "shoot_type",
						"article_path", "video_path", "media_type" }) {
					// getString throws on an absent key, which ends the whole page at the catch;
					// shoots already added to rows stay.
					map.put(key, c.getString(key));
				}
				rows.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetch shoots in a separate thread for not blocking the UI
	 */
	public class ShootLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Taken when the task object is created, before execute, and compared with refreshes in
		 * onPostExecute.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to shoots in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		@Override
		protected Boolean doInBackground(Void... params) {
			loadShoots(rows);
			// The result is unused; onPostExecute reads rows and the shared success field instead.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(HomeSearchActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (generation != refreshes) { progressDialog.dismiss(); return; } // a refresh started after this load
			// The page is advanced and stepped back when success is "0", so an empty page is asked
			// for again.
			page++;
			progressDialog.dismiss();
			((TextView) findViewById(android.R.id.empty)).setText("No shoots tagged " + tagSearch);
			// Example: a "0" reply for page 3 moves page to 4 and back to 3, so the next load asks
			// for 3 again. A good page 3 leaves page at 4, and its rows are appended.
			if (success == null || success.equalsIgnoreCase("0")) {
				page--;
			} else {
				shoots.addAll(rows);
				updateList();
				refreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers);

		// The starting intent must carry extras; search_params becomes the tag sent with every
		// page and shown in the title.
		tagSearch = getIntent().getExtras().getString("search_params");
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		actionBar.setTitle("Searched for " + tagSearch);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshFollow);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLayout.setRefreshing(true);
				reload();
			}
		});
		// The first page loads here, once; scrolling loads the next ones.
		new ShootLoadTask().execute();
	}
}
