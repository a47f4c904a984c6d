/*
 * Shows the most-followed users as a paged list that grows as the user scrolls. A
 * LoadFollowersTask fetches the current page in the background into its own row list and advances
 * page. Then, on the UI thread, it either steps page back when the status is "0" or null, or
 * appends the rows to followerItems and builds or notifies the adapter. onStart starts the first
 * load. Further pages come from the endless scroll listener that showFollowers installs. There is
 * no refresh and no generation check, so every finished task's rows are appended.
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

import app.adapter.MostFollowedAdapter;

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

public class MostFollowedFragment extends ListFragment {

    /**
     * The next page to request. Every task increments it in the background, and onPostExecute
     * decrements it when a load fails.
     */
    private int page = 1;
    private ProgressDialog progressDialog;
    private JSONArray followerArray=null;
    /**
     * Holds the status of the latest reply. loadFollowers sets it, and onPostExecute reads it.
     */
    private String successStatus = null;

    //adapter object
    MostFollowedAdapter followAdapter = null;

    private TextView emptyText;

    /**
     * The list the adapter is built over; onPostExecute only appends to it.
     */
    private ArrayList<HashMap<String, String>> followerItems = new ArrayList<HashMap<String, String>>();

    /**
     * The adapter is built once over followerItems, and later calls only notify it. Each call also
     * installs a new scroll listener, which replaces the previous one.
     */
    private void showFollowers()
    {
        if(followAdapter==null)
        {
            followAdapter = new MostFollowedAdapter(
                    getActivity(), followerItems,
                    R.layout.most_followed,
                    new String[] {"voice_intro","name","username", "profile_pic_s", "dated", "user_id", "userid", "mostcount", },

                    new int[] {R.id.namePeople,R.id.dateJoinedPeople, R.id.usernamePeople, R.id.profPicPeople,
                            R.id.ButtonTestPlayPause, R.id.SeekBarTestPlay, R.id.mediaTime, R.id.mostFollowersCount });

            setListAdapter(followAdapter);
        }
        else
        {
            followAdapter.notifyDataSetChanged();
        }

        ListView shootList = getListView();
        shootList.setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's page argument is not used; the task requests the fragment's page
                // field.
                new LoadFollowersTask().execute();
            }
        });
        shootList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {

            }
        });

    }

    /**
     * Retrieves most followers from server.
     */
    public void loadFollowers(ArrayList<HashMap<String, String>> rows) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(
                "page", page+""));


        JsonHttpClient json = new JsonHttpClient();

        // The page number is passed straight to the client here.
        JSONObject response = json.getJsonForPage("https://service.example/webserviceAndroid/MostFollowed", page);

        Log.i("url for most followed!", "https://service.example/webserviceAndroid/MostFollowed");

        // A reply without a readable success field counts as "0", so the page is asked again.
        successStatus = "0";
        try {

            // The status is read before "posts", so a reply with a status but no posts array keeps
            // that status and adds zero rows.
            successStatus = response.getString("success");
            followerArray = response.getJSONArray("posts");
            Log.i("mComments most followed", followerArray.toString());

            for (int i = 0; i < followerArray.length(); i++) {
                // All thirteen keys below are required. The first missing one throws, which ends
                // the loop, and earlier rows stay in rows.
                JSONObject t = followerArray.getJSONObject(i);

                String username = t.getString("username");
                String dated = t.getString("dated");
                String profile_pic_s = t.getString("profile_pic_s");
                String user_id = t.getString("user_id");
                String intro = t.getString("intro");
                String dob = t.getString("dob");
                String sex = t.getString("sex");
                String city = t.getString("city");
                String country = t.getString("country");
                String voice_intro = t.getString("voice_intro");
                String userName = t.getString("name");
                // The reply carries both "user_id" and "userid"; each is stored under its own key.
                String userId = t.getString("userid");
                String mostCount = t.getString("mostcount");

                //hashmap holding a single user row
                HashMap<String, String> people = new HashMap<String, String>();


                people.put("dated", dated);
                people.put("username", username);
                people.put("profile_pic_s", profile_pic_s);
                people.put("user_id", user_id);
                people.put("intro", intro);
                people.put("dob", dob);
                people.put("sex", sex);
                people.put("city", city);
                people.put("country", country);
                people.put("voice_intro", voice_intro);
                people.put("name", userName);
                people.put("userid", userId);
                people.put("mostcount", mostCount);

                rows.add(people);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.following, container, false);

        emptyText = (TextView) v.findViewById(android.R.id.empty);
        // The ListFragment shows this text while followerItems is empty.
        emptyText.setText("Loading...");
        return v;

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment starts again, so each start requests one more page.
        // Example: after page 1 has loaded, page is 2, and a stop and start appends page 2.
        new LoadFollowersTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }


    /**
     * Loads one page and, on success, appends it to the list.
     */
    public class LoadFollowersTask extends AsyncTask<Void, Void, Boolean> {
        // This page's rows, collected off the UI thread and added to followerItems in onPostExecute.
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        @Override
        protected Boolean doInBackground(Void... params) {

            // Retrieves the most followed users from server.
            loadFollowers(rows);
            // page is advanced whatever the reply, and onPostExecute undoes this on failure.
            // Example: 3 with a "0" reply goes to 4 and then back to 3.
            page++;
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Only null or "0" (in any case) counts as a failure. Any other status appends the
            // rows.
            if (successStatus == null || successStatus.equalsIgnoreCase("0")) {
                // nothing was loaded, so step back to the previous page
                page--;

            } else {
                // Exceptions from appending or from the adapter are printed and do not end the
                // task.
                try {

                    followerItems.addAll(rows);
                    showFollowers();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Builds a new non-cancelable spinner dialog into the shared field that onPostExecute
            // dismisses.
            progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);

            progressDialog.setCancelable(false);


        }

    }
}
