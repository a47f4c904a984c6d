/*
 * Lists the users who follow the signed-in user, one page at a time, growing as the list is
 * scrolled. LoadFollowersTask calls fetchFollowers on a background thread to post the user id and
 * current page and collect one map per follower. Its onPostExecute appends those rows to followers
 * and calls showFollowers, which binds a FollowerListAdapter on first use and sets the
 * endless-scroll listener that starts the next task. page and success are plain fields shared by
 * the UI and background threads; a reply whose success is null or "0" steps page back so the same
 * page is requested again.
 */
package com.pelderio.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.adapter.FollowerListAdapter;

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

public class FollowersFragment extends ListFragment {

    SessionManager sessionManager;
    private TextView emptyView;
    /**
     * Next page to request; advanced in doInBackground and stepped back in onPostExecute when the
     * reply has no success.
     */
    private int page =1;
    private JSONArray posts = null;
    JsonHttpClient jsonParser = new JsonHttpClient();
    /**
     * Set by fetchFollowers on the background thread, read by onPostExecute to decide whether the
     * rows are kept.
     */
    private String success = null;
    FollowerListAdapter adapter = null;
    /**
     * Backing list of the adapter; new rows are appended in place, so notifying the adapter shows
     * them.
     */
    private ArrayList<HashMap<String, String>> followers = new ArrayList<HashMap<String, String>>();
    private ProgressDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.following, container, false);

        // Shown by ListFragment while the list is empty; it reads "Loading..." until the first
        // reply arrives.
        emptyView = (TextView)v.findViewById(android.R.id.empty);
        emptyView.setText("Loading...");

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Starts the first load as soon as the view exists; later pages come from the scroll
        // listener.
        new LoadFollowersTask().execute();

    }

    /**
     * The first call creates the adapter over followers, pairing key names with view ids; later
     * calls just notify it. Each call replaces the scroll listener, and its onLoadMore ignores its
     * page argument because the task reads this fragment's page field.
     */
    private void showFollowers(){
        if(adapter == null ) {
            setListAdapter(adapter = new FollowerListAdapter(getActivity(), followers,
                    R.layout.followers_single, new String[]{"voice_intro", "name", "username", "profile_pic_s", "dated", "blocked", "user_id"},
                    new int[]{R.id.nameFollower, R.id.dateFollower, R.id.ButtonTestPlayPause, R.id.SeekBarTestPlay, R.id.mediaTime, R.id.usernameFollower, R.id.pPicFollower, R.id.blockUser}));
        }
        else{

            adapter.notifyDataSetChanged();
        }

        ListView listView = getListView();

        listView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                new LoadFollowersTask().execute();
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
     * Runs on the background thread and appends one map per follower to rows. Each field uses
     * getString, so a missing key throws, the stack trace is printed and the loop stops, keeping
     * the rows added before it.
     */
    public void fetchFollowers(ArrayList<HashMap<String, String>> rows){
        // A screen left while the load waits has no activity: nothing is fetched.
        android.app.Activity activity = getActivity();
        if (activity == null) return;
        sessionManager= new SessionManager(activity.getBaseContext());
        sessionManager.checkLogin();
        HashMap<String,String> user=sessionManager.getUserDetails();
        String name = user.get("name");
        String current_userid = user.get("userid");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", current_userid));
        // page is read before doInBackground increments it, so this requests the page current when
        // the task began.
        params.add(new BasicNameValuePair("page", page + ""));

        Log.d("current_userid follower frag!", current_userid);
        JSONObject json = jsonParser.makeHttpRequest("https://app.example/webserviceAndroid/followers", "POST", params);
        // A reply without a readable success field counts as "0", so the page is asked again.
        success = "0";
        try {
            // A missing success key throws here, and success stays "0".
            success = json.getString("success");

            // posts are read whatever success holds; a reply of "0" can still fill rows, but
            // onPostExecute then discards them.
            posts = json.getJSONArray("posts");
            Log.i("mComments follower frag!", posts.toString());

            for (int i = 0; i < posts.length(); i++) {
                JSONObject c = posts.getJSONObject(i);

                // Storing each json item in variable
                String username = c.getString("username");
                String dated = c.getString("dated");
                String profile_pic_s = c.getString("profile_pic_s");
                String followerId = c.getString("user_id");
                String intro = c.getString("intro");
                String dob = c.getString("dob");
                String sex = c.getString("sex");
                String city = c.getString("city");
                String country = c.getString("country");
                String voice_intro = c.getString("voice_intro");
                String followerName = c.getString("name");
                String blocked = c.getString("blocked");
                // creating new HashMap
                HashMap<String, String> map = new HashMap<String, String>();

                // adding each child node to HashMap key => value

                map.put("dated", dated);
                map.put("username", username);
                map.put("profile_pic_s", profile_pic_s);
                map.put("user_id", followerId);
                map.put("intro", intro);
                map.put("dob", dob);
                map.put("sex", sex);
                map.put("city", city);
                map.put("country", country);
                map.put("voice_intro", voice_intro);
                map.put("name", followerName);
                map.put("blocked", blocked);

                // adding HashList to ArrayList
                rows.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One load of one page; rows keeps this page separate from followers until the UI thread takes
     * it.
     */
    private class LoadFollowersTask extends AsyncTask<Void, Void, Boolean>{
        // This page's rows, collected off the UI thread and appended to followers in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        protected Boolean doInBackground(Void...Void) {
            fetchFollowers(rows);
            // Advances page for every reply; onPostExecute takes it back on failure. Example: page
            // 1 is requested and page becomes 2; a reply of "0" sets it back to 1.
            page++;
            return null;
        }
        protected void onPostExecute(Boolean success){
            super.onPostExecute(success);
            progressDialog.dismiss();
            // Replaces "Loading..." after the first reply of any kind; it is visible only while
            // the list has no rows.
            emptyView.setText("You have no followers yet...!");
            if (FollowersFragment.this.success == null || FollowersFragment.this.success.equalsIgnoreCase("0")){
                page--;
            }
            else{
                try {
                    // Rows are added on the UI thread before showFollowers notifies the adapter.
                    followers.addAll(rows);
                    showFollowers();
                    adapter.notifyDataSetChanged();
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
            // The dialog cannot be dismissed by the user; onPostExecute dismisses it.
            progressDialog.setCancelable(false);

        }

    }
}
