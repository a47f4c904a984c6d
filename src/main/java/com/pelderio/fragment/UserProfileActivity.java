/*
 * Shows another user's profile and lets the current user play its voice intro, follow or unfollow,
 * open the large picture, visit the public page and report the user. onCreate binds the views,
 * reads the session's name and id, posts them with the "user_id" extra on a background thread, and
 * fills the views on the UI thread from the first entry of the reply's posts array. The follow
 * button posts to a second endpoint and flips followingStatus, which both the button label and the
 * next request's unfollow flag read; a follow that succeeds also starts NotifyFollowTask. One
 * MediaPlayer plays the intro, and a Handler callback that posts itself redraws elapsed and total
 * time once a second while it plays.
 */
package com.pelderio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.helper.ActivityHelper;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.helper.TouchImageView;
import com.pelderio.main.ImageOnlyActivity;
import com.pelderio.main.R;
import com.pelderio.main.ReportUser;

import org.apache.commons.text.StringEscapeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends Activity {
	private TextView nameView;
    private TextView cityView;
    private TextView countryView;
    private TextView introView;
    private TextView followerCountView;
    private TextView followingCountView;
    private TextView shootCountView;
    private TextView publicUrlView;
    private Button followButton;
    /**
     * Taken from the launching intent; it is sent as userid when loading, as user_following_id
     * when following, and passed to ReportUser.
     */
    private String  viewedUserId;
    private TouchImageView profilePicView;
    /**
     * Appended to siteUrl for the public link, so until the profile loads the link is siteUrl
     * alone.
     */
    private String profileUsername = "";
    
    public 	MediaPlayer mediaPlayer;
    private String  audioUrl;
    private ImageView voiceIntroButton;
    /**
     * Total clip length in milliseconds, read after prepare in the voice button's click handler
     * and formatted by updateTimeDisplay.
     */
    private  int duration;
    
    
    private TextView mediaTimeView;
    String currentUserName;
    String currentUserId;
    String isNameFilled;
    
    ImageView flagView;
    
    /**
     * Compared with currentUserId to hide the follow button and report flag on one's own profile.
     */
    String profileUserId;
    String intro;
    // Empty until the profile arrives, so a profile that could not be read still shows the screen.
    String followingStatus = "";
    
    /**
     * Left empty, it hides the voice intro button once loading ends; otherwise it is joined onto
     * imageBaseUrl to form audioUrl.
     */
    String voiceIntroPath = "";
    
    /**
     * Prefix for both the profile picture path and the voice intro path from the reply.
     */
    String imageBaseUrl = "https://files.example/";
    String profilePicLarge = "";
    private String profilePic = "";
    
    private JSONArray posts = null;
    JsonHttpClient httpClient = new JsonHttpClient();
    SessionManager sessionManager;
    
    private String siteUrl = "https://app.example/";
    
    /**
     * Runs sendFollowNotification off the UI thread with params[0] as the sender id and params[1]
     * as the receiver id; its result is not used.
     */
    private class NotifyFollowTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			
			sendFollowNotification(params[0], params[1]);
			Log.i("fromuserid",params[0]);
			Log.i("touserid",params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}


	}
    
    /**
     * Posts a form-encoded "Following" notification carrying the sender's id and name and the
     * receiver's id. The call blocks on the network, so it runs only inside NotifyFollowTask; the
     * reply is only logged and failures are printed.
     */
    private void sendFollowNotification(String fromUserId,String toUserId) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("fmuserid", fromUserId));
		nameValuePairs.add(new BasicNameValuePair("touserid", toUserId));
		nameValuePairs.add(new BasicNameValuePair("fmusername", currentUserName));
		nameValuePairs.add(new BasicNameValuePair("notifyType", "Following"));


		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://app.example/webserviceAndroid/notifyuser");
		Log.i("url","https://app.example/webserviceAndroid/notifyuser");
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		try {
			HttpResponse response = httpclient.execute(httppost);
			Log.i("RESPONSE",response.toString());
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}
     
	 /**
	  * While the player is playing, it schedules itself and updateTimeDisplay one second ahead;
	  * the chain stops the first time it finds the player paused or finished.
	  */
	 private void startTimeUpdates() 
	  {
	   	  mediaTimeView.setVisibility(View.VISIBLE);
	   	  if (mediaPlayer.isPlaying())
	   	  {
	   	    Runnable r = new Runnable() {
	   	      public void run() {
	   	    	  startTimeUpdates();
	   	    	  updateTimeDisplay();
	   	      }
	   	    };
	   	    // A Handler made with no argument binds to the calling thread's looper; here that is
	   	    // the UI thread, so the repeats touch views safely.
	   	    new Handler().postDelayed(r, 1000L);
	   	  }
	  }
	
	 /**
	  * Splits both millisecond values into hours, minutes and seconds. For example, duration 95000
	  * and position 62500 give 1 min 35 s and 1 min 2 s, shown as "01:02 / 01:35"; a 3725000 ms
	  * clip has one hour, so the h:m:s form is used.
	  */
	 private  void updateTimeDisplay() {
 
	  int currentPosition = mediaPlayer.getCurrentPosition();
	  int totalDuration=duration;
	  
	  System.out.println("duration - "+totalDuration+" current- "+currentPosition);

	  	// audio duration
		int duration_seconds = (int) ((totalDuration / 1000) % 60);
		int duration_minutes = (int) ((totalDuration / (1000 * 60)) % 60);
		int duration_hours = (int) ((totalDuration / (1000 * 60 * 60)) % 24);
		
		// audio current
		int current_seconds = (int) ((currentPosition / 1000) % 60);
		int current_minutes = (int) ((currentPosition / (1000 * 60)) % 60);
		int current_hours = (int) ((currentPosition / (1000 * 60 * 60)) % 24);
		
		if(duration_hours==0)
				mediaTimeView.setText(String.format("%02d:%02d / %02d:%02d",current_minutes,
						current_seconds,duration_minutes,duration_seconds));
		else
			mediaTimeView.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d",current_hours,current_minutes,	current_seconds,
				duration_hours,duration_minutes,duration_seconds));
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userprofile);
        new ActivityHelper(this);
        
        nameView = (TextView) findViewById(R.id.userProfilename);
        cityView = (TextView) findViewById(R.id.userProfileCity);
        countryView = (TextView) findViewById(R.id.userProfileCountry);
        introView = (TextView) findViewById(R.id.userProfileIntro);
        followerCountView = (TextView) findViewById(R.id.userProfileFollowerCount);
        followingCountView = (TextView) findViewById(R.id.userProfileFollowingCount);
        shootCountView = (TextView) findViewById(R.id.userProfileShootCount);
        
        publicUrlView=(TextView) findViewById(R.id.publicURL);
        // ORing the underline bit keeps the view's existing paint flags.
        publicUrlView.setPaintFlags(publicUrlView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                
        profilePicView=(TouchImageView) findViewById(R.id.userProfilePpic);
        followButton=(Button) findViewById(R.id.userProfileButton);
        voiceIntroButton=(ImageView) findViewById(R.id.userProfileVoiceIntro);
        
        Intent myIntent = getIntent(); // gets the previously created intent
        // The intent must carry extras with "user_id"; without extras getExtras returns null.
        viewedUserId = myIntent.getExtras().getString("user_id");
    
        sessionManager = new SessionManager(this);
		sessionManager.checkLogin();
 
		flagView = (ImageView)findViewById(R.id.flag);     
		
		// Disk caching of every form, applied below to the profile picture load.
		com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions();
		options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
		// The session map supplies "name" and "userid" for the current user.
		HashMap<String, String> user = sessionManager.getUserDetails();
		/**
		 * Get username
		 **/
		currentUserName = user.get("name");
		currentUserId=user.get("userid");
		
		Log.i("username!",currentUserName+"");
	    Log.i("userid!",viewedUserId+"");
	    Log.i("current_userid!",currentUserId+"");
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("current_userid", currentUserId));
		nameValuePairs.add(new BasicNameValuePair("userid", viewedUserId));
		nameValuePairs.add(new BasicNameValuePair("username", currentUserName));
		
		Log.d("current_userid!", currentUserId);
    	Log.d("userid!", viewedUserId);
    	Log.d("username!", currentUserName);
    	
    	String urlGlobal="https://app.example/webserviceAndroid/userprofile";
    	// The profile is fetched off the UI thread and shown on it.
    	new Thread(new Runnable() { public void run() {
    	final JSONObject json = httpClient.makeHttpRequest(urlGlobal, "POST", nameValuePairs);
    	runOnUiThread(new Runnable() { public void run() {
    	if (isDestroyed()) return; // left before the profile arrived
    		
		 try 
		 {
		    // A reply missing success, posts or any field read below throws JSONException and
		    // leaves the remaining views unset; the link and voice button code after the catch
		    // still runs.
		    String success = json.getString("success");
		           
		    	posts = json.getJSONArray("posts");  	
		    	Log.i("mComments",posts.toString());
		    	    		
		    		// Only the first entry of posts describes the profile.
		    		JSONObject activity=posts.getJSONObject(0);
		    	
		    		
		    		String userName= activity.getString("name");
		    		try {
		    			// Takes each char's low byte as ISO-8859-1 and decodes the bytes with the
		    			// platform default charset, UTF-8 on Android; for example, the two chars
		    			// "Ã©" become "é".
		    			byte[] textBytes = userName.getBytes("ISO-8859-1");
		    			userName = new String(textBytes);
		    		} catch (UnsupportedEncodingException e) {
		    			e.printStackTrace();
		    		}
		    				
		    			nameView.setText(userName);
		    			profilePic= activity.getString("profile_pic");
		    			// The large image's path is the thumbnail's with every "_200" removed,
		    			// e.g. "pics/abc_200.jpg" becomes "pics/abc.jpg".
		    			if(profilePic.contains("_200"))
		    			{
		    				profilePicLarge= profilePic.replace("_200", "");
		    				Log.i("largeImage!!",profilePicLarge);
		    			}	
		    			else
		    				profilePicLarge=profilePic;
		    			com.bumptech.glide.Glide.with(UserProfileActivity.this).load(imageBaseUrl+profilePicLarge)
							.placeholder(R.drawable.user) .apply(options).into(profilePicView);
		    			
		    			profileUserId	= activity.getString("user_id");
		    			intro			= activity.getString("intro");
		    			// The intro arrives Java-escaped and must be unescaped before it
		    			// is shown.
		    			intro			= StringEscapeUtils.unescapeJava(intro);
		    			introView.setText(intro);
		    			String city				= activity.getString("city");
		    			cityView.setText(city);
		    			String country			= activity.getString("country");
		    			countryView.setText(country);
		    			
		    			// The path is joined onto imageBaseUrl to give the stream the voice button
		    			// plays.
		    			voiceIntroPath= activity.getString("voice_intro");
		    			if(voiceIntroPath!=null)
		    				audioUrl = imageBaseUrl+voiceIntroPath;
		    			Log.i("audioUrl",audioUrl); 
		    			
		    			String followerCount	= activity.getString("followercount");
		    			followerCountView.setText(followerCount);
		    			String followingCount	= activity.getString("followingcount");
		    			followingCountView.setText(followingCount);
		    			String shootCount		= activity.getString("shootcount");
		    			shootCountView.setText(shootCount);
		    			profileUsername		= activity.getString("username");
		    			followingStatus= activity.getString("following_status");     		
		    			
		    			// One's own profile hides both the follow button and the report flag.
		    			if(profileUserId.equals(currentUserId)) {
		    				followButton.setVisibility(View.GONE);
		    				flagView.setVisibility(View.GONE);
		    			}
		    			else
		    				followButton.setVisibility(View.VISIBLE);
		    			
		    			if(followingStatus.equals("A"))
		    				followButton.setText("Unfollow");
		    			else
		    				followButton.setText("Follow");	
		
		    }
		 catch(JSONException e) 
		    {
		    	e.printStackTrace();
		    }

		 // Runs after the catch, so the link is set even when parsing failed, using whatever
		 // profileUsername then holds.
		 publicUrlView.setText(siteUrl+profileUsername);
		 publicUrlView.setTextColor(Color.BLUE);
		 publicUrlView.setMovementMethod(LinkMovementMethod.getInstance());
		 
		 // Because voiceIntroPath starts empty, a profile that failed to parse also hides the
		 // button.
		 if("".equals(voiceIntroPath))
			 voiceIntroButton.setVisibility(View.GONE);
		 else
			 voiceIntroButton.setVisibility(View.VISIBLE);
    	}});
    	}}).start();
		
		// Media Player stuff starts 
		mediaTimeView = (TextView) findViewById(R.id.mediaTime);
		// Hidden until playback starts; startTimeUpdates shows it.
		mediaTimeView.setVisibility(View.GONE);
		
		mediaPlayer = new MediaPlayer();
		// On completion the button goes back to the play icon; the time chain then ends at its
		// next check.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() 
  		{
  			@Override
  			public void onCompletion(MediaPlayer mp) 
  			{
  			 voiceIntroButton.setImageResource(R.drawable.play_dark);
  			
  			}
  		});
		
		 // Each tap calls setDataSource and prepare on the same player. After the first tap the
		 // player already has a source, so setDataSource throws IllegalStateException, which the
		 // second catch swallows, and the code falls through to the play/pause toggle.
		 voiceIntroButton.setOnClickListener(new OnClickListener() 
		  {
		   
		   @Override
		   public void onClick(View v) {                    
		      if(v.getId() == R.id.userProfileVoiceIntro) 
		      { 
		         try {
		        	  mediaPlayer.setDataSource(audioUrl);
		        	  mediaPlayer.prepare();  
					
		         }
				 catch (IOException e) {
					// The clip could not be loaded: the player is made ready for the next tap.
					e.printStackTrace();
					mediaPlayer.reset();
					return;
				}
				 catch (Exception e) {
					
					e.printStackTrace();
				}
		         
		       // Duration in milliseconds, shared with updateTimeDisplay through the field.
		       duration = mediaPlayer.getDuration();
		       if (!mediaPlayer.isPlaying()) {
		            mediaPlayer.start();
		            mediaTimeView.setVisibility(View.VISIBLE);
		            voiceIntroButton.setImageResource(R.drawable.pause_dark);
		          } else {
		            mediaPlayer.pause();
		            voiceIntroButton.setImageResource(R.drawable.play_dark);
		          }   	    
		       // Called after either branch; after a pause it only shows the time view and
		       // schedules nothing.
		       startTimeUpdates();   
		     } 
		   }
		 });
		    
		 mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			   @Override
			   public void onBufferingUpdate(MediaPlayer mp, int percent) {
			   }
			  });
		
		// Media Player stuff ends
		 
		 profilePicView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(UserProfileActivity.this, ImageOnlyActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String imagePath;
					// Same "_200" stripping as in the profile load, done with profilePic at tap
					// time; before the profile loads, profilePic and so imagePath are empty.
					if(profilePic.contains("_200"))
		    		{
		    			imagePath= profilePic.replace("_200", "");
		    			Log.i("largeImage!!",imagePath);
		    		}	
		    		else
		    			imagePath=profilePic;
					Bundle bundle = new Bundle();
					// content_id carries the current user's id, not the viewed user's.
					bundle.putString("content_id", currentUserId);
					bundle.putString("image_path", imagePath);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		 
		 //------- Follow Button Starts -------------------------------
		followButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				 // IsNameFilled is read from the session on every tap; "n" blocks the request with
				 // a toast.
				 HashMap<String, String> prefValue = sessionManager.getUserDetails();
			    		 
				 isNameFilled = prefValue.get("IsNameFilled");
			     Log.i("value of isName...", isNameFilled);
			          	      
				if (isNameFilled.equals("n")) 
				{
					Toast.makeText(UserProfileActivity.this,"Please complete your profile to follow this user.", Toast.LENGTH_LONG).show();
				}
				else 
				{
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("current_user_id", currentUserId));
					nameValuePairs.add(new BasicNameValuePair("username", currentUserName)); // username
					nameValuePairs.add(new BasicNameValuePair("user_following_id", viewedUserId));
					Toast.makeText(UserProfileActivity.this,"Please wait...", Toast.LENGTH_LONG).show();
					String UnfollowFlag;
					// Following ("A") sends unfollow "I"; anything else sends "U".
					if(followingStatus.equals("A"))
						UnfollowFlag="I";
						else
						UnfollowFlag="U";
					
					nameValuePairs.add(new BasicNameValuePair("unfollow", UnfollowFlag)); 

					Log.d("current_userid click!", currentUserId);
			    	Log.d("userid on click!", viewedUserId);
			    	Log.d("username on click!", currentUserName);
			    	Log.d("unfollow on click!", UnfollowFlag);
			    	String urlGlobal="https://app.example/restFollowControllerAndroid";	
					// The request runs off the UI thread; its reply is applied on it 100 ms later,
					// after the "Please wait..." toast.
					new Thread(new Runnable() { public void run() {
					final JSONObject json = httpClient.makeHttpRequest(urlGlobal, "POST", nameValuePairs);
					Log.i("json",""+json);
					
					 // The main looper's Handler puts the reply's handling on the UI thread, 100
					 // ms after the request returns.
					 new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				      {
				      @Override
				      public void run()
				      {
					 try 
					 {
					    // hiddenStatus "I" means now following: label Unfollow, status "A",
					    // notification sent. Any other value gives label Follow and status "I". A
					    // null reply or missing field throws, and the catch leaves the button and
					    // status unchanged.
					    String hiddenStatus = json.getString("hiddenStatus");
					    Log.i("hiddenStatus",hiddenStatus);
					    if (hiddenStatus.equals("I")) {
					    	followButton.setText("Unfollow");
					    	followingStatus="A";
							Toast.makeText(UserProfileActivity.this, "You have started following", Toast.LENGTH_LONG).show();
							
							  // Passes current then viewed user id, matching NotifyFollowTask's
							  // sender and receiver order.
							  new NotifyFollowTask().execute(currentUserId, viewedUserId);
						} else {
							followButton.setText("Follow");
							followingStatus="I";
							Toast.makeText(UserProfileActivity.this, "Unfollowed", Toast.LENGTH_LONG).show();
						}
						                     
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
				      	}}
					 ,100);
					}}).start();
				}
			}
		});
				
		 //-------Follow Button Ends -------------------------------
		publicUrlView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Opens siteUrl plus the profile's username with ACTION_VIEW, usually in a
				// browser.
				Intent i = new Intent(Intent.ACTION_VIEW, 
		                Uri.parse(siteUrl+profileUsername));     
				startActivity(i);
				
			}});
		flagView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The report screen gets the viewed user's id and username.
				Intent intent = new Intent(UserProfileActivity.this, ReportUser.class);
				intent.putExtra("userid", viewedUserId);
				intent.putExtra("username", profileUsername);
				startActivity(intent);
			}
		});
    }//oncreate ends

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the voice intro and frees its stream when the screen goes.
        mediaPlayer.reset();
    }
    
}
