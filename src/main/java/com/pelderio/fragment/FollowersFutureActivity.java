/*
 * Lets a signed-in user schedule a text or voice message to a chosen follower at a future date and
 * time, and post it to a web service. onCreate wires the views and reads the session. The date and
 * time pickers write into one shared Calendar and keep the result in triggerTime as epoch seconds.
 * Tapping the search box runs FollowerSearchTask, which fills the followers list in the background
 * and then builds the dropdown whose pick sets toUserid. The record button checks the microphone
 * permission and then toggles a recorder limited to 30 seconds. Submit checks the inputs, then
 * either uploads the recording as multipart data or posts the text through PostMessageTask; on
 * success it opens MessageConversationActivity.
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
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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

import app.adapter.AutoFollowerAdapter;

import com.pelderio.helper.CustomAutoCompleteTextView;
import com.pelderio.helper.SessionManager;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.main.R;

import org.apache.commons.text.StringEscapeUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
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

/**
 * The activity is its own click, touch and playback-completion listener; onClick tells the play
 * button, record button, search box and submit button apart by view id.
 */
public class FollowersFutureActivity extends Activity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener {
	private TextView reminderDateView;
	TextView reminderTimeView;
	public TextView timerView;
	public TextView statusView;
	/**
	 * True means the next record-button press starts recording. It flips after each manual toggle
	 * and again when the countdown finishes, so starts and stops alternate.
	 */
	private boolean recording = true;
	String messageText;
	String textMessage;
	String fromUserid;
	private MediaPlayer player;
	/**
	 * Holds the "posts" array from the latest search response.
	 */
	private JSONArray posts = null;

	private SeekBar seekBar;
	private Button submitButton;
	private EditText messageInput;
	/**
	 * Set once a recording has been started and never cleared. It picks the upload path on submit
	 * and lets an empty text message pass the check.
	 */
	private boolean hasRecording = false;

	private TextView mediaTimeView;
	/**
	 * Shared by both AsyncTasks: each onPreExecute replaces it, and each onPostExecute dismisses
	 * whatever dialog the field holds at that moment.
	 */
	private ProgressDialog progressDialog;
	private CountDownTimer recordTimer;
	String username;
	ImageView recordButton;

	/**
	 * Playback position and length in milliseconds, copied here by updateTimeLabel for formatting.
	 */
	private int currentPosition = 0;
	private int totalDuration = 0;
	private int duration;

	JsonHttpClient jsonClient = new JsonHttpClient();

	CustomAutoCompleteTextView followerSearch;
	AutoFollowerAdapter followerAdapter;
	/**
	 * Replaced with a new list on every search and handed to the dropdown adapter.
	 */
	private ArrayList<HashMap<String, String>> followers;
	/**
	 * Stays null until a dropdown entry is picked, and submit is refused while it is null.
	 */
	String toUserid;
	/**
	 * Display text of the picked date and time; the server gets triggerTime, not these.
	 */
	String triggerDate = "";
	String triggerClock = "";
	int year;
	int month;
	int day;
	String searchText="";
	/**
	 * Shared by the date and time handlers. Each sets only its own fields, so the two picks
	 * combine in either order.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * The scheduled instant in epoch seconds, sent as the "triggerdate" field by both submit
	 * paths.
	 */
	long triggerTime;
	/**
	 * One handler for every instance of this class, used to repeat the playback progress updates.
	 */
	private static final Handler uiHandler = new Handler();
	private MediaRecorder recorder = null;
	/**
	 * Chosen once in onCreate with a timestamp in the name. The recorder writes this file, the
	 * player reads it and the upload sends it.
	 */
	private String outputPath;
	/**
	 * Stores whether the microphone permission has been requested before, which decides between a
	 * plain request and a trip to the settings screen.
	 */
	private SharedPreferences micPrefs;
	private boolean micPermissionRequested;

	SessionManager userSession;

