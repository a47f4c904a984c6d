/*
 * Fills follower rows from the followers_single layout: name, relative follow date, @username,
 * profile picture, a voice-intro player with seek bar and time text, message and schedule buttons,
 * and a block toggle. Each getView call gives the row a new MediaPlayer, stored as a tag on the
 * row. The play button's listener keeps its own clip length and drives a one-second update loop
 * through a Handler. The adapter-wide isScrolling flag is set by touches on any row and cleared by
 * any play tap, and it resets playback from inside that loop. The block button posts to a REST
 * endpoint on a background thread, then handles the reply on the main thread.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.fragment.ReplyFutureActivity;
import com.pelderio.fragment.ReplyMessageActivity;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FollowerListAdapter extends SimpleAdapter {
	private Context context;
	HashMap<String, String> currentFollower;
	/**
	 * A mutable public static prefix used for voice-intro URLs; picture URLs repeat the same
	 * prefix as a literal.
	 */
	public static String s3BaseUrl = "https://media.example/";
	public LayoutInflater inflater = null;
	/**
	 * Shared by every row: a touch on any row sets it, and any row's play tap clears it.
	 */
	boolean isScrolling = false;
	private int duration;
	JsonHttpClient jsonRequester = new JsonHttpClient();
	/**
	 * Shared by all rows. It is written on a background thread and read on the main thread about
	 * 100 ms later, so a later request's reply replaces an earlier one.
	 */
	JSONObject blockResponse;
	SessionManager sessionManager;
	String currentUserId;

	public FollowerListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
		// checkLogin runs before the user details are read, because the current user id comes from
		// that session.
		sessionManager = new SessionManager(context.getApplicationContext());
		sessionManager.checkLogin();
			
		
		HashMap<String, String> user = sessionManager.getUserDetails();
		// Sent as the sender id in message intents and as current_user_id in block requests.
		currentUserId = user.get("userid");

		
		Log.i("current_userid", currentUserId);
		
	}

	@SuppressWarnings("deprecation")
	@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.followers_single, null);
			}
			
			currentFollower = (HashMap<String, String>) getItem(position); 
			
			
			// Built even when voice_intro is empty; in that case the play button is hidden, so
			// this URL is never played.
			final String voiceUrl = s3BaseUrl+currentFollower.get("voice_intro");
			
			final ImageView playPauseImage = (ImageView)view.findViewById(R.id.ButtonTestPlayPause);

			
			// "".equals(null) is false, so a row with no voice_intro key still shows the button.
			if("".equals(currentFollower.get("voice_intro"))){
				playPauseImage.setVisibility(View.GONE);
			}else{
				playPauseImage.setVisibility(View.VISIBLE);
			}
			
			final SeekBar seekBar = (SeekBar) view.findViewById(R.id.SeekBarTestPlay);
			// Hidden on each bind because the row may be reused from one that was playing.
			seekBar.setVisibility(View.GONE);
	        final	TextView mediaTime = (TextView) view.findViewById(R.id.mediaTime);
			mediaTime.setVisibility(View.GONE);
			// A recycled row's earlier player is stopped and freed before the row gets its own.
			MediaPlayer recycled = (MediaPlayer) view.getTag(R.id.ButtonTestPlayPause);
			if (recycled != null) recycled.reset();
			final MediaPlayer player = new MediaPlayer(); 
			// The tag is keyed by the play button's id resource, so the next bind of this row can
			// find and reset this player.
			view.setTag(R.id.ButtonTestPlayPause, player);
			
			
			
			
			// Consumes touches on the row and flags them, so running playback is reset on the next progress update
			view.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        int action =event.getActionMasked();
			        if (MotionEvent.ACTION_DOWN == action){
			        	Log.i("ACTION_DOWN", "ACTION_SCROLL");
			        	isScrolling = true;
			        }
			          if (MotionEvent.ACTION_UP == action){
			        	  Log.i("ACTION_UP", "ACTION_SCROLL");
			        	  isScrolling = true;
				        }
			        return true;
			      
			    }
			});
			
			
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        @Override
				public void onCompletion(MediaPlayer mp) {
		        	// Only the icon goes back to "play"; the seek bar and time text keep their
		        	// last values.
		        	playPauseImage.setImageResource(R.drawable.play_dark);
				}
		    });
			
			
			playPauseImage.setOnClickListener(new View.OnClickListener() {
				// this row's clip length, read when it is prepared
				int duration;
				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.ButtonTestPlayPause){
						
						// Cleared so the update loop started below does not reset the player that
						// was just started.
						isScrolling = false;

						// Prepares synchronously so the duration can be read right after. A clip
						// that cannot be loaded ends the tap; a later tap's error, its source being
						// set already, is only printed and the start/pause branch below runs.
						try {
							player.setDataSource(voiceUrl);
							player.prepare();
						} catch (IOException e) {
							// The clip could not be loaded: the player is made ready for the next tap.
							e.printStackTrace();
							player.reset();
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					    // Stored for this row, whose time text reads it.
					    duration = player.getDuration();
					
					
					// One button toggles playback: it starts a paused or stopped player and pauses
					// a playing one.
					if (!player.isPlaying()) {
						player.start(); 
						seekBar.setVisibility(View.VISIBLE);
						mediaTime.setVisibility(View.VISIBLE);
						playPauseImage.setImageResource(R.drawable.pause_dark);
					} else {
						player.pause();
						playPauseImage.setImageResource(R.drawable.play_dark);
					}
					
					
					
		        
					// After a pause, the loop updates once and then stops, because isPlaying() is
					// false.
					updateSeekProgress();
					
					}

				}
				
				
			    
				/**
				* Function to update seek bar
				*/
				    private void updateSeekProgress(){
				    	seekBar.setVisibility(View.VISIBLE);
						mediaTime.setVisibility(View.VISIBLE);
				        // Progress is a percent on the 0–99 bar: a position of 15000 ms in a 60000
				        // ms clip gives 25. With a duration of 0, the float division gives NaN or
				        // Infinity, which casts to 0 or to Integer.MAX_VALUE, and setProgress
				        // clamps that to the bar's range.
				        seekBar.setProgress((int) (((float)player.getCurrentPosition() / duration) * 100));
				 
				        // A touch on a row since the last play tap resets the player, which stops
				        // it, so the isPlaying() check below ends the loop.
				        if(isScrolling){
				        	player.reset();
				        }
				        if(player.isPlaying()){
				            Runnable updater = new Runnable() {
				                @Override
				                public void run() {
				                    updateSeekProgress();
				                    updateTimeText();
				                }
				            };
				            // Created on the main thread, both from the click and from each posted
				            // runnable, so every update runs on the UI thread.
				            Handler h = new Handler();
				            //update the progress bar after every second 
				            h.postDelayed(updater,1000);
				        }
				    }
				    
				    
				    /**
					* Function to update text with time passes and remaining
					*/
					
					    private void updateTimeText(){
					    	String timeDisplay = "";
					    	
					    	int currentPosition = player.getCurrentPosition();
							
							// This is the listener's own duration, set on the play tap, not the
							// adapter's field of the same name.
							int totalDuration = this.duration;

					    	
					    	
					    	System.out.println("duration - "+totalDuration+" current- "+currentPosition);

							
							// Each unit is wrapped into its range: 125000 ms gives 125 % 60 = 5
							// seconds and 125000 / 60000 = 2 minutes, shown as 02:05. Hours wrap
							// at 24.
							long totalSeconds = totalDuration / 1000 % 60;
							long totalMinutes = totalDuration / ( 60 * 1000 )% 60;
							long totalHours = totalDuration / ( 60 * 60 * 1000 )% 24;
							
							
							long currentSeconds = currentPosition / 1000 % 60;
							long currentMinutes = currentPosition / ( 60 * 1000 )% 60;
							long currentHours = currentPosition / ( 60 * 60 * 1000 )% 24;
							
							// The hour fields appear only when the clip itself is an hour or
							// longer, and then for both the position and the total.
							if(totalHours==0)
								timeDisplay = String.format("%02d:%02d / %02d:%02d",currentMinutes,currentSeconds,totalMinutes,totalSeconds);
							else
								timeDisplay = String.format("%02d:%02d:%02d / %02d:%02d:%02d",currentHours, currentMinutes, currentSeconds,totalHours,totalMinutes,totalSeconds);

					    	
					    	mediaTime.setText(timeDisplay);
					    	
					    	
					    	
					    }
					     
					     
				}); 
			
			
			 // A maximum of 99 matches the percent scale used by updateSeekProgress and by the
			 // seek below.
			 seekBar.setMax(99);
			 seekBar.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		            	
		            	if(v.getId() == R.id.SeekBarTestPlay){
		            		/** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar position */
		            		if(player.isPlaying()){
		            			SeekBar sb = (SeekBar)v;
		            			// The duration is split into 100 integer steps: 60000 ms gives 600
		            			// ms per step, so progress 25 seeks to 15000 ms.
		            			int playPositionMilli = (player.getDuration()/100)* sb.getProgress();
		            			player.seekTo(playPositionMilli);
		            		}
		            	}

		                
		                // Returning false lets the SeekBar go on handling the touch itself, so
		                // dragging still moves the thumb.
		                return false;
		            }
		        });
			 
			 player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			        @Override
			        public void onBufferingUpdate(MediaPlayer mp, int percent) {
			        // The buffered percent uses the same 0–99 scale, as secondary progress.
			        seekBar.setSecondaryProgress(percent);    
			        }
			    });

			
			
			
			
			TextView followerNameUsername = (TextView)view.findViewById(R.id.nameFollower);
			TextView followerDate = (TextView)view.findViewById(R.id.dateFollower);
			TextView followerUsername = (TextView)view.findViewById(R.id.usernameFollower);
			final Button followerBlock = (Button)view.findViewById(R.id.blockUser);

			
			
			followerNameUsername.setText(currentFollower.get("name"));
			long timestamp= System.currentTimeMillis();
			
			// dated is read as seconds since the epoch and multiplied by 1000 for milliseconds;
			// parseLong throws on a missing or non-numeric value. The text is relative to now, for
			// example "5 minutes ago".
			followerDate.setText(DateUtils.getRelativeTimeSpanString((Long.parseLong(currentFollower.get("dated")) *1000),timestamp, DateUtils.SECOND_IN_MILLIS));
			
			followerUsername.setText("@"+currentFollower.get("username"));
			
			final String userId = currentFollower.get("user_id");
			
			ImageView messageButton = (ImageView) view.findViewById(R.id.msgFollower);
			ImageView scheduleButton = (ImageView) view.findViewById(R.id.msgscheduler);
			
			
			ImageView profilePictureImg = (ImageView)view.findViewById(R.id.pPicFollower);
			
			
			String profilePicUrl = currentFollower.get("profile_pic_s");  

			Log.i("imageurl", profilePicUrl);

			com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions();
			options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);  
			if(profilePicUrl.contains("users")){
			profilePictureImg.setScaleType(ImageView.ScaleType.CENTER);
			}else{
				profilePictureImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
			}
			com.bumptech.glide.Glide
			.with(context.getApplicationContext())
					.load("https://media.example/"+profilePicUrl)
					.placeholder(R.drawable.user)
					.apply(options)
					.into(profilePictureImg);
			
			
			final String blockedStatus = currentFollower.get("blocked");
			
			Log.i("blockStatus", blockedStatus);

			// "U" means not blocked, so the button offers to block; any other value offers to
			// unblock.
			if(blockedStatus.equals("U")){
				followerBlock.setText("Block User");
			}else{
				followerBlock.setText("Unblock");
			}
			
			
			
			
			// The picture, the name and the username each open UserProfileActivity with this row's
			// user_id, using the same intent set-up.
			profilePictureImg.setOnClickListener(new View.OnClickListener()
			{   
		         public void onClick(View v) {
		         Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
			     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            Bundle b = new Bundle();
		            b.putString("user_id", userId);
		            intent.putExtras(b); //Put your id to your next Intent
		            context.getApplicationContext().startActivity(intent);
		              
		            }
		});
			
			followerNameUsername.setOnClickListener(new View.OnClickListener()
			{   
		         public void onClick(View v) {
		         Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
			     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            Bundle b = new Bundle();
		            b.putString("user_id", userId);
		            intent.putExtras(b); //Put your id to your next Intent
		            context.getApplicationContext().startActivity(intent);
		              
		            }
		});

			
			followerUsername.setOnClickListener(new View.OnClickListener()
			{   
		         public void onClick(View v) {
		         Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
			     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            Bundle b = new Bundle();
		            b.putString("user_id", userId);
		            intent.putExtras(b); //Put your id to your next Intent
		            context.getApplicationContext().startActivity(intent);
		              
		            }
		});
			
			messageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					 Intent intent = new Intent(
							 context.getApplicationContext(), ReplyMessageActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Bundle b = new Bundle();
						
						// The conversation is set up from the logged-in user to this follower; the
						// schedule button below sends the same two ids to ReplyFutureActivity.
						b.putString("from_userid", currentUserId);
						b.putString("to_userid", userId);
						
						intent.putExtras(b); // Put your id to your next

						// Intent
						context.getApplicationContext()
								.startActivity(intent);
				}
			});
			
			scheduleButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					 Intent intent = new Intent(
							 context.getApplicationContext(), ReplyFutureActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Bundle b = new Bundle();
						
						b.putString("from_userid", currentUserId);
						b.putString("to_userid", userId);
						
						intent.putExtras(b); // Put your id to your next

						// Intent
						context.getApplicationContext()
								.startActivity(intent);
				}
			});
			
			
			

			followerBlock.setOnClickListener(new View.OnClickListener()
			{   
		         public void onClick(View v) {
		        	 
		        	 List<NameValuePair> params = new ArrayList<NameValuePair>();

						params.add(new BasicNameValuePair("current_user_id", currentUserId));
						params.add(new BasicNameValuePair("user_following_id", userId));
						
				 // The action comes from the button's current label, not from blockedStatus, so it
				 // reflects any toggles already made on this row.
				 if(followerBlock.getText().toString().equals("Unblock")){
					 params.add(new BasicNameValuePair("block", "U"));
				 }else{	
					 params.add(new BasicNameValuePair("block", "B"));					 
				 }
		         
		         Log.d("current_userid flr adptr!", currentUserId);
		         Log.d("userid!", userId);

		         Log.d("block!", blockedStatus);

		         
		 		// Url of rest/api
		         String restUrl = "https://api.example/restBlockUserAndroid";
					
				// sending modified parameters 
				new Thread(new Runnable() { public void run() {
				// The HTTP call runs off the main thread. params and restUrl are captured as
				// effectively final locals.
				blockResponse = jsonRequester.makeHttpRequest(
						restUrl, "POST", params);
				
				Log.i("json folr adptr", ""+blockResponse);
			  
				// The reply is handled on the main looper after 100 ms, since views can only be
				// changed there.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// If the reply is null or has no BlockStatus, the exception is caught
							// and the label and toast are skipped.
							String blockStatus = blockResponse.getString("BlockStatus");
							Log.i("tempstatus", blockStatus);
							Toast msg;
							// "B" means now blocked and "U" unblocked, as in the list's "blocked" field.
							if(blockStatus.equals("B")){
								followerBlock.setText("Unblock");
								msg = Toast.makeText(context.getApplicationContext(), followerNameUsername.getText()+" is Blocked", Toast.LENGTH_SHORT);
							}else{
								followerBlock.setText("Block User");
								msg = Toast.makeText(context.getApplicationContext(), followerNameUsername.getText()+" is Unblocked", Toast.LENGTH_SHORT);
							}
							msg.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
						
						

					}
				}, 100);
				}}).start();
		         
		         
		 		
		         

		            
		            }
		});
			
			
			
			
			
			
			
			
			
			// The same row view is returned whether it was inflated here or reused, now bound to
			// this position.
			return view;
		}

}
