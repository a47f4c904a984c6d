/*
 * Binds each conversation row, using the sent layout when the signed-in user is the sender and the
 * received layout otherwise, and gives it a voice player with a play/pause button, a seek bar and
 * an elapsed/total time label. Each binding creates its own MediaPlayer and tags it on the row
 * view so that a later rebind can reset it. When a row starts playing, its player goes into the
 * static mediaPlayer field, which pausePlayer and releasePlayer act on. While a clip plays, a
 * one-second Handler loop refreshes the bar and the time. Taps on the picture or name open the
 * sender's profile.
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
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MessageConversationAdapter extends SimpleAdapter {

	public LayoutInflater inflater = null;
	HashMap<String, String> currentItem;
	/**
	 * Contact-number view of the last sent SMS row that was bound; it is set only for rows whose
	 * is_sms is "Y".
	 */
	TextView contactNoView;

	private Context context;
	SessionManager session;
	String userId;

	/**
	 * Prefix for both voice clip paths and profile picture paths.
	 */
	public static String baseUrl = "https://media.example/";

	

	public MessageConversationAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		session = new SessionManager(this.context.getApplicationContext());
		session.checkLogin();
		userId = session.getUserDetails().get("userid");
	}

	/**
	 * The player of the row played last, which releasePlayer stops. Each row plays through its own
	 * player.
	 */
	public static MediaPlayer mediaPlayer;
	private int duration;

	/**
	 * Stops and frees the player that started last. Any exception is caught and printed, including
	 * the NullPointerException thrown when no row has played yet.
	 */
	public void releasePlayer()
	{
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
	 * it on. Any exception, including one from a null or released player, is caught and printed.
	 */
	public void pausePlayer()
	{
		try {
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{


		// currentItem is overwritten for each row, so the values needed later are copied into
		// locals first.
		currentItem = (HashMap<String,String>) getItem(position);

		final String from_userid = currentItem.get("from_userid");
		final String to_userid = currentItem.get("to_userid");
		String statusflag = currentItem.get("statusflag");
		String is_sms = currentItem.get("is_sms");
		String contact_no = currentItem.get("contact_no");
		long timestamp =  System.currentTimeMillis();
		// dated is in seconds and is multiplied by 1000 below for DateUtils; Long.parseLong throws
		// if the key is missing or not a number.
		long dated = Long.parseLong(currentItem.get("dated"));


		// A row view handed back for reuse is no longer shown: its player is stopped and freed.
		if (convertView != null && convertView.getTag(R.id.voiceMsg) != null)
			((MediaPlayer) convertView.getTag(R.id.voiceMsg)).reset();
		// A fresh view is inflated on every call: message_to when the user sent the row,
		// message_from otherwise. This way a recycled view of the other layout is never filled
		// with this row's data.
		if(userId.equals(from_userid))
		{
			convertView = inflater.inflate(R.layout.message_to, null);

			TextView messageDate = (TextView)  convertView.findViewById(R.id.messageDate);

			if(is_sms.equals("Y"))
			{
				contactNoView =  (TextView) convertView.findViewById(R.id.contactNo);
				contactNoView.setText(contact_no);
			}

			// Status D adds ", Delivered" after the relative time, P puts "Pending, " before it,
			// and any other flag shows the time alone.
			if(statusflag.equals("D"))
				messageDate.setText(DateUtils.getRelativeTimeSpanString(dated*1000, 
						timestamp, DateUtils.SECOND_IN_MILLIS) + ", Delivered");
			else if (statusflag.equals("P"))
				messageDate.setText("Pending, " +DateUtils.getRelativeTimeSpanString(dated*1000, 
						timestamp, DateUtils.SECOND_IN_MILLIS));
			else
				messageDate.setText(DateUtils.getRelativeTimeSpanString(dated*1000, 
						timestamp, DateUtils.SECOND_IN_MILLIS));
		}

		else
		{

			convertView = inflater.inflate(R.layout.message_from, null);

			TextView messageDate = (TextView)  convertView.findViewById(R.id.messageDate);

			messageDate.setText(DateUtils.getRelativeTimeSpanString(dated*1000, 
					timestamp, DateUtils.SECOND_IN_MILLIS));
			
		}
		

		Log.i("MessageConversationAdapter", "current user id  "+this.userId);


		// The URL is built even when message_url is empty, but the button is then hidden, so that
		// clip cannot be tapped.
		final String audioUrl = baseUrl+currentItem.get("message_url"); 
		Log.i("audioUrl", audioUrl);


		final ImageView voiceButton = (ImageView) convertView
				.findViewById(R.id.voiceMsg);

		if("".equals(currentItem.get("message_url")))
			voiceButton.setVisibility(View.GONE);
		else
			voiceButton.setVisibility(View.VISIBLE);

		// The seek bar and the time label start hidden and appear once the clip is first played.
		final SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.seekBar1);
		seekBar.setVisibility(View.GONE);

		final TextView mediaTime = (TextView) convertView.findViewById(R.id.mediaTime);
		mediaTime.setVisibility(View.GONE);

		// Each row has its own player; the static field holds the one played last.
		final MediaPlayer mediaPlayer = new MediaPlayer();
		convertView.setTag(R.id.voiceMsg, mediaPlayer);

		// When a clip ends, the icon goes back to play. The player stays prepared, so the next tap
		// starts it again from the beginning.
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
				if(v.getId() == R.id.voiceMsg){

					try {
						// prepare() runs synchronously on the calling thread. A clip that cannot be
						// loaded ends the tap; on a later tap the source is already set, and that
						// error is only printed.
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
					// Duration in milliseconds, used by updateProgress and updateTimeDisplay.
					duration = mediaPlayer.getDuration(); 


					// Toggle: a player that is not playing is made the static current player and
					// started, and a playing one is paused.
					if(!mediaPlayer.isPlaying()){

						// Setting the static field before start lets pausePlayer and releasePlayer
						// reach the clip that is now playing.
						MessageConversationAdapter.mediaPlayer = mediaPlayer;
						mediaPlayer.start();
						seekBar.setVisibility(View.VISIBLE);
						mediaTime.setVisibility(View.VISIBLE);
						voiceButton.setImageResource(R.drawable.pause_dark);						
					}
					else {
						mediaPlayer.pause();
						voiceButton.setImageResource(R.drawable.play_dark);
					}
					// Refreshes once now; after that the loop goes on by itself only while the
					// clip plays.
					updateProgress();
				}
			}

			// Progress is a percentage of the duration: at 30,000 ms of 120,000 ms the bar shows
			// 25. Each tick posts the next one a second later on a Handler bound to the calling
			// thread. The chain ends at the first tick where the player is not playing.
			private void updateProgress() {
				seekBar.setVisibility(View.VISIBLE);
				mediaTime.setVisibility(View.VISIBLE);
				seekBar.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/duration)*100));


				if(mediaPlayer.isPlaying()) 
				{
					Runnable notification = new Runnable() {
						public void run() {
							// Exceptions from a player that was reset or released between ticks
							// are caught, so the posted task does not crash the thread.
							try {
								updateProgress();
								updateTimeDisplay();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					new Handler().postDelayed(notification,1000);
				}
			}

			private void updateTimeDisplay() {
				int currentPosition = mediaPlayer.getCurrentPosition();
				// Milliseconds are split into hours, minutes and seconds: 75,500 ms gives
				// 00:01:15.
				int currentSeconds = (int) (currentPosition / 1000) %60 ;
				int currentMinutes = (int) (currentPosition / 60000) % 60 ;
				int currentHours = (int) (currentPosition / 3600000) % 24;

				System.out.println("duration - " + duration + " current- " + currentPosition);
				int durationSeconds = (int) (duration / 1000) %60 ;
				int durationMinutes = (int) (duration / 60000) % 60 ;
				int durationHours = (int) (duration / 3600000) % 24;
				
				// Hours appear only when the duration has an hour part: a 3,725,000 ms clip shows
				// 01:02:05 as its total, while shorter clips use mm:ss.
				if(durationHours == 0)
				mediaTime.setText(String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds,durationMinutes, durationSeconds));
				else
					mediaTime.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", currentHours, currentMinutes, currentSeconds, 
					durationHours, durationMinutes, durationSeconds));
				
			}
		});

		// A maximum of 99 matches the 0 to 99 range the percentage takes during playback.
		seekBar.setMax(99);
		seekBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.getId() == R.id.seekBar1){
					if(mediaPlayer.isPlaying()){
						SeekBar sb = (SeekBar)v;
						// Seeks in steps of a hundredth of the duration, with integer division:
						// for 125,000 ms each step is 1,250 ms, so progress 40 seeks to 50,000 ms.
						// It seeks only while playing.
						int playPositionInMillisecconds = (mediaPlayer.getDuration() / 100) * sb.getProgress(); 
						mediaPlayer.seekTo(playPositionInMillisecconds);


					} 
				}
				// Returning false lets the seek bar handle the touch as well and move its thumb.
				return false;
			}
		});

		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The buffered percentage is drawn as secondary progress on the same bar.
				seekBar.setSecondaryProgress(percent);
			}
		});



		TextView usernameMsg = (TextView)  convertView.findViewById(R.id.usernameMsg);
		String textMsg = org.apache.commons.text.StringEscapeUtils.unescapeJava(currentItem.get("text_message"));

		TextView textView = (TextView) convertView.findViewById(R.id.textMsg);
		textView.setText(textMsg);

		usernameMsg.setText(currentItem.get("username"));
		ImageView profPic = (ImageView) convertView.findViewById(R.id.messagePpic);

		String imageurl = currentItem.get("profile_pic_s");
		
		
		Log.i("imageurl", ""+imageurl);
		BaseRequestOptions options = new RequestOptions();
		options.diskCacheStrategy(DiskCacheStrategy.ALL);
		
		// Any non-empty picture path gets CENTER scaling and a null or empty one gets
		// CENTER_INSIDE. Glide shows the user drawable until the image loads.
		profPic.setScaleType(imageurl != null && !imageurl.isEmpty() 
				&& !imageurl.equals("")?ScaleType.CENTER:ScaleType.CENTER_INSIDE);
		
		
		Glide.with(this.context.getApplicationContext()).load(baseUrl+imageurl)
		.placeholder(R.drawable.user)
		.apply(options)
	
		.into(profPic);
		
		
		

		List<BasicNameValuePair> votelist  =  new ArrayList<BasicNameValuePair>();


		votelist.add(new BasicNameValuePair("submittedby",userId));
		votelist.add(new BasicNameValuePair("fromuserid",from_userid));
		votelist.add(new BasicNameValuePair("touserid",to_userid));

		Log.i("fromuserid", from_userid);
		Log.i("touserid", to_userid);

		profPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


				// Opens the profile of from_userid, and does nothing when to_userid is "0".
				if(!to_userid.equals("0"))
				{

					Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);

					// Needed because the activity is started from the application context, not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// To pass any data to next activity
					Bundle extras = new Bundle();
					extras.putString("user_id", from_userid);
					Log.i("MessageConversationAdapter selected userid", from_userid);
					// add data to intent
					intent.putExtras(extras);

					// start next activity
					context.getApplicationContext().startActivity(intent);

				}

			}
		});
		usernameMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(!to_userid.equals("0"))
				{

					Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					Bundle extras = new Bundle();
					extras.putString("user_id", from_userid);
					Log.i("MessageConversationAdapter selected userid", from_userid);
					intent.putExtras(extras);

					// start next activity
					context.getApplicationContext().startActivity(intent);

				}

			}
		});



		return convertView;
	}
}