	/**
	 * Binds the playback controls and hides them until a recording exists. The seek bar's 0 to 99
	 * range lets startProgressUpdates write a percentage into it.
	 */
	private void setupPlaybackViews() {
		playPauseButton = (ImageView) findViewById(R.id.ButtonTestPlayPause);
		playPauseButton.setOnClickListener(this);
		playPauseButton.setVisibility(View.GONE);

		seekBar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
		seekBar.setMax(99); // It means 100% .0-99
		seekBar.setOnTouchListener(this);
		seekBar.setVisibility(View.GONE);

		mediaTimeView = (TextView) findViewById(R.id.mediaTime);
	}

	/**
	 * Lets only one follower search run at a time. Typing clears it when a search starts, and
	 * FollowerSearchTask.onPostExecute sets it again.
	 */
	private boolean searchEnabled=true;
	/**
	 * Wires every view and listener, reads the logged-in user's name and id, which are later sent
	 * as the sender, and chooses the recording file path.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.followers_future_main);
		ActionBar ab=getActionBar();
		final ColorDrawable cd = new ColorDrawable(Color.parseColor("#EE5521"));		
		ab.setBackgroundDrawable(cd);
		getActionBar().setTitle(Html.fromHtml(
		        "<font color=\"#FFFFFF\">" + 
		        getString(R.string.app_name) + 
		        "</font>"
		));
		ab.setDisplayHomeAsUpEnabled(true);
		messageInput = (EditText) findViewById(R.id.message);

		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		followerSearch = (CustomAutoCompleteTextView) findViewById(R.id.autocomplete);
		followerSearch.setOnClickListener(this);
		reminderDateView = (TextView) findViewById(R.id.eReminderDate);
		reminderTimeView = (TextView) findViewById(R.id.eReminderTime);
		recordButton = (ImageView) findViewById(R.id.StartButton);
		recordButton.setOnClickListener(this);
		timerView = (TextView) findViewById(R.id.timer);
		timerView.setTextColor(Color.RED);
		// A 30000 ms countdown ticking every 1000 ms matches the recorder's 30 second limit, so
		// onFinish stops recording at the same point.
		recordTimer = new RecordCountdown(30000, 1000);
		// Appends the 30 second limit to whatever text the layout gives the timer view.
		timerView.setText(timerView.getText() + String.valueOf(30));
		statusView = (TextView) findViewById(R.id.StatusTextView);
		statusView.setTextSize(20);
		statusView.setTextColor(Color.RED);

		getActionBar().setHomeButtonEnabled(true);
		userSession = new SessionManager(this);
		// The user's name and id must be read here, before any search or submit, because both send
		// fromUserid.
		userSession.checkLogin();
		HashMap<String, String> userCredentials = this.userSession.getUserDetails();
		username = userCredentials.get("name");
		fromUserid = userCredentials.get("userid");
		setupPlaybackViews();

		player = new MediaPlayer();
		player.setOnCompletionListener(this);

		this.reminderDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Calendar c = Calendar.getInstance();
			    int mYear = c.get(Calendar.YEAR); // current year
			    int mMonth = c.get(Calendar.MONTH); // current month
			    int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
				// The picker opens on today's date.
				DatePickerDialog mDateDialog = new DatePickerDialog(FollowersFutureActivity.this, new DatePickerDialog.OnDateSetListener() {
					// Today is accepted and earlier days are refused. setCal is midnight of the
					// picked day, and yesTime is this moment minus one day. At 10:00 on the 5th,
					// yesTime is 10:00 on the 4th. Picking the 4th gives midnight on the 4th,
					// which is before that, so it is refused; picking the 5th gives midnight on
					// the 5th, which is after, so it is kept.
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						long current = System.currentTimeMillis();
						GregorianCalendar setCal = new GregorianCalendar(year, month, day);
						Calendar yesTime = new GregorianCalendar();
						yesTime.add(Calendar.DATE, -1);
						Calendar maxTime = new GregorianCalendar();
						maxTime.add(Calendar.MONTH, 12);

						if(yesTime.after(setCal)) {
							Toast.makeText(FollowersFutureActivity.this, "Past Dates are not allowed", Toast.LENGTH_LONG).show();
						}
						else if (maxTime.before(setCal)) {
							Toast.makeText(FollowersFutureActivity.this, "Max 1 year is allowed", Toast.LENGTH_LONG).show();
						}
						else {
							FollowersFutureActivity.this.month = month;
							// Calendar months start at 0, so January shows as 1.
							FollowersFutureActivity.this.reminderDateView.setText(year + "/" + (month + 1) + "/" + day);
							FollowersFutureActivity.this.year = year;
							FollowersFutureActivity.this.day = day;
							// Only the date fields are set, so hour and minute keep whatever the
							// calendar last held (a time picked earlier) until the time picker
							// overwrites them. Stored in epoch seconds, as the time picker does.
							calendar.set(year, FollowersFutureActivity.this.month, day);
							FollowersFutureActivity.this.triggerTime = FollowersFutureActivity.this.calendar.getTimeInMillis() / 1000;
							FollowersFutureActivity.this.triggerDate = FollowersFutureActivity.this.reminderDateView.getText().toString();
							Log.i("triggerdate",""+FollowersFutureActivity.this.triggerDate);
						}
					}
				}, mYear, mMonth, mDay);
				mDateDialog.setTitle("Select Scheduler Date");
				mDateDialog.show();
			}
		});

		// The time picker opens on the current time in 12-hour mode, because the last argument is
		// false.
		this.reminderTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
				int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				int minute = mcurrentTime.get(Calendar.MINUTE);
				TimePickerDialog mTimeDialog;
				mTimeDialog = new TimePickerDialog(FollowersFutureActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
						// Hour and minute are not zero-padded, so 9:05 shows as " 9:5". The
						// leading space keeps the text non-empty for the submit check.
						FollowersFutureActivity.this.reminderTimeView.setText(" " + selectedHour + ":" + selectedMinute);
						FollowersFutureActivity.this.triggerClock = FollowersFutureActivity.this.reminderTimeView.getText().toString();
						// Sets only hour and minute, so the date picked before or after this is
						// kept.
						FollowersFutureActivity.this.calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
						FollowersFutureActivity.this.calendar.set(Calendar.MINUTE, selectedMinute);
						FollowersFutureActivity.this.triggerTime = FollowersFutureActivity.this.calendar.getTimeInMillis();
						Log.i("futuremsgtime",""+FollowersFutureActivity.this.triggerTime);
						// The server field "triggerdate" is sent in epoch seconds, so the
						// millisecond value is divided here; for example 1500000060000 ms becomes
						// 1500000060 s. The date handler stores seconds too.
						FollowersFutureActivity.this.triggerTime=triggerTime/1000;
						Log.i("futuremsgtimeINsec",""+FollowersFutureActivity.this.triggerTime);
						Log.i("triggerTime", FollowersFutureActivity.this.triggerClock);
					}
				}, hour, minute, false);
				mTimeDialog.setTitle("Select Scheduler Time");
				mTimeDialog.show();
			}
		});
		
		// Private preferences file that remembers earlier permission requests.
		micPrefs = this.getSharedPreferences("MicPermissionStatus", MODE_PRIVATE);
		// On API 30 and above the file goes under the external Podcasts directory. Older versions
		// create and use a Voicenotes folder. Both names carry the current time in milliseconds,
		// so each activity instance records to a new file.
		if (Build.VERSION.SDK_INT >= 30){
			outputPath = Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_PODCASTS+File.separator+"/Voicenotes_message_"+System.currentTimeMillis()+".mp3";
		} else {
		    new File(Environment.getExternalStorageDirectory(), "Voicenotes").mkdirs();
		    outputPath = Environment.getExternalStorageDirectory()+"/Voicenotes/"+System.currentTimeMillis()+".mp3";
		}
	}

	/**
	 * Adds the info item whose handler is onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	 	getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
   }
	
	/**
	 * The up arrow simply closes this screen and returns to the one below it.
	 */
	@Override
	public boolean onNavigateUp(){
	    finish();
	    return true;
	}
	
