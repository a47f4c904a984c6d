/*
 * Shows the signed-in user's favourite shoots as a paged list that grows as the user scrolls and
 * restarts on a pull to refresh. Each LoadShootsTask calls fetchShoots off the UI thread to post
 * the user id and current page and collect one map per post. Its onPostExecute then appends those
 * rows to shoots and calls showShoots, which binds a HomeFeedAdapter on first use and sets the
 * endless-scroll listener that starts the next task. page, refreshes and success are shared
 * between the UI and background threads, and refreshShoots bumps refreshes and resets page so that
 * loads started earlier are ignored when they finish.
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

public class FavoriteShootFragment extends ListFragment {

    private TextView emptyView;
    /**
     * Next page to request: doInBackground advances it, and onPostExecute steps it back when the
     * reply reports no success, so the same page is asked again.
     */
    private int page =1;
    // Counts the refreshes; a load started before the latest one is dropped.
    private int refreshes;
    private JSONArray posts = null;
    SessionManager sessionManager;
    /**
     * Written by fetchShoots on the background thread and read in onPostExecute, where null or "0"
     * means the page brought nothing to show.
     */
    private String success = null;
    private JsonHttpClient jsonParser = null;
    ListView listView;
    private ProgressDialog progressDialog;
    /**
     * One-shot flag set by refreshShoots: only the next task's dialog is made cancelable, and
     * onPreExecute clears the flag again.
     */
    private boolean cancelable = false;
    SwipeRefreshLayout swipeRefresh;
    HomeFeedAdapter adapter = null;
    /**
     * Backing list handed to the adapter; rows are appended in place, so notifyDataSetChanged is
     * enough to show them.
     */
    private ArrayList<HashMap<String, String>> shoots = new ArrayList<HashMap<String, String>>();
    /**
     * Turns true once the first successful page is shown; refreshShoots uses it to tell whether
     * there is an adapter to notify.
     */
    Boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.followers, container, false);

        // ListFragment shows this view while the list has no rows; it reads "Loading..." until the
        // first reply of a current load replaces the text.
        emptyView = (TextView)v.findViewById(android.R.id.empty);
        emptyView.setText("Loading...");

        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.pullToRefreshFollow);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                refreshShoots();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the screen starts another load at whatever page
        // currently holds.
        AsyncTaskRunner.execute(new LoadShootsTask(), new Void[0]);

    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Starts over from page 1: empties the list, marks running loads as stale and starts a new
     * one. Before any page has been shown there is no adapter to notify, so the user gets a toast
     * instead.
     */
    private  void refreshShoots(){

        shoots.clear();
        if(loaded)
            adapter.notifyDataSetChanged();
        else
            Toast.makeText(getContext(),"Oh come on! No shoot is your favourite till now.",Toast.LENGTH_SHORT).show();
        // Both fields change under the fragment's lock, the same one doInBackground takes.
        // Example: a scroll load captured generation 0; after this line refreshes is 1 and page is
        // 1, so that load neither advances page nor adds its rows.
        synchronized (this) { refreshes++; page = 1; }
        Log.i("onRefresh", "" + page);
        cancelable= true;
        try{
            new LoadShootsTask().execute(new Void[0]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // The refresh spinner stops as soon as the task is started, not when it finishes;
        // onPostExecute turns it off again after a successful page.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Runs on the background thread. It posts the user id and page, then appends one map per post
     * to rows. Each field is read with getString, so a missing key throws and ends the loop, and
     * rows already added stay in the list.
     */
    private void fetchShoots(ArrayList<HashMap<String, String>> rows){
        // A screen left while the load waits has no activity: nothing is fetched.
        android.app.Activity activity = getActivity();
        if (activity == null) return;
        sessionManager= new SessionManager(activity.getBaseContext());
        sessionManager.checkLogin();
        HashMap<String,String> user=sessionManager.getUserDetails();
        String current_userid = user.get("userid");

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("current_userid", current_userid));
        // page is read here, before doInBackground increments it, so the request asks for the page
        // number current at that moment.
        params.add(new BasicNameValuePair("page", page+""));

        Log.i("current_uid favshoot!",current_userid);
        jsonParser = new JsonHttpClient();
        final String url ="https://app.example/webserviceAndroid/FavoriteShoot_v1";
        JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
        Log.i("url for favorite shoot!", url);
        // A reply without a readable success field counts as "0", so the page is asked again.
        success = "0";
        try {
            // If the key is absent getString throws, the empty JSONException handler runs and
            // success keeps "0".
            success = json.getString("success");

            // Only exactly "1" reads the posts; any other value except "0" skips them yet still
            // counts as success in onPostExecute, which then appends nothing.
            if (success.equals("1")) {

                posts = json.getJSONArray("posts");
                Log.i("mComments", posts.toString());

                for (int i = 0; i < posts.length(); i++) {
                    JSONObject c = posts.getJSONObject(i);

                    // Storing each json item in variable
                    final String username = c.getString("username");
                    final String image_path = c.getString("image_path");
                    final String views = c.getString("views");
                    final String tags = c.getString("tags");
                    final String dated = c.getString("dated");
                    final String userid = c.getString("userid");
                    final String profile_pic_s = c.getString("profile_pic_s");
                    final String content_url = c.getString("content_url");
                    final String content_id = c.getString("content_id");
                    final String content_description = c.getString("content_description");
                    final String image_path_m = c.getString("image_path_m");
                    final String likes = c.getString("likes");
                    final String dislikes = c.getString("dislikes");
                    final String offensive = c.getString("offensive");
                    final String favcount = c.getString("favcount");
                    final String comments = c.getString("comments");
                    final String reshoot = c.getString("reshoot");
                    final String shoot_type = c.getString("shoot_type");
                    final String article_path = c.getString("article_path");
                    final String video_path = c.getString("video_path");
                    final String media_type = c.getString("media_type");


                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();

                    // adding each child node to HashMap key => value
                    map.put("image_path", image_path);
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
                    map.put("media_type",media_type);

                    // adding HashList to ArrayList
                    rows.add(map);
                }
            }
        } catch (JSONException e) {

        } catch (Exception e){
            // Any other exception, for example a NullPointerException when json is null, sets
            // success to "1": onPostExecute then keeps page advanced and appends whatever rows
            // were collected before it.
            success="1";
        }
    }

    /**
     * Called on the UI thread after rows were added. The first call creates the adapter over
     * shoots, pairing its key names with view ids; later calls only notify it. Each call sets a
     * new scroll listener, whose onLoadMore ignores its page argument and starts a task that uses
     * this fragment's page field.
     */
    private void showShoots(){
        if(adapter == null ) {
            setListAdapter(adapter = new HomeFeedAdapter(getActivity(), shoots,
                    R.layout.shoot_single, new String[]
                    {"content_url", "content_id", "content_description", "username", "userid", "image_path_m", "profile_pic_s", "image_path", "tags", "dated", "content_url", "likes", "dislikes", "favcount", "offensive", "comments", "reshoot", "shoot_type", "article_path", "video_path", "media_type"},
                    new int[]{R.id.shootImg, R.id.shootDate, R.id.hashTag,
                            R.id.usernameShoot, R.id.profPicShoot, R.id.ButtonTestPlayPause,
                            R.id.SeekBarTestPlay, R.id.mediaTime, R.id.likeCountShoot,
                            R.id.dislikeCountShoot, R.id.favCountShoot, R.id.offensiveCountShoot,
                            R.id.commentShoot, R.id.reshoot, R.id.share_url}));
        }
        else{

            adapter.notifyDataSetChanged();
        }
        listView = getListView();
        listView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                new LoadShootsTask().execute(new Void[0]);
            }
        });

        // Row taps are accepted but do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            }
        });
    }

    /**
     * One load of one page. generation is read when the task object is built on the UI thread;
     * comparing it with refreshes later shows whether a refresh happened since.
     */
    private class LoadShootsTask extends AsyncTask<Void, Void, Boolean>{
        final int generation = refreshes;
        // This page's rows, collected off the UI thread and appended to shoots in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        protected Boolean doInBackground(Void...Void) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            fetchShoots(rows);
            // Example: page 1 with no refresh in between becomes 2; a stale task leaves page at
            // the 1 that refreshShoots set.
            synchronized (FavoriteShootFragment.this) { if (generation == refreshes) page++; }
            // The Boolean result is always null; onPostExecute decides from the success field
            // instead.
            return null;
        }
        protected void onPostExecute(Boolean success){
            super.onPostExecute(success);
            // The dialog is cancelled before the staleness check, so even a dropped load closes
            // it.
            progressDialog.cancel();
            if (generation != refreshes) return; // a refresh started after this load

            emptyView.setText(R.string.favShoot_land);
            if (FavoriteShootFragment.this.success == null || FavoriteShootFragment.this.success.equalsIgnoreCase("0")){
                // Undoes the increment from doInBackground, so the next load asks for the same
                // page: page 3 after fetching page 2 goes back to 2.
                page--;
            }
            else{
                try{
                    // Rows reach shoots only here, on the UI thread and after the staleness check,
                    // so a load overtaken by a refresh adds nothing.
                    shoots.addAll(rows);
                    showShoots();
                    loaded = true;
                    swipeRefresh.setRefreshing(false);
                } catch (Exception e)
                {    e.printStackTrace();
                }
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);

            // Consumes the flag: the task started by a refresh gets a cancelable dialog, later
            // scroll loads do not.
            if(cancelable) {
                progressDialog.setCancelable(true);
                cancelable = false;
            }
            else{
                progressDialog.setCancelable(false);
            }

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Allows network access on the main thread
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
