/*
 * Shows a paged public feed of shoots to visitors with no stored user id, and sends a stored user
 * to a server login check that then opens the next screen. Each page is loaded by LoadShootsTask:
 * fetchShoots fills that task's own row list off the UI thread, onPostExecute appends the rows to
 * the shared shoots list, and populateList builds or refreshes the adapter and sets an
 * endless-scroll listener that starts the next load. The fields page and refreshes are shared by
 * all tasks. refreshShoots clears the feed, raises refreshes and resets page to 1, so results from
 * loads started earlier are ignored. The adapter's media player is paused on stop and stopped on
 * back or destroy.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ShootAdapter3;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicHomeActivity extends ListActivity {
	
	private ProgressDialog progressDialog;
	/**
	 * Number of the next page to request, starting at 1; raised after each current load and
	 * lowered again when the server answers "0".
	 */
	private int page=1;
	// Counts the refreshes; a load started before the latest one is dropped.
	private int refreshes;
	private JSONArray posts = null;
	/**
	 * success is written by fetchShoots on the worker thread and read in onPostExecute; userState
	 * is written by CheckLoginTask and read in its onPostExecute.
	 */
	private String success=null, userState;
	private JsonHttpClient requestClient=null;
	private JSONObject response=null;
	ShootAdapter3 adapter = null;
	ListView listView;
	SwipeRefreshLayout refreshLayout;
    /**
     * Set by refreshShoots so that only the dialog of the load that follows a pull-to-refresh can
     * be cancelled; onPreExecute clears it again.
     */
    private boolean cancelable=false;
    private ImageButton loginButton, registerButton;
    
	/**
	 * Read from the session in onCreate; a null value means nobody is signed in, and onResume
	 * branches on it.
	 */
	String userId;
	SessionManager sessionManager;
	/**
	 * Used only by CheckLoginTask; page loads create their own client in fetchShoots.
	 */
	JsonHttpClient httpClient = new JsonHttpClient();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.followers);


