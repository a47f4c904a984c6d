/*
 * Lists the voice and text comments of one item, named by the article_id and itemtype extras, in
 * pages fetched from a web service. Each LoadCommentsTask fetches page number page in loadComments
 * on a background thread into its own rows list and advances page there. Its onPostExecute appends
 * the rows to commentList and builds or notifies the VoiceCommentsAdapter; a null or "0" reply
 * steps page back. The refreshes counter, read and written under the activity's lock, lets a swipe
 * refresh restart at page 1 while discarding loads begun earlier. Loads start from onResume, from
 * the swipe, and from the endless scroll listener that setupAdapter installs.
 */
package com.pelderio.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.AddVoiceComment;
import com.pelderio.main.EndlessScrollListener;
import com.pelderio.main.R;

import app.adapter.VoiceCommentsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicecommentsActivity extends ListActivity {

	private ProgressDialog progressDialog;
 	ListView listView;
	VoiceCommentsAdapter adapter;
	/**
	 * The next page to request. A current task increments it after fetching, and a null or "0"
	 * reply decrements it, so a failed page is asked for again: page 2 fetched makes it 3, a "0"
	 * reply brings it back to 2.
	 */
	private int page = 1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	private String articleId;
	private String itemType;
	private String commentItemType; // CP for photos, CS for statuses
	String isNameFilled;
	private JSONArray posts = null;
	private boolean showCancelableDialog = false;
	JsonHttpClient httpClient = new JsonHttpClient();
	/**
	 * Written by loadComments on the background thread and read by onPostExecute on the UI thread.
	 */
	private String successStatus=null;
	/**
	 * The adapter's backing list; refreshComments clears it, and only onPostExecute on the UI
	 * thread adds to it.
	 */
	private ArrayList<HashMap<String, String>> commentList = new ArrayList<HashMap<String, String>>();
	
	SessionManager sessionManager;
	private TextView emptyView;
	
	SwipeRefreshLayout swipeRefresh;
	
	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      setContentView(R.layout.voicecomments_main);         
	      emptyView 	= (TextView) findViewById(android.R.id.empty);
	      
	      swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshVC);
	      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	swipeRefresh.setRefreshing(true);

	            	refreshComments();
	            }
	        });
	}

	
	/**
	 * Clears the list and notifies the adapter so old rows vanish at once, bumps refreshes and
	 * resets page under the lock doInBackground uses, then starts a new load. The spinner is
	 * switched off right after the load starts, not when it ends.
	 */
	private void refreshComments(){
		
         commentList.clear();
         if (adapter != null) {
        	 adapter.notifyDataSetChanged();
         }
         // For example, a task created while refreshes was 3 and finishing after this makes it 4
         // neither advances page nor touches the list.
         synchronized (this) { refreshes++; page=1; }
         Log.i("onRefresh",page+"");
         try 
		 {
        	  new LoadCommentsTask().execute();
			
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
         
        swipeRefresh.setRefreshing(false);
		
	}
	
	@Override
	 public void onResume() {
	  super.onResume();
	  
	  // Runs on every return to the foreground, including the first start after onCreate, and
	  // appends the next page.
	  new LoadCommentsTask().execute();
	   
	 }
	
	 	
	@Override
	 public void onStart() {
	  super.onStart();
	  
	  // initial the list view first single selection
	  getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    }
	
	
	 @Override
	 public void onStop() {
	  super.onStop();
	  // The adapter is null until the first successful page. onStop pauses the clip, which plays
	  // on from a tap after the return; onBackPressed and onDestroy release it.
	  if (adapter != null) {
		  adapter.pausePlayer();	
	    }
	 
	 }
	 
	 @Override
		public void onBackPressed() {
		  super.onBackPressed();
		  // The player is released after the superclass call, while the adapter is still
		  // referenced.
		  if (adapter != null) {
			  adapter.releasePlayer();	
		    }
		 }

	
	@Override
	public void onDestroy() 
	{ 
		
		super.onDestroy(); // Always call the superclass
		 if (adapter != null) {
			  adapter.releasePlayer();	
		    }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
 
    @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         // Inflate the menu; this adds items to the action bar if it is present.
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.menu_info, menu);
         
        return super.onCreateOptionsMenu(menu);
	 }
	    
	 @Override
	     public boolean onOptionsItemSelected(MenuItem item) {
	         // Handle item selection
	         switch (item.getItemId()) {
	             case R.id.infomessage:
	                 
	                 AlertDialog alertDialog =  new AlertDialog.Builder(this)
	                 .setTitle("Comments Info")
	                 .setMessage("You can post your reply in voice or text to any specific comment or to the topic. You can delete it later if you want.")
	                 .setIcon(R.drawable.info)
	                 .show();
	                 // The message view can be looked up only after show(), so its text size is
	                 // set here.
	                 TextView AlertBoxMsg = (TextView) alertDialog.findViewById(android.R.id.message);        
	                 AlertBoxMsg.setTextSize(14); // Customizing the Text View  
	                 break;

	         }
	         return super.onOptionsItemSelected(item);
	    }
	 

	public class LoadCommentsTask extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Captured when the task object is created on the UI thread, not when it runs.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to commentList in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		@Override
		protected Boolean doInBackground(Void... params) {
			 
			loadComments(rows);
			
			// The same lock as refreshComments, so a reset to page 1 cannot interleave with this
			// increment.
			synchronized (VoicecommentsActivity.this) { if (generation == refreshes) page++; }
			
			return null;
		}
	
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			progressDialog = new ProgressDialog(VoicecommentsActivity.this);
			progressDialog.setMessage("Loading Comments...");  
			progressDialog.setIndeterminate(false);
			
			if(showCancelableDialog)
			{
			progressDialog.setCancelable(true);
			showCancelableDialog=false;
			}
			else {
				progressDialog.setCancelable(false);
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Placed after dismiss, so the dialog is dismissed even for a stale task.
			if (generation != refreshes) return; // a refresh started after this load
			emptyView.setText(R.string.comment_land);
			// A null or "0" status undoes the step doInBackground made to page; otherwise the rows
			// are shown.
			if (successStatus == null || successStatus.equalsIgnoreCase("0"))
				page--;
			else {
				// Shows the whole commentList, this page's rows included.
				commentList.addAll(rows);
				setupAdapter();
				swipeRefresh.setRefreshing(false);
			}
		}
	}
	
	/**
	 * Blocking fetch of one page, run from doInBackground. It reads article_id and itemtype from
	 * the extras on every call, so both must be present, and posts page, content_id and itemType.
	 * Each post becomes a map of its string fields plus commentItemType, added to rows.
	 */
	public void loadComments(ArrayList<HashMap<String, String>> rows) {
		
		sessionManager = new SessionManager(this);
		sessionManager.checkLogin();
 
		Intent myIntent = getIntent(); // gets the previously created intent
		articleId = myIntent.getExtras().getString("article_id");
		
		itemType = myIntent.getExtras().getString("itemtype");
	    
		// "P" gives CP; any other item type gives CS.
		if(itemType.equals("P")) //CP (Comments-Photos/P) CS(Comments-Statuses/S)
 			commentItemType="CP";
 		else
 			commentItemType="CS";
		
		HashMap<String, String> user = sessionManager.getUserDetails();
	    /**
	     * Get username
	       **/
	     String currentUserName = user.get("name"); 
	     String currentUserId=user.get("userid");
	     
	     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("page", page+""));
			nameValuePairs.add(new BasicNameValuePair("content_id", articleId));
			nameValuePairs.add(new BasicNameValuePair("itemType", itemType));
			
			Log.d("current_userid!", currentUserId);
			String urlGlobal="https://app.example/webserviceAndroid/voicecomments";
	    	JSONObject json = httpClient.makeHttpRequest(urlGlobal, "POST", nameValuePairs);
	    	
	    	// A reply without a readable success field counts as "0", so the page is asked again.
	    	successStatus = "0";
	    	try 
	    	{
	    		// success is stored before posts is parsed, so if a later field throws, the rows
	    		// built so far are kept and still shown when success is not "0".
	    		successStatus = json.getString("success");
	    		        		
	    		posts = json.getJSONArray("posts");  	
	    		      		
	    		// Every field is read with getString, so one missing field stops the loop and
	    		// drops that post and all after it.
	    		for(int i = 0; i < posts.length(); i++)
	    		{        		
	    			JSONObject activity=posts.getJSONObject(i);
	
	    			String articleId		= activity.getString("content_id");
	    			String commentedId		= activity.getString("comment_id");
	    			String userId			= activity.getString("userid");
	    			String userName			= activity.getString("username");
	    			String commentType		= activity.getString("voiceortext");
	    			String replyingTo		= activity.getString("parentid");
	    			String nested			= activity.getString("nested");
	    		    String commentUrl		= activity.getString("comment_url");
	    			String Text				= activity.getString("text");
	    			String dated			= activity.getString("dated");
	    			String profilePicThumb = activity.getString("profile_pic_s");
	    			String hierrarchy = activity.getString("hierrarchy");
	    			String depth= activity.getString("depth");
	    					  
	    			String isDeleted			= activity.getString("isdeleted");		
	    			
	    			String likes			= activity.getString("likes");
	    			String dislikes			= activity.getString("dislikes");
	    			String offensive		= activity.getString("offensive");
	    			
	    			String pageMap			= activity.getString("page_map");
	    			String pageLink			= activity.getString("page_link");
	    			
	    			String contentType		= activity.getString("item_type");
	    			
	    			HashMap<String,String> map = new HashMap<String, String>();
	    			map.put("dated", dated);
	    			map.put("username",userName);
	    			map.put("profile_pic_s",profilePicThumb);
	    			map.put("userid", userId);
	    			
	    			map.put("text", Text);
	    			
	    			map.put("comment_url", commentUrl);
	    			map.put("depth", depth);
	    			map.put("nested", nested);
	    			map.put("hierrarchy", hierrarchy);
	    			map.put("isdeleted", isDeleted);
	    			map.put("voiceortext", commentType);
	    			map.put("parentid", replyingTo);
	    			map.put("page_map", pageMap);
	    			map.put("page_link", pageLink);
	    			map.put("item_type", contentType);

	    			map.put("likes", likes);
	    			map.put("dislikes", dislikes);
	    			map.put("offensive", offensive);
	    			
	    			// Each row carries the CP/CS code so the adapter can tell photo comments from
	    			// status comments.
	    			map.put("commentItemType", commentItemType);
	    			map.put("content_id",articleId);
	    			map.put("comment_id",commentedId);
	    			
	    			rows.add(map);       		
	    		}
	    	} 
	    	catch (JSONException e) 
	    	{
	    		e.printStackTrace();
	    	}		
	}
	private void setupAdapter() {
		
		// Built once around commentList; later pages only tell it the data changed, so the list
		// keeps its scroll position.
		if (adapter == null) {
		// The keys name the map entries built in loadComments; the adapter reads commentList
		// directly, so appended rows need no new adapter.
		adapter = new VoiceCommentsAdapter(
				this,commentList,R.layout.voicecomments_single,new String[] {"text","comment_url","voiceortext","parentid","item_type","username","likes","dislikes","isdeleted","page_map","page_link","offensive","profile_pic_s","commentItemType","nested","hierrarchy","dated","userid","content_id","comment_id","depth"},new int[] { R.id.username,R.id.commentedDate,R.id.commentText,R.id.voicecommentedPic,R.id.likeComment,R.id.dislikeComment,R.id.offensiveComment,R.id.deleteComment });
		
		
		this.setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		listView = getListView();
		// A fresh listener replaces the old one after each successful page; onLoadMore ignores its
		// page number and the task uses the page field.
		listView.setOnScrollListener(new EndlessScrollListener() {
			
			@Override
			public void onLoadMore(int pageNumber, int totalItemsCount) {
				
				new LoadCommentsTask().execute();
			}
		});

	}
	
	/**
	 * sessionManager, articleId and itemType are set only by loadComments, so they stay null until
	 * the first load's background work has run. IsNameFilled "n" shows a toast instead of opening
	 * the compose screen.
	 */
	public void addVoiceComment(View view) {
		
		HashMap<String, String> prefValue = sessionManager.getUserDetails();
	    		 
		isNameFilled = prefValue.get("IsNameFilled");
	    Log.i("value of isName", isNameFilled);
	          	      
	    if (isNameFilled.equals("n")) {
	             				
	    	Toast.makeText(VoicecommentsActivity.this,R.string.comment_default, Toast.LENGTH_LONG).show();
			}
		else {
				Intent intent = new Intent(VoicecommentsActivity.this, AddVoiceComment.class);
				
				Bundle bundle = new Bundle();
	          	bundle.putString("article_id", articleId);
	          	bundle.putString("itemtype", itemType);
	    		// "defaultcomment" is passed as buttonval to AddVoiceComment.
	    		bundle.putString("buttonval", "defaultcomment");
	          	intent.putExtras(bundle);
	          	        
	          	startActivity(intent);
		}
	  

	}
}
