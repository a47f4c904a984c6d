/*
 * Shows a paged list of shoots fetched for the logged-in user from the DeleteShoot_v1 web service,
 * with rows drawn from the delete_shoot layout, pull-to-refresh and loading more on scroll. A
 * DeleteShootTask does each load. Its onPreExecute prepares a progress dialog, doInBackground
 * fills the task's own rows through fetchSubmittedShoots and advances page, and onPostExecute
 * appends the rows to shoots and calls showSubmittedShoots. showSubmittedShoots sets up the
 * adapter and the scroll listener that launches the next task. The refreshes counter marks which
 * loads still count after a pull-to-refresh.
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

import app.adapter.ShootAdapter;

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

public class DeleteShootFragment extends ListFragment {
	private ProgressDialog progressDialog;
	/**
	 * Page to request next. It is advanced in doInBackground after every fetch and stepped back in
	 * onPostExecute when a reply had no results, so that page is retried.
	 */
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	private TextView loadingText;
	private JSONArray posts = null;
	/**
	 * Filled on the background thread by fetchSubmittedShoots. onPostExecute treats null and "0"
	 * as failure and anything else as success.
	 */
	private String successFlag = null;
	private JsonHttpClient jsonClient = null;
	/**
	 * Raised by refresh and lowered by the following onPreExecute, so only a pull-to-refresh load
	 * gets a cancelable dialog.
	 */
	private boolean manualRefresh = false;
	SessionManager session;
	ListView listView;
	SwipeRefreshLayout swipeRefresh;
	ShootAdapter adapter = null;
	ArrayList<HashMap<String, String>> shoots = new ArrayList<HashMap<String, String>>();
	/**
	 * Becomes true only once showSubmittedShoots has returned, so adapter exists whenever this
	 * holds.
	 */
	Boolean loaded = false;

	private void refresh() {
		shoots.clear();
		// shoots has just been emptied, so an existing adapter redraws the empty list. With no
		// successful load yet there is no adapter, and a toast appears instead.
		if (loaded)
			adapter.notifyDataSetChanged();
		else
			Toast.makeText(this.getContext(), "Don't be shy! Be spontaneous!! Add a shoot first.", Toast.LENGTH_SHORT).show();
		// Both changes happen under one lock, so a task in flight sees the new count, does not
		// advance page and drops its rows. Example: refreshes goes from 2 to 3 and page from 4 to
		// 1; a task with generation 2 leaves page at 1.
		synchronized (this) { refreshes++; page = 1; }
		Log.i("onRefresh", page + "");
		manualRefresh = true;

		try {
			new DeleteShootTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stops the swipe indicator immediately; the task keeps loading.
		swipeRefresh.setRefreshing(false);

	}

	private class DeleteShootTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Taken when the task is constructed rather than when it executes, so a task created
		 * before a refresh is treated as stale.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to shoots in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		protected Boolean doInBackground(Void... unused) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			fetchSubmittedShoots(rows);
			// Advanced whether or not the fetch worked, and onPostExecute undoes it on failure.
			// Example: page 2 is sent and page becomes 3; a "0" reply returns it to 2.
			synchronized (DeleteShootFragment.this) { if (generation == refreshes) page++; }
			return null;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cancelled ahead of the stale check, so a discarded load still removes its dialog.
			progressDialog.cancel();
			if (generation != refreshes) return; // a refresh started after this load
			// Takes the place of the "Loading..." text from onCreateView, which is visible while
			// the list is empty.
			loadingText.setText(R.string.delShoot_land);
			// No results for this page: roll the page counter back
			if (successFlag == null || successFlag.equalsIgnoreCase("0"))
				page--;

			else {
				try {
					// Rows join shoots only here, on the UI thread and past the stale check, so
					// old pages never land in a refreshed list.
					shoots.addAll(rows);
					showSubmittedShoots();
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
	 * Runs on the background thread and posts the session's user id and page, with page read
	 * before doInBackground increments it. It builds one map per post, adds it to rows, and
	 * records the result in successFlag.
	 */
	private void fetchSubmittedShoots(ArrayList<HashMap<String, String>> rows) {

		// A screen left while the load waits has no activity: nothing is fetched.
		android.app.Activity activity = getActivity();
		if (activity == null) return;
		session = new SessionManager(activity.getBaseContext());
		session.checkLogin();
		String user_id = session.getUserDetails().get("userid");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("current_userid", user_id));
		params.add(new BasicNameValuePair("page", page + ""));

		Log.i("c_uid submitted shoot!", user_id);
		jsonClient = new JsonHttpClient();
		JSONObject json = jsonClient
				.makeHttpRequest("https://service.example/webserviceAndroid/DeleteShoot_v1", "POST",params);
		Log.i("url submitted shoot!", "https://service.example/webserviceAndroid/DeleteShoot_v1");
		// A reply without a readable success field counts as "0", so the page is asked again.
		successFlag = "0";
		try {
			successFlag = json.getString("success");
			
			// Posts are parsed only when success is "1"; otherwise rows remains empty.
			if (successFlag.equals("1")) {

			posts = json.getJSONArray("posts");
			Log.i("mComments", posts.toString());
			
			for (int i = 0; i < posts.length(); i++) {

				// Each post needs all 21 fields, and the first missing one makes getString throw
				// JSONException and stops the loop.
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
				String content_description = c.getString("content_description");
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

				// Keys equal the JSON field names and are the same keys handed to the adapter in
				// showSubmittedShoots.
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

			// A non-JSON failure, such as no reply, sets the flag to "0", so the page is stepped
			// back and asked for again. On a JSONException the flag stays as read, and entries
			// added before the bad post remain.
			successFlag = "0";
		}
	}

	/**
	 * Called on the UI thread after new rows are appended. The first call creates the adapter over
	 * shoots and installs it on the list, and later calls just notify it because it was built on
	 * that same list.
	 */
	private void showSubmittedShoots() {

		if (adapter == null) {

			adapter = new ShootAdapter(
					getActivity(),
					shoots,
					R.layout.delete_shoot,
			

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
							R.id.reshoot, R.id.deleteShoot, R.id.share_url

					});
			setListAdapter(adapter);
			

		} else {
			adapter.notifyDataSetChanged();
		}

		ListView lv = getListView();
		// Replaced on every successful load. The page argument of onLoadMore is unused, and the
		// task sends the fragment's page field.
		lv.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {

				new DeleteShootTask().execute();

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
		// Relaxes the StrictMode thread policy on the calling UI thread, so no thread-policy
		// violation is reported for it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// ListFragment displays the android.R.id.empty view whenever the list holds no rows.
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

		// Called each time the fragment starts, so every return triggers another load of the page
		// then held in page.
		AsyncTaskRunner.execute(new DeleteShootTask(), new Void[0]);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Allows at most one row to be checked at once.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
}
