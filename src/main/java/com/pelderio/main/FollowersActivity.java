/*
 * Shows the signed-in user's followers as an endlessly scrolling list, fetched one server page at
 * a time. Each LoadFollowersTask calls updateJSONdata on a background thread, which posts the user
 * id and pageNumber and turns each returned follower into a map of strings in the task's own list.
 * onPostExecute then appends those rows to followers and binds or refreshes the adapter.
 * pageNumber is advanced in the background and stepped back on the UI thread when the reply's
 * success is "0", so the next load asks for the same page again.
 */
package com.pelderio.main;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import app.adapter.FollowerListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersActivity extends ListActivity {

    /**
     * Next page to request, starting at 1.
     */
    private int pageNumber = 1;
    private JSONArray posts = null;
    private TextView emptyText;

    JsonHttpClient jsonParser = new JsonHttpClient();
    /**
     * Written by the background thread in updateJSONdata and read afterwards in onPostExecute.
     */
    private String success = null;
    FollowerListAdapter adapter = null;
    /**
     * Backing list for the adapter; it is changed only on the UI thread, in onPostExecute.
     */
    private ArrayList<HashMap<String, String>> followers = new ArrayList<HashMap<String, String>>();
    SessionManager session;
    private ProgressDialog progressDialog;

    /**
     * Builds the adapter on the first successful page and only refreshes it after that. Each call
     * also installs new scroll and click listeners, replacing the earlier ones.
     */
    private void setupList() {
        if (adapter == null) {
            adapter = new FollowerListAdapter(this, followers, R.layout.followers_single, new String[] {"voice_intro", "name","username","profile_pic_s","dated", "blocked","user_id"}, new int[] { R.id.nameFollower, R.id.dateFollower,R.id.ButtonTestPlayPause,R.id.SeekBarTestPlay,R.id.mediaTime,R.id.usernameFollower,R.id.pPicFollower,R.id.blockUser });
            setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        ListView lv = getListView();
        lv.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // execute runs tasks one after another on AsyncTask's default serial executor, so
                // pages are fetched in order and never at the same time.
                new LoadFollowersTask().execute();
            }
        });
        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,

                                    int position, long id) {
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.followers);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));

        getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name) + "</font>"));
        // The list shows this view while followers is empty; its text is set when a load finishes.
        emptyText = (TextView)findViewById(android.R.id.empty);

        // Finds the platform action-bar title view by resource name, so that tapping the title
        // opens MainActivity.
        // A platform action bar without that view leaves the title as it is.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        if (findViewById(titleId) != null) findViewById(titleId).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FollowersActivity.this,MainActivity.class);
                        startActivity(intent);
                    }
                });


        new LoadFollowersTask().execute();  // Invoke background thread for initial data load.
    }

    @Override
    protected void onResume() {
        super.onResume();


    };

    @Override
    public void onStart() {
        super.onStart();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Runs on the background thread and appends to rows, not to followers, so the list the adapter
     * reads is not touched here. It sends the current pageNumber; doInBackground increments it
     * only after this returns.
     */
    public void updateJSONdata(ArrayList<HashMap<String, String>> rows) {

        session = new SessionManager(this);

        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();


        String name = user.get("name");
        String current_uid = user.get("userid");


        List<NameValuePair> params = new ArrayList<NameValuePair>();



        params.add(new BasicNameValuePair("userid",current_uid));
        params.add(new BasicNameValuePair("page","" + pageNumber));

        Log.d("current_userid follower frag!",current_uid);

        String mResponse = "https://voxly.example/webserviceAndroid/followers";
        String mRequestType = "POST";

        JSONObject json = jsonParser.makeHttpRequest(mResponse,mRequestType,params);

        // A reply without a readable success field counts as "0", so the page is asked again.
        success = "0";
        try {
            // "success" is read before "posts", so it is updated even when "posts" is missing. If
            // "success" itself is missing, it stays "0".
            success = json.getString("success");
            posts = json.getJSONArray("posts");
            Log.i("mComments follower frag!", posts.toString());

            // looping through all followers
            for (int i = 0; i < posts.length(); i++) {
                JSONObject c = posts.getJSONObject(i);


                // Storing each json item in variable
                String username =  c.getString("username");
                String dated = c.getString("dated");
                String profile_pic_s = c.getString("profile_pic_s");
                String user_id = c.getString("user_id");
                String intro=c.getString("intro");
                String dob = c.getString("dob");
                String sex =c.getString("sex");
                String city  =c.getString("city");
                String country=c.getString("country");
                String voice_intro= c.getString("voice_intro");
                String pname =c.getString("name");
                String blocked=c.getString("blocked");

                HashMap<String, String> map = new HashMap<String, String>();

                // Adding each child node to HashMap key => value
                map.put("dated", dated);
                map.put("username", username);
                map.put("profile_pic_s", profile_pic_s);
                map.put("user_id", user_id);
                map.put("intro",intro);
                map.put("dob",dob);
                map.put("sex",sex);
                map.put("city",city);
                map.put("country",country);
                map.put("voice_intro",voice_intro);
                map.put("name", pname);
                map.put("blocked", blocked);


                rows.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * One run loads one page. A task instance can only be executed once, so every load creates a
     * new one.
     */
    private class LoadFollowersTask extends AsyncTask<Void, Void, Boolean> {
        // This page's rows, collected off the UI thread and appended to followers in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();


        @Override
        protected Boolean doInBackground(Void... params) {

            updateJSONdata(rows);

            // Advanced before the reply is judged; onPostExecute undoes it on failure. For
            // example, after page 1 succeeds pageNumber is 2. If page 2 answers "0", it becomes 3
            // here and back to 2 there, so the next scroll asks for page 2 again.
            pageNumber++;

            // The result is ignored; onPostExecute judges the page by success instead.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Set after every load, failed ones included; it only appears while the list is empty.
            emptyText.setText("You have no followers yet...!");

            if (success == null || success.equalsIgnoreCase("0")){
                pageNumber--;

            } else {
                // A page whose success is not "0" is appended even when it has no rows.
                followers.addAll(rows);
                setupList();  // Initial setup for list
                adapter.notifyDataSetChanged();
            }



        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();



            // A new dialog is built for each task and stored in the field that onPostExecute
            // dismisses.
            progressDialog = new ProgressDialog(getApplicationContext(), R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
        }

    }
}
