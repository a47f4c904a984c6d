/*
 * Shows a paged feed of shoots for the logged-in user: each request posts the user's id and a page
 * number, and each page is appended to items, which backs a HomeFeedAdapter. onStart runs the
 * first ShootLoadTask and scrolling runs further ones. A pull-to-refresh clears items, resets page
 * to 1 and bumps refreshes, so any load still running is dropped. Every task fills its own rows on
 * the worker thread, and the UI thread appends them when success is neither null nor "0". The
 * StrictMode policy set in onCreateView lets the thread that creates the view do any operation
 * without StrictMode flagging it.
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

public class ShootsFragment extends ListFragment {
    ListView listView;
    private ProgressDialog progressDialog;
    private int page  = 1;
    // Counts the refreshes; a load started before the latest one is dropped.
    private int refreshes;
    private JSONArray posts = null;
    private String success = null;
    private JsonHttpClient client = null;
    private boolean userRequested = false;
    SwipeRefreshLayout refreshLayout;
    HomeFeedAdapter adapter = null;
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private TextView emptyText;
    SessionManager session;
    /**
     * Becomes true once showShoots has built the adapter; refreshData relies on it because adapter
     * is null until then.
     */
    Boolean loaded = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // permitAll turns off every StrictMode thread check on the calling thread, which here is
        // the UI thread, for all later code on it too.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        View root = inflater.inflate(R.layout.followers, container, false);
        emptyText = (TextView)root.findViewById(android.R.id.empty);
        emptyText.setText("Loading...");
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pullToRefreshFollow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refreshLayout.setRefreshing(true);
                refreshData();

            }
        });



        return root;

    }




    private class ShootLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The refresh count when this task was built; compared with refreshes to tell whether a
         * refresh came after it.
         */
        final int generation = refreshes;
        // This page's rows, collected off the UI thread and appended to items in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<>();


        protected Boolean doInBackground(Void... params) {

            // The pooled worker thread keeps this priority after the task ends.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            fetchShoots(rows);
            synchronized (ShootsFragment.this) { if (generation == refreshes) page++; }
            return null;

        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // cancel() also dismisses the dialog; it runs before the generation check, so stale
            // tasks close theirs too.
            progressDialog.cancel();
            if (generation != refreshes) return; // a refresh started after this load
            // From the first current load on, an empty list shows this resource text instead of
            // "Loading...", whether or not rows came.
            emptyText.setText(R.string.newShoot_land);
            // Example: page 2 is fetched, page becomes 3, the reply says "0", and page goes back
            // to 2 so the next scroll repeats it.
            if (success == null || success.equalsIgnoreCase("0")) {
                // nothing new on this page, step back to it
                page--;
            } else {


                try {
                    items.addAll(rows);
                    showShoots();
                    // Set only after showShoots has created the adapter, so refreshData can safely
                    // notify it.
                    loaded = true;
                    refreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            if (userRequested) {
                progressDialog.setCancelable(true);
                userRequested = false;
            } else {
                progressDialog.setCancelable(false);
            }
        }

    }

    /**
     * Before any page was shown the adapter does not exist yet, so a toast appears instead of a
     * notify; the generation bump below then drops any load in flight.
     */
    private void refreshData() {
        items.clear();
        if(loaded){adapter.notifyDataSetChanged();}else{
            Toast.makeText(getContext(),"Are you kidding! Follow someone first.",Toast.LENGTH_SHORT).show();
        }
        // Done under the fragment's monitor so it cannot interleave with the check-and-increment
        // in doInBackground.
        synchronized (this) { refreshes++; page = 1; }
        Log.i("onRefresh", "" + page);
        userRequested = true;
        try {
            new ShootLoadTask().execute();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // The spinner stops as soon as the task is queued; onPostExecute clears it again on
        // success.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the worker thread. Rows are collected in rows; posts and success are overwritten by
     * each page.
     */
    private void fetchShoots(ArrayList<HashMap<String, String>> rows) {
        // Rebuilt on every page, and checkLogin runs before the user id is read from the session's
        // details.
        session = new SessionManager(getActivity().getBaseContext());
        session.checkLogin();
        String current_userid = session.getUserDetails().get("userid");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String url = "https://service.example/webserviceAndroid/NewShoot_v1";
        params.add(new BasicNameValuePair("current_userid",current_userid));
        // The page is sent as its decimal string, e.g. "2"; it is the value page holds now, before
        // doInBackground raises it.
        params.add(new BasicNameValuePair("page",page + ""));
        Log.i("current_uid new shoot!",current_userid);
        client = new JsonHttpClient();
        // Sends the two pairs as a POST; the reply is read as the JSON object json.
        JSONObject json = client.makeHttpRequest(url,"POST",params);
        Log.i("url for new shoot!",url);
        // A reply without a readable success field counts as "0", so the page is asked again.
        success = "0";
        // A JSONException in this block leaves success as last set: "0" if the key is missing, or
        // the read value with the rows added so far.
        try {
            // json success element
            success = json.getString("success");

            // Only "1" reads posts. Any other value but "0" still counts as success in
            // onPostExecute; for example "2" appends no rows and keeps page advanced.
            if (success.equals("1")) {

                posts = json.getJSONArray("posts");
                Log.i("mComments", "" + posts.toString());


                for (int i = 0; i < posts.length(); i++) {
                    JSONObject c = posts.getJSONObject(i);

                    // Storing  JSON item in a Variable
                    String username = c.getString("username");
                    String image_path_s = c.getString("image_path");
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
                    // Read and stored under "favcount", the key the adapter's list uses.
                    String favoured = c.getString("favcount");
                    String comments = c.getString("comments");
                    String reshoot = c.getString("reshoot");
                    String shoot_type = c.getString("shoot_type");
                    String article_path = c.getString("article_path");
                    String video_path = c.getString("video_path");
                    String media_type = c.getString("media_type");



                    // Adding value HashMap key => value

                    HashMap<String, String> map = new HashMap<>();
                    map.put("image_path", image_path_s);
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
                    map.put("favcount", favoured);
                    map.put("comments", comments);
                    map.put("reshoot", reshoot);
                    map.put("shoot_type", shoot_type);
                    map.put("article_path", article_path);
                    map.put("video_path", video_path);
                    map.put("media_type", media_type);



                    rows.add(map);

                }

            }
        } catch (final JSONException e) {
        } catch (final Exception e) {

            // A failure other than JSON parsing, such as no reply, sets "0", so onPostExecute
            // steps page back.
            success = "0";
        }

    }

    /**
     * The first call builds the HomeFeedAdapter over items itself, so appending and notifying is
     * enough later. Each call also puts in fresh scroll and click listeners.
     */
    private void showShoots() {

        if (adapter == null) {
            // Getting adapter by passing xml data ArrayList
            adapter = new HomeFeedAdapter(getActivity(), items,
                    R.layout.shoot_single,
                    new String[]{"content_url", "content_id","content_description", "username", "userid", "image_path_m", "profile_pic_s", "image_path", "tags","dated",
                            "content_url", "likes","dislikes", "favcount", "offensive", "comments", "reshoot", "shoot_type","article_path",
                            "video_path",
                            "media_type" }, new int[]{R.id.shootImg, R.id.shootDate, R.id.hashTag, R.id.usernameShoot, R.id.profPicShoot,R.id.ButtonTestPlayPause,R.id.SeekBarTestPlay,R.id.mediaTime,R.id.likeCountShoot,R.id.dislikeCountShoot,
                    R.id.favCountShoot, R.id.offensiveCountShoot, R.id.commentShoot, R.id.reshoot,R.id.share_url});
            // Adding data into listview
            setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        listView  = getListView();

        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Later pages run through execute directly, while onStart goes through
                // AsyncTaskRunner; the listener's page argument is ignored.
                new ShootLoadTask().execute();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a load on each start, continuing from the current page.
        AsyncTaskRunner.execute(new ShootLoadTask());
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); // ListView from the Fragment retrieved by the getter
    }




}
