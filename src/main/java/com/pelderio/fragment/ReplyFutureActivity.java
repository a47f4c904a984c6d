/*
 * Schedules a message to another user for later delivery, as typed text, a voice clip of up to 30
 * seconds, or both, with a chosen date and time. The record button drives a MediaRecorder that
 * writes to one file path chosen in onCreate, and a 30-second countdown ends the recording. A
 * recorded clip can be played back with a seek bar before sending. The date and time pickers both
 * write into the shared triggerCalendar and triggerMillis, which is sent as whole seconds. Submit
 * checks its inputs, then either posts a multipart request with the audio on a plain thread or
 * posts a form through SendMessageTask; a success opens the conversation screen.
 */
package com.pelderio.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyFutureActivity extends Activity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener {

	/**
	 * Query that SearchUsersTask posts on each resume; nothing in this class changes it.
	 */
	String searchQuery = "";
	/**
	 * Parts of the picked date; the month is zero-based, as Calendar uses it.
	 */
	int triggerYear;
	int triggerMonth;
	int triggerDay;
	
	/**
	 * Shared by both tasks: each onPreExecute replaces it and each onPostExecute dismisses the
	 * current one.
	 */
	private ProgressDialog progressDialog;
	private MediaPlayer mediaPlayer;
	/**
	 * Clip length in milliseconds, read on each play/pause tap and used as the divisor for seek
	 * bar progress and seeking.
	 */
	private int duration;
	private boolean permissionSettingsOpened;
	/**
	 * Preferences file "MicPermissionStatus", keyed by the permission name; true once a microphone
	 * request has been made.
	 */
	private SharedPreferences prefs;
	private CountDownTimer countDownTimer;
	/**
	 * What the next record-button tap does; flipped after each tap and when the countdown ends.
	 */
	private boolean shouldStartRecording = true;
	private MediaRecorder recorder = null;
	public TextView timerView;
	public TextView statusView;
	/**
	 * One file per screen instance; every recording overwrites it, and it is both the upload
	 * source and the playback source.
	 */
	private String outputFilePath;
	ImageView recordButton;
	/**
	 * Set when recording starts and never cleared, so it selects the audio upload path on submit.
	 */
	private boolean hasRecording = false;
	/**
	 * True only between startRecording and stopRecording; submit is refused while it holds.
	 */
	private boolean recordingActive = false;
	private ImageView playPauseButton;
	private SeekBar seekBar;
	private TextView mediaTimeView;
	/**
	 * Cached by updateMediaTime on each refresh.
	 */
	private int currentPosition = 0;
	private int totalDuration = 0;
	/**
	 * Static, so one handler queues the progress updates for every instance.
	 */
	private static final Handler uiHandler = new Handler();
	/**
	 * Seconds since the epoch after either picker runs; sent as "triggerdate" by both submit
	 * paths.
	 */
	long triggerMillis;
	/**
	 * Filled by searchUsers with one map per user returned.
	 */
	private ArrayList<HashMap<String, String>> searchResults;
	private JSONArray postsArray = null;
	/**
	 * Set back to true after each search, so every resume posts the search again.
	 */
	private boolean searchPending = true;
	SessionManager session;
	JsonHttpClient jsonParser = new JsonHttpClient();
	/**
	 * Server's time as returned with the search response.
	 */
	private long serverTime;
	String username;
	/**
	 * Session user's id; SendMessageTask reloads it before posting.
	 */
	String fromUserId;
	/**
	 * Sender id from the extras, swapped with the recipient when the session user is the
	 * recipient.
	 */
	String fromUserIdExtra;
	String toUserId;
	private EditText messageInput;
	String messageText;
	private Button submitButton;
	/**
	 * Java-escaped form of the typed text, which is what gets sent.
	 */
	String encodedMessage;
	private TextView reminderDateView;
	TextView reminderTimeView;
	String triggerDateText = "";
	String triggerTimeText = "";
	/**
	 * Shared by both pickers, so whichever is used last still keeps the other's fields.
	 */
	Calendar triggerCalendar = Calendar.getInstance();
	
	// Initializing Views
	private void bindViews() {
		// Called from onCreate after the layout is set; playback controls stay hidden until a
		// recording stops.
		playPauseButton = (ImageView) findViewById(R.id.ButtonTestPlayPause);
		playPauseButton.setOnClickListener(this);
		playPauseButton.setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
		// Progress is computed as a percentage from 0 to 100, so a computed 100 at the very end is
		// held at 99.
		seekBar.setMax(99);
		seekBar.setOnTouchListener(this);
		seekBar.setVisibility(View.GONE);
		mediaTimeView = (TextView) findViewById(R.id.mediaTime);
		
	}
	
	@Override
	public void onClick(View view) {
		// Handles the record button, submit and play/pause, which all register this activity as
		// their listener.
		switch(view.getId()) {
		case R.id.StartButton:
			// Without the microphone permission, nothing is recorded on this tap; one of three
			// permission paths runs instead.
			if (ContextCompat.checkSelfPermission(this,
		            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		    {
				// True after the user has denied once without blocking further prompts, so an
				// explanation comes before asking again.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		                Manifest.permission.RECORD_AUDIO))
		        {

		            //Show an explanation to the user *asynchronously* -- don't block
		            //this thread waiting for the user's response! After the user
		            //sees the explanation, try again to request the permission.
		            AlertDialog.Builder builder = new AlertDialog.Builder(ReplyFutureActivity.this);
		            builder.setTitle("Need Microphone Permission").setMessage("This app needs permission to record audio.")
		                    .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
		                            dialog.cancel();
		                            
									        		ActivityCompat.requestPermissions(ReplyFutureActivity.this,
									                        new String[]{Manifest.permission.RECORD_AUDIO},
										                    100);

		                            
		                        }});

		            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
					});

		            builder.show();

		        }
		        else if (prefs.getBoolean(Manifest.permission.RECORD_AUDIO, false)) {
		          //Permission was requested before,
		        	// Redirect to Settings after showing Information about why you need the permission
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ReplyFutureActivity.this);
			            // Reached when no explanation is due yet a request was already made,
			            // meaning the system will not prompt again; only the app settings page can
			            // grant it now.
			            builder.setTitle("Need Microphone Permission").setMessage("This app needs permission to record audio.")
			                    .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
			                            dialog.cancel();
			                            
			                        	// Redirect to Settings
			                            permissionSettingsOpened = true;
                                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        settingsIntent.setData(uri);
                                        startActivityForResult(settingsIntent, 101);
                                        Toast.makeText(getBaseContext(), "Please Grant the permission.", Toast.LENGTH_LONG).show();
			                            
			                        }});

			            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
						});

			            builder.show();
		        	
		        }
		        else {
		            //No explanation needed, we can request the permission.
		        	        		ActivityCompat.requestPermissions(ReplyFutureActivity.this,
		                        new String[]{Manifest.permission.RECORD_AUDIO},
		                        100);} 
			
				// Recorded after whichever path ran, so the first tap asks directly and a later
				// tap with no explanation due goes to the settings dialog.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(Manifest.permission.RECORD_AUDIO, true);
				editor.commit();
		    }
		    else {
		    	// Starts or stops by the current flag; for example the first granted tap starts
		    	// with shouldStartRecording true and then flips it to false.
		    	toggleRecording(shouldStartRecording);
			    if(shouldStartRecording) {
					recordButton.setImageResource(R.drawable.stop_dark);
					statusView.setText("Recording...");
					// Set when recording begins, so even a recording that failed to start counts
					// as having audio.
					hasRecording = true;
			    } else {
					recordButton.setImageResource(R.drawable.shoot_dark);
					statusView.setText("Stopped.");
					playPauseButton.setVisibility(View.VISIBLE);
			    }
			    shouldStartRecording = !shouldStartRecording;
		    }
			
		    break;
		case R.id.submit:
			// Checks run in order: recording in progress, no text and no audio, empty date, empty
			// time; only then is a path chosen.
			if(recordingActive) {
				Toast.makeText(ReplyFutureActivity.this, "Please stop recording first.", Toast.LENGTH_SHORT).show();
			} else {
				String reminderDate = reminderDateView.getText().toString();
				String reminderTime = reminderTimeView.getText().toString();
				messageText = messageInput.getText().toString();
				// Quotes and control characters become escape sequences, for example a typed
				// newline becomes a backslash followed by n.
				encodedMessage = org.apache.commons.text.StringEscapeUtils.escapeJava(messageText);
				if("".equals(encodedMessage) && !hasRecording) {
					Toast.makeText(ReplyFutureActivity.this, "Please enter Text Message or Record Voice", Toast.LENGTH_LONG).show();
				} else if("".equals(reminderDate)) {
					Toast.makeText(ReplyFutureActivity.this, "Future Date should not be empty.", Toast.LENGTH_LONG).show();
				} else if("".equals(reminderTime)) {
					Toast.makeText(ReplyFutureActivity.this, "Future Time should not be empty.", Toast.LENGTH_LONG).show();
				} else if(hasRecording) {
					// A recording takes the multipart path, and any typed text is sent with it.
					Toast.makeText(ReplyFutureActivity.this, "Please Wait...", Toast.LENGTH_LONG).show();
					submitButton.setEnabled(false);   
					submitButton.setClickable(false);
					uploadAudio();
				} else {
					submitButton.setEnabled(false);   
					submitButton.setClickable(false);
					// Text only: posted as a form by SendMessageTask, which re-reads the text
					// itself.
					new SendMessageTask().execute();
				}
			}
			break;
		case R.id.ButtonTestPlayPause:
		    try {
				// The source is set on every tap from the recorded file; any failure is only
				// printed, and the toggle below still runs.
				mediaPlayer.setDataSource(outputFilePath);
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // Read after prepare so that progress and seeking use the current clip's length.
		    duration = mediaPlayer.getDuration();
		    if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				playPauseButton.setImageResource(R.drawable.pause_dark);
			} else {
				mediaPlayer.pause();
				playPauseButton.setImageResource(R.drawable.play_dark);
			}
			seekBar.setVisibility(View.VISIBLE);
		    // Starts the one-second refresh loop, which runs only while playback continues.
		    updatePlaybackProgress();
		    break;
		}
	}
	
	/**
	 * Counts down 30 seconds in one-second ticks, matching the recorder's 30000 ms limit, and ends
	 * the recording when it runs out.
	 */
	public class RecordingCountdown extends CountDownTimer
	{
	    public RecordingCountdown(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	    }

	    @Override
	    public void onFinish() {
	    	// Flipped here because no tap does it, so the next tap starts a new recording.
	    	shouldStartRecording = !shouldStartRecording;
	    	stopRecording();
	    	timerView.setText("Time's up!");
			statusView.setText("");
			recordButton.setImageResource(R.drawable.shoot_dark);
			playPauseButton.setVisibility(View.VISIBLE);
            
	    }

	    @Override
	    public void onTick(long millisUntilFinished) {
	        // Whole seconds left, rounded down; 29999 ms shows "29".
	        timerView.setText("" + millisUntilFinished / 1000);
	    }
	}
	
	/**
	 * The countdown starts before the recorder and is cancelled before it stops, so the display
	 * follows the recording.
	 */
	private void toggleRecording(boolean startRecording) {
		if(startRecording) {
	        countDownTimer.start();
	        startRecording();
	    } else {
	    	countDownTimer.cancel();
	        stopRecording();
	    }
		
	}

	private void updatePlaybackProgress() {
		// Position as a percentage of duration; 15000 ms into a 30000 ms clip gives 50.
		seekBar.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/duration)*100));
		if(mediaPlayer.isPlaying()) {
            // Reschedules itself each second; once playback pauses or ends, isPlaying is false and
            // the loop stops.
            Runnable updater = new Runnable() {
                public void run() {
                	updatePlaybackProgress();
                	updateMediaTime();
                }
            };
            uiHandler.postDelayed(updater, 1000);
        }
	}

	// Shows "current / total" playback time, with hours only when the recording is an hour or longer
	private void updateMediaTime() {
		currentPosition = mediaPlayer.getCurrentPosition();
		totalDuration = duration;
		System.out.println("duration - " + totalDuration + " current- " + currentPosition);
		// Worked value: 75000 ms gives 15 seconds, 1 minute and 0 hours, shown as "01:15".
		int totalSeconds = totalDuration / 1000 % 60;
		int totalMinutes = totalDuration / 60000 % 60;
		int totalHours = totalDuration / 3600000 % 24;
		int currentSeconds = currentPosition / 1000 % 60;
		int currentMinutes = currentPosition / 60000 % 60;
		int currentHours = currentPosition / 3600000 % 24;
		if(totalHours == 0) {
			mediaTimeView.setText(String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds,
					totalMinutes, totalSeconds));
		} else {
			mediaTimeView.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", currentHours, currentMinutes,
					currentSeconds, totalHours, totalMinutes, totalSeconds));
		}
	}

	private void startRecording() {
		// A new recorder each time; MediaRecorder needs source, format, output file and encoder
		// set in this order before prepare.
		recorder = new MediaRecorder();
	    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    recorder.setOutputFile(outputFilePath);
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	    // The hard limit, equal to the countdown length.
	    recorder.setMaxDuration(30000);
	    try {
	        recorder.prepare();
	        recorder.start();
	    } catch (IOException e) {
	        // A failed prepare or start is only logged; the caller has already changed the button
	        // and status.
	        Log.e("ReplyFutureActivity", "prepare() failed");
	    }

	    // Set with the recording, so that submit is blocked from the moment recording begins.
	    recordingActive = true;
	}

	private void stopRecording() {
		// Stops only if a recorder exists; this and onDestroy set it to null, so a later stop does
		// nothing.
		if(recorder!=null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was recorded, or the recorder never started
			}
			// Cleared even if stop threw, so submit is allowed again.
			recordingActive = false;
	        recorder.release();
	        recorder = null;
	        if(mediaPlayer != null) {
	        	// Returns the player to its idle state so the next play tap can set the freshly
	        	// written file as its source.
	        	mediaPlayer.reset();
	        }
		}
	}

	/**
	 * Sends the recording with the text and trigger time as one multipart POST, off the UI thread.
	 * On a 200 response it opens the conversation with the same two user ids; otherwise submit
	 * is shown again.
	 */
	private void uploadAudio() {
		submitButton.setVisibility(View.GONE);
		Toast.makeText(this, "Please Wait while Uploading...", Toast.LENGTH_SHORT).show();
		// Network work runs on a new thread; every view change from it goes through runOnUiThread.
		new Thread(new Runnable() { public void run() {
		try {
			File file = new File(outputFilePath);
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://app.example/AddFutureMessageAndroid");
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// Browser-compatible mode writes part headers the way HTML form posts do.
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entityBuilder.addTextBody("username", username);
			entityBuilder.addTextBody("from_userid", fromUserId);
			entityBuilder.addTextBody("textMessage", encodedMessage);
			entityBuilder.addTextBody("to_userid", toUserId);
			// Seconds as a decimal string, as left by the last picker used.
			entityBuilder.addTextBody("triggerdate", "" + triggerMillis);
			Log.i("triggerdate+triggerTime", triggerDateText + triggerTimeText);
			// The file goes out with its own name and an "audio/mpeg3" content type.
			entityBuilder.addBinaryBody("uploadedfile", file, ContentType.create("audio/mpeg3"), file.getName());
			post.setEntity(entityBuilder.build());
			// Turned into a string so it can be compared below; only 200 counts as success.
			final String statusCode = "" + client.execute(post).getStatusLine().getStatusCode();
			runOnUiThread(new Runnable() { public void run() {
			if (statusCode.equals("200")) {
				Toast.makeText(getApplicationContext(), "Audio Uploaded successfully", Toast.LENGTH_SHORT).show();
				submitButton.setVisibility(View.VISIBLE);
				Intent conversation = new Intent(ReplyFutureActivity.this, MessageConversationActivity.class);
				Bundle extras = new Bundle();
				extras.putString("to_userid", toUserId);
				extras.putString("from_userid", fromUserId);
				conversation.putExtras(extras);
				// This screen closes before the conversation opens, so Back from there skips it.
				finish();
				startActivity(conversation);
			} else {
				Toast.makeText(getApplicationContext(), "Audio Uploading Failed", Toast.LENGTH_SHORT).show();
				showSubmit();
			}
			}});
			Log.v("result", "" + statusCode);
		} catch (MalformedURLException e) {
			Log.e("Audio upload", "error: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e("Audio upload", "error: " + e.getMessage(), e);
			// An I/O failure brings submit back so the user can try again.
			runOnUiThread(new Runnable() { public void run() { showSubmit(); }});
		}
		}}).start();
		// Disabled while the upload runs; a failed upload shows and enables it again.
		submitButton.setEnabled(false);
		submitButton.setClickable(false);
	}

	/**
	 * Reverses the hide-and-disable done when sending starts.
	 */
	private void showSubmit() {
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setEnabled(true);
		submitButton.setClickable(true);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		playPauseButton.setImageResource(R.drawable.play_dark);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Seeks only while playing; with a 30000 ms clip at progress 50, (30000/100)*50 gives
		// 15000 ms.
		if(view.getId() == R.id.SeekBarTestPlay){
	        if(mediaPlayer.isPlaying()){
	            SeekBar sb = (SeekBar)view;
	            int playPositionInMillisecconds = (duration / 100) * sb.getProgress();
	            mediaPlayer.seekTo(playPositionInMillisecconds);
	        }
	    }

	    // Returning false lets the SeekBar handle the touch as well, so its thumb moves.
	    return false;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        setContentView(R.layout.reply_future_message);
        ActionBar actionBar = getActionBar();
        // Action bar colour and a white HTML title built from the app name.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#EE5521"));
    	actionBar.setBackgroundDrawable(colorDrawable);
        getActionBar()
        .setTitle(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">"+getString(R.string.app_name)+"</font>"));
        actionBar.setDisplayHomeAsUpEnabled(true);
		messageInput = (EditText) findViewById(R.id.message);
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		reminderDateView = (TextView) findViewById(R.id.eReminderDate); 
        reminderTimeView = (TextView) findViewById(R.id.eReminderTime); 
        
        recordButton = (ImageView) findViewById(R.id.StartButton); 
        recordButton.setOnClickListener(this);
		timerView = (TextView) findViewById(R.id.timer);
		timerView.setTextColor(Color.RED);
		// Matches the recorder's 30000 ms limit and ticks each second.
		countDownTimer = new RecordingCountdown(30000, 1000);
		// Appends "30" to whatever text the layout gave the timer.
		timerView.setText(timerView.getText() + String.valueOf(30));
		statusView = (TextView) findViewById(R.id.StatusTextView);
		statusView.setTextSize(20);
		statusView.setTextColor(Color.RED);
		getActionBar()
		.setHomeButtonEnabled(true);
		// session manager
		session = new SessionManager(this);
		// Runs before the user details are read, so those values come from the current session.
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails(); 
		username = user.get("name");
		fromUserId = user.get("userid");
		Bundle extras = getIntent().getExtras();
		toUserId = extras.getString("to_userid");
		Log.i("touserid of RMA", toUserId);
		fromUserIdExtra = extras.getString("from_userid");
		Log.i("fromuserid of RMA", fromUserIdExtra);
		// Makes toUserId the other party: session "7" with extras to "7" and from "3" yields
		// toUserId "3" and fromUserIdExtra "7".
		if(fromUserId.equals(toUserId)) {
			fromUserIdExtra = extras.getString("to_userid");
			Log.i("touserid of RMA", toUserId);
			toUserId = extras.getString("from_userid");
			Log.i("fromuserid of RMA", fromUserIdExtra);
		}
		bindViews();
        // Created once here; stopRecording resets it for each new clip.
        mediaPlayer = new MediaPlayer();
	     mediaPlayer.setOnCompletionListener(this);
	     
	     //Future Date Picker handle---------------------------------------------------------------------------------------
		 
			//The following handles the TextView 
	        reminderDateView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // On Click Show Date picker dialog
	                Calendar cal = Calendar.getInstance();
	                int year = cal.get(Calendar.YEAR);
	                int month = cal.get(Calendar.MONTH);
	                int day = cal.get(Calendar.DATE);
	                
	                // Opens on today's date; each pick is checked against yesterday and a date
	                // twelve months ahead before it is stored.
	                DatePickerDialog datePicker = new DatePickerDialog(ReplyFutureActivity.this, new DatePickerDialog.OnDateSetListener(){

	                    @Override
	                    public void onDateSet(DatePicker view, int year, int month,
	                            int day) {
	                    	long millis = System.currentTimeMillis();
	                    	Calendar pickedDay = new GregorianCalendar(year, month, day);
	                    	Calendar yesterday = new GregorianCalendar();
	                    	yesterday.add(Calendar.DATE, -1);
	                    	// This calendar is moved 12 months forward, so dates more than a year
	                    	// ahead are rejected.
	                    	Calendar twelveMonthsAhead = new GregorianCalendar();
	                    	twelveMonthsAhead.add(Calendar.MONTH, 12);
	                    	// pickedDay is midnight of the picked day and yesterday is this moment minus
	                    	// one day, so today passes and any earlier day is rejected.
	                    	if(yesterday.after(pickedDay)) {
	                    		Toast.makeText(ReplyFutureActivity.this, "Past Dates are not allowed", Toast.LENGTH_LONG).show();
	                    	} else if(twelveMonthsAhead.before(pickedDay)) {
	                    		Toast.makeText(ReplyFutureActivity.this, "Max 1 year is allowed", Toast.LENGTH_LONG).show();
	                    	} else {
	                    		
	                    	
	                    	triggerMonth = month; 
	                    	 // Month is shown one-based, so index 0 appears as 1.
	                    	 reminderDateView.setText(year + "/" + (month+1) + "/" + day);
	                    	 triggerYear = year;
	                    	 triggerDay = day;
	                    	 triggerCalendar.set(triggerYear, triggerMonth, triggerDay);
	                    	 // triggerMillis holds whole seconds for the chosen day, carrying
	                    	 // whatever hour and minute triggerCalendar already had.
	                    	 triggerMillis = triggerCalendar.getTimeInMillis() / 1000;
	                    	 triggerDateText = reminderDateView.getText().toString();
	                    	 Log.i("triggerdate", triggerDateText);
	                    	}
	                    }

						
	                    
	                }, year, month, day);
	                datePicker.setTitle("Select Scheduler Date");
	                datePicker.show();
	            }
	        });
	        
	        //Future Time Picker handler----------------------------------------------------------------
			 
			//The following handles the TextView 
	        reminderTimeView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // On Click Show Time picker dialog
	                Calendar cal = Calendar.getInstance();
	                int hour = cal.get(Calendar.HOUR_OF_DAY);
	                int min = cal.get(Calendar.MINUTE);

	                TimePickerDialog timePicker = new TimePickerDialog(ReplyFutureActivity.this, new TimePickerDialog.OnTimeSetListener() {
	                    @Override
	                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                        // Shown as a leading space, hour, colon and minute, with no zero
	                        // padding.
	                        reminderTimeView.setText(" " + hourOfDay +":" + minute);
	                        triggerTimeText = reminderTimeView.getText().toString();
	                        // Sets only hour and minute, so the date picked before or after this
	                        // is kept.
	                        triggerCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	                        triggerCalendar.set(Calendar.MINUTE, minute);
	                    	triggerMillis = triggerCalendar.getTimeInMillis();
	                    	Log.i("futuremsgtime", "" + triggerMillis);
	                    	// From here triggerMillis holds whole seconds, not milliseconds, as
	                    	// after a date pick; both submit paths send the field as it stands.
	                    	triggerMillis = triggerMillis / 1000;
	                    	Log.i("futuremsgtimeINsec", "" + triggerMillis);
	                    	Log.i("triggerTime", triggerTimeText);
	                    
	                    	}

						
	                }, hour, min, false);
	                timePicker.setTitle("Select Scheduler Time");
	                timePicker.show();
	            }
	        });
	        
	        
		// Must be read before the record button is first tapped, since the permission path uses
		// it.
		prefs = getSharedPreferences("MicPermissionStatus",
				Context.MODE_PRIVATE);

		// From API level 30 the file goes in the shared Podcasts directory; below that a VoiceMemo
		// directory is created first.
		int f_ver = Build.VERSION.SDK_INT;
		if (f_ver >= 30) {
			outputFilePath = Environment.getExternalStorageDirectory()
					+ File.separator + Environment.DIRECTORY_PODCASTS
					+ File.separator + "/VoiceMemo_message_"
					+ System.currentTimeMillis() + ".mp3";
		} else {

			new File(Environment.getExternalStorageDirectory(), "VoiceMemo").mkdirs();
			outputFilePath = Environment.getExternalStorageDirectory()
					+ "/VoiceMemo/" + System.currentTimeMillis() + ".mp3";
		}

	     
    
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the info item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases without stopping or touching the flags, since the screen is going away.
		if (recorder != null) {
	        recorder.release();
	        recorder = null;
	    }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen ends a running recording as the countdown's end does, so the flags
		// and the file are complete and submit works on return.
		if (recorder != null) {
	        countDownTimer.cancel();
	        countDownTimer.onFinish();
	    }
	}
	
	@Override
	public boolean onNavigateUp(){
		// Up navigation just closes this screen and returns to whatever opened it.
		finish();
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
         
        switch (item.getItemId()) {
        
        case R.id.infomessage:
			// The info item shows a dialog explaining scheduled delivery.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Chain together various setter methods to set the dialog
			// characteristics
			builder.setTitle("Future Message Info").setMessage(
					"Select your Follower or yourself and schedule a voice or text message at a Future Instant. We will deliver the message to that user at your's scheduled Date and time(which may vary according to the free time slot available). Unless \"Delivered.\" the message will be in \"Pending.\" state with the tentative time to deliver. Currently this Feature is supported in Android Devices Only.")
					.setIcon(R.drawable.info);

			// Show the dialog and get the AlertDialog
			AlertDialog dialog = builder.show();

			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			// The message view exists only after show, so its text size is set afterwards.
			messageText.setTextSize(14);
			break;
        }
        // Every item, the info one included, also goes to the base handling.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Posts the user search with the current query on each resume while searchPending is true.
        if(searchPending) {
        	new SearchUsersTask().execute(searchQuery);
        }
	}
	
	/**
	 * Runs searchUsers off the UI thread behind a cancelable spinner.
	 */
	private class SearchUsersTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ReplyFutureActivity.this, R.style.MyTheme);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... searchQuery) {
			String newValue = searchQuery[0];
			searchUsers(newValue);
			Log.i("usersearched", newValue);
		   // Null is always returned; the results are kept in searchResults, not passed on.
		   return null;		

		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			searchPending = true;
        }
	}
	
	/**
	 * Posts a text-only message as a form and returns the server's message on success.
	 */
	private class SendMessageTask extends AsyncTask<String, String, String> {
		String refusal;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ReplyFutureActivity.this);
			progressDialog
					.setMessage("Posting Message...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
			submitButton.setVisibility(View.GONE);
			
		}

		@Override
		protected String doInBackground(String... args) {
			// Reloads the session and sender id in the background before building the request.
			session = new SessionManager(getApplicationContext());
			session.checkLogin();
			HashMap<String, String> user = session.getUserDetails(); 
			String username = user.get("name");
			fromUserId = user.get("userid");
			messageText = messageInput.getText().toString();
			encodedMessage = org.apache.commons.text.StringEscapeUtils.escapeJava(messageText);
					try {
						
						//posting comment to the server
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						
						params.add(new BasicNameValuePair("from_userid",
								fromUserId));
						params.add(new BasicNameValuePair("textMessage",
								encodedMessage));
						params.add(new BasicNameValuePair("to_userid",
								toUserId));
						// Sent empty because this path carries no audio.
						params.add(new BasicNameValuePair("voiceMessage",
								""));
						Log.i("triggerdate+triggerTime", triggerMillis+"");
						params.add(new BasicNameValuePair("triggerdate",
								triggerMillis+""));
						params.add(new BasicNameValuePair("username",
						username));
								
								
						Log.d("request!", "starting");
						Log.i("textComment!", encodedMessage);
						Log.i("current_userid!", fromUserId+"");
						Log.i("toUserid!", toUserId+"");
						// The server's "success" value must be "1" for the post to count; its
						// "messages" text is shown either way.
						JSONObject json = jsonParser.makeHttpRequest("https://app.example/AddFutureMessageAndroid", "POST", params);

					// check log cat for response
					Log.d("Post Comment attempt", json.toString());

					// check for success tag
						if (json.getString("success").equals("1")) {
							Log.d("Comment Added!", json.toString());
							return json.getString("messages");
						}
						Log.d("Comment Failure!", json.getString("messages"));
						// A refused message is shown by onPostExecute, and the user stays here to
						// send it again, as after a JSON error.
						refusal = json.getString("messages");
						return null;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			return null;

		}

		@Override
		protected void onPostExecute(String message) {
			// On success it shows the server text and opens the conversation; in every case submit
			// is shown and enabled again.
			progressDialog.dismiss();
			if (refusal != null) Toast.makeText(ReplyFutureActivity.this, refusal, Toast.LENGTH_LONG).show();
			if (message != null){
				
				Toast.makeText(ReplyFutureActivity.this, message, Toast.LENGTH_LONG).show();
				submitButton.setVisibility(View.VISIBLE);
				Intent conversation = new Intent(ReplyFutureActivity.this, MessageConversationActivity.class);
				Bundle extras = new Bundle();
				extras.putString("to_userid", toUserId); 
				extras.putString("from_userid", fromUserId); 
				conversation.putExtras(extras);
				finish();
				startActivity(conversation);
			}
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setEnabled(true);   
			submitButton.setClickable(true);
		}

	}
	
	/**
	 * Posts the user id and search term, then copies four fields from each entry in "posts" into
	 * searchResults.
	 */
	public void searchUsers(String newValue) {

		searchResults = new ArrayList<HashMap<String, String>>();

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("userid", fromUserId));
		params.add(new BasicNameValuePair("searched", newValue));
		Log.d("newValue!", newValue);
		Log.d("current_userid!", fromUserId);
		JSONObject json = jsonParser.makeHttpRequest("https://app.example/webserviceAndroid/composeToFuture", "POST",
						params);

		try {

			// Checking for SUCCESS TAG

			String success = json.getString("success");
			String servertimee = json.getString("servertime");
			// A non-numeric "servertime" throws NumberFormatException, which the JSON catch does
			// not handle.
			serverTime = Long.parseLong(servertimee);
			Log.i("serverTime", serverTime+"");
			//Getting Array of Users
			postsArray = json.getJSONArray("posts");

			// looping through All users
			// Storing each json item in variable

			for (int i = 0; i < postsArray.length(); i++) {
				// A missing key throws JSONException and ends the loop; users added before it stay
				// in the list.
				JSONObject c = postsArray.getJSONObject(i);
				
				//Storing Each json item value in Variable
				String username = c.getString("username");
				String profilepic = c.getString("profile_pic_s");
				String userid = c.getString("user_id");
				String name = c.getString("name");

				// creating new HashMap

				HashMap<String, String> map = new HashMap<String, String>();
				// Adding value HashMap key => value
				
				map.put("username", username);
				map.put("profile_pic_s", profilepic);
				map.put("user_id", userid);
				map.put("name", name);

				// Each user is one map with keys username, profile_pic_s, user_id and name.
				searchResults.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
