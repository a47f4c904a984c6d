/*
 * Binds shoot records, each a HashMap of string fields, into shoot_single rows for a list, and
 * plays a shoot's audio from its row. getView reuses a recycled row's ViewHolder from the view
 * tag. It fills in text, counts, a relative date, tappable hashtags and Glide-loaded images, and
 * attaches a fresh MediaPlayer with listeners for the play button, seek bar and progress. Rows
 * share two pieces of state: the static player, which holds the player a row last started and
 * which stopPlayer and pausePlayer act on, and the scrolling flag, which a touch on any row sets
 * and a play tap clears.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.main.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * SimpleAdapter for shoot rows. Buttons on a row only show a login toast, and each row plays its
 * audio through its own MediaPlayer.
 */
public class ShootAdapter3 extends SimpleAdapter {
	
	/**
	 * Joined in front of the relative paths in content_url, profile_pic_s and, for shoots other
	 * than type P, image_path_m; being public and static, a change affects every instance.
	 */
	public static String mediaBaseUrl = "https://media.example/";

	public LayoutInflater inflater = null;
	
	private Context context;
	
	/**
	 * Null until some row starts playing; each start replaces it, so only the last-started player
	 * is reachable from stopPlayer and pausePlayer.
	 */
	private static MediaPlayer player;
	/**
	 * Set by a touch on any row and cleared by a play tap; while it is true, the next progress
	 * tick resets the playing player.
	 */
	boolean scrolling = false;
	private int duration;
	
	