	/**
	 * The info item shows a help dialog. Every item, including that one, is also passed on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.infomessage:
			AlertDialog alert01 = new AlertDialog.Builder(this).setTitle("Future Message Info")
					.setMessage(
							"Select your Follower or yourself and schedule a voice or text message at a Future Instant. "
									+ "We will deliver the message to that user at scheduled Date and time"+
									"(which may vary according to the free time slot available). "
									+ "Unless \"Delivered.\" the message will be in \"Pending.\" state with the tentative time to deliver."+
									" Currently this Feature is supported in Android Devices Only.")
					.setIcon(R.drawable.info).show();

			// The message view can be looked up only after show() has built the dialog content,
			// which is why the text size is changed afterwards.
			TextView textView = (TextView) alert01
					.findViewById(android.R.id.message);
			textView.setTextSize(14);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Releasing the recorder when the screen is no longer visible frees the microphone and ends
	 * any recording in progress. Nulling the field makes the same step in onDestroy do nothing.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Called with the current value of recording. True starts the countdown and the recorder;
	 * false cancels the countdown and stops the recorder.
	 */
	private void toggleRecording(boolean recording) {
		if (recording) {
			recordTimer.start();
			startRecording();
		} else {
			recordTimer.cancel();
			stopRecording();
		}
	}

