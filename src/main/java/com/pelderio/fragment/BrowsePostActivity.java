/*
 * Lists the posts of one category, named by the category_id extra, one page per load, with
 * pull-to-refresh to start again from page 1. Each onResume, end-of-list scroll or refresh starts
 * a BrowsePostLoadTask. Its worker thread runs loadPosts into a private rows list and then
 * advances page. Its UI-thread callback appends the rows to articles, or steps page back when
 * success is "0". refreshes and page change together under the activity's lock, and each task
 * keeps the refreshes value it was built with, so a load overtaken by a refresh is thrown away.
 */
package com.pelderio.fragment;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ArticleAdapter;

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

public class BrowsePostActivity extends ListActivity {
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;

	// element to load the posts from JSON
	private JSONArray posts = null;
	private String success = null;
	ArticleAdapter adapter;
	JsonHttpClient httpClient = null;
	/**
	 * Set by reload just before it starts a task and cleared by that task's onPreExecute, which
	 * runs inside execute, so only that one dialog becomes cancelable.
	 */
	private boolean reloading = false;
	private String categoryId;

	private ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();

	private void reload() {
		articles.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Both fields change in one block under the same lock the worker holds while it checks the
		// count and raises page. The worker's check-and-raise therefore runs wholly before or
		// after this reset. If before, its raise is wiped by page = 1; if after, the changed count
		// stops the raise.
		synchronized (this) { refreshes++; page = 1; } // reset page number
		Log.i("onRefresh", page + "");
		// This must come before execute, because onPreExecute reads it during that call.
		reloading = true;
		try {
			new BrowsePostLoadTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshLayout.setRefreshing(false);
	}

	private ProgressDialog progressDialog;
	SwipeRefreshLayout refreshLayout;
	ListView listView;

	private void updateList() {
		// Update list
		if (adapter == null) {
			// Built once, on the first successful load, over the articles list; later loads append
			// to that list and only call notifyDataSetChanged.
			adapter = new ArticleAdapter(this, articles, R.layout.single_article,
					new String[] { "article_headline", "username", "likes",
							"dislikes", "favcount", "offensive", "comments",
							"image_path", "profile_pic_s", "article_path",
							"article_id", "userid" }, new int[] {
							R.id.art_head, R.id.datesArt, R.id.imageArt,
							R.id.likeCountArt, R.id.dislikeCountArt,
							R.id.favCountArt, R.id.offensiveCountArt,
							R.id.commentArt, R.id.usernameArt, R.id.profPicArt });
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// Endless and on list click listener
		listView = getListView();
		// A new listener replaces the old one on every update; its own page argument is ignored,
		// and each load reads the activity's page field.
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// append more data into the adapter, this operation happens
				// asynchronously
				new BrowsePostLoadTask().execute();
			}
		});

		// on list item click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}

	public void loadPosts(ArrayList<HashMap<String, String>> rows) {
		httpClient = new JsonHttpClient();
		// The category is read from the intent on every load, on the worker thread, so each page
		// request carries it; an intent with no extras makes getExtras return null and the next
		// call throw.
		Bundle extras = getIntent().getExtras();
		categoryId = extras.getString("category_id");
		Log.i("categoryid for post!", categoryId + "");
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("category_id", categoryId));
		params.add(new BasicNameValuePair("page", "" + page));

