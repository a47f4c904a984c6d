/*
 * Shows one conversation as a list, fetching it page by page from a web service on an AsyncTask
 * and appending each page's rows to a list that backs the adapter. The page counter and a refresh
 * counter are shared between the UI thread and the background task; every swipe refresh or new
 * intent clears the list, resets the page to 1 and bumps the counter, so loads begun earlier are
 * discarded when they finish. Scrolling to the end asks for the next page, and the adapter's
 * player is paused or released as the activity stops or leaves.
 */
package com.pelderio.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MessageConversationAdapter;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.EndlessScrollListener;
import com.pelderio.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageConversationActivity extends ListActivity {
	LinearLayout submitLayover;
	/**
	 * fromUserId, toUserId and emailId come from the intent via readConversation; userId is set
	 * only by loadMessages, from the session's "userid" detail.
	 */
	String fromUserId, toUserId, emailId, userId;
	JSONObject messageJson;
	SessionManager session;
	/**
	 * Written by loadMessages on the background thread and read by onPostExecute on the UI thread.
	 */
	private String successFlag = null;
	/**
	 * Next page to request; each load in the current generation raises it by one, and a failed
	 * load lowers it back.
	 */
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	private JSONArray posts = null;
	JsonHttpClient parser = null;
	ListView listView;
	MessageConversationAdapter adapter = null;
	SwipeRefreshLayout swipeRefresh;

	/**
	 * Backing list for the adapter; it is cleared and appended to only on the UI thread.
	 */
	private ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
	private class LoadConversationTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Captured when the task is created, so it records which refresh it belongs to.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to messages in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		@Override
		protected Boolean doInBackground(Void... arg0) {
			loadMessages(rows);
			// Synchronized with the reset in refresh and onNewIntent, so a stale load cannot raise
			// the page that was just reset to 1.
			synchronized (MessageConversationActivity.this) { if (generation == refreshes) page++; }
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (generation != refreshes) return; // a refresh started after this load
			// Undoes the increment: page 2 is fetched, page becomes 3, the reply is "0", so page
			// returns to 2 and the next scroll asks for page 2 again.
			if (successFlag == null || successFlag.equalsIgnoreCase("0")) {
				page--;
			} else {
				messages.addAll(rows);
				populateList();
				swipeRefresh.setRefreshing(false);
			}
		}
	}
	/**
	 * The spinner is turned off right after the load is started rather than when it finishes.
	 */
	private void refresh() {
		messages.clear();
		// The adapter is only built by the first page that brought messages.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		synchronized (this) { refreshes++; page = 1; }
		Log.i("onRefresh", page+"");
		try {
			new LoadConversationTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		swipeRefresh.setRefreshing(false);
	}
	// MESSAGES
	private void loadMessages(ArrayList<HashMap<String, String>> rows) {
		parser = new JsonHttpClient();
		session = new SessionManager(this);
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();
		userId = user.get("userid");
		List<org.apache.http.NameValuePair> params = new ArrayList<org.apache.http.NameValuePair>();
		// The service's "userid" parameter is the conversation's from-user, not the signed-in
		// userId.
		params.add(new org.apache.http.message.BasicNameValuePair("userid", fromUserId));
		params.add(new org.apache.http.message.BasicNameValuePair("page", page+""));
		params.add(new org.apache.http.message.BasicNameValuePair("touserid", toUserId));
		params.add(new org.apache.http.message.BasicNameValuePair("emailid", emailId));
		JSONObject json = parser.makeHttpRequest("https://messaging.example/webserviceAndroid/MessageConversation", "POST", params);
		// A reply without a readable success field counts as "0", so the page is asked again.
		successFlag = "0";
		try {
			successFlag = json.getString("success");
			// If "posts" is missing, successFlag already holds the server's value while rows stays
			// empty.
			posts = json.getJSONArray("posts");
			Log.i("mComments", posts.toString());
			for (int i = 0; i < posts.length(); i++) {
				JSONObject c = posts.getJSONObject(i);
				// getString throws on any missing field, which ends the loop; rows keeps the posts
				// read before it.
				String username = c.getString("username");
				String dated = c.getString("dated");
				String profilePpic_s = c.getString("profile_pic_s");
				String userid = c.getString("userid");
				String messageUrl = c.getString("message_url");
				String textMessage = c.getString("text_message");
				String fromUserid = c.getString("from_userid");
				String toUserid = c.getString("to_userid");
				String statusFlag = c.getString("statusflag");
				String isSms = c.getString("is_sms");
				String contactNo = c.getString("contact_no");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("dated", dated);
				map.put("username", username);
				map.put("profile_pic_s", profilePpic_s);
				map.put("userid", userid);
				map.put("message_url", messageUrl);
				map.put("text_message", textMessage);
				map.put("from_userid", fromUserid);
				map.put("to_userid", toUserid);
				map.put("statusflag", statusFlag);
				map.put("is_sms",isSms);
				map.put("contact_no", contactNo);
				// pending messages are only shown to their sender
				if(userId.equals(fromUserid) || !statusFlag.equals("P")) {
					rows.add(map);
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the adapter only on the first call; later calls only notify it of the new rows.
	 */
	private void populateList() {
		// list adapter
		if (adapter == null) {
			adapter = new MessageConversationAdapter(MessageConversationActivity.this, messages,
					R.layout.message_single, new String[] { "text_message", "username", "userid",
					"to_userid", "from_userid", "profile_pic_s", "message_url","statusflag", "dated", "is_sms" ,
					"contact_no" },
					new int[] { R.id.messagePpic, R.id.message, R.id.messageDate, R.id.usernameMsg, 
							R.id.seekBar1, R.id.mediaTime, R.id.voiceMsg , R.id.contactNo });
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		// LISTENER
		listView = getListView();
		// A new EndlessScrollListener instance replaces the previous one on each call.
		listView.setOnScrollListener(new EndlessScrollListener() {
			
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// The callback's page argument is ignored; the task requests the activity's page
				// field.
				new LoadConversationTask().execute();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Releases the adapter's player once the activity starts leaving.
		if(adapter != null) adapter.releasePlayer();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_message);
		ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		// The title is wrapped in an HTML font tag to draw it in white.
		getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name) + "</font>"));
		bar.setDisplayHomeAsUpEnabled(true);
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshReplyMsg);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(true);
				refresh();
			}
		});
		// The ids must be read here, before onResume starts the first load that sends them.
		readConversation();
	}

	/** Reads the conversation to show from the intent: a push's "message" or the list's extras. */
	private void readConversation() {
		Bundle bundle = getIntent().getExtras();
		// A push carries a JSON "message" with fromuserid, touserid and username; the last goes
		// into emailId.
		String pushReceivedMessage = bundle.getString("message");
		if (pushReceivedMessage != null) {
			try {
				messageJson = new JSONObject(pushReceivedMessage);
				fromUserId = messageJson.getString("fromuserid");
				toUserId = messageJson.getString("touserid");
				emailId = messageJson.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			bundle = this.getIntent().getExtras();
			toUserId = bundle.getString("to_userid");
			Log.i("touserid of MCA", toUserId);
			fromUserId = bundle.getString("from_userid");
			Log.i("fromuserid of MCA", fromUserId);
			emailId = bundle.getString("username");
			if (emailId != null) {
				Log.i("emailId of MCA", emailId);
			}
		}
		submitLayover = (LinearLayout) findViewById(R.id.submit_layover);
		// A to-user id of "0" hides the reply bar.
		if(toUserId.equals("0")) {
			submitLayover.setVisibility(View.GONE);
		} else {
			submitLayover.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter != null) adapter.releasePlayer();
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@SuppressLint("LongLogTag")
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Log.i("MessageConversationActivity", "onNewIntent()");
		// a push for another conversation reaches the open thread: onResume loads that conversation
		setIntent(newIntent);
		readConversation();
		messages.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// A load of the previous conversation still running now belongs to an old generation, so
		// its result is dropped.
		synchronized (this) { refreshes++; page = 1; }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and requests the current page; after onNewIntent or a fresh start
		// that is page 1.
		new LoadConversationTask().execute();

	}

	@Override
	public void onStart() {
		super.onStart();
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Pauses rather than releases, so playback can continue when the activity returns.
		if(adapter != null) adapter.pausePlayer();
	}

	/**
	 * Orders the ids so that from_userid is the signed-in user: with fromUserId "7", toUserId "3"
	 * and userId "3", the extras carry from "3" and to "7".
	 */
	public void replyMsg(View v) {
		Intent intent = new Intent(this, ReplyMessageActivity.class);
		Bundle extras = new Bundle();
		if (userId.equals(fromUserId)) {
			extras.putString("from_userid", fromUserId);
			extras.putString("to_userid", toUserId);
		} else {
			extras.putString("from_userid", toUserId);
			extras.putString("to_userid", fromUserId);
		}
		intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// This thread is closed; the reply screen takes its place.
		finish();
	}
}