	public ShootAdapter3(Context context, List<? extends Map<String, ?>> shoots,
		 int resource, String[] from, int[] to) {
		
	    super(context, shoots, resource, from, to);
	    this.context = context;
	    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
}
	
	
	/**
	 * Turns the text into clickable HashTagSpans, one per piece between " #" separators. For "#a
	 * #bc " the split gives "#a" and "bc ". The first span covers 0 to 2, start then advances by 2
	 * + 2 to 4, and the second span covers 4 to 7. The first span therefore includes its '#' while
	 * later ones do not, and each later one ends with the trailing space.
	 */
	private void applyHashTags(String text, TextView tv) {
		
        if (text != null && tv != null) {
        	
        	SpannableString ss = new SpannableString(text);

            int start = 0, end = 0;

            List<String> tags = Arrays.asList(text.split(" #"));
            for (String tag : tags) {
                end = start + tag.length();

                // Skips the empty pieces that consecutive or leading separators produce, so no
                // zero-length span is set.
                if (start < end)
                    ss.setSpan(new HashTagSpan(tag), start, end, 0);

                // The + 2 steps over the two-character " #" separator that split removed.
                start += tag.length() + 2;
            }

            // LinkMovementMethod is what routes taps on the text to the spans' onClick.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }
	
	
	
	
	
/**
 * Any exception here is printed and swallowed, including the one thrown when no row has played
 * yet.
 */
public void stopPlayer() {
		
		
		try {
			
			player.stop();
			player.release();
			player.reset();
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}


/**
 * Pauses the player last played when the screen stops; a tap on its row after the return plays it
 * on. Any exception, including one from a null or released player, is printed and swallowed.
 */
public void pausePlayer() {
		try {
			if (player.isPlaying())
				player.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


 @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ViewHolder holder;
		final View shootView;
		final int pos = position;
		// A new row inflates shoot_single once and caches its child views in a ViewHolder on the
		// row's tag; a recycled row just reads the holder back.
		if (convertView == null) {
			shootView = inflater.inflate(R.layout.shoot_single, parent, false);
			holder = new ViewHolder();
			holder.hashTag = (TextView) shootView.findViewById(R.id.hashTag);
			holder.shootText = (TextView) shootView.findViewById(R.id.textShoot);
			holder.shootDate = (TextView) shootView.findViewById(R.id.shootDate);
			holder.usernameView = (TextView) shootView.findViewById(R.id.usernameShoot);
			holder.shareUrl = (TextView) shootView.findViewById(R.id.share_url);
			holder.likeCount = (TextView) shootView.findViewById(R.id.likeCountShoot);
			holder.dislikeCount = (TextView) shootView.findViewById(R.id.dislikeCountShoot);
			holder.favCount = (TextView) shootView.findViewById(R.id.favCountShoot);
			TextView offCount = (TextView) shootView.findViewById(R.id.offensiveCountShoot);
			holder.commentCount = (TextView) shootView.findViewById(R.id.commentCountShoot);
			holder.reshootCount = (TextView) shootView.findViewById(R.id.reshootCount);
			holder.shootImage = (ImageView) shootView.findViewById(R.id.shootImg);
			holder.profilePic = (ImageView) shootView.findViewById(R.id.profPicShoot);
			holder.favoriteButton = (ImageView) shootView.findViewById(R.id.favoriteShoot);
			holder.commentButton = (ImageView) shootView.findViewById(R.id.commentShoot);
			holder.offensiveButton = (ImageView) shootView.findViewById(R.id.offensiveShoot);
			holder.likeButton = (ImageView) shootView.findViewById(R.id.likeShoot);
			holder.dislikeButton = (ImageView) shootView.findViewById(R.id.dislikeShoot);
			holder.reshootButton = (ImageView) shootView.findViewById(R.id.reshoot);
			holder.playButton = (ImageView) shootView.findViewById(R.id.ButtonTestPlayPause);
			holder.seekBar = (SeekBar) shootView.findViewById(R.id.SeekBarTestPlay);
			holder.mediaTime = (TextView) shootView.findViewById(R.id.mediaTime);
			holder.videoIcon = (ImageView) shootView.findViewById(R.id.videoIcon);
			
			shootView.setTag(holder);

		} else {

			shootView = convertView;
			holder = (ViewHolder) convertView.getTag();

		}
		
		

        // The list given to the constructor must hold HashMaps, or this cast throws
        // ClassCastException.
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(pos); 
		
      
		String medUrl = (String) data.get("video_path");
		String mediaType = (String) data.get("media_type");
		String artUrl = (String) data.get("article_path");
		Uri artUri = Uri.parse(artUrl);
		final String mediaUrl = mediaBaseUrl + (String) data.get("content_url");
		String shoot_type = (String) data.get("shoot_type");
		
		
		if ("P".equals(shoot_type)) {
			
			String [] html_data = artUrl.split("//");
			
			String [] hostAndPath = html_data[1].split("/");
			
			String sharedFrom = hostAndPath[0];
			
			holder.shareUrl.setText("shared from " + sharedFrom);
			
		} else {
			
			holder.shareUrl.setText("");
			
		}
		
		String existingMedia = (String) data.get("content_url");

		// content_url must be non-null here; the button is hidden when it contains the marker
		// substring or is empty.
		if ((existingMedia.contains("teqwert")) || "".equals(data.get("content_url"))) {
			
			holder.playButton.setVisibility(View.GONE);
			
		} else {
			
			holder.playButton.setVisibility(View.VISIBLE);
			
			
		}
		
		
		
		// Only V shoots get the video icon; the image's visibility set here is decided again below
		// from image_path_m.
		if ("V".equals(mediaType)) {

			try {

				holder.shootImage.setVisibility(View.VISIBLE);
				holder.videoIcon.setVisibility(View.VISIBLE);
			
			} catch (Throwable e) {

				e.printStackTrace();
				
			}

			

		} else {
			
			
			holder.videoIcon.setVisibility(View.GONE);
			
			
		}
		
		// Every bind starts with the seek bar and time hidden; they appear once a play tap starts
		// playback.
		holder.seekBar.setVisibility(View.GONE);
		holder.mediaTime.setVisibility(View.GONE);
		
		

		// Each row has its own player, used by the listeners below; the static field holds the
		// one last played, which stopPlayer stops. A recycled row's earlier player is stopped and
		// freed first.
		MediaPlayer recycled = (MediaPlayer) shootView.getTag(R.id.ButtonTestPlayPause);
		if (recycled != null) recycled.reset();
		final MediaPlayer player = new MediaPlayer();
		shootView.setTag(R.id.ButtonTestPlayPause, player);

	    // touching the row marks it as scrolled, which resets playback on the next progress update
	    shootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
		    public boolean onTouch(View list, MotionEvent event) {
			
			// Both ACTION_DOWN and ACTION_UP set the flag, and returning true consumes every touch
			// the row itself receives.
			int eType = androidx.core.view.MotionEventCompat.getActionMasked(event);
			if(eType == MotionEvent.ACTION_DOWN) {
			    Log.i("ACTION_DOWN", "ACTION_SCROLL");
			    scrolling = true;

			}
			if(MotionEvent.ACTION_UP == eType){
			    Log.i("ACTION_UP", "ACTION_SCROLL");
			    scrolling = true;
			}
			return true;
		    }

	    });

	    
	    final ViewHolder holderRef = holder;
		// When the clip ends the button shows the play icon again; the progress loop stops by
		// itself because isPlaying turns false.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		
	    public void onCompletion(MediaPlayer mp) {
		
	    	holderRef.playButton.setImageResource(R.drawable.play_dark);
		
	    }
	    });

		holder.playButton.setOnClickListener(new View.OnClickListener() {
			// this row's clip length, read when it is prepared
			int duration;
			
			// Shows progress as a percentage of duration, e.g. 15000 ms of 60000 ms gives 25. A
			// duration of 0 makes the float division give NaN or Infinity, which the cast turns
			// into 0 or Integer.MAX_VALUE. While the player plays, the method reschedules itself
			// and updateTimeText every second, so the loop ends once playback pauses, completes or
			// is reset.
			private void updateProgress(){
				
				holderRef.seekBar.setVisibility(View.VISIBLE);
				holderRef.mediaTime.setVisibility(View.VISIBLE);
				final float current = player.getCurrentPosition();
				int progress = (int)(current/duration*100);
				holderRef.seekBar.setProgress(progress);
				
				// A row touch since the last play tap resets the player here, which also makes
				// isPlaying false and ends the loop.
				if(scrolling)
				    player.reset();
				if(player.isPlaying()){
				    Runnable notification = new Runnable() {

				    public void run() {
				    
				    	try {
				    		updateProgress();
				    		
							updateTimeText();
							
						} catch (Exception e) {
							e.printStackTrace();
						}

				    }

				    };
					
					
					 
					// new Handler() binds to the calling thread's looper, which is the main thread
					// when the chain starts from a tap, so the view updates run there.
					final Handler h = new Handler();
					h.postDelayed(notification,1000);
				    
					
				}
				
			}
			
			// Formats "current / total": 3723000 ms gives 1 h 2 min 3 s, so with a current
			// position of 65000 ms the text is "00:01:05 / 01:02:03". When the total is under an
			// hour the hour fields are dropped, as in "01:05 / 02:30".
			private void updateTimeText(){
				
				int currentPosition = player.getCurrentPosition();
				int totalDuration = duration;
				
				System.out.println("duration - " + totalDuration + " current- " +  currentPosition);

				int seconds = (int) (totalDuration / 1000) % 60 ;
				int minutes = (int) ((totalDuration / (1000*60)) % 60);
				int hours   = (int) ((totalDuration / (1000*60*60)) % 24);
				
				int seconds_cur = (int) (currentPosition / 1000) % 60 ;
				int minutes_cur = (int) ((currentPosition / (1000*60)) % 60);
				int hours_cur   = (int) ((currentPosition / (1000*60*60)) % 24);

				if(hours == 0){
					
					holderRef.mediaTime.setText(String.format("%02d:%02d / %02d:%02d",minutes_cur,seconds_cur,minutes,seconds));
					
				} else {
					
					holderRef.mediaTime.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", hours_cur,minutes_cur,seconds_cur,hours,minutes,seconds));
				
				}

				
			}
			
			
			@Override
			public void onClick(View v) {
				
				 if( v.getId() == R.id.ButtonTestPlayPause){
						
						scrolling = false;
						// Only content_url values containing ".mp3" are played; a tap on any other
						// row does nothing.
						if((((String) data.get("content_url"))).contains(".mp3")){
						
					    try {
					    	// On a later tap the player already has a source, so setDataSource
					    	// throws IllegalStateException. The general catch swallows it and
					    	// control falls through to the play/pause toggle with the clip already
					    	// loaded, which is what lets a second tap pause.
					    	player.setDataSource(mediaUrl);
	
							player.prepare();
							
						} catch (IOException e1) {
							// The clip could not be loaded: the player is made ready for the next tap.
							e1.printStackTrace();
							player.reset();
							return;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					    
					    duration = player.getDuration();
					    
					    if(!player.isPlaying()){
					    	
					    	// This row becomes the one stopPlayer and pausePlayer reach; a player
					    	// another row started earlier is no longer referenced here.
					    	ShootAdapter3.player = player;
					    	player.start();

					    	holderRef.seekBar.setVisibility(View.VISIBLE);
					    	holderRef.mediaTime.setVisibility(View.VISIBLE);
					    	holderRef.playButton.setImageResource(R.drawable.pause_dark);
					    	
					    } else {
					    	
					    	player.pause();
					    	holderRef.playButton.setImageResource(R.drawable.play_dark);
					    
					    }

							// Starts the progress ticks after a start, or draws the progress once
							// after a pause.
							try {
								updateProgress();
							} catch (Exception e) {
								e.printStackTrace();
							}
					    
						}
					    
					}
					
				}
		
		});
		
		
		
		// Progress runs from 0 to 99, matching the percentage from updateProgress and the seek
		// arithmetic below.
		holder.seekBar.setMax(99);
		
		holder.seekBar.setOnTouchListener(new View.OnTouchListener() {
			
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
			
		    	int id = v.getId();
		    	if( id == R.id.SeekBarTestPlay){
		    		if(player.isPlaying()) {
		    			SeekBar sb = (SeekBar)v;
		    			// Integer arithmetic: a 60000 ms clip gives 600 ms per step, so progress
		    			// 50 seeks to 30000 ms, and 1999 ms truncates to 19 ms per step. Returning
		    			// false leaves the touch to the SeekBar itself.
		    			int playPositionInMillisecconds = (player.getDuration() / 100) * sb.getProgress();
		    			player.seekTo(playPositionInMillisecconds);
		    		}
		    	}
		    	return false;
		    }
	    });
	    
	    player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
	    	public void onBufferingUpdate(MediaPlayer mp, int percent) {
 
	    		// The buffering percent is drawn as the secondary progress against the same 0 to
	    		// 99 scale.
	    		holderRef.seekBar.setSecondaryProgress(percent);
	    	}
	    });
	    
	    
	    


		// tags holds space-separated words: "a bc" becomes "#a #bc ", which applyHashTags splits
		// back into spans.
		if ((data.get("tags") == null) || (((String)data.get("tags")).isEmpty())) {
	    
	    	holder.hashTag.setVisibility(View.GONE);
	    
	    } else {
	    	
	    	String tags = (String) data.get("tags");
		
	    	String [] tagsList = tags.split(" ");
	    	String tagForUser = "";
		
	    	for (int j = 0; j < tagsList.length; j++) {
			
	    		tagForUser = tagForUser + "#" + tagsList[j] + " ";
			
	    	}
	    	applyHashTags(tagForUser, holder.hashTag);
	    
	    }

		
		// Java-style escapes such as \n in the description become real characters; if unescaping
		// fails, a recycled row keeps its previous text.
		try {

			final String decoded_description = org.apache.commons.text.StringEscapeUtils
					.unescapeJava(
							(String) data.get("content_description"));
			
			holder.shootText.setText(decoded_description);
			
		} catch (Exception e1) {

			// the description text is left unchanged
			
		}

		long now_milli = System.currentTimeMillis();

		// dated is a Unix time in seconds, multiplied by 1000 to get milliseconds; a null or
		// non-numeric value throws NumberFormatException, which is not caught here. The result
		// reads like "5 minutes ago", with seconds as the smallest unit.
		long dated = Long.parseLong((String) data.get("dated"));
		CharSequence relTime = DateUtils.getRelativeTimeSpanString(dated * 1000,
				   now_milli , DateUtils.SECOND_IN_MILLIS);

		holder.shootDate.setText(relTime);
		
		holder.usernameView.setText((String) data.get("username"));
		holder.likeCount.setText((String) data.get("likes"));
		holder.dislikeCount.setVisibility(View.INVISIBLE);
		holder.favCount.setText((String) data.get("favcount"));
		holder.commentCount.setText((String) data.get("comments"));
		holder.reshootCount.setText((String) data.get("reshoot"));
		
		String itemid = (String) data.get("content_id");
		final String userid = (String) data.get("userid");
		String imagePath = (String) data.get("image_path");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("itemtype", "S"));
		params.add(new BasicNameValuePair("itemid", itemid));
		

		
		
		String image_read = (String) data.get("image_path_m");
		
		Log.i("img_thumb", image_read);
		
		// Caches both original and transformed images on disk; the two Glide loads below share
		// these options.
		com.bumptech.glide.request.BaseRequestOptions albumOptions = new com.bumptech.glide.request.RequestOptions();
		albumOptions.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

		// An empty image_path_m hides the image, overriding the visibility a V shoot set above.
		if ("".equals(image_read)) {
			
			
			holder.shootImage.setVisibility(View.GONE);
			
		} else {
			
			holder.shootImage.setVisibility(View.VISIBLE);
			
			String attachment = "";
			
			// A P shoot's image_path_m is loaded as it stands; other shoot types prefix
			// mediaBaseUrl.
			if (("P").equals(shoot_type)) {
				
				attachment = (String) data.get("image_path_m");
				
			} else {
				
				
				attachment = mediaBaseUrl + image_read;
				
			}
			
			
			// With the application context, the load follows the application's lifetime, not an
			// activity's.
			com.bumptech.glide.Glide.with( this.context.getApplicationContext())
			.load(attachment)
			.placeholder(R.drawable.loading)
			.apply( albumOptions)
			.into(holder.shootImage);
		}
		

		
		
		String imageUrl = (String) data.get("profile_pic_s");
		
		Log.i("imageurl", imageUrl);
		
		if (imageUrl.contains("users")) {
			
			holder.profilePic.setScaleType(ImageView.ScaleType.CENTER);
			
		} else {
			
			holder.profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
		}
		
		
		com.bumptech.glide.Glide.with( this.context.getApplicationContext())
		.load(mediaBaseUrl + imageUrl)
		.placeholder(R.drawable.user)
		.apply( albumOptions)
		.into(holder.profilePic);
		
		holder.profilePic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				Toast.makeText( context.getApplicationContext(), " Please Login To Follow Awesome People!", Toast.LENGTH_SHORT).show();
			
				
			}
			
		});
		
		holder.usernameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				Toast.makeText( context.getApplicationContext(), " Please Login To Follow Awesome People!", Toast.LENGTH_SHORT).show();
			
				
			}
			
		});
		
		holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Please Login To Add Favorites!", Toast.LENGTH_SHORT).show();
				
			}
		});

		
		// A tag set on a count view replaces the count from the map; otherwise the map's value set
		// above stays.
		if (holder.favCount.getTag() != null) {
			
			holder.favCount.setText("" + holder.favCount.getTag());
			
		}
		
		holder.likeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Please Login To Like!", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		if (holder.likeCount.getTag() != null) {
			
			holder.likeCount.setText("" + holder.likeCount.getTag());
			
		}
		
		holder.dislikeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Please Login To Dislike!", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		holder.commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Please Login To Comment in Voice!", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		holder.offensiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Feeling Offended! Please Login to Report Abusive or Offensive.", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		holder.reshootButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Please Login to Share with your followers!", Toast.LENGTH_SHORT).show();
				
			}
		});

		holder.shootImage.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), "Please login to explore contents and discuss ideas in voice!", Toast.LENGTH_SHORT).show();
					
			}
		});
		 
		holder.videoIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Toast.makeText( context.getApplicationContext(), " Please login to watch and comment in voice!", Toast.LENGTH_SHORT).show();
					
			}
		});
		
		
		holder.position = position;
		
		return shootView;

	
 
    }
    
    
    /**
     * Holds a row's child views so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    static class ViewHolder {
    	
    	int position;
    	ImageView shootImage, profilePic, commentButton, offensiveButton, likeButton, dislikeButton, playButton, favoriteButton, videoIcon;
		TextView likeCount, dislikeCount, shootText, shootDate, usernameView, favCount, commentCount, hashTag, shareUrl, mediaTime, reshootCount;
		SeekBar seekBar;
		ImageView reshootButton;

    }
	
	
	
	/**
	 * Clickable, colored span for a hash tag.
	 */
	 private class HashTagSpan extends ClickableSpan {
		  private final String text;

		  private HashTagSpan(String text) {
		   this.text = text;
		  }

		  @Override 
		  public void onClick(View widget) {
						
				// applyHashTags leaves '#' on the first tag only, so both branches end up showing
				// the tag with a single '#'.
				if (text.startsWith("#")) {
						
					Toast.makeText( context.getApplicationContext(), "Please login to search the " + this.text, Toast.LENGTH_SHORT).show();

			    
			    } else {
			    	
			    	Toast.makeText( context.getApplicationContext(), "Please login to search the #" + this.text, Toast.LENGTH_SHORT).show();
			    
			    }

		  }

		  @Override 
		  public void updateDrawState(TextPaint ds) {
		   super.updateDrawState(ds);
		   // Draws the tag in a fixed color with no underline, replacing the default link styling.
		   ds.setColor(Color.parseColor("#EE5521"));
		   ds.setUnderlineText(false);
		  }

		 }
	

}
