/*
 * Shows a paged feed of shoots in the language chosen in the user's session, with pull-to-refresh,
 * endless scroll and a help overlay that appears once. Each LoadShootsTask runs in the background:
 * it reads the language id and name from the session, posts the id with the current page, and
 * parses the "posts" entries into its own row list only when the status is "1". Then, on the UI
 * thread, it appends the rows to shoots and builds or notifies the adapter. The fields page and
 * refreshes are shared with the background threads under the fragment's lock. A refresh clears the
 * list, notifies the adapter, resets page to 1 and bumps refreshes, so earlier loads neither
 * advance page nor show rows. onStart starts the first load; later loads come from scrolling or
 * refreshing.
 */
package com.pelderio.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ShootAdapter2;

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

public class ShootHomeFragment extends ListFragment {

    //using session manager to get the user's language
    SessionManager session;

    /**
     * Holds the language name from the session. Each load sets it in the background, and
     * onPostExecute puts it in the empty-list text. If the session has no "lang_name", that text
     * reads "Be the first to post in null!".
     */
    private String languageName;

    /**
     * The next page to request. Loads of the current generation advance it in the background, and
     * onPostExecute steps it back on failure.
     */
    private int page = 1;
    // Counts the refreshes; a load started before the latest one is dropped.
    private int refreshes;
    private ProgressDialog progressDialog;
    private JSONArray posts = null;
    /**
     * Holds the status of the latest reply. loadShoots sets it, and onPostExecute reads it.
     */
    private String successStatus = null;
    private JsonHttpClient apiClient = null;
    private TextView emptyText;
    /**
     * Holds the latest reply object; each load overwrites it.
     */
    private JSONObject response = null;

    ListView shootList;
    ShootAdapter2 shootAdapter = null;
    /**
     * refresh sets this so the next task's dialog is cancelable; onPreExecute clears it after that
     * one use.
     */
    private boolean isInitialLoad = false;
    SwipeRefreshLayout refreshLayout;
    private View overlay;
    /**
     * The list the adapter is built over. refresh clears it and onPostExecute appends to it, both
     * on the UI thread.
     */
    private ArrayList<HashMap<String, String>> shoots = new ArrayList<HashMap<String, String>>();

