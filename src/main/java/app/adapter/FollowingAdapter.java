/*
 * Binds each row of a list of followed users: a voice-intro player with a seek bar and time label,
 * the name, a relative date, the @username, a thumbnail loaded with Glide, links to the profile,
 * and a follow/unfollow button. The constructor reads the logged-in user's name and id from the
 * session. The follow button sends those, with the row's user id and status, to a server on a
 * background thread, then posts the reply to the main looper to relabel the button and update the
 * row's map. Each getView call makes a MediaPlayer and stores it in the row view's tag. The shared
 * touched flag is set by row touches and cleared by a play tap; when set, the next progress tick
 * resets the player.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * getItem results are cast to HashMap<String, String>, so each data entry must be a HashMap with
 * string values under voice_intro, dated, following_status, user_id, profile_pic_s, name and
 * username.
 */
public class FollowingAdapter extends SimpleAdapter {
	private Context context;
	SessionManager userPrefs;
	private int duration;

	/**
	 * Reassigned on every getView call, so listeners must not read it later; they capture final
	 * locals such as row and followingId instead.
	 */
	HashMap<String, String> currentItem;

	public LayoutInflater inflater = null;
	/**
	 * One flag shared by every row. A touch on any row sets it, and it affects whichever player
	 * next runs updateProgress.
	 */
	boolean touched = false;
	public static String s3BaseUrl = "https://files.example/";
	JsonHttpClient httpHelper = new JsonHttpClient();
	/**
	 * userId and username come from the session and go into every follow request; followingStatus
	 * is overwritten per row and only sets the initial label.
	 */
	String userId,username,followingStatus;

	public FollowingAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		userPrefs = new SessionManager(context.getApplicationContext());
		// The login check runs before the session details are read below.
		userPrefs.checkLogin();
		
				// get user data from session
		HashMap<String, String> user = userPrefs.getUserDetails();

		username = user.get("name");
		userId = user.get("userid");
		Log.i("post_username", username);
		Log.i("current_userid", userId);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
			if (vi == null)
			    vi = inflater.inflate(R.layout.following_single, null);
		currentItem = (HashMap<String, String>) getItem(position);
		
		
		final String voiceUrl = s3BaseUrl +currentItem.get("voice_intro");
		final ImageView playPauseButton = (ImageView) vi.findViewById(R.id.ButtonTestPlayPause);
		// Only an empty string hides the button; a null value still shows it and builds a URL
		// ending in "null".
		if ("".equals(currentItem.get("voice_intro"))) {
			playPauseButton.setVisibility(View.GONE);
		} else {
			playPauseButton.setVisibility(View.VISIBLE);
		}
		final SeekBar seekBar = (SeekBar) vi.findViewById(R.id.SeekBarTestPlay);
		// The seek bar and time label stay hidden until a tap starts playback.
		seekBar.setVisibility(View.GONE);
		final TextView mediaTime = (TextView) vi.findViewById(R.id.mediaTime);
		mediaTime.setVisibility(View.GONE);
		
		// Each getView call makes its own player, used only by this row's listeners.
		// A recycled row's earlier player is stopped and freed before the row gets its own.
		MediaPlayer recycled = (MediaPlayer) vi.getTag(R.id.ButtonTestPlayPause);
		// Resetting the recycled row's player keeps its listeners from driving views that now show
		// another user.
		if (recycled != null) recycled.reset();
		final MediaPlayer player = new MediaPlayer();
		vi.setTag(R.id.ButtonTestPlayPause, player);
		// Returning true consumes the row's touches. Both ACTION_DOWN and ACTION_UP set touched,
		// so the next progress tick resets the playing player and ends its update chain.
		vi.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        final int action = androidx.core.view.MotionEventCompat.getActionMasked(event);

		        // Detect Drag or scroll
		        
		        if (action == MotionEvent.ACTION_DOWN) {
		        	Log.i("ACTION_DOWN","ACTION_SCROLL");
		        	touched = true;
		        }
		        
