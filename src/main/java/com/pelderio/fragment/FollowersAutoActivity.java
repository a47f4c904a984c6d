/*
 * Composes a direct message to a follower, as text, as a voice note of up to 30 seconds, or both.
 * Typing in the autocomplete field runs SearchFollowersTask, which fills followers off the UI
 * thread and then rebuilds the suggestion list; picking a suggestion sets selectedFollowerId. The
 * mic button alternates between startRecording and stopRecording through recordToggle, paired with
 * a RecordingCountdown that shows the seconds left and ends the recording itself at zero; the file
 * at outputPath is what both playback and upload read. Submit runs PostMessageTask for text alone
 * or uploadVoiceMessage when a voice note exists; on success the screen finishes, opens the
 * conversation and starts NotifyUserTask, and on failure enableSubmit restores the button.
 */
package com.pelderio.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.adapter.AutoFollowerAdapter;
import com.pelderio.helper.CustomAutoCompleteTextView;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersAutoActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener,
		MediaPlayer.OnCompletionListener {
	/**
	 * Set to true only when the permission dialog sends the user to this app's system settings
	 * page.
	 */
	private boolean openedSettings;
	/**
	 * Holds one boolean under the RECORD_AUDIO permission name, written true once a request has
	 * been made, so a later tap can tell a permanent refusal from a first request.
	 */
	private SharedPreferences prefs;
	String userName;
	private Button submitButton;
	private EditText messageInput;
	String messageText;
	String encodedMessage;
	String userId;
	public TextView timerText;
	public TextView statusText;
	private CountDownTimer timer;
	ImageView recordButton;
	private String outputPath;
	/**
	 * True means the next mic tap starts a recording; false means one is running. Each mic tap
	 * flips it, and so does RecordingCountdown.onFinish; submit refuses to send while it is false.
	 */
	private boolean recordToggle = true;
	private ImageView playPauseButton;
	private SeekBar seekBar;
	private TextView mediaTimeText;
	private MediaPlayer mediaPlayer;
	/**
	 * Runs the once-a-second playback refresh that updatePlaybackProgress schedules.
	 */
	private static final Handler uiHandler = new Handler();
	private int currentPosition = 0;
	/**
	 * Length of the prepared audio in milliseconds, read on each play/pause tap and used to map
	 * the seek bar's 0–99 range to a time.
	 */
	private int durationMs;
	private int currentDurationMs = 0;
	/**
	 * Set to true when a recording starts; at submit it chooses the voice upload over the
	 * text-only post, even when text was also typed.
	 */
	private boolean hasVoiceNote = false;
	private MediaRecorder recorder = null;
	CustomAutoCompleteTextView searchField;
	private ProgressDialog progressDialog;
	/**
	 * Replaced by each searchFollowers call; every map holds username, profile_pic_s, user_id and
	 * name for one result.
	 */
	private ArrayList<HashMap<String, String>> followers;
	private JSONArray posts = null;
	SessionManager session;
	AutoFollowerAdapter followerAdapter;
	/**
	 * Null until a suggestion is picked, and submit refuses to send while it is null.
	 */
	String selectedFollowerId;
	/**
	 * False while a SearchFollowersTask runs, so taps and keystrokes in the field cannot start a
	 * second search.
	 */
	private boolean searchIdle = true;
	JsonHttpClient jsonClient = new JsonHttpClient();

	/**
	 * Last text read from the search field; tapping the field searches again with it, starting
	 * from the empty string.
	 */
	String searchText="";



	/**
	 * Enforces the recording limit on screen: onTick shows the whole seconds left, and onFinish
	 * performs the same stop steps as a manual stop tap.
	 */
	public class RecordingCountdown extends CountDownTimer {

		public RecordingCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Flipping first leaves recordToggle true, the same state a manual stop leaves, so the
			// next mic tap starts a new recording.
			recordToggle = !recordToggle;
			stopRecording();
			timerText.setText("Time's up!");
			statusText.setText("");
			recordButton.setImageResource(R.drawable.shoot_dark);
			playPauseButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 29500 ms left shows "29".
			timerText.setText(millisUntilFinished / 1000 + "");
		}
	}

	@Override
	@TargetApi(14)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_auto_main);

		ActionBar mActionBar = getActionBar();

		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		getActionBar().setTitle(
				Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">" + getString(R.string.app_name)
						+ "</font>"));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		messageInput = (EditText) findViewById(R.id.message);

		submitButton = (Button) this.findViewById(R.id.submit);
		submitButton.setOnClickListener(this);

		this.getActionBar().setHomeButtonEnabled(true);
		recordButton = (ImageView) this.findViewById(R.id.StartButton);
		recordButton.setOnClickListener(this);

		 searchField=(CustomAutoCompleteTextView)findViewById(R.id.autocomplete);
		 searchField.setOnClickListener(this);
		 
		
		timerText = (TextView)findViewById(R.id.timer);
		timerText.setTextColor(Color.RED);
		// 30000 ms in 1000 ms ticks, matching recorder.setMaxDuration(30000), so the label reaches
		// zero when the recorder hits its limit.
		timer = new RecordingCountdown(30000, 1000);
		// Appends "30" to whatever text the layout already gives the label.
		timerText.setText(timerText.getText() + String.valueOf(30));
		statusText = (TextView) findViewById(R.id.StatusTextView);
		statusText.setTextSize(20);
		statusText.setTextColor(Color.RED);

		session = new SessionManager(this);
		// The login check runs before the details are read; userName and userId become the sender
		// in every request the screen sends.
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();
		userName = user.get("name");
		userId = user.get("userid");

		initPlayerViews();
		// One player for the screen's whole life; the completion callback only resets the play
		// icon.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		this.prefs = getSharedPreferences("MicPermissionStatus", MODE_PRIVATE);
		// Creates the folder that the pre-30 path below writes into.
		new File(Environment.getExternalStorageDirectory(), "Chirpline").mkdirs();
		// The file name is fixed once, from the current time, so every recording on this screen
		// overwrites the same file. On API 30 and up it goes in the podcasts directory; below that
		// it goes in the folder created above.
		outputPath = android.os.Build.VERSION.SDK_INT >= 30
				? Environment.getExternalStorageDirectory()+ File.separator + Environment.DIRECTORY_PODCASTS + File.separator + "/Chirpline_message_" + System.currentTimeMillis() + ".mp3"//External File Path
				: (Environment.getExternalStorageDirectory() +"/Chirpline/" + System.currentTimeMillis() + ".mp3");



	}

	/**
	 * Blocking form POST carrying sender id, recipient id, sender name and type "DM", so it must
	 * run off the UI thread, as NotifyUserTask does. Failures are only printed and the response
	 * body is not read.
	 */
	private void notifyUser(String fromuserid, String touserid) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fmuserid", fromuserid));
		params.add(new BasicNameValuePair("touserid", touserid));
		params.add(new BasicNameValuePair("fmusername", userName));
		params.add(new BasicNameValuePair("notifyType", "DM"));
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(
				"https://chirpline.example/webserviceAndroid/notifyuser");
		Log.i("url",
                "https://chirpline.example/webserviceAndroid/notifyuser");

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpResponse response;
		try {
			response = client.execute(httpPost);
			Log.i("RESPONSE", response.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Playback controls stay hidden until a recording exists. A maximum of 99 makes progress a
	 * percentage of the clip.
	 */
	private void initPlayerViews() {
		playPauseButton = (ImageView) findViewById(R.id.ButtonTestPlayPause);
		playPauseButton.setOnClickListener(this);
		playPauseButton.setVisibility(View.GONE);
		seekBar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
		seekBar.setMax(99);
		seekBar.setOnTouchListener(this);
		seekBar.setVisibility(View.GONE);
		mediaTimeText = (TextView) findViewById(R.id.mediaTime);
	}

	/**
	 * Starting runs the countdown and the recorder together. Stopping cancels the countdown first,
	 * so its onFinish does not stop the recorder a second time.
	 */
	private void toggleRecording(boolean recording) {
		if (recording) {
			timer.start();
			startRecording();
		} else {
			timer.cancel();
			stopRecording();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the field repeats the last search unless one is already running.
		case R.id.autocomplete:
			if(searchIdle){
				new SearchFollowersTask().execute(searchText);
			}
			break;
		case R.id.StartButton:
			// Without the permission, a tap only asks for it and never starts a recording; the
			// user taps again once it is granted.
			if (ActivityCompat.checkSelfPermission(this,
					android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// The rationale dialog appears when the system reports the user refused before
				// without choosing never to be asked again.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						android.Manifest.permission.RECORD_AUDIO)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Need Microphone Permission");
					builder.setMessage("This app needs permission to record audio.");
					builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							ActivityCompat.requestPermissions(FollowersAutoActivity.this,
									new String[] { android.Manifest.permission.RECORD_AUDIO },
									100);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
				} else if (prefs.getBoolean(android.Manifest.permission.RECORD_AUDIO, false)) {
					// Permission was asked before and denied permanently: send the user to the app settings
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Need Microphone Permission");
					builder.setMessage("This app needs permission to record audio.");
					builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							openedSettings = true;
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivityForResult(intent, 101);
							Toast.makeText(getBaseContext(), "Please Grant the permission.",
									Toast.LENGTH_LONG).show();
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();
				} else {
					// First request, with request code 100. No result handling is shown, so the
					// next tap checks the permission again.
					ActivityCompat.requestPermissions(this,
							new String[] { android.Manifest.permission.RECORD_AUDIO }, 100);

				}
				// Recorded after every branch above, so from the second refusal on, a false
				// rationale flag plus this value leads to the settings dialog.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(android.Manifest.permission.RECORD_AUDIO, true);
				editor.commit();
			} else {
				// Passes the current state: true starts recording. The icon branch below reads the
				// same value before it is flipped at the end.
				toggleRecording(recordToggle);
				if (recordToggle) {
					recordButton.setImageResource(R.drawable.stop_dark);
					statusText.setText("Recording...");
					// Marks that a file will exist at outputPath for playback and submit.
					hasVoiceNote = true;
				} else {
					recordButton.setImageResource(R.drawable.shoot_dark);
					statusText.setText("Stopped.");
					playPauseButton.setVisibility(View.VISIBLE);
				}
				recordToggle = !recordToggle;
			}
			break;
		case R.id.ButtonTestPlayPause:
			try {
				// Any failure here is only printed, and the tap still toggles playback on whatever
				// the player currently holds.
				mediaPlayer.setDataSource(outputPath);
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			durationMs = mediaPlayer.getDuration();
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				playPauseButton.setImageResource(R.drawable.pause_dark);
			} else {
				mediaPlayer.pause();
				playPauseButton.setImageResource(R.drawable.play_dark);
			}
			seekBar.setVisibility(View.VISIBLE);
			// Starts the progress loop; it schedules itself again only while the player is
			// playing.
			updatePlaybackProgress();
			break;
		case R.id.submit:
			// escapeJava turns special characters into escape sequences; a line break, for
			// example, is sent as a backslash followed by n.
			messageText = messageInput.getText().toString();
			encodedMessage = org.apache.commons.text.StringEscapeUtils.escapeJava(messageText);
			// Either text or a voice note is enough content, but a recipient is always required.
			if (("".equals(messageText) && !hasVoiceNote) || selectedFollowerId == null) {
				Toast.makeText(
						this,
						"Please enter Text Message or Record Voice and Select a Follower",
						Toast.LENGTH_LONG).show();
			} else if (!recordToggle) {
				// A recording still running has no finished file to send yet.
				Toast.makeText(this, "Please stop recording first.", Toast.LENGTH_SHORT).show();
			} else if (hasVoiceNote) {
				// Blocks duplicate sends. The button is re-enabled by NotifyUserTask after a
				// successful send, or when the send fails.
				submitButton.setEnabled(false);
				submitButton.setClickable(false);
				uploadVoiceMessage();
			} else {
				submitButton.setEnabled(false);
				submitButton.setClickable(false);
				// The task reads the text field again itself instead of using messageText.
				new PostMessageTask().execute();

			}
			break;
		}
	}

	@Override
	public boolean onNavigateUp() {
		// The up arrow closes the screen and returns to whatever is below it.
		finish();
		return true;
	}

	/**
	 * Progress is position over duration, scaled to 0–99. For example, 4500 ms of 30000 gives
	 * 0.15, so progress is 15. While playing, it posts itself again with the time label every
	 * second; after a pause or completion the next check ends the loop.
	 */
	private void updatePlaybackProgress() {
		int currentPosition = mediaPlayer.getCurrentPosition();
		float f = (float) currentPosition / (float) durationMs;
		seekBar.setProgress((int) (f * 100f));
		if (mediaPlayer.isPlaying()) {
			Runnable notification = new Runnable() {
				public void run() {
					updatePlaybackProgress();
					updateTimeLabel();
				}
			};
			uiHandler.postDelayed(notification, 1000);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playPauseButton.setImageResource(R.drawable.play_dark);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Turns bar progress back into milliseconds. For example, a duration of 30000 gives 300 ms
		// per step, so progress 40 seeks to 12000 ms. It seeks only while playing, and returning
		// false lets the SeekBar still handle the touch and move its thumb.
		if (v.getId() == R.id.SeekBarTestPlay) {
			if (mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				int playPositionInMillisecconds = (durationMs / 100) * sb.getProgress();
				mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		}
		return false;
	}

	/**
	 * Builds a new recorder for each take: source, then format, then file, then encoder, the order
	 * MediaRecorder requires. A prepare failure is only logged, and the recorder stays non-null so
	 * stopRecording still releases it.
	 */
	private void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(outputPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		// Matches the 30-second RecordingCountdown, so the UI and the recorder stop together.
		recorder.setMaxDuration(30000); // 30 seconds

		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e("FollowersAutoActivity", "prepare() failed");
		}

	}

	/**
	 * stop throws RuntimeException when nothing was captured, so release and nulling still happen.
	 * Resetting the player returns it to idle, so the next play tap can load the new file.
	 */
	private void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was recorded, or the recorder never started
			}
			recorder.release();
			recorder = null;
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
		switch (item.getItemId()) {
		case R.id.infomessage:
			// The message view exists only after show(), which is why the text size is set
			// afterwards.
			AlertDialog infoDialog = new AlertDialog.Builder(this)
					.setTitle("Compose Message Info")
					.setMessage(
							"Select your Follower and send a message now in voice or text. Tap the Mic to Record your Voice Message.")
					.setIcon(R.drawable.info).show();

			TextView messageText = (TextView) infoDialog.findViewById(android.R.id.message);
			messageText.setTextSize(14);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends a recording when the screen stops mid-recording, as the countdown's end does, so
		// the file is complete and submit works on return.
		if (recorder != null) {
			// Cancelling first keeps the real countdown from firing onFinish again later; calling
			// onFinish directly then stops the recorder and restores the stopped UI state.
			timer.cancel();
			timer.onFinish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a recorder still held at destruction without calling stop.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}

	}

	/**
	 * Runs after each search: builds a new adapter over followers, showing name and picture, and
	 * opens the dropdown. Each call adds one more text watcher to the field; searchIdle is what
	 * keeps a keystroke from starting more than one search.
	 */
	private void showFollowerSuggestions(){
		followerAdapter = new AutoFollowerAdapter(this, followers,
				R.layout.followers_auto, new String[] { "name", "profile_pic_s","user_id"},
				new int[] { R.id.nameFollower, R.id.pPicFollower});
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's map comes from the adapter; its user_id is shown in the label and
				// becomes the recipient.
				HashMap<String, String>  data = (HashMap<String, String>)parent.getAdapter().getItem(position);
				TextView tv = (TextView)findViewById(R.id.tv_followers_sel);
				tv.setText("follower : "+data.get("user_id"));
				selectedFollowerId = data.get("user_id") ;
			}
		};
		
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence newValue, int start, int before,
					int count) {
				// Only one search runs at a time; the flag is reset when it finishes
				if(searchIdle){
					// Reads the whole field, not just the changed characters, so the search uses
					// the full typed text.
					searchText = searchField.getEditableText().toString();
					Log.i("newValue", searchText);	
                    new SearchFollowersTask().execute(searchText);
					// Cleared again only in SearchFollowersTask.onPostExecute, on the UI thread.
					searchIdle = false;
				}
				
			}

		});
		searchField.setAdapter(followerAdapter);
		// Opens the list so results appear without another keystroke.
		if(!searchField.isPopupShowing()){
			searchField.showDropDown();
		}
        searchField.setOnItemClickListener(onItemClickListener);
		
	}



	/**
	 * Blocking POST of the current user id and the search text. followers is replaced before the
	 * request, so a failed parse leaves an empty or partial list. Every entry must have all four
	 * string fields; a missing one throws JSONException, which ends the loop but keeps the entries
	 * already added.
	 */
	public void searchFollowers(String usersearched) {

		followers = new ArrayList<HashMap<String, String>>();
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userId));
		params.add(new BasicNameValuePair("searched", usersearched));
		Log.d("newValue!", usersearched);
        Log.d("current_userid!", userId);
		

		JSONObject json = jsonClient.makeHttpRequest(
				"https://chirpline.example/webserviceAndroid/composeTo", "POST",params);
		try {
			String success = json.getString("success");
			posts = json.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				JSONObject follower = posts.getJSONObject(i);
				String username = follower.getString("username");
				String profile_pic_s = follower.getString("profile_pic_s");
				String user_id = follower.getString("user_id");
				String name = follower.getString("name");
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("username", username);
				map.put("profile_pic_s", profile_pic_s);
				map.put("user_id", user_id);
				map.put("name", name);
				
				followers.add(map);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits total and current milliseconds into hours, minutes and seconds. For example, a total
	 * of 75500 ms and a position of 12300 ms give "00:12 / 01:15". The hour form is used only when
	 * the clip is an hour or longer, and hours wrap at 24.
	 */
	private void updateTimeLabel() {
		currentPosition = mediaPlayer.getCurrentPosition();
		currentDurationMs = durationMs;

		System.out.println("duration - " + currentDurationMs + " current- "
				+ currentPosition);

		int lengthMs = currentDurationMs;

		int seconds = (lengthMs / 1000) % 60;
		int minutes = (lengthMs / (1000 * 60)) % 60;
		int hours = (lengthMs / (1000 * 60 * 60)) % 24;

		int currentMs = currentPosition;

		int currentSecond = (currentMs / 1000) % 60;
		int currentMinute = (currentMs / (1000 * 60)) % 60;
		int currentHours = (currentMs / (1000 * 60 * 60)) % 24;

		if (hours == 0) {
			mediaTimeText.setText(String.format("%02d:%02d / %02d:%02d",
					currentMinute, currentSecond, minutes, seconds));

		} else {

			mediaTimeText.setText(String.format(
					"%02d:%02d:%02d / %02d:%02d:%02d", currentHours,
					currentMinute, currentSecond, hours, minutes, seconds));
		}

	}

	/**
	 * The search runs in the background; afterwards, on the UI thread, the spinner is dismissed,
	 * the suggestions are rebuilt and searchIdle is cleared. The Boolean result is always null and
	 * unused.
	 */
	private class SearchFollowersTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			searchFollowers(params[0]);
			Log.i("usersearched", params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Each search shows its own spinner, which back can cancel without stopping the
			// search.
			progressDialog = new ProgressDialog(FollowersAutoActivity.this,R.style.MyTheme);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Enabling the indeterminate mode and the cancellation of the dialog.
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean param) {
			super.onPostExecute(param);
			progressDialog.dismiss();
			showFollowerSuggestions();
			searchIdle = true;
		}
	}

	/**
	 * params[0] is the sender and params[1] the recipient. When the notify call returns, submit is
	 * enabled again, even though the screen has already finished by then.
	 */
	private class NotifyUserTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			notifyUser(params[0], params[1]);
			Log.i("fromuserid", params[0]);
			Log.i("touserid", params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean param) {
			super.onPostExecute(param);
			submitButton.setEnabled(true);
			submitButton.setClickable(true);
		}
	}

	/**
	 * Sends a text-only message with an empty voiceMessage field. It reloads the session and
	 * rereads the text in the background before posting.
	 */
	private class PostMessageTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {

			session = new SessionManager(getApplicationContext());
			session.checkLogin();

			// getting user data from session
			HashMap<String, String> user = session.getUserDetails();
			// user name
			String userName = user.get("name");
			userId = user.get("userid");
			messageText = messageInput.getText().toString();
			encodedMessage = org.apache.commons.text.StringEscapeUtils.escapeJava(messageText);
			JSONObject json;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("from_userid", userId));
				params.add(new BasicNameValuePair("textMessage", encodedMessage));
				params.add(new BasicNameValuePair("to_userid", selectedFollowerId));
				params.add(new BasicNameValuePair("voiceMessage", ""));
				Log.d("request!", "starting");
				Log.i("textComment!", encodedMessage);
				Log.i("current_userid!", "" + userId);
				Log.i("toUserid!", "" + selectedFollowerId);

				json = jsonClient.makeHttpRequest(
						"https://chirpline.example/mobileUploadAndroid",
						"POST", params);

				Log.d("Post Comment attempt", json.toString());

				String success = json.getString("success");
				// The server reports acceptance as success "1"; its messages string then becomes
				// the non-null result that onPostExecute treats as sent.
				if (success.equals("1")) {

					Log.d("Comment Added!", json.toString());
					return json.getString("messages");

				} else {
					// Not sent: null keeps the screen open with submit enabled again.
					Log.d("Comment Failure!", json.getString("messages"));
					return null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(
					FollowersAutoActivity.this);
			progressDialog.setMessage("Posting Message...");
			// Enabling the indeterminate mode and the cancellation of the dialog.
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String param) {
			progressDialog.dismiss();
			// A non-null result means sent. It is null when the server refused the message or the
			// JSON could not be read; submit is then enabled again for a retry.
			if (param == null) {
				enableSubmit();
			} else {
				Toast.makeText(FollowersAutoActivity.this, "Message Sent Successfully",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(FollowersAutoActivity.this,
						MessageConversationActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("to_userid", selectedFollowerId);
				mBundle.putString("from_userid", userId);
				intent.putExtras(mBundle);
				// Finishing first keeps this screen off the back stack; the conversation screen
				// receives the to and from ids.
				FollowersAutoActivity.this.finish();
				startActivity(intent);
				 new NotifyUserTask().execute(userId, selectedFollowerId);
			}
		}
	}

	/**
	 * Uploads the recorded file as multipart form data together with the text and user ids, off
	 * the UI thread. On HTTP 200 it opens the conversation and sends a notification; otherwise
	 * submit is enabled again.
	 */
	private void uploadVoiceMessage() {
		Toast.makeText(this, "Please Wait while Uploading...",
                Toast.LENGTH_SHORT).show();
		// Networking cannot run on the main thread, so the upload runs on a plain thread and all
		// UI updates go back through runOnUiThread.
		new Thread(new Runnable() { public void run() {
		try {
			messageText = messageInput.getText().toString();
			encodedMessage = org.apache.commons.text.StringEscapeUtils.escapeJava(messageText);
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(
                    "https://chirpline.example/mobileUploadAndroid");

			File file = new File(outputPath);

			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addTextBody("username", userName);
			entity.addTextBody("from_userid", userId);
			entity.addTextBody("textMessage", encodedMessage);
			entity.addTextBody("to_userid", selectedFollowerId);
			// The recording goes in the part named uploadedfile, with its own file name and the
			// audio/mpeg3 type.
			entity.addBinaryBody("uploadedfile", file, ContentType.create("audio/mpeg3"), file.getName());
			
			httppost.setEntity(entity.build());
			HttpResponse response = httpClient.execute(httppost);
			// Only the status code is checked and the body is not read. 200 counts as success; any
			// other code, such as 500, shows the failure toast and allows a retry.
			final String result = "" + response.getStatusLine().getStatusCode();
			runOnUiThread(new Runnable() { public void run() {
			if (result.equals("200")) {
				Toast.makeText(getApplicationContext(),
						"Audio Uploaded successfully", Toast.LENGTH_SHORT)
						.show();

				Intent intent = new Intent(FollowersAutoActivity.this,
						MessageConversationActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("to_userid", selectedFollowerId);
				mBundle.putString("from_userid", userId);
				intent.putExtras(mBundle);
                FollowersAutoActivity.this.finish();
                startActivity(intent);
				new NotifyUserTask().execute(userId, selectedFollowerId);

			} else {
				Toast.makeText(getApplicationContext(),
						"Audio Uploading Failed", Toast.LENGTH_SHORT).show();
				enableSubmit();
			}
			}});
			Log.v("result", "" + result);
		} catch (MalformedURLException e) {
			Log.e("Audio upload", "error: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e("Audio upload", "error: " + e.getMessage(), e);
			// I/O failures, such as having no network, enable submit again on the UI thread.
			runOnUiThread(new Runnable() { public void run() { enableSubmit(); }});
		}
		}}).start();
	}

	/**
	 * Undoes the disable that submit applies; it touches views, so callers run it on the UI
	 * thread.
	 */
	private void enableSubmit() {
		submitButton.setEnabled(true);
		submitButton.setClickable(true);
	}
}
