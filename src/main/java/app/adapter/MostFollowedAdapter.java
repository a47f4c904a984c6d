/*
 * Binds each row of the most-followed list: name, @username, follower count, a relative join date
 * and a Glide-loaded profile picture. The picture, name and username each open UserProfileActivity
 * for the row's user_id. Rows with a voice_intro get a play/pause button backed by a MediaPlayer
 * that is created for that binding and tagged on the row, plus a seek bar and time label refreshed
 * every second while playing. The adapter-wide scrolling flag ties these together: a touch on a
 * row sets it, a play tap clears it, and a progress tick that finds it set resets its player,
 * which stops playback.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.main.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MostFollowedAdapter extends SimpleAdapter {

	public LayoutInflater inflater = null;
	HashMap<String, String> currentItem;
	private Context context;
	
	public static String baseUrl = "https://media.example/";


	public MostFollowedAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		
	}

	/**
	 * Shared by every row of this adapter; row touches set it, play taps clear it, and each
	 * progress tick reads it.
	 */
	boolean scrolling = false;
	private int duration;

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView==null)
			convertView= inflater.inflate(R.layout.most_followed, null);

		currentItem = (HashMap<String,String>) getItem(position);  


		// voice_intro is a path appended to baseUrl; an empty one hides the button.
		final String audioUrl = baseUrl+currentItem.get("voice_intro"); 
		

		final ImageView voiceButton = (ImageView) convertView
				.findViewById(R.id.ButtonTestPlayPause);

		if("".equals(currentItem.get("voice_intro")))
			voiceButton.setVisibility(View.GONE);
		else
			voiceButton.setVisibility(View.VISIBLE);

		final SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.SeekBarTestPlay);
		seekBar.setVisibility(View.GONE);

		final TextView mediaTime = (TextView) convertView.findViewById(R.id.mediaTime);
		mediaTime.setVisibility(View.GONE);

		
		// Each bound row gets its own player, captured by the listeners below, so rows do not
		// share player state.
		// A recycled row's earlier player is stopped and freed before the row gets its own.
		MediaPlayer recycled = (MediaPlayer) convertView.getTag(R.id.ButtonTestPlayPause);
		if (recycled != null) recycled.reset();
		final MediaPlayer mediaPlayer = new MediaPlayer();
		convertView.setTag(R.id.ButtonTestPlayPause, mediaPlayer);
		

		convertView.setOnTouchListener(new OnTouchListener() {
			
	           
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                  // Both down and up set scrolling, so any touch that reaches the row itself
	                  // stops the playing clip at its next tick. Returning true consumes the
	                  // event.
	                  int action = androidx.core.view.MotionEventCompat.getActionMasked(event);
	                  if (action == MotionEvent.ACTION_DOWN) {
	                        Log.i("ACTION_DOWN" , "ACTION_SCROLL");
	                        scrolling = true;
	                  } if (MotionEvent.ACTION_UP == action) {
	                        Log.i("ACTION_UP" , "ACTION_SCROLL");
	                        
	                        scrolling = true;
	                  }
	                  return true;
	            }

	         });
		
		
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				voiceButton.setImageResource(R.drawable.play_dark);
			}
		});

		voiceButton.setOnClickListener(new View.OnClickListener() {
			// this row's clip length, read when it is prepared
			int duration;

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.ButtonTestPlayPause){
					
					// Cleared before playing, so the clip's own first tick does not reset it.
					scrolling = false;
					
					
					try {
						// On a later tap the source is already set, so setDataSource throws
						// IllegalStateException. The second catch only prints it, and play/pause
						// then toggles as usual.
						mediaPlayer.setDataSource(audioUrl);
						mediaPlayer.prepare();
					} catch (IOException e) {
						// The clip could not be loaded: the player is made ready for the next tap.
						e.printStackTrace();
						mediaPlayer.reset();
						return;
					} catch (Exception e) {
						e.printStackTrace();
					} 
					// Clip length in milliseconds, used by the progress bar and the time display.
					duration = mediaPlayer.getDuration(); 
	
					// Toggle: a player that is not playing is started and its bar and time shown;
					// a playing one is paused.
					if(!mediaPlayer.isPlaying()){
	
						mediaPlayer.start();
						seekBar.setVisibility(View.VISIBLE);
						mediaTime.setVisibility(View.VISIBLE);
						voiceButton.setImageResource(R.drawable.pause_dark);						
					}
					else {
						mediaPlayer.pause();
						voiceButton.setImageResource(R.drawable.play_dark);
					}
					updateProgress();
				}
			}

			private void updateProgress() {
				seekBar.setVisibility(View.VISIBLE);
				mediaTime.setVisibility(View.VISIBLE);
				// Progress is the played percentage: 45,000 ms of a 90,000 ms clip gives 50.
				seekBar.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/duration)*100));
				// If a row was touched since the last play tap, the player is reset. isPlaying is
				// then false, so the loop below ends, and the next tap loads the clip again from
				// the start.
				if(scrolling)
				{
					mediaPlayer.reset();
				}
				
				if(mediaPlayer.isPlaying()) 
				{
					Runnable notification = new Runnable() {
						public void run() {
							updateProgress();
							updateTimeDisplay();
						}
					};
					// Schedules the next refresh a second later on the calling thread's Handler;
					// only a playing player keeps the chain going.
					new Handler().postDelayed(notification,1000);
				}
			}

			// Splits milliseconds into parts, so 125,000 ms shows as 02:05; hours are shown only
			// for durations with an hour part.
			private void updateTimeDisplay() {
				int currentPosition = mediaPlayer.getCurrentPosition();
				System.out.println("duration - " + duration + " current- " + currentPosition);
				int durationSeconds = (int) (duration / 1000) % 60 ;
				int durationMinutes = (int) (duration / 60000) % 60 ;
				int durationHours = (int) (duration / 3600000) % 24;


				int currentSeconds = (int) (currentPosition / 1000) % 60 ;
				int currentMinutes = (int) (currentPosition / 60000) % 60 ;
				int currentHours = (int) (currentPosition / 3600000) % 24;

				if(durationHours == 0)
					mediaTime.setText(String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds,durationMinutes, durationSeconds));
				else
					mediaTime.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", currentHours, currentMinutes, currentSeconds, 
							durationHours, durationMinutes, durationSeconds));
			
			}
		});

		
		
		// A maximum of 99 fits the 0 to 99 percentage set by updateProgress.
		seekBar.setMax(99);
		seekBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.getId() == R.id.SeekBarTestPlay){
					if(mediaPlayer.isPlaying()){
						SeekBar sb = (SeekBar)v;
						// Seeks to the bar's value in whole hundredths of the duration: for a
						// 90,000 ms clip, progress 50 seeks to 45,000 ms. It seeks only while
						// playing.
						int playPositionInMillisecconds = (mediaPlayer.getDuration() / 100) * sb.getProgress(); 
						mediaPlayer.seekTo(playPositionInMillisecconds);


					} 
				}
				return false;
			}
		});

		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				seekBar.setSecondaryProgress(percent);
			}
		});

		TextView namePeople = (TextView)  convertView.findViewById(R.id.namePeople);
		TextView dateJoinedPeople = (TextView)  convertView.findViewById(R.id.dateJoinedPeople);
		TextView usernamePeople = (TextView)  convertView.findViewById(R.id.usernamePeople);
		namePeople.setText(currentItem.get("name"));
		long timestamp = System.currentTimeMillis();
		long dated;
		
		// With no date, the row shows the current time, so it reads as joined just now.
		if(currentItem.get("dated")!=null)
			dated = Long.parseLong(currentItem.get("dated"));
		else
			// dated is in seconds, so fall back to the current time in seconds
			dated = timestamp / 1000;

		dateJoinedPeople.setText(DateUtils.getRelativeTimeSpanString(dated*1000, 
				timestamp, DateUtils.SECOND_IN_MILLIS));
		usernamePeople.setText("@"+currentItem.get("username"));
		
		final String userId = currentItem.get("user_id");
		
		TextView countFollowers = (TextView) convertView.findViewById(R.id.mostFollowersCount);
		// mostcount is shown as given, with no formatting.
		countFollowers.setText(currentItem.get("mostcount"));
		

		ImageView profPic = (ImageView) convertView.findViewById(R.id.profPicPeople);

		
		String imageurl = currentItem.get("profile_pic_s");
		
		
		Log.i("imageurl", imageurl);
		BaseRequestOptions options = new RequestOptions();
		options.diskCacheStrategy(DiskCacheStrategy.ALL);
		
		// Picture paths that contain users get CENTER scaling, all others CENTER_INSIDE.
		if(imageurl.contains("users"))
		profPic.setScaleType(ScaleType.CENTER);
		else
			profPic.setScaleType(ScaleType.CENTER_INSIDE);
		Glide.with(this.context.getApplicationContext()).load("https://media.example/"+imageurl)
		.placeholder(R.drawable.user)
		.apply(options)
	
		.into(profPic);
		
		
		// Picture, name and username taps all open the same profile with the row's user_id
		// captured in a final local. FLAG_ACTIVITY_NEW_TASK is needed because the start goes
		// through the application context.
		profPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
				
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// To pass any data to next activity
				Bundle extras = new Bundle();
				extras.putString("user_id", userId);
				
				// add data to intent
				intent.putExtras(extras);

				// start next activity
				context.getApplicationContext().startActivity(intent);

			}
		});

		namePeople.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
				
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// To pass any data to next activity
				Bundle extras = new Bundle();
				extras.putString("user_id", userId);
				
				// add data to intent
				intent.putExtras(extras);

				// start next activity
				context.getApplicationContext().startActivity(intent);

			}
		});
		
		
		usernamePeople.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
				
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// To pass any data to next activity
				Bundle extras = new Bundle();
				extras.putString("user_id", userId);
				
				// add data to intent
				intent.putExtras(extras);

				// start next activity
				context.getApplicationContext().startActivity(intent);

			}
		});

		return convertView;
	}
}