ColorDrawable colorActionBar = new ColorDrawable(Color.parseColor("#EE5521"));
		
		getActionBar().setBackgroundDrawable(colorActionBar);
	
		getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name) + "</font>"));
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false); 
        actionBar.setCustomView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.action_bar_edit_mode, null));  
        actionBar.setDisplayShowCustomEnabled(true);
        
        registerButton = (ImageButton) findViewById(R.id.action_bar_buton_register);
       loginButton = (ImageButton) findViewById(R.id.action_bar_button_login);
       
       
       loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PublicHomeActivity.this, Login.class);
                startActivity(i);
			}
		});
       
       registerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PublicHomeActivity.this, Register.class);
                startActivity(i);
			}
		});
        
     // Session class instance
        sessionManager = new SessionManager(getApplicationContext());
     	// The session is read only here, so a login made on another screen is seen only if this
     	// activity is created again.
     	HashMap<String, String> user = sessionManager.getUserDetails();
     	userId = user.get("userid");
		
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.pullToRefreshFollow);
		// A pull restarts the feed from page 1 through refreshShoots.
		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshLayout.setRefreshing(true);
						refreshShoots();
					}}
				);
		
}
	
	   @Override
		public void onResume(){
			super.onResume();
			
			// This runs on every resume, so returning to the screen either repeats the login check
			// or starts one more page load on top of the rows already shown.
			if(this.userId != null)
		    {
		    	// CheckLoginTask writes userState and then chooses the next screen in onPostExecute.
		    	  new CheckLoginTask().execute();
		    }else 
			new LoadShootsTask().execute();
			
		}
	
	/**
	 * All rows shown so far; the adapter is built over this list, rows are appended only in
	 * onPostExecute, and refreshShoots empties it.
	 */
	private ArrayList<HashMap<String, String>> shoots = new ArrayList<HashMap<String, String>>();
	
	private class LoadShootsTask extends AsyncTask<Void, Void, Boolean> 
	{
		/**
		 * Captured when the task object is built on the UI thread, before execute. Example: a load
		 * created at refreshes 0 is still running when a pull sets refreshes to 1, so it neither
		 * raises page nor adds its rows.
		 */
		final int generation = refreshes;
		// This page's rows, collected off the UI thread and appended to shoots in onPostExecute.
		private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(PublicHomeActivity.this,R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            if(cancelable){    	
                progressDialog.setCancelable(true);
                cancelable=false;
                }
                else{
        	         progressDialog.setCancelable(false);
                 }
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			fetchShoots(rows);
			// Checked under the same lock that refreshShoots holds when it resets page, so a stale
			// load cannot raise page after the reset to 1.
			synchronized (PublicHomeActivity.this) { if (generation == refreshes) page++; }
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean next)
		{
			super.onPostExecute(next);
			progressDialog.dismiss();
			// The dialog is dismissed before this check, so a stale load still closes its own
			// dialog.
			if (generation != refreshes) return; // a refresh started after this load
			if(success.equalsIgnoreCase("0"))
			{
				// Undoes the raise made in doInBackground. Example: page 3 is requested, page
				// becomes 4, the server answers "0", and page goes back to 3 so the next scroll
				// asks for page 3 again.
				page--;
			}
			else
			{
				// Reached for "1" and any other value the server sends.
				shoots.addAll(rows);
				populateList();
				refreshLayout.setRefreshing(false);
			}
		}
	}
	
	private void fetchShoots(ArrayList<HashMap<String, String>> rows)
	{
		requestClient = new JsonHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// page is read here on the worker thread, before doInBackground raises it.
		params.add(new BasicNameValuePair("page", page+""));
		
		response = requestClient.makeHttpRequest("https://photoshare.example/webserviceAndroid/PreviewShoot", "GET", params);
		
		// A reply without a readable success field counts as "0", so the same page is asked again.
		success = "0";
		try 
		{
			success = response.getString("success");
		    if(success.equals("1"))
		    {
		    	posts = response.getJSONArray("posts");
		    	// If a post lacks one of the keys, the JSONException ends the loop; rows added
		    	// before it are kept and success stays "1".
		    	for(int i=0;i<posts.length();i++)
		    	{
					JSONObject post = posts.getJSONObject(i);
					String username = post.getString("username");
					String mediaPath = post.getString("image_path");
					String views = post.getString("views");
					String tags = post.getString("tags");
					String dated = post.getString("dated");
					String userid = post.getString("userid");
					String profilepics = post.getString("profile_pic_s");
					String content_url_password = post.getString("content_url");
					String contentid = post.getString("content_id");
					String contentdesc = post.getString("content_description");
					String mediapath_m = post.getString("image_path_m");
					String likecount = post.getString("likes");
					String dislikecount = post.getString("dislikes");
					String offensivecount = post.getString("offensive");
					String favcount = post.getString("favcount");
					String commentcount = post.getString("comments");
					String reshoot = post.getString("reshoot");
					String shoot_type = post.getString("shoot_type");
					String article_path = post.getString("article_path");
					String video_path = post.getString("video_path");
					String media_type = post.getString("media_type");
					// Each row keeps the server's key names, which are the names populateList
					// passes to the adapter.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("image_path", mediaPath);
					map.put("views", views);
					map.put("tags", tags);
					map.put("dated", dated);
					map.put("username", username);
					map.put("userid", userid);
					map.put("profile_pic_s", profilepics);
					map.put("content_url", content_url_password);
					map.put("content_id", contentid);
					map.put("content_description", contentdesc);
					map.put("image_path_m", mediapath_m);
					map.put("likes", likecount);
					map.put("dislikes", dislikecount);
					map.put("offensive", offensivecount);
					map.put("favcount", favcount);
					map.put("comments", commentcount);
					map.put("reshoot", reshoot);
					map.put("shoot_type", shoot_type);
					map.put("article_path", article_path);
					map.put("video_path", video_path);
					map.put("media_type", media_type);
					
					rows.add(map);
			   }
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			// Any other failure, such as no reply, counts as "0" too, so the page is stepped back.
			success = "0";
			e.printStackTrace();
		}
		
	}
	
	
	private void populateList()
	{
		// The adapter is created once, over the shoots list, when the first page arrives; later
		// pages only notify it.
		if(this.adapter==null) {
		this.adapter = new ShootAdapter3(
				this,shoots, R.layout.shoot_single,
				new String[] { "content_url", "content_id","content_description" ,"username" ,"userid", "image_path_m", "profile_pic_s", "image_path","tags","dated","content_url","likes","dislikes","favcount","offensive","comments","reshoot","shoot_type","article_path","video_path","media_type" },
				new int[] { R.id.shootImg, R.id.shootDate,R.id.hashTag ,R.id.usernameShoot ,R.id.profPicShoot, R.id.ButtonTestPlayPause, R.id.SeekBarTestPlay, R.id.mediaTime, R.id.likeCountShoot, R.id.dislikeCountShoot,R.id.favCountShoot,R.id.offensiveCountShoot,R.id.commentShoot,R.id.reshoot,R.id.share_url }
		        );
		setListAdapter(this.adapter);
		} else{
			this.adapter.notifyDataSetChanged();
		}
		
		this.listView = getListView();
		// A new scroll listener and click listener are set on every call. onLoadMore ignores its
		// page argument because the activity's own page field decides what is requested.
		listView.setOnScrollListener(
				new EndlessScrollListener() {
					@Override
					public void onLoadMore(int page, int totalItemsCount) {
					      new LoadShootsTask().execute();	
					}}
				);	
		listView.setOnItemClickListener(new OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> parent, final View view,
			     int position, long id) {
			   
			   

			    }
		});
		
	}
	
	private void refreshShoots()
	{
		// The list is cleared on the UI thread before the counter changes, so a stale load that
		// finishes later finds a newer generation and adds nothing.
		shoots.clear();
		// The adapter is only built by the first page that brought shoots.
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}

		// Raising refreshes and resetting page together under the lock marks every running load as
		// stale.
		synchronized (this) { refreshes++; page=1; }
		Log.i("onRefresh",""+page);
		cancelable=true;
		try
		{
			new LoadShootsTask().execute();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// The spinner is stopped here right away; a successful load also stops it in
		// onPostExecute.
		refreshLayout.setRefreshing(false);
	}
	
	
	
	@Override
    public void onStart() {
        super.onStart();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
	
	

@Override
public void onDestroy()
{
	super.onDestroy();
	// The adapter is null until a page with shoots has been shown, so there is no player to stop
	// before then.
	if(adapter!=null)
	{
		adapter.stopPlayer();
	}
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
	if(adapter!=null)
	{
		adapter.stopPlayer();
	}
}

@Override
public void onStop()
{
	super.onStop();
	if(adapter!=null)
	{
		adapter.pausePlayer();
	}
}

/**
 * Posts the stored user id to the server and sets userState. "home" opens MainActivity and
 * "userdetails" opens ProfileNewMandatory, and either way this activity finishes.
 */
private class CheckLoginTask extends AsyncTask<Void, String, String> {
	 
	
	@Override
    protected String doInBackground(Void... args) {
	
    	try {
    		
    		List<NameValuePair> params = new ArrayList<NameValuePair>();

    		
    		params.add(new BasicNameValuePair("current_userid", userId));
    		
    		JSONObject json = httpClient.makeHttpRequest("https://photoshare.example/webserviceAndroid/CheckDetails", "POST", params);
    		
    		Log.i("Login attempt", json.toString());

    		// A success value of 1 means the account is complete and goes to "home". Any other
    		// value goes to "userdetails", where the profile must be filled in.
    		int success = json.getInt("success");
    		String message=json.getString("message");
    		Log.i("message", message);
           
            if (success == 1) {
            	
                Log.i("Login Successful!", json.toString());
                
                Log.i("Loggedin userid ", userId);
                
                userState="home";
                
                return json.getString("message");
            }else{
            	userState="userdetails";
            	return json.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e)
        {
        	// Errors other than JSON parsing, such as having no reply, send the user to
        	// MainActivity with a connection message.
        	userState="home";
        	return "Please connect to Internet";
        }

        // Reached after a JSONException. No toast is shown and userState keeps its earlier value;
        // while it is still null, MainActivity is opened.
        return null;
	 
	}
    
    
    @Override
    protected void onPostExecute(String message) {

        if (message != null){
           Toast.makeText(PublicHomeActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    	// The constant comes first so that a null userState falls through to MainActivity instead
    	// of throwing.
    	if("userdetails".equals(userState))
    	{
    		Intent i = new Intent(PublicHomeActivity.this, ProfileNewMandatory.class);
            startActivity(i);
            finish();
    	}else{
    		Intent i = new Intent(PublicHomeActivity.this, MainActivity.class);
            startActivity(i);
            finish();
    	}

    }

}


}
