/*
 * Shows a paged list of shoots fetched for the logged-in user from the CommentedShoot_v1 web
 * service, with pull-to-refresh and loading more on scroll. Each load is a CommentedShootsTask.
 * Its onPreExecute prepares a progress dialog, doInBackground calls fetchComments to fill the
 * task's own rows and advances page, and onPostExecute appends those rows to shoots and calls
 * showComments. showComments builds the adapter once and sets the scroll listener that starts
 * further tasks. The fields page, refreshes and successFlag are shared between the background and
 * UI threads, and refresh bumps refreshes so that results of loads begun earlier are discarded.
 */
package com.pelderio.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.HomeFeedAdapter;

import com.pelderio.helper.AsyncTaskRunner;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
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

public class CommentedShootsFragment extends ListFragment {
	private ProgressDialog progressDialog;
	/**
	 * Next page number to ask for. doInBackground moves it one ahead after each fetch, and
	 * onPostExecute moves it back when the reply had no results, so a failed page is asked for
	 * again.
	 */
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	private TextView loadingText;
	private JSONArray posts = null;
	/**
	 * Written by fetchComments on the background thread and read in onPostExecute, which treats
	 * any value other than null or "0" as success.
	 */
	private String successFlag = null;
	private JsonHttpClient jsonClient = null;
	/**
	 * Set by refresh and cleared by the next onPreExecute, so only the dialog of a pull-to-refresh
	 * load is made cancelable.
	 */
	private boolean manualRefresh = false;
	SessionManager session;
	ListView listView;
	SwipeRefreshLayout swipeRefresh;
	HomeFeedAdapter adapter = null;
	private ArrayList<HashMap<String, String>> shoots = new ArrayList<HashMap<String, String>>();
	/**
	 * Set only after showComments has returned, so adapter is non-null whenever this is true.
	 */
	Boolean loaded = false;

	private void refresh() {
		shoots.clear();
		// The rows were just cleared, so an existing adapter is told to redraw the empty list.
		// Before any successful load there is no adapter, and a toast is shown instead.
		if (loaded)
			adapter.notifyDataSetChanged();
		else
			Toast.makeText(this.getContext(), "You have got to be kidding? First add a comment \ud83d\ude00", Toast.LENGTH_SHORT).show();
		// refreshes and page change in one locked step, so a task already running sees the new
		// generation and neither advances page nor delivers its rows. Example: refreshes goes from
		// 0 to 1 and page from 3 to 1; a load created with generation 0 then leaves page at 1 and
		// returns early in onPostExecute.
		synchronized (this) { refreshes++; page = 1; }
		Log.i("onRefresh", page + "");
		manualRefresh = true;

		try {
			new CommentedShootsTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The swipe spinner stops at once, while the load goes on in the task.
		swipeRefresh.setRefreshing(false);

	}

	private class CommentedShootsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Captured when the task object is created, not when it runs, so a task built before a
		 * refresh counts as stale.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to shoots in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		protected Boolean doInBackground(Void... unused) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			fetchComments(rows);
			// page moves ahead even when the fetch failed, and onPostExecute steps it back in that
			// case. Example: page 1 is sent and page becomes 2; a reply with success "0" brings it
			// back to 1.
			synchronized (CommentedShootsFragment.this) { if (generation == refreshes) page++; }
			return null;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is cancelled before the stale check, so a dropped load still clears it.
			progressDialog.cancel();
			if (generation != refreshes) return; // a refresh started after this load
			// Replaces the "Loading..." text set in onCreateView, which shows while the list is
			// empty.
			loadingText.setText(R.string.commentShoot_land);
			// No results for this page: roll the page counter back
			if (successFlag == null || successFlag.equalsIgnoreCase("0"))
				page--;

			else {
				try {
					// Rows reach shoots only here, on the UI thread and after the stale check, so
					// a refresh never mixes older pages into the new list.
					shoots.addAll(rows);
					showComments();
					loaded = true;
					swipeRefresh.setRefreshing(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity(),
					R.style.MyTheme);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);

			if (manualRefresh) {
				progressDialog.setCancelable(true);
				manualRefresh = false;
			} else
				progressDialog.setCancelable(false);

		}
	}

	/**
	 * Runs on the background thread and posts the session's user id and the current page, which is
	 * read before doInBackground advances it. It turns each post of the reply into one map and
	 * adds the maps to rows, and it leaves the outcome in successFlag.
	 */
	private void fetchComments(ArrayList<HashMap<String, String>> rows) {

		// A screen left while the load waits has no activity: nothing is fetched.
		android.app.Activity activity = getActivity();
		if (activity == null) return;
		session = new SessionManager(activity.getBaseContext());
		session.checkLogin();
		String user_id = session.getUserDetails().get("userid");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("current_userid", user_id));
		params.add(new BasicNameValuePair("page", page + ""));