	/**
	 * Sets the seek bar to the played share as a percentage: at 15000 ms of 30000 it is 0.5 * 100
	 * = 50. While playing, it posts itself again after one second along with the time label, so
	 * the updates end by themselves once playback pauses or completes.
	 */
	private void startProgressUpdates() {
		seekBar.setProgress((int) (((float) player.getCurrentPosition() / duration) * 100));
		if (player.isPlaying()) {
			Runnable notification = new Runnable() {
				public void run() {
					startProgressUpdates();
					updateTimeLabel();
				}
			};
			uiHandler.postDelayed(notification, 1000);
		}
	}

	/**
	 * Builds a fresh recorder for each take, calling the setters in the order MediaRecorder
	 * requires, with the source and output format set before the encoder. A failed prepare is only
	 * logged, and the recorder is left in the field for stopRecording to release.
	 */
	private void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(outputPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setMaxDuration(30000); // 30 seconds
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e("FollowersFutureActivity", "prepare() failed");
		}
	}

	/**
	 * stop() throws when nothing was captured or the recorder never started, so it is caught and
	 * release still runs. Resetting the player returns it to its idle state, where onClick can set
	 * the new file as its data source.
	 */
	private void stopRecording() {
		if (null != recorder) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was recorded, or the recorder never started
			}
			recorder.release();
			recorder = null;
			if (player != null) {
				player.reset();
			}
		}
	}

	/**
	 * Drives the on-screen countdown. When it runs out, it does what a manual stop does: it flips
	 * the recording flag, stops the recorder and shows the play button.
	 */
	public class RecordCountdown extends CountDownTimer {
		public RecordCountdown(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			recording = !recording;
			stopRecording();
			timerView.setText("Time's up!");
			statusView.setText("");
			recordButton.setImageResource(R.drawable.shoot_dark);
			playPauseButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the whole seconds left; for example 29500 ms shows 29.
			timerView.setText("" + millisUntilFinished / 1000);
		}
	}

	private ImageView playPauseButton;

	/**
	 * Builds the adapter over the latest followers list and shows the dropdown. A pick stores its
	 * user_id in toUserid and shows it on screen. The text watcher starts a new search on the
	 * first change after searchEnabled is set again.
	 */
	private void showFollowerDropdown() {
		String[] from = new String[] {
			"name", "profile_pic_s","user_id",
		};
		int[] to = new int[] {
				R.id.nameFollower, R.id.pPicFollower};
		followerAdapter = new AutoFollowerAdapter(FollowersFutureActivity.this, followers,
				R.layout.followers_auto, from, to);
		AdapterView.OnItemClickListener followerClickListener = new AdapterView.OnItemClickListener(){
			  @Override
		  @SuppressWarnings("unchecked")
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		  {
			  // Each item is one of the maps built in searchFollowers, so "user_id" is present.
			  HashMap<String, String> hmap = (HashMap<String, String>) parent.getAdapter().getItem(position);
			  TextView tv = (TextView) findViewById(R.id.tv_followers_sel);
			  Log.i("follower", hmap.get("user_id"));
			  tv.setText("follower : " + hmap.get("user_id"));
			  toUserid = hmap.get("user_id");
		  }
	  };
		followerSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Changes made while a search is running are skipped. The text is read again on
				// the first change after the search ends.
				if(searchEnabled){
				searchText = followerSearch.getEditableText().toString();
				Log.i("newValue", searchText);
				new FollowerSearchTask().execute(searchText);
				searchEnabled=false;
				}
				
			
			}
		});  
	    followerSearch.setAdapter(followerAdapter);
	    // Opens the dropdown only if it is not already open.
	    if (!followerSearch.isPopupShowing()) 
	    	followerSearch.showDropDown();
	    followerSearch.setOnItemClickListener(followerClickListener);
		
	}

	/**
	 * Runs on the FollowerSearchTask background thread. It posts the user id and search text,
	 * saves the server time, and turns each entry of "posts" into a map with four keys. The list
	 * is replaced before the request, so a JSONException keeps only the entries added before it.
	 */
	public void searchFollowers(String newValue) {
		followers = new ArrayList<HashMap<String, String>>();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", fromUserid));
		params.add(new BasicNameValuePair("searched", newValue));
        Log.d("newValue!", newValue);
        Log.d("current_userid!" , fromUserid);
		JSONObject json = jsonClient.makeHttpRequest("https://voicemail.example/webserviceAndroid/composeToFuture",
				"POST", params);
		try {
			String successString = json.getString("success");
	        String serverTimeString = json.getString("servertime");
	        // The server's time is parsed to a long and kept in serverTime.
	        serverTime=Long.parseLong(serverTimeString);
			Log.i("serverTime", ""+serverTime);
			posts = json.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				JSONObject c = posts.getJSONObject(i);
				String user = c.getString("username");
				String profPic = c.getString("profile_pic_s");
				String userid = c.getString("user_id");
				String name = c.getString("name");

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("username", user);
				map.put("profile_pic_s", profPic);
				map.put("user_id", userid);
				map.put("name", name);

				followers.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats position and length as minutes and seconds, adding hours once the length reaches an
	 * hour. For a length of 95000 ms and a position of 62000 ms, the text is "01:02 / 01:35".
	 */
	private void updateTimeLabel() {
		currentPosition = player.getCurrentPosition();
		totalDuration = duration;
		String timeTemplateShort = "%02d:%02d / %02d:%02d";
		String timeTemplateLong = "%02d:%02d:%02d / %02d:%02d:%02d";
		System.out.println("duration - " + totalDuration + " current- " + currentPosition);
		// Total seconds, minutes and hours are each cut down below by the modulo operations to the
		// field shown.
		int futureSeconds = (int) totalDuration / 1000;
		int futureMinutes = (int) totalDuration / 60000;
		int futureHours = (int) totalDuration / 3600000;

		int remainingDurationSeconds = (int) futureSeconds % 60;
		int remainingDurationMinutes = (int) futureMinutes % 60;
		int remainingDurationHours = (int) futureHours % 24;

		int currentSeconds = (int) currentPosition / 1000;
		int currentMinutes = (int) currentPosition / 60000;
		int currentHours = (int) currentPosition / 3600000;

		int remainingSeconds = (int) currentSeconds % 60;
		int remainingMinutes = (int) currentMinutes % 60;
		int remainingHours = (int) currentHours % 24;

		if (remainingDurationHours == 0) {
			mediaTimeView.setText(String.format(timeTemplateShort, remainingMinutes, remainingSeconds, remainingDurationMinutes,
					remainingDurationSeconds));
		} else {
			mediaTimeView.setText(String.format(timeTemplateLong, remainingHours, remainingMinutes, remainingSeconds, remainingDurationHours,
					remainingDurationMinutes, remainingDurationSeconds));
		}
	}

	/**
	 * Holds the server time read by the last search.
	 */
	private long serverTime;

	/**
	 * Puts the play icon back when playback ends, so the next tap starts playback again.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		playPauseButton.setImageResource(R.drawable.play_dark);
	}

	/**
	 * One handler serves all four buttons, dispatching on the view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonTestPlayPause:
			// Each press sets the data source and prepares the player. Any failure here is only
			// printed, so the play/pause toggle below still runs.
			try {
				player.setDataSource(outputPath);
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Length in milliseconds, used for the seek bar percentage, seeking and the time
			// label.
			duration = player.getDuration();

			if (player.isPlaying()) {
				player.pause();
				playPauseButton.setImageResource(R.drawable.play_dark);
			} else {
				player.start();
				playPauseButton.setImageResource(R.drawable.pause_dark);
			}
			seekBar.setVisibility(View.VISIBLE);
			startProgressUpdates();
			break;

		case R.id.StartButton:
			// Without the permission, one of three things happens: a rationale dialog when Android
			// asks for one, a direct request on the first attempt, or a dialog that opens the
			// app's settings page when the permission was asked for before. In every case this
			// press ends without recording.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
						alertBuilder.setTitle("Need Microphone Permission");
						alertBuilder.setMessage("This app needs permission to record audio.");
						alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								ActivityCompat.requestPermissions(FollowersFutureActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
							}
						});
						alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						AlertDialog permissionAlertDialog = alertBuilder.show();

				} else {
					// No explanation needed, we can request the permission.
					if (!micPrefs.getBoolean(Manifest.permission.RECORD_AUDIO, false)) {
						// Request only if the permission has not been asked for before
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
					} else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
						alertBuilder.setTitle("Need Microphone Permission");
						alertBuilder.setMessage("This app needs permission to record audio.");
						alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// Open App Settings
								micPermissionRequested = true;
								// Opens this app's own details page in system settings, where the
								// user can switch the permission on.
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent, 101);
								Toast.makeText(getBaseContext(), "Please Grant the permission.", Toast.LENGTH_LONG).show();
							}
						});
						alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						AlertDialog permissionAlertDialog = alertBuilder.show();
					}
				}
				// Remember that the permission has been asked for
				SharedPreferences.Editor editor = micPrefs.edit();
				editor.putBoolean(Manifest.permission.RECORD_AUDIO, true);
				editor.commit();
					// Leaves the switch, so the user has to press record again once the permission
					// is granted.
					break;
				}
					// With the permission granted, the current flag chooses between start and
					// stop. The UI shows the matching icon and status, and then the flag flips for
					// the next press.
					toggleRecording(recording);
					if (recording) {
						recordButton.setImageResource(R.drawable.stop_dark);
						statusView.setText("Recording...");
						// Set as soon as recording starts, so a take that ends early still counts
						// as a recording on submit.
						hasRecording = true;
					} else {
						recordButton.setImageResource(R.drawable.shoot_dark);
						statusView.setText("Stopped.");
						playPauseButton.setVisibility(View.VISIBLE);
					}
					recording = !recording;
				break;

			// Tapping the box searches again with the last search text unless a search is still
			// running.
			case R.id.autocomplete:
				if(searchEnabled){
					new FollowerSearchTask().execute(searchText);
				}
				break;

			// Checks the inputs in order and stops at the first failure. Because && binds before
			// ||, the first check refuses when there is neither text nor a recording, or when no
			// follower is picked; for example, "hi" with no follower is refused.
			case R.id.submit:
				String triggerDateTimeString = reminderDateView.getText().toString();
				String timeString = reminderTimeView.getText().toString();
				messageText = messageInput.getText().toString();
				// Escapes newlines, quotes and backslashes Java-style, so a typed line break is
				// sent as backslash-n.
				textMessage = StringEscapeUtils.escapeJava(messageText);
				if ("".equals(textMessage) && !hasRecording || toUserid == null) {
					Toast.makeText(this, "Please enter Text Message or Record Voice and Select a Follower", Toast.LENGTH_LONG).show();
					return;
				} else if ("".equals(triggerDateTimeString)) {
					Toast.makeText(this, "Future Date should not be empty.", Toast.LENGTH_LONG).show();
					return;
				} else if ("".equals(timeString)) {
					Toast.makeText(this, "Future Time should not be empty.", Toast.LENGTH_LONG).show();
					return;
				} else {
					if (hasRecording) {
						Toast.makeText(this, "Please Wait...", Toast.LENGTH_LONG).show();
					}
					// Disabled before dispatch so a second tap can't send the message twice while
					// the request runs.
					submitButton.setEnabled(false);
					submitButton.setClickable(false);
					if (hasRecording) {
						uploadAudio();
					} else {
						new PostMessageTask().execute();
					}
				}
				break;
		}
	}

	/**
	 * Sends the recording as multipart form data with the message fields. The request is made off
	 * the UI thread, and its result is shown on it.
	 */
	private void uploadAudio() {
		// Hidden for the whole upload. Success opens the next screen, and failure shows the button
		// again through showSubmit.
		submitButton.setVisibility(View.GONE);
		Toast.makeText(this, "Please Wait while Uploading...", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() { public void run() {
		try {

			// The file the recorder wrote to outputPath.
			File sourceFile = new File(outputPath);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					"https://voicemail.example/AddFutureMessageAndroid");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		    // Browser-compatible mode builds the multipart body the way a web form upload does.
		    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("username", username);
			builder.addTextBody("from_userid", fromUserid);
			builder.addTextBody("textMessage", textMessage);
			builder.addTextBody("to_userid", toUserid);
			// Epoch seconds from the pickers, sent as text.
			builder.addTextBody("triggerdate", triggerTime+"");
			Log.i("triggerdate+triggerTime", triggerDate + triggerClock);
			// The recording is attached with the audio/mpeg3 type under its file name.
			builder.addBinaryBody("uploadedfile", sourceFile,
					ContentType.create("audio/mpeg3"), sourceFile.getName());
			httpPost.setEntity(builder.build());

			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only status 200 counts as success; any other status takes the failure branch.
			final String result = statusCode + "";
			// Toasts and view changes have to run on the UI thread, so the result is handed back
			// here.
			runOnUiThread(new Runnable() { public void run() {
			if (result.equals("200")) {
				Toast.makeText(getApplicationContext(),
						"Audio Uploaded successfully", Toast.LENGTH_SHORT)
						.show();
				submitButton.setVisibility(View.VISIBLE);
				Intent intent = new Intent(FollowersFutureActivity.this,
						MessageConversationActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("to_userid", toUserid);
				bundle.putString("from_userid", fromUserid);

				intent.putExtras(bundle);
				// Finishing first means the conversation screen replaces this one; the bundle
				// carries both user ids for it.
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),
						"Audio Uploading Failed", Toast.LENGTH_SHORT).show();
				showSubmit();
			}
			}});
			Log.v("result", result + "");

		} catch (MalformedURLException ex) {

			Log.e("Audio upload", "error: " + ex.getMessage(), ex);
		} catch (IOException ioe) {

			// A network or file error puts the submit button back on the UI thread so the user can
			// try again.
			Log.e("Audio upload", "error: " + ioe.getMessage(), ioe);
			runOnUiThread(new Runnable() { public void run() { showSubmit(); }});
		}
		}}).start();
		// Disabled while the upload runs; a failed upload shows and enables it again.
		submitButton.setEnabled(false);
		submitButton.setClickable(false);
	}

	/**
	 * Shows and enables the submit button again after an upload fails.
	 */
	private void showSubmit() {
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setEnabled(true);
		submitButton.setClickable(true);
	}

	/**
	 * Seeking happens only while playing. It returns false so the seek bar's own touch handling
	 * still runs and moves the thumb.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		/** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position */
		if (v.getId() == R.id.SeekBarTestPlay) {
			if (player.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				// The length is divided by 100 first, then multiplied by the percentage: at 30000
				// ms and progress 40, the result is 300 * 40 = 12000 ms.
				int playPositionInMillisecconds = (duration / 100) * sb.getProgress();
				player.seekTo(playPositionInMillisecconds);
			}
		}
		return false;
	}

	/**
	 * Text-only send. It reads the session and message again in the background, posts them with an
	 * empty voice field, and returns the server's message on success or null otherwise.
	 */
	private class PostMessageTask extends AsyncTask<String, String, String> {
		/**
		 * Filled with the server's message when it refuses the post, so onPostExecute can show it.
		 */
		String refusal;
		protected String doInBackground(String... str) {
			userSession = new SessionManager(
					getApplicationContext());
			userSession.checkLogin();
			HashMap<String, String> userCredentials = userSession.getUserDetails();
			String username = userCredentials.get("name");
			fromUserid = userCredentials.get("userid");
			messageText = messageInput.getText().toString();
			textMessage = StringEscapeUtils.escapeJava(messageText);
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("from_userid", fromUserid));
				params.add(new BasicNameValuePair("textMessage", textMessage));
				params.add(new BasicNameValuePair("to_userid", toUserid));
				params.add(new BasicNameValuePair("voiceMessage", ""));
				Log.i("triggerdate+triggerTime", triggerTime+"");
				params.add(new BasicNameValuePair("triggerdate", triggerTime+""));
				params.add(new BasicNameValuePair("username", username));
				Log.d("request!", "starting");
		        Log.i("textComment!", textMessage);
		        Log.i("current_userid!" , fromUserid+"");
		        Log.i("toUserid!" , toUserid+"");

				JSONObject json = jsonClient.makeHttpRequest("https://voicemail.example/AddFutureMessageAndroid",
						"POST", params);
				Log.d("Post Comment attempt", json.toString());
				// A refused message is shown by onPostExecute, and like a JSON error it keeps the
				// user here to send it again.
				if (json.getString("success").equals("1")) {
					Log.d("Comment Added!", json.toString());
					return json.getString("messages");
				}
				Log.d("Comment Failure!", json.getString("messages"));
				refusal = json.getString("messages");
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A non-null result is the success message. It is shown, and the conversation screen
		 * replaces this one. In every case the dialog is dismissed and the submit button is
		 * restored.
		 */
		protected void onPostExecute(String file_url) {
			progressDialog.dismiss();
			if (refusal != null) Toast.makeText(FollowersFutureActivity.this, refusal, Toast.LENGTH_LONG).show();
			if (file_url != null) {
				Toast.makeText(FollowersFutureActivity.this, file_url, Toast.LENGTH_LONG).show();
				submitButton.setVisibility(View.VISIBLE);
				Intent intent = new Intent(FollowersFutureActivity.this, MessageConversationActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("to_userid", toUserid);
				bundle.putString("from_userid", fromUserid);

				intent.putExtras(bundle);
				finish();
				startActivity(intent);
			}
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setEnabled(true);
			submitButton.setClickable(true);
		}

		/**
		 * Shows a cancelable progress dialog and hides the submit button while the post runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FollowersFutureActivity.this);
			progressDialog.setMessage("Posting Message...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
			submitButton.setVisibility(View.GONE);
		}
	}

/**
 * Runs searchFollowers off the UI thread, then builds the dropdown from its results and allows the
 * next search. The Boolean result is always null.
 */
private class FollowerSearchTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			searchFollowers(params[0]);
			Log.i("usersearched",params[0]);
			return null;
		}

		/**
		 * Rebuilding the dropdown and setting searchEnabled again happen on the UI thread, after
		 * the followers list is complete.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			showFollowerDropdown();
			searchEnabled=true;
		}

		/**
		 * A themed spinner is shown for as long as the search runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FollowersFutureActivity.this, R.style.MyTheme);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}
}
