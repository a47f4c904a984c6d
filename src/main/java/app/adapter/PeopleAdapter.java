/*
 * Fills each person row with name, relative join date, @username, follower and following counts,
 * and an avatar loaded with Glide. Taps on the avatar, name or username open that user's profile.
 * Each bind gives the row its own MediaPlayer for the voice intro. The play button loads, plays or
 * pauses the clip, then starts updateProgress, which repeats every second while playing to move
 * the seek bar and time text. One adapter-wide scrolling flag is set by touches on any row and
 * cleared by a play tap. While it is set, the next progress update resets the player.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.main.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeopleAdapter extends SimpleAdapter {
    public LayoutInflater inflater=null;
    private Context con;
    /**
     * Shared by all rows. A touch down or up on any row sets it, and a play tap clears it.
     */
    boolean scrolling=false;
    HashMap<String,String> currentItem;
    private int duration;
   	/**
   	 * The media base address, to which each voice_intro path is appended.
   	 */
   	public static String baseUrl="https://media.example/";

    public PeopleAdapter(Context context,
                        List<? extends Map<String, ?>> data, int resource,
                        String[] from, int[] to) {
        super(context, data, resource, from, to);
        con=context;
        inflater = (LayoutInflater)con.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @SuppressLint("NewApi") @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi=convertView;

        if(convertView==null)
            vi = inflater.inflate(R.layout.people_single, null);
        // Overwritten on every bind. The listeners below use final locals captured from it.
        this.currentItem=(HashMap<String, String>) getItem(position);
				final ImageView playButton = (ImageView)vi.findViewById(R.id.ButtonTestPlayPause);
				final String url= baseUrl + this.currentItem.get("voice_intro");
                // Only an empty voice_intro hides the button. A missing key leaves it visible.
                if("".equals(this.currentItem.get("voice_intro"))) {
                    playButton.setVisibility(View.GONE);
                }else{
                    playButton.setVisibility(View.VISIBLE);
                }
    			final SeekBar seekbar = (SeekBar)vi.findViewById(R.id.SeekBarTestPlay);
    			// Hidden on every bind and shown again by the first play tap.
    			seekbar.setVisibility(View.GONE);
				final TextView mediaTime = (TextView)vi.findViewById(R.id.mediaTime);
				mediaTime.setVisibility(View.GONE);
                // A new player is created on every getView call and is held only by this row's
                // listeners.
                // A recycled row's earlier player is stopped and freed before the row gets its own.
                MediaPlayer recycled = (MediaPlayer) vi.getTag(R.id.ButtonTestPlayPause);
                if (recycled != null) recycled.reset();
                final MediaPlayer mp = new MediaPlayer();
                // Storing the player under this tag key lets the next bind of this view find and
                // reset it.
                vi.setTag(R.id.ButtonTestPlayPause, mp);
                vi.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Both a touch down and a touch up set the flag. Returning true consumes
                        // the event.
                        final int action = event.getActionMasked();

                        if (action == MotionEvent.ACTION_DOWN) {
                            Log.i("ACTION_DOWN", "ACTION_SCROLL");
                            scrolling = true;
                        }
                        if (MotionEvent.ACTION_UP == action) {
                            Log.i("ACTION_UP", "ACTION_SCROLL");
                            scrolling = true;

                        }

                        return true;
                    }
                });
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				       @Override
				       public void onCompletion(MediaPlayer mp) {
				    	   // Restores the play icon. isPlaying is now false, so updateProgress
				    	   // stops rescheduling itself.
				    	   playButton.setImageResource(R.drawable.play_dark);
				       }
				});
				playButton.setOnClickListener(new View.OnClickListener() {
					// this row's clip length, read when it is prepared
					int duration;
					@Override
		            public void onClick(View v) {
		                if(v.getId() == R.id.ButtonTestPlayPause) 
		                {
                            // Cleared here so that the progress update below does not reset the
                            // player this tap starts.
                            scrolling=false;
		                	// A clip that cannot be loaded ends the tap. On a later tap the source
		                	// is already set; that error is only printed and the steps below run.
		                	try {
								mp.setDataSource(url);								
							    mp.prepare(); // might take long! (for buffering, etc)
							} catch (IOException e) 
							{
								e.printStackTrace();
								mp.reset();
								return;
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
		                	// Read after prepare and used as the divisor for progress and as the
		                	// total shown in the time text.
		                	duration = mp.getDuration();
		                	if(!mp.isPlaying())
		                	{
		                		mp.start();
			                	seekbar.setVisibility(View.VISIBLE);
			                	mediaTime.setVisibility(View.VISIBLE);
			                	playButton.setImageResource(R.drawable.pause_dark);
		                	}
		                	else
		                	{
		                		mp.pause();
		                		playButton.setImageResource(R.drawable.play_dark);
		                	}
			                	// Starts the once-per-second refresh. After a pause it runs once
			                	// and posts nothing further.
			                	updateProgress();
		                }
		            }

				    private void updateProgress()
				    {
				    	seekbar.setVisibility(View.VISIBLE);
	                	mediaTime.setVisibility(View.VISIBLE);
				    	// Progress is a percentage. For example, position 30000 ms of a 120000 ms
				    	// clip gives 25.
				    	seekbar.setProgress((int) (((float) mp.getCurrentPosition() / duration)*100)); 
                    	// Reset stops playback and unloads the source, so isPlaying turns false
                    	// and the refresh loop ends. A later tap must load the clip again.
                    	if(scrolling) {
                            mp.reset();
                        }
				    	if (mp.isPlaying()) 
	                    { 
				    		// refresh progress and time once per second while playing
				    		Runnable notification = new Runnable() 
		                    { 
				    			public void run() 
		                        { 
				    				updateProgress(); 
									updateTimeText();
		                        } 
		                    };
		                    // This handler takes the current thread's looper. That is the main one
		                    // here, because the first call comes from onClick and later calls come
		                    // from this runnable.
		                    new Handler().postDelayed(notification,1000); 
	                    }
				    }

				    @SuppressLint("DefaultLocale")
					private void updateTimeText()
                    {

                            int currentPosition = mp.getCurrentPosition();
                            System.out.println("duration - " + duration+ " current- " + currentPosition);

                        // For example, a duration of 125000 ms gives 2 minutes and 5 seconds, so
                        // at 30000 ms the text reads "00:30 / 02:05". Hours appear only when the
                        // total reaches one hour.
                        int totalSeconds = (duration / 1000) % 60;
                        int totalMinutes = (duration / (1000 * 60)) % 60;
                        int totalHours = (duration / (1000 * 60 * 60)) % 24;

                        int secondsPlayed = (currentPosition / 1000) % 60;
                        int minutesPlayed = (currentPosition / (1000 * 60)) % 60;
                        int hoursPlayed = (currentPosition / (1000 * 60 * 60)) % 24;
                        String time = "";
                        if (totalHours == 0)
                            time = String.format("%02d:%02d / %02d:%02d", minutesPlayed, secondsPlayed,
                                    totalMinutes,totalSeconds);
                        else
                            time = String.format("%02d:%02d:%02d / %02d:%02d:%02d", hoursPlayed, minutesPlayed,
                                    secondsPlayed,totalHours,totalMinutes,totalSeconds);
					    mediaTime.setText(time);
				    }
				});
				// A maximum of 99 matches the percentage written by updateProgress.
				seekbar.setMax(99); 
				seekbar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
		              if(v.getId() == R.id.SeekBarTestPlay)
		              {
		            	 if(mp.isPlaying())
		            	 {
		                    SeekBar sb = (SeekBar)v;
		                    // The duration is divided by 100 before multiplying, so a 120000 ms
		                    // clip at progress 25 seeks to 1200 × 25 = 30000 ms. It seeks only
		                    // while playing, and returning false lets the SeekBar handle the touch
		                    // too.
		                    int playPositionInMillisecconds = (mp.getDuration() / 100) * sb.getProgress();
		                    mp.seekTo(playPositionInMillisecconds);
		            	 }
		              }
		          	return false;
		        }
		    });
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				    @Override
				    public void onBufferingUpdate(MediaPlayer mp, int percent) {
				    	 // The buffered percentage shows as secondary progress on the same 0–99
				    	 // scale.
				    	 seekbar.setSecondaryProgress(percent);
				    }
			});
            TextView tx=(TextView) vi.findViewById(R.id.namePeople);
		    TextView dt=(TextView) vi.findViewById(R.id.dateJoinedPeople);
			TextView uname=(TextView) vi.findViewById(R.id.usernamePeople);
			
			tx.setText(this.currentItem.get("name"));
            long currentTime = System.currentTimeMillis() ;
            // "dated" is in seconds and becomes milliseconds here. A missing or non-numeric value
            // makes parseLong throw.
            dt.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(this.currentItem.get("dated")) * 1000,
                    currentTime, DateUtils.SECOND_IN_MILLIS));
			uname.setText("@"+this.currentItem.get("username"));
            final String userId = this.currentItem.get("user_id");
            TextView followerCount = (TextView) vi.findViewById(R.id.peopleFollowersCount);
            TextView followingCount = (TextView) vi.findViewById(R.id.peopleFollowingCount);
            followerCount.setText(this.currentItem.get("followercount"));
            followingCount.setText(this.currentItem.get("followingcount"));
			ImageView avatar = (ImageView) vi.findViewById(R.id.profPicPeople);
			String imageurl =  this.currentItem.get("profile_pic_s");
			Log.i("imageurl", imageurl);
            RequestOptions options = new RequestOptions();
            options
                    .diskCacheStrategy(DiskCacheStrategy.DATA);
            // A path containing "users" is shown unscaled and centred. Any other path is scaled
            // down to fit inside the view.
            if(imageurl.contains("users")){
                avatar.setScaleType(ImageView.ScaleType.CENTER);
            }else {
                avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            // The placeholder shows until the avatar loads.
            Glide.with(con.getApplicationContext())
                    .load("https://media.example/" + imageurl)
                    .placeholder(R.drawable.user)
                    .apply(options)
                    .into(avatar);

            avatar.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("SimpleDateFormat")
                @Override
                public void onClick(View v) {
                    // The application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                    Intent intent = new Intent(con.getApplicationContext(),UserProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putString("user_id", userId);
                    intent.putExtras(b);
                    con.getApplicationContext().startActivity(intent);

                }
            });
             // The name and username open the same profile as the avatar, for the same user id.
             tx.setOnClickListener(new View.OnClickListener() {

                 @SuppressLint("SimpleDateFormat")
                 @Override
                 public void onClick(View v) {
                     Intent intent = new Intent(con.getApplicationContext(),UserProfileActivity.class);
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     Bundle b = new Bundle();
                     b.putString("user_id", userId);
                     intent.putExtras(b);
                     con.getApplicationContext().startActivity(intent);

                 }
             });

			 uname.setOnClickListener(new View.OnClickListener() {

                 @SuppressLint("SimpleDateFormat")
                 @Override
                 public void onClick(View v) {
                     Intent intent = new Intent(con.getApplicationContext(),UserProfileActivity.class);
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     Bundle b = new Bundle();
                     b.putString("user_id", userId);
                     intent.putExtras(b);
                     con.getApplicationContext().startActivity(intent);

                 }
             });
    
          return vi;
    } 
}
