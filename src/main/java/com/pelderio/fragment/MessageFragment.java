/*
 * Shows the logged-in user's messages as a paged list, with pull-to-refresh, endless scroll and a
 * help overlay that appears once. Each LoadMessagesTask runs in the background: it reads the user
 * id from the session, posts it with the current page to the service, and parses each entry of
 * "posts" into a string map in its own row list. Then, on the UI thread, it appends those rows to
 * messageItems and builds or notifies the adapter. The fields page and refreshes are shared
 * between the UI thread and the background threads under the fragment's lock. A refresh clears the
 * list, resets page to 1 and bumps refreshes, so a load started before it neither advances page
 * nor shows its rows.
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

import app.adapter.MessageAdapter;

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

public class MessageFragment extends ListFragment {

    //using session manager to get the user id
    SessionManager session;

    /**
     * The next page to request. Each load of the current generation advances it in the background,
     * and onPostExecute steps it back when the reply's status is "0" or null.
     */
    private int page = 1;
    // Counts the refreshes; a load started before the latest one is dropped.
    private int refreshes;
    private ProgressDialog progressDialog;
    /**
     * Holds the last parsed "posts" array; each load overwrites it.
     */
    private JSONArray messages = null;
    JsonHttpClient apiClient = null;
    /**
     * Holds the status string of the most recent reply. loadMessages sets it on a background
     * thread, and onPostExecute reads it to decide between keeping the rows and stepping page
     * back.
     */
    private String successStatus = null;

    ListView messageList;
    MessageAdapter messageAdapter = null;
    /**
     * refresh sets this so the next task's dialog is cancelable; onPreExecute clears it after that
     * one use.
     */
    private boolean isInitialLoad = false;
    SwipeRefreshLayout refreshLayout;
    private View overlay;
    private TextView emptyText;
    /**
     * The list the adapter is built over. In the shown code, refresh clears it and onPostExecute
     * appends to it, both on the UI thread.
     */
    private ArrayList<HashMap<String, String>> messageItems = new ArrayList<HashMap<String, String>>();

    /**
     * Returns whether the "RanBeforeMessage" flag was already stored. On a first run it returns
     * false, so the caller leaves the overlay visible; on later runs it returns true, so the
     * caller hides it.
     */
    private boolean consumeFirstRunOverlay() {
        boolean firstRun = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("RanBeforeMessage", false);
        if(!firstRun)
        {
            // Obtain your shared preferences editor...
            SharedPreferences.Editor edit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();


            // Set boolean flag to true
            edit.putBoolean("RanBeforeMessage", true);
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
                }
            } );
        }
        return firstRun;
    }

    /**
     * Restarts paging from page 1. Incrementing refreshes makes any load already in flight skip
     * its page++ and drop its rows. The new rows arrive later through onPostExecute.
     */
    private void refresh()
    {
        messageItems.clear();
        synchronized (this) { refreshes++; page = 1; }
        Log.i("onRefresh", ""+page);

        isInitialLoad = true;
        // Start the refresh background task.
        // This method calls setRefreshing(false) when it's finished.
        try {
            new LoadMessagesTask().execute();
            // If no page has been shown yet, messageAdapter is still null. The resulting exception
            // is caught below, after the task has already been started.
            messageAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The swipe spinner stops as soon as the task is started, not when it finishes.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Retrieves user timeline IM updates from server.
     */
    private void loadMessages(ArrayList<HashMap<String, String>> rows) {


        // Runs on the background thread and fills rows with one map per reply entry. A
        // JSONException only ends the parsing, so any rows added before it stay in rows.
        apiClient = new JsonHttpClient();

        String userid ="";
        // A screen left while the load waits has no activity: nothing is fetched.
        android.app.Activity activity = getActivity();
        if (activity == null) return;
        session = new SessionManager(activity.getBaseContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();

        // The user id comes from the session details and is sent as the "userid" parameter.
        userid = user.get("userid");



        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(
                "userid", userid));
        nameValuePairs.add(new BasicNameValuePair(
                "page", page+""));


        JSONObject mainJsonObject = apiClient
                .makeHttpRequest("https://service.example/webserviceAndroid/Message", "POST", nameValuePairs);


        // A reply without a readable success field counts as "0", so the page is asked again.
        successStatus = "0";
        try {
            // The status is read before "posts". So a reply of {"success":"1"} with no posts array
            // keeps status "1" and zero rows, and the post-step still keeps page advanced and
            // calls showMessages.
            successStatus = mainJsonObject.getString("success");
            messages = mainJsonObject.getJSONArray("posts");

            Log.i("mComments", messages.toString());

            for (int i = 0; i < messages.length(); i++) {
                // Each of the nine keys below must be present, because getString throws on the
                // first missing one and ends the loop.
                JSONObject t = messages.getJSONObject(i);

                String username = t.getString("username");
                String dated = t.getString("dated");
                String profile_pic_s = t.getString("profile_pic_s");
                String user_id = t.getString("userid");
                String message_url = t.getString("message_url");
                String text_message = t.getString("text_message");
                String from_user_id = t.getString("from_userid");
                String to_user_id = t.getString("to_userid");
                String message_id = t.getString("message_id");


                //hashmap to allocate chats to a single view
                HashMap<String, String> people = new HashMap<String, String>();

                // These keys match the from-array given to MessageAdapter in showMessages.
                people.put("message_id", message_id);
                people.put("dated", dated);
                people.put("username", username);
                people.put("profile_pic_s", profile_pic_s);
                people.put("userid", user_id);
                people.put("message_url", message_url);
                people.put("text_message", text_message);
                people.put("from_userid", from_user_id);
                people.put("to_userid", to_user_id);

                rows.add(people);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Populates listview with user timeline IM updates.
     */
    private void showMessages()
    {
        // The adapter is built once over messageItems. Later calls only notify it, since
        // onPostExecute appended to that same list.
        if(messageAdapter==null)
        {
            messageAdapter = new MessageAdapter(
                    getActivity(), messageItems,
                    R.layout.message_single,
                    new String[] {"text_message", "username", "userid", "to_userid", "from_userid", "message_id",
                            "profile_pic_s", "message_url", "dated"},
                    new int[] {R.id.messagePpic, R.id.message, R.id.messageDate, R.id.usernameMsg,
                            R.id.voiceMsg});

            setListAdapter(messageAdapter);
        }
        else
        {
            messageAdapter.notifyDataSetChanged();
        }

        messageList = getListView();
        // Each call sets a new scroll listener, which replaces the previous one. Its page argument
        // is not used; the task reads the fragment's own page field.
        messageList.setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                new LoadMessagesTask().execute();
            }
        });
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.message, container, false);

        // The ListFragment shows this view while the list is empty. Each load of the current
        // generation sets its text to msg_land.
        emptyText = (TextView) v.findViewById(android.R.id.empty);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshMsg);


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
    public void onResume() {
        super.onResume();
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // The overlay is looked up in the activity's view hierarchy, not in this fragment's.
            // If this throws, the exception is printed and the first load below still starts.
            overlay = requireActivity().findViewById(R.id.overlay_msg);

            if (consumeFirstRunOverlay()) {

                overlay.setVisibility(View.INVISIBLE);

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Starts the first page load. Its onPostExecute builds the adapter.
        new LoadMessagesTask().execute();
    }

    /**
     * Loads one page. Rows collected in the background are only shown if no refresh happened since
     * the task was created.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Snapshot of refreshes, taken on the UI thread when the task is created. Example: a task
         * made at refreshes 0 that is still running when a refresh bumps the count to 1 leaves
         * page at 1 and discards its rows.
         */
        final int generation = refreshes;
        // This page's rows, collected off the UI thread and appended to messageItems in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        @Override
        protected Boolean doInBackground(Void... params) {

            // Retrieves user timeline IM updates from server.
            loadMessages(rows);
            // page is advanced whatever the reply, and onPostExecute undoes this on failure.
            // Example: page 1 with a "0" reply goes to 2 and then back to 1.
            synchronized (MessageFragment.this) { if (generation == refreshes) page++; }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the generation check, so a dropped load still closes
            // its dialog.
            progressDialog.dismiss();
            if (generation != refreshes) return; // a refresh started after this load
            emptyText.setText(R.string.msg_land);
            // Only null or "0" (in any case) counts as a failure. Any other status, such as "1",
            // appends the rows.
            if (successStatus == null || successStatus.equalsIgnoreCase("0")) {
                // nothing was loaded, so step back to the previous page
                page--;

            } else {
                messageItems.addAll(rows);
                showMessages();

                refreshLayout.setRefreshing(false);

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Builds a new spinner dialog for this run into the shared field that onPostExecute
            // dismisses.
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
