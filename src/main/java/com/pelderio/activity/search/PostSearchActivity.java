/*
 * Shows the posts that match a search term in a list that grows by one page per load and can be
 * pulled to start over. onCreate takes the term from the search_params extra. Each onResume,
 * end-of-list scroll or pull-to-refresh starts a PostLoadTask. The task fetches one page through
 * loadPosts on a worker thread into its own rows list. On the UI thread it then appends those rows
 * to articles and moves page on only when success is not "0". The refreshes counter, copied by
 * each task when it is built, lets reload discard loads that were still running when the list was
 * cleared.
 */
package com.pelderio.activity.search;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PostSearchActivity extends ListActivity {
	// results get fetched while scrolling the list
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	// element to load the posts from JSON
	private JSONArray posts = null;
	/**
	 * Written by loadPosts from the reply and read in onPostExecute; it is null only before the
	 * first load, and "0" after any reply whose success field could not be read.
	 */
	private String success = null;
	ArticleAdapter adapter = null;
	// hash map for displaying posts on the layout
	private ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
	SwipeRefreshLayout refreshLayout;
	ListView listView;
	/**
	 * Set from the search_params extra in onCreate and sent as the tagsearch parameter; if the
	 * extras hold no such key it is null, and the concatenation in loadPosts sends the text
	 * "null".
	 */
	private String tagSearch;
	/**
	 * reset function is called in order to refresh the posts list and start
	 * scrolling the pages again
	 */

	private void reload() {
		articles.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// refreshes must rise before the new task is built, because the task copies it into
		// generation when it is created. For example, a scroll load made with refreshes at 2 holds
		// 2; the refresh moves the count to 3, the new task holds 3, and the older load is dropped
		// when it finishes. Resetting page makes the new task ask for page 1 again.
		refreshes++; page = 1; // reset page number
		Log.i("onRefresh", page + "");
		try {
			new PostLoadTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The pull spinner is hidden at once, because execute has already run onPreExecute and its
		// progress dialog now marks the load.
		refreshLayout.setRefreshing(false);
	}

	private ProgressDialog progressDialog;

	private void updateList() {
		// Update list
		if (adapter == null) {
			// Built only on the first successful load, over the articles list; later loads append
			// to that same list and call notifyDataSetChanged instead of building a new adapter.
			adapter = new ArticleAdapter(this,
					articles, R.layout.single_article, new String[] {
							"article_headline", "username", "likes",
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

		// Each update sets a new scroll listener in place of the last one; its page and count
		// arguments are ignored, and each load it starts asks for the activity's page field.
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				new PostLoadTask().execute();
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

	/**
	 * Runs on the worker thread and adds only to the given rows list, never to articles, so the
	 * list behind the adapter changes only on the UI thread; page and tagSearch are read at the
	 * moment the request is built.
	 */
	public void loadPosts(ArrayList<HashMap<String, String>> rows) {
		JsonHttpClient httpClient = new JsonHttpClient();
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", "" + page));
		params.add(new BasicNameValuePair("tagsearch", "" + tagSearch));
		JSONObject json = httpClient.makeHttpRequest(
				"https://service.example/webserviceAndroid/Posts", "POST",
				params);
		// A missing field throws, which ends the loop. Posts added before that point stay in
		// rows.
		// A reply without a readable success field counts as "0", so the page is asked again.
		success = "0";
		try {

			// success is read before posts, so a reply that has a success value but no posts array
			// keeps that value, adds no rows, and onPostExecute still counts the page as loaded.
			success = json.getString("success");
			posts = json.getJSONArray("posts");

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

	/**
	 * Fetch posts in a separate thread for not blocking the UI
	 */
	public class PostLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Copied from refreshes when the task object is built on the UI thread, not when it runs;
		 * onPostExecute compares it with the live count to spot a refresh made in between.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to articles in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is always null; onPostExecute decides from the shared success field
			// instead.
			loadPosts(rows);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(PostSearchActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		};

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A stale load only closes the dialog and leaves page, articles and the spinner as
			// they are, so its rows never join the refreshed list.
			if (generation != refreshes) { progressDialog.dismiss(); return; } // a refresh started after this load
			// page is raised first and lowered again on failure, so it moves by one step only
			// after a good reply. A load of page 3 leaves page at 4 on success, but at 3 when
			// success is "0" or null, and the next load asks for page 3 again.
			page++;
			progressDialog.dismiss();
			if (success == null || success.equalsIgnoreCase("0")) {
				page--;
			} else {
				articles.addAll(rows);
				updateList(); // notify that we have added new data to list
				refreshLayout.setRefreshing(false);
			}
		}

	}

	/**
	 * Needs an intent with extras, because getExtras returns null otherwise and the getString call
	 * below would throw. The first load is started by onResume, which runs after onCreate.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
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

		Bundle extras = getIntent().getExtras();

		tagSearch = extras.getString("search_params");

		actionBar.setTitle("Searched for " + tagSearch);

		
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
		// Every resume starts another load, so coming back to the screen appends the current page
		// below the rows already shown.
		new PostLoadTask().execute(); // fetch posts
	}

	

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.i("PostsFragment", "onSaveInstanceState");
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	

}