    /**
     * Uses its own "RanBeforeMain" key in the activity's preferences, so this overlay appears
     * once. It returns false on that first run, so the caller leaves the overlay visible, and true
     * afterwards, so the caller hides it.
     */
    private boolean consumeFirstRunOverlay()
    {
        boolean firstRun = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("RanBeforeMain", false);
        if(!firstRun)
        {
            // Obtain your shared preferences editor...
            SharedPreferences.Editor edit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();

            // Set boolean flag to true
            edit.putBoolean("RanBeforeMain", true);
            // commit writes synchronously, so the flag is stored before the overlay is shown.
            edit.commit();

            overlay.setVisibility(View.VISIBLE);
            overlay.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    overlay.setVisibility(View.INVISIBLE);
                    // Returning false leaves the touch unconsumed, so the view under the overlay
                    // still receives it.
                    return false;
                }} );

        }
        return firstRun;

    }

    /**
     * Restarts the feed from page 1. Incrementing refreshes makes any load already in flight skip
     * its page++ and discard its rows in onPostExecute.
     */
    private void refresh()
    {
        shoots.clear();
        // The adapter is only built by the first page that brought shoots.
        if (shootAdapter != null) {
            shootAdapter.notifyDataSetChanged();
        }
        // Held under the same lock as the page++ in doInBackground, so a background load either
        // advances page before the reset or sees the new count.
        synchronized (this) { refreshes++; page = 1; }
        Log.i("onRefresh", ""+page);

        isInitialLoad = true;
        // Start the refresh background task.
        // This method calls setRefreshing(false) when it's finished.
        try {

            new LoadShootsTask().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The swipe spinner stops as soon as the task is started; the rows arrive later.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Retrieves user shoot feeds from server.
     */
    private void loadShoots(ArrayList<HashMap<String, String>> rows)
    {
        // Runs on the background thread and fills rows with one map per post, but only when the
        // status is "1".
        apiClient = new JsonHttpClient();

        //get the user's language
        // A screen left while the load waits has no activity: nothing is fetched.
        android.app.Activity activity = getActivity();
        if (activity == null) return;
        session = new SessionManager(activity.getBaseContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        // The language id is sent as "lang". The name is kept only for the empty-list text.
        String usrLanguageID = user.get("lang_choice");

        languageName = user.get("lang_name");


        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(
                "page", page+""));
        // Example: page 1 and language id 3 are sent as page=1 and lang=3.
        nameValuePairs.add(new BasicNameValuePair(
                "lang", usrLanguageID));
        response = apiClient
                .makeHttpRequest("https://service.example/webserviceAndroid/home_v1", "POST", nameValuePairs);

        // A reply without a readable success field counts as "0", so the page is asked again.
        successStatus = "0";
        try {
            // Any status other than "0" or "1", for example "2", adds no rows. The post-step still
            // treats it as success: page stays advanced and showShoots runs with nothing new.
            successStatus = response.getString("success");
            if (successStatus.equals("1"))
            {
                posts = response.getJSONArray("posts");

                for (int i = 0; i < posts.length(); i++) {
                    // All twenty-one keys below are required. The first missing one throws a
                    // JSONException, which ends the loop with earlier rows kept and the status
                    // left at "1".
                    JSONObject t = posts.getJSONObject(i);

                    String username = t.getString("username");
                    String image_path = t.getString("image_path");
                    String views = t.getString("views");
                    String tags = t.getString("tags");
                    String dated = t.getString("dated");
                    String userid = t.getString("userid");
                    String profile_pic_s = t.getString("profile_pic_s");
                    String content_url = t.getString("content_url");
                    String content_id = t.getString("content_id");
                    String content_description = t.getString("content_description");
                    String image_path_m = t.getString("image_path_m");
                    String likes = t.getString("likes");
                    String dislikes = t.getString("dislikes");
                    String offensive = t.getString("offensive");
                    String favcount = t.getString("favcount");
                    String comments = t.getString("comments");
                    String reshoot = t.getString("reshoot");
                    String shoot_type = t.getString("shoot_type");
                    String article_path = t.getString("article_path");
                    String video_path = t.getString("video_path");
                    String media_type = t.getString("media_type");


                    //hashmap holding a single shoot row
                    HashMap<String, String> shoot = new HashMap<String, String>();

                    // These keys are read by ShootAdapter2 through the from-array in showShoots.
                    shoot.put("image_path", image_path);
                    shoot.put("views", views);
                    shoot.put("tags", tags);
                    shoot.put("dated", dated);
                    shoot.put("username", username);
                    shoot.put("userid", userid);

                    shoot.put("profile_pic_s", profile_pic_s);
                    shoot.put("content_url", content_url);
                    shoot.put("content_id", content_id);
                    shoot.put("content_description", content_description);
                    shoot.put("image_path_m", image_path_m);
                    shoot.put("likes", likes);
                    shoot.put("dislikes", dislikes);
                    shoot.put("favcount", favcount);
                    shoot.put("offensive", offensive);
                    shoot.put("comments", comments);
                    shoot.put("reshoot", reshoot);
                    shoot.put("shoot_type", shoot_type);
                    shoot.put("article_path", article_path);
                    shoot.put("media_type", media_type);
                    shoot.put("video_path", video_path);

                    rows.add(shoot);
                }



            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            // Failures other than JSONException, such as no reply, set the status to "0", so the
            // post-step steps the page back.
            successStatus = "0";
            e.printStackTrace();
        }
    }


    /**
     * The adapter is built once over shoots, and later calls only notify it, because onPostExecute
     * appended to that same list. Each call also installs a new scroll listener, which replaces
     * the previous one.
     */
    private void showShoots()
    {

        if(shootAdapter==null)
        {
            shootAdapter = new ShootAdapter2(
                    getActivity(), shoots,
                    R.layout.shoot_single,
                    new String[] { "content_url", "content_id", "content_description", "username", "userid", "image_path_m", "profile_pic_s", "image_path", "tags",
                            "dated", "content_url", "likes", "dislikes", "favcount", "offensive",
                            "comments", "reshoot", "shoot_type", "article_path", "video_path", "media_type"}, new int[] {R.id.shootImg, R.id.shootDate, R.id.hashTag,
                    R.id.usernameShoot, R.id.profPicShoot, R.id.ButtonTestPlayPause, R.id.SeekBarTestPlay, R.id.mediaTime, R.id.likeCountShoot, R.id.dislikeCountShoot,
                    R.id.favCountShoot, R.id.offensiveCountShoot, R.id.commentShoot, R.id.reshoot, R.id.share_url });
            setListAdapter(shootAdapter);
        }

        else
        {
            shootAdapter.notifyDataSetChanged();
        }

        shootList = getListView();
        shootList.setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's page argument is not used; the task reads the fragment's page
                // field.
                new LoadShootsTask().execute();
            }
        });

        shootList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent,
                                     final View view, int position, long id) {




            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.shoot_home, container, false);

        emptyText = (TextView) v.findViewById(android.R.id.empty);
        // Stays until a load of the current generation finishes; onPostExecute then replaces it
        // with the language prompt.
        emptyText.setText("Loading...");

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshShoot);


        // Setup refresh listener which triggers new data loading
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched on here, and refresh switches it off again right after
                // starting the load.
                refreshLayout.setRefreshing(true);
                refresh();
            }

        });

        return v;

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment starts again, so each start requests one more page
        // onto shoots.
        AsyncTaskRunner.execute(new LoadShootsTask(), new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView lv = getListView();
        // Restricts the list to a single selected item.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // The overlay is looked up in the activity's view hierarchy. If this throws, the
            // exception is printed and the overlay state is left as it is.
            overlay = requireActivity().findViewById(R.id.overlayMain);

            if (consumeFirstRunOverlay()) {

                overlay.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of shoots. Rows are shown only if no refresh happened since the task was
     * created.
     */
    private class LoadShootsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Snapshot of refreshes, taken on the UI thread when the task is created, and compared
         * again in the background and in onPostExecute.
         */
        final int generation = refreshes;
        // This page's rows, collected off the UI thread and appended to shoots in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();


        @Override
        protected Boolean doInBackground(Void... params) {

            // Retrieves shoot feeds from server.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            loadShoots(rows);
            // page is advanced whatever the reply, and onPostExecute undoes this on failure.
            // Example: 2 with a "0" reply goes to 3 and then back to 2.
            synchronized (ShootHomeFragment.this) { if (generation == refreshes) page++; }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is closed before the generation check, so a discarded load still closes
            // its own dialog.
            progressDialog.cancel();
            if (generation != refreshes) return; // a refresh started after this load
            emptyText.setText("Be the first to post in " + languageName + "!");

            // Only null or "0" (in any case) counts as a failure; a failed request or a reply
            // without a status is set to "0" in loadShoots.
            if (successStatus == null || successStatus.equalsIgnoreCase("0")) {
                // nothing was loaded, so step back to the previous page
                page--;


            } else {
                // Exceptions from appending or from the adapter are printed, and the spinner state
                // is left as it is.
                try {

                    shoots.addAll(rows);
                    showShoots();
                    refreshLayout.setRefreshing(false);

                }

                catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Builds a new spinner dialog for this run into the shared field that onPostExecute
            // cancels.
            progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);

            // The dialog is cancelable only for the first run after a refresh.
            if (isInitialLoad) {
                progressDialog.setCancelable(true);
                isInitialLoad = false;
            } else {
                progressDialog.setCancelable(false);
            }

        }

    }

}