		        if (MotionEvent.ACTION_UP == action ) {
		        	Log.i("ACTION_UP","ACTION_SCROLL");
		        	touched = true;
		        }
		        return true;
		    }
		});
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				playPauseButton.setImageResource(R.drawable.play_dark);
			
			}
		});
		playPauseButton.setOnClickListener(new OnClickListener() {
			// this row's clip length, read when it is prepared
			int duration;
			
			@Override
			public void onClick(View buttonView) {
				
				if(buttonView.getId() == R.id.ButtonTestPlayPause){
				
					// Cleared first, so the updateProgress call at the end of this tap does not
					// reset the player it just started.
					touched = false;
					try {
						player.setDataSource(voiceUrl);
						player.prepare();
					} catch (IOException e) {
						// The clip could not be loaded: the player is made ready for the next tap.
						e.printStackTrace();
						player.reset();
						// Returning here skips the play/pause toggle, so the icon and views stay
						// as they were.
						return;
					} catch (Exception e) {
						// Other failures are only logged, and the method still reads the duration
						// and toggles play/pause.
						e.printStackTrace();
					} 
					duration = player.getDuration(); 

					if(!player.isPlaying()){
						player.start();
						seekBar.setVisibility(View.VISIBLE);
						mediaTime.setVisibility(View.VISIBLE);
						playPauseButton.setImageResource(R.drawable.pause_dark);
					}else{
						player.pause();
						playPauseButton.setImageResource(R.drawable.play_dark);
					}
					// Starts the once-a-second update chain; after a pause it runs once and then
					// stops.
					updateProgress();
				}

			}
			// Sets the seek bar to position over duration as a percentage: 15000 ms of 60000 ms
			// gives 25. While the player is playing, it posts itself and updateTimeText again
			// after 1000 ms. Once playback ends or the player is reset, no further update is
			// posted.
			private void updateProgress() {
				seekBar.setVisibility(View.VISIBLE);
				mediaTime.setVisibility(View.VISIBLE);
				float progressValue = ((float)player.getCurrentPosition()/duration)*100;
				seekBar.setProgress((int)progressValue);
				if(touched){
					player.reset();
				}
				if(player.isPlaying()){
					Runnable notification = new Runnable() {
						public void run() {
						updateProgress();
						updateTimeText();
						}
					};
					//schedule the next seekbar update in 1000ms
					Handler handler = new Handler();
					handler.postDelayed(notification,1000);
				}

			}

			 // Splits the duration and position into hours, minutes and seconds. For a duration of
			 // 125000 ms and a position of 40000 ms, totalHours is 0, so the text is "00:40 /
			 // 02:05". The h:m:s form is used only when the duration reaches an hour.
			 private void updateTimeText()
			 {
				 int position = player.getCurrentPosition();
			        		
			        		System.out.println("duration - "+duration+ " current- "+position );
			        	        //Seconds
			        			int totalSeconds=(duration/1000)%60;

			        			//Minutes
			        			int totalMinutes=(duration / 60000) % 60;
			        			//Hours
			        			int totalHours = (duration / (1000 * 60 * 60)) % 24;
			        			
			        			int seconds=(position/1000)%60;

		        				//Minutes
		        				int minutes=(position / 60000) % 60;
		        				//Hours
		        				int hours = (position / (1000 * 60 * 60)) % 24;
		        				
		        				if(totalHours==0){
		        					 mediaTime.setText(String.format("%02d:%02d / %02d:%02d",  minutes, seconds, totalMinutes ,totalSeconds));
		        				}else{
		        					 mediaTime.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d",  hours,minutes, seconds,totalHours, totalMinutes ,totalSeconds));
		        				
		        				}
			 }
		});
		
		// Progress values run from 0 to 99, matching the percentage that updateProgress computes.
		seekBar.setMax(99); // 100% (0~99)
		
		seekBar.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(view.getId()==R.id.SeekBarTestPlay){
					if(player.isPlaying()){
						SeekBar sb = (SeekBar)view;
						// The integer division truncates first: a duration of 60050 ms gives 600
						// per step, so progress 50 seeks to 30000 ms.
						int playPositionInMillisecconds = (player.getDuration() / 100) * sb.getProgress();
						player.seekTo(playPositionInMillisecconds);
					}
				}
				// Returning false lets the SeekBar still handle the drag itself.
				return false;
			}
		});
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The buffered percentage shares the 0 to 99 scale with playback progress.
				seekBar.setSecondaryProgress(percent);
			}
		});
		TextView name = (TextView)vi.findViewById(R.id.nameFollowing);
		TextView dated = (TextView)vi.findViewById(R.id.dateFollowing);
		TextView username = (TextView)vi.findViewById(R.id.usernameFollowing);
		
		final Button unfollow = (Button)vi.findViewById(R.id.unfollow);
		
		
		name.setText(currentItem.get("name"));
		
		long now = System.currentTimeMillis();
		CharSequence ago =
		    DateUtils.getRelativeTimeSpanString(Long.parseLong(currentItem.get("dated"))*1000, now, DateUtils.SECOND_IN_MILLIS);
		
		dated.setText(ago);
		username.setText("@"+currentItem.get("username"));
		// Each row keeps its status in its own map; the unfollow listener reads and updates it there.
		final HashMap<String, String> row = currentItem;
		followingStatus = row.get("following_status");
		// "A" marks a user already followed, so the button offers UnFollow; any other status shows
		// Follow.
		unfollow.setText(followingStatus.equals("A") ? "UnFollow" : "Follow");
		
		Log.i("followingStatus",followingStatus);
		
		// Captured per row so each listener opens the profile of the user it was bound to.
		final String followingId = currentItem.get("user_id");
		final ImageView profilePic = (ImageView) vi.findViewById(R.id.pPicFollowing); // thumb image
		String image_url = currentItem.get("profile_pic_s");
		Log.i("imageurl", image_url);
		com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions();
		
		options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
		// Paths containing "users" are centred unscaled; other paths are fitted inside the view.
		if(image_url.contains("users")){
			profilePic.setScaleType(ScaleType.CENTER);
		}else{
			profilePic.setScaleType(ScaleType.CENTER_INSIDE);
		}
		
		com.bumptech.glide.Glide.with(context.getApplicationContext()).load("https://files.example/"+image_url)
				.placeholder(R.drawable.user)
				.apply(options).into(profilePic);
		
		
		// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The name
		// and username listeners below build the same intent.
		profilePic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context.getApplicationContext(), UserProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b=new Bundle();
				b.putString("user_id", followingId);
				intent.putExtras(b); //pass a bundle to the intent object
				// Start new intent
				context.getApplicationContext().startActivity(intent);
				
			}
				
		});
		name.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context.getApplicationContext(), UserProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b=new Bundle();
				b.putString("user_id", followingId);
				intent.putExtras(b); //pass a bundle to the intent object
				// Start new intent
				context.getApplicationContext().startActivity(intent);
			}
				
		});
		
		username.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context.getApplicationContext(), UserProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b=new Bundle();
				b.putString("user_id", followingId);
				intent.putExtras(b); //pass a bundle to the intent object
				// Start new intent
				context.getApplicationContext().startActivity(intent);
				
			}
				
		});
		unfollow.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
					valuePairs.add(new BasicNameValuePair("current_user_id", userId));
					valuePairs.add(new BasicNameValuePair("username", FollowingAdapter.this.username));
					valuePairs.add(new BasicNameValuePair("user_following_id", followingId));
					// Sends "I" when the row is followed ("A") and "U" otherwise, reading the row
					// map so repeated taps see the status stored by the last reply.
					String unFollowing="I";
					
					if(row.get("following_status").equals("A")){
						unFollowing = "I";
					}else{
						unFollowing = "U";
					}
					
					valuePairs.add(new BasicNameValuePair("unfollow", unFollowing));
					
					Log.d("current_userid on click!", userId);
					Log.d("userid on click!", followingId);
					Log.d("username on click!", FollowingAdapter.this.username);
					Log.d("unfollow on click!", unFollowing);
					
					// The request runs on its own thread, because network calls may not run on the
					// main thread.
					Toast.makeText(context.getApplicationContext(),"Please wait...", Toast.LENGTH_LONG).show();
					
				 	new Thread(new Runnable() { public void run() {
				 	final JSONObject response = httpHelper.makeHttpRequest("https://site.example/restFollowControllerAndroid", "POST", valuePairs);
					
					Log.i("json",""+response);
					// The reply is posted to the main looper after 100 ms, because views may only
					// be changed on that thread.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								// A reply of "I" means the user is now followed: the label becomes
								// UnFollow and the row stores "A"; any other value stores "I". A
								// null reply or a missing key throws, is caught, and leaves the
								// label and the map unchanged.
								String hiddenStatus = response.getString("hiddenStatus");
								Log.i("hiddenStatus", hiddenStatus);
								
								
								if(hiddenStatus.equals("I")){
									unfollow.setText("UnFollow");
									row.put("following_status", "A");
									Toast.makeText(context.getApplicationContext(), "You have started following", Toast.LENGTH_LONG).show();
								}else{
									unfollow.setText("Follow");
									row.put("following_status", "I");
									Toast.makeText(context.getApplicationContext(), "UnFollowed", Toast.LENGTH_LONG).show();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
			        }, 100);
				 	}}).start();
				
			}
				
		});
		
		// A reused convertView comes back with new data and listeners, and a new player in its
		// tag.
		return vi;
	}
	
}
