/*
 * Shows a paged list of people read from a JSON web service, one page per background task,
 * appended to the shared items list that backs the adapter. onStart starts the first load, and
 * scrolling near the end starts the next one through the listener that showPeople installs. A
 * pull-to-refresh clears items, resets page to 1 and bumps refreshes. Each PeopleLoadTask fetches
 * its rows on the worker thread and advances page only if no refresh happened meanwhile. On the UI
 * thread it then either appends its rows or steps page back when success is null or "0".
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PeopleAdapter;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.main.EndlessScrollListener;
import com.pelderio.main.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleFragment extends ListFragment {
    private ProgressDialog progressDialog;
    private TextView emptyText;
    /**
     * Next page to request: reset to 1 by a refresh, raised by each current task's doInBackground
     * and lowered again when that page brings nothing.
     */
    private int page  = 1;
    // Counts the refreshes; a load started before the latest one is dropped.
    private int refreshes;
    SwipeRefreshLayout refreshLayout;
    private JSONArray posts = null;
    /**
     * Written by fetchPeople on the worker thread and read by onPostExecute on the UI thread; null
     * or "0" means the page is not shown.
     */
    private String success = null;
    ListView listView;
    PeopleAdapter adapter = null;
    /**
     * Set by a pull-to-refresh and cleared by the next onPreExecute, so only that one task's
     * dialog is cancelable.
     */
    private boolean userRequested = false;
    JsonHttpClient client = null;
    JSONObject response = null;


    //ArrayList for Listview
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.people, container, false);
        emptyText = (TextView)root.findViewById(android.R.id.empty);
        emptyText.setText("Loading...");
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pullToRefreshPeople);
        // The gesture only reloads; the first load comes from onStart, not from here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refreshLayout.setRefreshing(true);
                refreshPeople();
            }
        });

        return root;
    }
    /**
     * Empties the list before bumping the generation so stale rows vanish at once. Example: a task
     * built while refreshes was 0 finishes after a refresh made it 1, so it skips page++ and
     * returns from onPostExecute without adding rows.
     */
    private void refreshPeople() {
        items.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Changing refreshes and page under the fragment's monitor makes them atomic with the
        // generation check in doInBackground, so a refresh cannot be undone by a stale increment.
        synchronized (this) { refreshes++; page = 1; }
        Log.i("onRefresh", "" + page);
        // Must be set before execute, since execute runs onPreExecute right away on this thread,
        // which reads and clears the flag.
        userRequested = true;
        try {
            new PeopleLoadTask().execute();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Clears the spinner as soon as the task starts, not when it ends.
        refreshLayout.setRefreshing(false);
    }
    private class PeopleLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured when the task object is built on the UI thread, i.e. the refresh count at the
         * moment this load was requested.
         */
        final int generation = refreshes;
        // This page's rows, collected off the UI thread and appended to items in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<>();


        /**
         * Returns null, so the result passed to onPostExecute carries nothing.
         */
        protected Boolean doInBackground(Void... params) {

            fetchPeople(rows);
            // Example: page 1 is fetched, page becomes 2, and the next scroll asks for page 2.
            synchronized (PeopleFragment.this) { if (generation == refreshes) page++; }
            return null;

        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before the generation check, so stale tasks also close their dialog.
            progressDialog.dismiss();
            if (generation != refreshes) return; // a refresh started after this load
            // Undoes the increment from doInBackground. Example: page 3 is fetched, page becomes
            // 4, the reply says "0", and page returns to 3 so the next scroll asks for page 3
            // again; the rows are dropped.
            if (success == null || success.equalsIgnoreCase("0")) {
                // nothing new on this page, step back to it
                page--;
            } else {
                try {
                    // Appending happens here on the UI thread because items is the adapter's own
                    // list.
                    items.addAll(rows);
                    showPeople();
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
     * The first call wraps items in a PeopleAdapter, and later calls only notify it, since the
     * adapter reads the same list. Each call also replaces the scroll and click listeners.
     */
    private void showPeople() {

        if (adapter == null) {
            // Getting adapter by passing xml data ArrayList
            adapter = new PeopleAdapter(getActivity(), items,
                    R.layout.people_single,
                    new String[]{"voice_intro","name", "username", "profile_pic_s","dated", "user_id", "followercount","followingcount"}, new int[]{R.id.namePeople,R.id.dateJoinedPeople, R.id.usernamePeople,R.id.profPicPeople,R.id.ButtonTestPlayPause,R.id.SeekBarTestPlay,R.id.mediaTime,R.id.peopleFollowersCount,R.id.peopleFollowingCount});
            // Adding data into listview
            setListAdapter(adapter);

        } else {
            adapter.notifyDataSetChanged();
        }
        listView  = getListView();

        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's page argument is ignored; the task reads the fragment's page
                // field.
                new PeopleLoadTask().execute();
                return;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    /**
     * Rows are collected in rows on the worker thread. The loop runs whatever success holds; a
     * missing key stops it, keeping the rows already added.
     */
    public void fetchPeople(ArrayList<HashMap<String, String>> rows) {
        client = new JsonHttpClient();
        String PostURL = "https://service.example/webserviceAndroid/People";
        // Asks for whatever page holds at this moment; doInBackground raises it only after this
        // call returns.
        response = client.getJsonForPage(PostURL,page);
        // A reply without a readable success field counts as "0", so the page is asked again.
        success = "0";
        try {
            success = response.getString("success");
            posts = response.getJSONArray("posts");

            for (int i = 0; i < posts.length(); i++) {
                JSONObject c = posts.getJSONObject(i);

                String username = c.getString("username");
                String dated = c.getString("dated");
                String profile_pic_s = c.getString("profile_pic_s");
                String user_id = c.getString("user_id");
                String intro = c.getString("intro");
                String dob = c.getString("dob");
                String sex = c.getString("sex");
                String city = c.getString("city");
                String country = c.getString("country");
                String voice_intro = c.getString("voice_intro");
                String name = c.getString("name");
                // re-read the name's Latin-1 bytes with the default charset
                try {
                    // Encodes each char as one Latin-1 byte and decodes the bytes as UTF-8,
                    // Android's default. Example: the two chars "Ã©" become bytes C3 A9, which
                    // decode as "é". Chars beyond Latin-1 turn into '?'.
                    byte[] UTF8Name = name.getBytes("ISO-8859-1");
                    String encodedName = new String(UTF8Name);
                    name = encodedName;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String followercount = c.getString("followercount");
                String followingcount = c.getString("followingcount");






                // Adding value HashMap key => value
                HashMap<String, String> map = new HashMap<>();

                // The map keeps all thirteen fields, though intro, dob, sex, city and country are
                // not among the adapter's keys.
                map.put("dated", dated);
                map.put("username", username);
                map.put("profile_pic_s", profile_pic_s);
                map.put("user_id", user_id);
                map.put("intro", intro);
                map.put("dob", dob);
                map.put("sex", sex);
                map.put("city", city);
                map.put("country", country);
                map.put("voice_intro", voice_intro);
                map.put("name", name);
                map.put("followercount", followercount);
                map.put("followingcount", followingcount);

                rows.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment loads the page after the last one
        // fetched.
        new PeopleLoadTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); // ListView from the Fragment retrieved by the getter

    }


}