		JSONObject json = httpClient.makeHttpRequest(
				"https://service.example/webserviceAndroid/BrowsePost", "POST",
				params);
		Log.i("categoryid for post!", categoryId + "");
		// A JSONException on any post stops parsing. Posts parsed before it remain in rows.
		// A reply without a readable success field counts as "0", so the page is asked again.
		success = "0";
		try {

			// success is taken before posts is parsed, so a reply with a success value but no
			// posts array adds no rows yet still counts as a loaded page.
			success = json.getString("success");
			posts = json.getJSONArray("posts");
			Log.i("mComments", posts.toString());
			for (int i = 0; i < posts.length(); i++) {
				JSONObject c = posts.getJSONObject(i);
				String username = c.getString("username");
				String article_id = c.getString("article_id");
				String article_path = c.getString("article_path");
				String image_path = c.getString("image_path");
				String image_path_resized = c.getString("image_path_resized");
				String image_height = c.getString("image_height");
				String image_width = c.getString("image_width");
				String image_type = c.getString("image_type");
				String div_id = c.getString("div_id");
				String article_headline = c.getString("article_headline");
				String article_description = c
						.getString("article_description");
				String likes = c.getString("likes");
				String dislikes = c.getString("dislikes");
				String offensive = c.getString("offensive");
				String post_views = c.getString("views");
				String tags = c.getString("tags");
				String submitted_userid = c.getString("submitted_userid");
				String dated = c.getString("dated");
				String category_id = c.getString("category_id");
				String userid = c.getString("userid");
				String profile_pic_s = c.getString("profile_pic_s");
				String fav_count = c.getString("favcount");
				String comments = c.getString("comments");
				HashMap<String, String> post_map = new HashMap<String, String>();
				post_map.put("article_id", article_id);
				post_map.put("article_path", article_path);
				post_map.put("image_path", image_path);
				post_map.put("image_path_resized", image_path_resized);
				post_map.put("image_height", image_height);
				post_map.put("image_width", image_width);
				post_map.put("image_type", image_type);
				post_map.put("div_id", div_id);
				post_map.put("article_headline", article_headline);
				post_map.put("article_description", article_description);
				post_map.put("likes", likes);
				post_map.put("dislikes", dislikes);
				post_map.put("offensive", offensive);
				post_map.put("views", post_views);
				post_map.put("tags", tags);
				post_map.put("submitted_userid", submitted_userid);
				post_map.put("dated", dated);
				post_map.put("category_id", category_id);
				post_map.put("username", username);
				post_map.put("userid", userid);
				post_map.put("profile_pic_s", profile_pic_s);
				post_map.put("favcount", fav_count);
				post_map.put("comments", comments);
				rows.add(post_map);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	private class BrowsePostLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Captured when the task object is built on the UI thread, so a task made after reload
		 * carries the new count.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to articles in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		@Override
		protected Boolean doInBackground(Void... params) {
			loadPosts(rows);
			// Raising page here, right after the request, lets a load that starts later ask for
			// the next page. A stale task skips the raise, so it cannot push the refreshed list
			// past page 1. For example, an old load of page 2 with generation 0 finishes after a
			// refresh has set refreshes to 1 and page to 1, and page stays 1.
			synchronized (BrowsePostActivity.this) { if (generation == refreshes) page = page + 1; } // increment page number
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(BrowsePostActivity.this,
					R.style.MyTheme);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			// Only the refresh-started load can be closed with back; loads from onResume or
			// scrolling keep their dialog until they finish.
			if (reloading) {
				progressDialog.setCancelable(true);
				reloading = false;
			} else {
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
		};

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (generation != refreshes) return; // a refresh started after this load
			// On failure page-- undoes the worker's raise, so a failed request for page 4 takes
			// page from 5 back to 4 for the next try; a stale task has already returned and never
			// steps page back.
			if (success == null || success.equalsIgnoreCase("0")) {
				page--;
			} else {
				articles.addAll(rows);
				updateList(); // notify that we have added new data to list
				refreshLayout.setRefreshing(false);
			}
		}

	}

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers);

		// setting action bar color,title color
		ActionBar actionBar = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(
				Color.parseColor("#EE5521"));
		actionBar.setBackgroundDrawable(colorDrawable);
		String title = getString(R.string.app_name);
		actionBar.setTitle(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">"
				+ title + "</font>"));
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshFollow);

		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {

						refreshLayout.setRefreshing(true);
						reload();

					}
				});
	};

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a load of the current page, which is appended below what is already
		// listed.
		new BrowsePostLoadTask().execute(); // fetch posts
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

}
