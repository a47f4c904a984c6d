/*
 * A ListView adapter that binds each comment row to a network voice clip, a text body, the author,
 * the vote counts and action buttons. getView builds a fresh row per call with its own MediaPlayer
 * and publishes the playing one in the static field, which pausePlayer and releasePlayer act on
 * from the host screen. Votes and deletes run the HTTP call on a worker thread and post the result
 * back to the main looper through the shared response field. The row's item map is written back on
 * success, so a later bind shows the new count.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.AddVoiceComment;
import com.pelderio.main.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Relies on the SimpleAdapter constructor only to hold the data list for getItem; getView inflates
 * and fills every view itself.
 */
public class VoiceCommentsAdapter extends SimpleAdapter {

	public LayoutInflater inflater = null;
	JsonHttpClient httpHelper;
	Context context;
	
	/**
	 * Each row map must hold string values for the keys getView reads, because several are parsed
	 * or dereferenced without null checks.
	 */
	public VoiceCommentsAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);

		this.context = context;
		httpHelper = new JsonHttpClient();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sessionManager = new SessionManager(this.context.getApplicationContext());
		// checkLogin runs before the user id is read, so currentUserId comes from the stored
		// session; it decides delete visibility and is sent as submittedby.
		sessionManager.checkLogin();
		currentUserId = sessionManager.getUserDetails().get("userid");
		
	}
	
	
	private int duration;
	
	String successResult;
	/**
	 * Static, so it holds the player of the row played last, which releasePlayer stops. Each row
	 * plays through its own player.
	 */
	public static MediaPlayer mediaPlayer;
	/**
	 * Prefix joined to both the clip path and the profile picture path, so items carry only
	 * relative paths.
	 */
	public static String imageBaseUrl = "https://media.example/";
	
	/**
	 * One field shared by all rows and request types; each background request overwrites it before
	 * its main-thread runnable reads it.
	 */
	JSONObject response;
	SessionManager sessionManager;
	String currentUserId;
	
	/**
	 * Any exception, including one from a null player, is printed and swallowed.
	 */
	public void releasePlayer(){
		   try {
			    mediaPlayer.stop();
	      	    mediaPlayer.release();
	      	    mediaPlayer.reset();
	      	  } catch (Exception e) {
	      	    e.printStackTrace();
	      	  }
		
	}
	
	/**
	 * Pauses the player played last when the screen stops; a tap on its row after the return plays
	 * it on. Any exception, including one from a null or released player, is printed and swallowed.
	 */
	public void pausePlayer(){
		   try {
			    if (mediaPlayer.isPlaying())
			    	mediaPlayer.pause();
	      	  } catch (Exception e) {
	      	    e.printStackTrace();
	      	  }
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v;
		
		// Raw map from the adapter's data list; the vote listeners write updated counts back into
		// this same instance.
		final HashMap item = (HashMap) getItem(position);
		final String itemType = (String) item.get("item_type");
	
		
		
		// A row view handed back for reuse is no longer shown: its player is stopped and freed.
		if (convertView != null && convertView.getTag(R.id.voiceMsg) != null)
			((MediaPlayer) convertView.getTag(R.id.voiceMsg)).reset();
		// The view is always inflated anew, so convertView is used only to reach its old player;
		// the nested flag alone picks between the two layouts.
		if(((String) item.get("nested")).equals("Y")){
			
			v = inflater.inflate(R.layout.voicecomments_nested,null);
			
		}else{
			
			v = inflater.inflate(R.layout.voicecomments_single,null);
		
		}
				
		
		Log.i("VoicecommentsAdapter","current user id  "+currentUserId );
		
		final String commentId = (String) item.get("comment_id");
		final String userId = (String) item.get("userid");
		final String contentId = (String) item.get("content_id");
		final String depth = (String) item.get("depth");
		// The depth sent with a reply is one more than this comment's, e.g. "2" becomes 3; a
		// non-numeric depth throws NumberFormatException here.
		int setDepth = Integer.parseInt(depth) + 1;
		final String hierrarchy = (String) item.get("hierrarchy");		
		final String pageMap = (String) item.get("page_map");
		final String pageLink = (String) item.get("page_link");
		
		String audioSubUrl = (String) item.get("comment_url");
		final String audioUrl = imageBaseUrl+audioSubUrl;
		Log.i("audioUrl",audioUrl);
		
		
		final String commentItemType = (String) item.get("commentItemType");
		
		
		
		final ImageView playButton = (ImageView) v.findViewById(R.id.voiceMsg);
		
		// Any URL containing the substring null, or an empty one, hides the play button, so that
		// row can never start playback.
		if(audioSubUrl.contains("null") || "".equals(audioSubUrl)){
			playButton.setVisibility(View.GONE);
		}else{
			playButton.setVisibility(View.VISIBLE);
		}
		final TextView mediaTime = (TextView) v.findViewById(R.id.mediaTime);
		mediaTime.setVisibility(View.GONE);
		
			
		
		// Each bound row has its own player.
		final MediaPlayer mediaPlayer = new MediaPlayer();
		// Stored on the row under the button's id so the reuse check at the top of getView can
		// find and reset it.
		v.setTag(R.id.voiceMsg, mediaPlayer);
		
		// Puts the play icon back when the clip ends; the next tap then restarts it from the
		// beginning.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {	
				
				playButton.setImageResource(R.drawable.play_dark);
			}
		});
		
		
		
		playButton.setOnClickListener(new View.OnClickListener()
		{
			// this row's clip length, read when it is prepared
			int duration;
			
			// First tap loads and prepares the clip synchronously on the main thread. On later
			// taps setDataSource throws IllegalStateException, because the player is no longer
			// idle. The general catch swallows it, so control reaches the play/pause toggle with
			// the clip already loaded.
			public void onClick(View v)
		      	{
		      		if(v.getId()==R.id.voiceMsg)
		          	{

		        		try 
		          	  	{
		          		    mediaPlayer.setDataSource(audioUrl);
		          		    mediaPlayer.prepare();
		          		    
		          		    
		          		} 
		          	  	catch (IOException e) 
		          	  	{
		          	    // The clip could not be loaded: the player is made ready for the next tap.
		          	    e.printStackTrace();
		          	    mediaPlayer.reset();
		          	    return;
		          	  	}
		          	  	catch (Exception e) 
		          	  	{
		          	    e.printStackTrace();
		          	  	}
		          	  	// Read on every tap that gets past the IOException branch, and cached here
		          	  	// for updateTimeDisplay.
		          	  	duration = mediaPlayer.getDuration();
		          	  	if (!(mediaPlayer.isPlaying()))
			          	    {
			          	      // Publishing this row's player lets pausePlayer and releasePlayer
			          	      // reach it from outside the adapter.
			          	      VoiceCommentsAdapter.mediaPlayer = mediaPlayer;
			          	      mediaPlayer.start();
			          	      mediaTime.setVisibility(View.VISIBLE);
			          	      playButton.setImageResource(R.drawable.pause_dark);
			          	      
			          	      
			          	      
			          	    }
			          	    else 
			          	    {
			          	      
			          	      mediaPlayer.pause();
			          	      playButton.setImageResource(R.drawable.play_dark);
			          	    }
		          		// Called after pause too, but it schedules nothing unless the player is
		          		// playing.
		          		startTimeUpdates();	
		          	  	
		          	}
		  		}
		      	// Refreshes the time display once a second while playback runs
		      	private void startTimeUpdates() {
		    		// The display is shown whenever this runs, even if playback has just paused.
		    		mediaTime.setVisibility(View.VISIBLE);
		    		if(mediaPlayer.isPlaying())
		            {
		    		Runnable notification = new Runnable() 
		    			{
			      			public void run() 
			      			{
					      		  try 
					      	 	 	  {
					      		      // Rescheduling before updating keeps the one-second chain
					      		      // going while playback runs; once the player stops, the next
					      		      // tick updates the text one last time and posts nothing
					      		      // more.
					      		      startTimeUpdates();
					      			  updateTimeDisplay();
					      			  
					      			  
					      	 	 	  } 
					      		  catch (Exception e) 
					      	  	  	  {
					      		      e.printStackTrace();
					      	  	  	  }
			      			}
		    		};
		    		// Created on the main thread from the click path, so it posts to the main
		    		// looper.
		    		Handler mSeekbarUpdateHandler = new Handler();
	    			mSeekbarUpdateHandler.postDelayed(notification, 1000);
	            
		    		}
		    		    
		    	}
		      	
		      	// Splits both positions into hours, minutes and seconds with integer division. For
		      	// example, 61000 ms played of 125000 ms gives 01:01 / 02:05. The hour form is used
		      	// only when the total reaches an hour; 3725000 ms shows as 01:02:05.
		      	private void updateTimeDisplay() {
		      		
		      		 int current = mediaPlayer.getCurrentPosition();
		      		 int total = duration;
		      		 System.out.println("duration - " + total + " current- " + current);
		      	     int totalSeconds = (int)(total / 1000) % 60 ;
		      	     int totalMinutes = (int)((total / (1000*60)) % 60);
		      	     // Hours wrap at 24 because of the modulo, so clips of a day or longer show a
		      	     // reduced hour count.
		      	     int totalHours = (int)((total / (1000*60*60)) % 24);
		      	 
		      	     int seconds = (int)(current / 1000) % 60 ;
		      	     int minutes = (int)((current / (1000*60)) % 60);
		      	     int hours = (int)((current / (1000*60*60)) % 24);
		      	 
		      	     
		      	    	if (totalHours == 0){  
				      	     mediaTime.setText(String.format("%02d:%02d / %02d:%02d", 
				      			minutes,seconds,totalMinutes ,totalSeconds));
		      	    	}else{
		      	    	 mediaTime.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", 
		      			 hours,minutes,seconds,totalHours,totalMinutes,totalSeconds));	
		      	    	}
		      	    		
		      		 
		      	}
		    });
		     
		    // Registers a listener that ignores buffering progress.
		    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() 
		    {
		    public void onBufferingUpdate(MediaPlayer mp, int percent)
		    {
		    }
		    });


		
		
		
		final TextView commentText = (TextView) v.findViewById(R.id.commentText);	
		final TextView commentDate = (TextView) v.findViewById(R.id.commentedDate);
		final TextView userName = (TextView) v.findViewById(R.id.username);
		final TextView likeCount = (TextView) v.findViewById(R.id.likeCountComment);
		final TextView dislikeCount = (TextView) v.findViewById(R.id.dislikeCountComment);
		final TextView offensiveCount = (TextView) v.findViewById(R.id.offensiveCountComment);
		final TextView replyText = (TextView) v.findViewById(R.id.reply);
		
		String textComment = (String) item.get("text");
		// Same substring rule as the clip URL; the text is still decoded and set below even when
		// the view is hidden.
		if(textComment.contains("null") || "".equals(textComment)){
			commentText.setVisibility(View.GONE);
		}else {
			commentText.setVisibility(View.VISIBLE);
		}
				
				// "7t4m9" stands for a backslash in the stored comment text
				String decodedString = textComment.replace("7t4m9", "\\");		
				String parsedText = org.apache.commons.text.StringEscapeUtils.unescapeJava(decodedString);
					
				commentText.setText(parsedText);
				Log.i("commentText", "" + commentText);
		
		long now = System.currentTimeMillis();
		// The dated field holds seconds, so it is scaled to milliseconds; the span is rounded to
		// at least whole seconds relative to the current time.
		String relativeTime = (String) DateUtils.getRelativeTimeSpanString(
					Long.parseLong((String) item.get("dated"))*1000, now, DateUtils.SECOND_IN_MILLIS);
		
		commentDate.setText(relativeTime);
		userName.setText((String) item.get("username"));
			
		likeCount.setText((String) item.get("likes"));
		// The dislike count is only hidden; its view stays in the layout, so the row keeps the
		// same spacing.
		dislikeCount.setVisibility(View.INVISIBLE);
		offensiveCount.setText((String) item.get("offensive"));
		
		ImageView deleteComment = (ImageView) v.findViewById(R.id.deleteComment);
		
		// Delete is offered only on the signed-in user's own comments.
		if(((String) item.get("userid")).equals(currentUserId)){
			deleteComment.setVisibility(View.VISIBLE);
		}else{
			deleteComment.setVisibility(View.GONE);
		}
		
		
		final ImageView image = (ImageView) v.findViewById(R.id.voicecommentedPic);
		
		
		String imageUrl = (String) item.get("profile_pic_s");
		Log.i("imageurl",imageUrl);

		  com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions();
		    options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);   
		    // Paths containing users get CENTER scaling, others CENTER_INSIDE; Glide shows the
		    // user drawable until the load completes.
		    if(imageUrl.contains("users")){
		    	 image.setScaleType(ImageView.ScaleType.CENTER);
		    }else{
		    	image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    }
		 com.bumptech.glide.Glide.with(context.getApplicationContext())
				 .load(imageBaseUrl+imageUrl).placeholder(R.drawable.user).apply(options).into(image);
		  
		
		
		
		final ImageView likeButton = (ImageView) v.findViewById(R.id.likeComment);
		final ImageView dislikeButton = (ImageView) v.findViewById(R.id.dislikeComment);
		final ImageView offensiveButton = (ImageView) v.findViewById(R.id.offensiveComment);
		
		
		
		// One parameter list shared by the like, dislike, offensive and delete requests of this
		// row, so all four identify the same comment and user.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		
				
		params.add(new BasicNameValuePair("submittedby",currentUserId));
		params.add(new BasicNameValuePair("itemtype",commentItemType));
		params.add(new BasicNameValuePair("itemid",commentId));
		params.add(new BasicNameValuePair("parentarticle",contentId));
		
		Log.i("itemtype",commentItemType);
		Log.i("comment_id",commentId);
		Log.i("currentUsrid",currentUserId);
		Log.i("contentid",contentId);
		
		image.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent i = new Intent(context.getApplicationContext(),UserProfileActivity.class);
				
				// NEW_TASK is required because the activity is started from the application
				// context, not from an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle extras = new Bundle();
				extras.putString("user_id", userId);
				Log.i("VoicecommentsAdapterselected userid",userId);
				i.putExtras(extras);
				
				context.getApplicationContext().startActivity(i);
			}
		});
		userName.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent i = new Intent(context.getApplicationContext(),UserProfileActivity.class);
				
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle extras = new Bundle();
				extras.putString("user_id", userId);
				Log.i("VoicecommentsAdapterselected userid",userId);
				i.putExtras(extras);
				
				context.getApplicationContext().startActivity(i);
			}
		});
		
		
		// Opens the reply screen with this comment as parent, the incremented depth, and nested
		// set to Y.
		replyText.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent i = new Intent(context.getApplicationContext(),AddVoiceComment.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle extras = new Bundle();
				extras.putString("article_id",contentId);
				extras.putString("itemtype",itemType);
				extras.putString("comment_id", commentId);
				extras.putString("user_id",currentUserId);
				extras.putString("buttonval", "replytouseronly");
				extras.putString("depth",""+setDepth);
				extras.putString("threadtype", "old");
				extras.putString("nested","Y");
				extras.putString("hierrarchy",hierrarchy);
				extras.putString("page_map", pageMap);
				extras.putString("page_link",pageLink);
				i.putExtras(extras);
				context.getApplicationContext().startActivity(i);
				Toast.makeText(context.getApplicationContext(), ""+setDepth+" reply"+hierrarchy, Toast.LENGTH_SHORT).show();
			}
		});
		
		
		
		
		
		
		// Like and offensive get the count view so they can show the server's count; dislike only
		// updates the item map.
		likeButton.setOnClickListener(new LikeClickListener(params, item, likeCount));
		
		dislikeButton.setOnClickListener(new DislikeClickListener(params, item));
		
		offensiveButton.setOnClickListener(new OffensiveClickListener(params, item, offensiveCount));
		
		deleteComment.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				
				// The request cannot run on the main thread, so it goes to a worker thread; the
				// "Please wait" toast below shows at once, before any result.
				new Thread(new Runnable() { public void run() {
				response = httpHelper.makeHttpRequest("https://app.example/webserviceAndroid/EditComment", "POST", params);
				
				
					Log.i("json for delete comments",""+response);
					// The outcome is shown only after the 100 ms delay on the main looper; a null
					// response or missing key is dropped by the empty catch, so no result toast
					// appears.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
						
							try {
								successResult = response.getString("success");
								Log.i("deletecomment", successResult);
								if (successResult.equals("1")) {
									Toast.makeText(context.getApplicationContext(), "Comment Deleted",Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context.getApplicationContext(),"Something Wrong", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
							}
						}
					}, 100);
				}}).start();
					Toast.makeText(context.getApplicationContext(), "Please wait...",Toast.LENGTH_SHORT).show();
				
			}
		});	
		
		
		
		
		
		
		return v;
	}
	
	
	/**
	 * Sends a like request and, on a count in the response, stores it both in the row's item and
	 * in its visible count.
	 */
	class LikeClickListener implements View.OnClickListener{

		final List params;
		final HashMap item;
		final TextView likeCountView;
		
		LikeClickListener(final List params, final HashMap item, final TextView likeCountView){
			
			this.params = params;
			this.item = item;
			this.likeCountView = likeCountView;
			
		}
		
		@Override
		public void onClick(View v) {
			 
			new Thread(new Runnable() { public void run() {
			response = httpHelper.makeHttpRequest(
					"https://app.example/webserviceAndroid/likeController",
					"GET", params);
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {					
					try {
						// Writes the outer likeCount field, which every row's like listener
						// shares.
						likeCount = response.getString("count");
						item.put("likes", likeCount);
						likeCountView.setText(likeCount);
					} catch (Exception e) {
					}
					
					// Outside the try, so this toast appears even when the response had no count.
					Toast.makeText(context.getApplicationContext(), " Like Saved ", Toast.LENGTH_SHORT).show();
					
					
				}
			}, 0);
			}}).start();
			
		}
		
	}

	/**
	 * Same flow as the like listener against the dislike endpoint; the new count reaches only the
	 * item map, since the row's dislike view is hidden.
	 */
	class DislikeClickListener implements View.OnClickListener{

		final List params;
		final HashMap item;
		
		DislikeClickListener(final List params, final HashMap item){
			
			this.params = params;
			this.item = item;
			
		}
		
		@Override
		public void onClick(View v) {
			
			new Thread(new Runnable() { public void run() {
			response = httpHelper.makeHttpRequest(
					"https://app.example/webserviceAndroid/dislikeController",
					"GET", params);
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					
					try {
						
						dislikeCount = response.getString("count");
						item.put("dislikes", dislikeCount);
						
					} catch (Exception e) {
					}
					
					Toast.makeText(context.getApplicationContext(),
							" Dislike Saved ", Toast.LENGTH_SHORT).show();
				}
			}, 0);
			}}).start();
			
		}
		
	}

	/**
	 * Same flow as the like listener against the offend endpoint, updating the offensive key and
	 * its view.
	 */
	class OffensiveClickListener implements View.OnClickListener{

		final List params;
		final HashMap item;
		final TextView offensiveCountView;
		
		OffensiveClickListener(final List params, final HashMap item, final TextView offensiveCountView){
			
			this.params = params;
			this.item = item;
			this.offensiveCountView = offensiveCountView;
			
		}
		
		@Override
		public void onClick(View v) {
			 
			new Thread(new Runnable() { public void run() {
			response = httpHelper.makeHttpRequest(
					"https://app.example/webserviceAndroid/offendController",
					"GET", params);
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					
					try {
						offensiveCount = response.getString("count");
						item.put("offensive", offensiveCount);
						offensiveCountView.setText(offensiveCount);
					} catch (Exception e) {
					}
					
					Toast.makeText(context.getApplicationContext(), " Offensive Saved ", Toast.LENGTH_SHORT).show();
					
				}
			}, 0);
			}}).start();
			
		}
		
	}
	
	
	/**
	 * Scratch holders written by the vote listeners before the value is copied into the item map
	 * and view.
	 */
	String likeCount = "0";
	String dislikeCount = "0";
	String offensiveCount = "0";
	
	
}