		Log.i("c_uid cmnt shoot!", user_id);
		jsonClient = new JsonHttpClient();
		JSONObject json = jsonClient
				.makeHttpRequest(
						"https://service.example/webserviceAndroid/CommentedShoot_v1",
						"POST", params);
		Log.i("url for cmnt shoot!", "https://service.example/webserviceAndroid/CommentedShoot_v1");
		// A reply without a readable success field counts as "0", so the page is asked again.
		successFlag = "0";
		try {
			successFlag = json.getString("success");

			// Only a "1" reply is parsed; for any other value rows stays empty.
			if (successFlag.equals("1")) {

				posts = json.getJSONArray("posts");
				Log.i("mComments", posts.toString());

				for (int i = 0; i < posts.length(); i++) {

					// Every post must carry all 21 fields. getString throws JSONException on the
					// first missing one, which ends the loop.
					JSONObject c = posts.getJSONObject(i);
					String username = c.getString("username");
					String img_path = c.getString("image_path");
					String views = c.getString("views");
					String tags = c.getString("tags");
					String dated = c.getString("dated");
					String userid = c.getString("userid");
					String profile_pic_s = c.getString("profile_pic_s");
					String content_url = c.getString("content_url");
					String content_id = c.getString("content_id");
					String content_description = c
							.getString("content_description");

					String image_path_m = c.getString("image_path_m");
					String likes = c.getString("likes");
					String dislikes = c.getString("dislikes");
					String offensive = c.getString("offensive");
					String favcount = c.getString("favcount");
					String comments = c.getString("comments");
					String reshoot = c.getString("reshoot");
					String shoot_type = c.getString("shoot_type");
					String article_path = c.getString("article_path");
					String video_path = c.getString("video_path");
					String media_type = c.getString("media_type");

					// The map keys are the JSON field names, and showComments passes these same
					// keys to the adapter.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("image_path", img_path);
					map.put("views", views);
					map.put("tags", tags);
					map.put("dated", dated);
					map.put("username", username);
					map.put("userid", userid);
					map.put("profile_pic_s", profile_pic_s);
					map.put("content_url", content_url);
					map.put("content_id", content_id);
					map.put("content_description", content_description);
					map.put("image_path_m", image_path_m);
					map.put("likes", likes);
					map.put("dislikes", dislikes);
					map.put("offensive", offensive);
					map.put("favcount", favcount);
					map.put("comments", comments);
					map.put("reshoot", reshoot);
					map.put("shoot_type", shoot_type);
					map.put("article_path", article_path);
					map.put("video_path", video_path);
					map.put("media_type", media_type);

					rows.add(map); 
				}

			}

		} catch (JSONException e) {

		} catch (Exception e) {

			// Any failure other than a JSON one, such as no reply, sets the flag to "0", so the
			// page is stepped back and asked for again. A JSONException keeps the flag as read,
			// and rows added before a missing field stay in the list.
			successFlag = "0";
		}
	}

	/**
	 * Runs on the UI thread after rows are appended. The first call builds the adapter on shoots
	 * and sets it on the list. Later calls only notify it, since shoots is the list it was built
	 * on.
	 */
	private void showComments() {

		if (adapter == null) {

			adapter = new HomeFeedAdapter(
					getActivity(),
					shoots,
					R.layout.shoot_single,

					new String[] { "content_url", "content_id",
							"content_description", "username", "userid",
							"image_path_m", "profile_pic_s", "image_path",
							"tags", "dated", "content_url", "likes",
							"dislikes", "favcount", "offensive", "comments",
							"reshoot", "shoot_type", "article_path",
							"video_path", "media_type" },

					new int[] { R.id.shootImg, R.id.shootDate, R.id.hashTag,
							R.id.usernameShoot, R.id.profPicShoot,
							R.id.ButtonTestPlayPause, R.id.SeekBarTestPlay,
							R.id.mediaTime, R.id.likeCountShoot,
							R.id.dislikeCountShoot, R.id.favCountShoot,
							R.id.offensiveCountShoot, R.id.commentShoot,
							R.id.reshoot, R.id.share_url

					});
			setListAdapter(adapter);

		} else {
			adapter.notifyDataSetChanged();
		}

		ListView lv = getListView();
		// Set again after each successful load, replacing the earlier listener. onLoadMore ignores
		// its page argument, and the new task sends the fragment's own page field.
		lv.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {

				new CommentedShootsTask().execute();

			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

		this.listView = lv;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lifts the StrictMode thread policy for the calling thread, here the UI thread, so no
		// thread-policy violation is reported for it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// android.R.id.empty is the view that ListFragment shows while the list has no rows.
		View v = inflater.inflate(R.layout.followers, container, false);
		this.loadingText = (TextView) v.findViewById(android.R.id.empty);
		loadingText.setText("Loading...");

		this.swipeRefresh = (SwipeRefreshLayout) v
				.findViewById(R.id.pullToRefreshFollow);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(true);
				refresh();
			}
		});

		return v;
	}

	// Loads the first page of shoots
	@Override
	public void onStart() {
		super.onStart();

		// onStart runs again each time the fragment is started, so each return starts another load
		// of the page currently held in page.
		AsyncTaskRunner.execute(new CommentedShootsTask(), new Void[0]);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Single choice mode lets at most one row be checked at a time.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
}
