/*
 * Lets the signed-in user reply to a direct message with text, a voice clip of up to 30 seconds,
 * or both, and then opens the conversation screen. onCreate reads the session user and the two ids
 * from the intent extras, and swaps the ids when the current user is the addressee. The start
 * button drives one MediaRecorder through toggleRecording and a RecordingTimer, with
 * startNextRecording alternating between start and stop. The play button replays the same file
 * through the MediaPlayer, and a Handler loop refreshes the seek bar and time label. Submit sends
 * text alone through SendMessageTask or text plus audio through uploadAudio on a worker thread;
 * both disable the button first and request a notification once the message is accepted.
 */
package com.pelderio.fragment;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapter.AutoFollowerAdapter;

import com.pelderio.helper.CustomAutoCompleteTextView;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import org.apache.commons.text.StringEscapeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

/**
 * 
 * @description this activity has a view to enter messages and record
 *              audios
 * 
 * 
 */
public class ReplyMessageActivity extends Activity implements OnClickListener,
		OnTouchListener, OnCompletionListener {
	/**
	 * Filled in onCreate; its user details supply userName and currentUserId.
	 */
	SessionManager session;
	/**
	 * fromUserId and toUserId start as the intent extras; toUserId is sent as to_userid on both
	 * submit paths.
	 */
	String currentUserId, userName, fromUserId, toUserId;
	/**
	 * messageText is the raw input and encodedMessage its Java-escaped form, so a typed newline
	 * becomes the two characters backslash and n; both are set on submit and set again by
	 * uploadAudio's worker.
	 */
	String messageText, encodedMessage;
	private EditText messageInput;
	private Button submitButton;

	/**
	 * ======= for autoComplete
	 */

	JsonHttpClient httpClient = new JsonHttpClient();
	// for autoComplete
	// ==========================================================
	private ArrayList<HashMap<String, String>> followers;
	/**
	 * Last "posts" array returned by the follower search, replaced on each search.
	 */
	private JSONArray searchResults = null;
	// for autocomplete
	String searchText = "";
	/**
	 * Starts true and is set true again after every search, so each onResume runs a new search.
	 */
	private boolean needsFollowerRefresh = true;

	// ========================End autoComplete

	// ================ record player

	private ImageView playPauseButton;
	/**
	 * Length in milliseconds of the loaded clip, read on each play or pause tap; updateSeekBar
	 * divides by it and updateTimeText formats it.
	 */
	private int duration;
	private MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private TextView mediaTimeText;
	/**
	 * These two hold the position and duration that updateTimeText read last.
	 */
	private int currentPosition = 0;
	private int durationSnapshot = 0;
	/**
	 * Posts the once-a-second progress refresh that updateSeekBar schedules.
	 */
	private static final Handler handler = new Handler();
	/**
	 * Set true when a recording starts and never cleared here; it decides whether submit uploads
	 * audio or sends text only.
	 */
	private boolean hasVoiceMessage = false; // this
												// manages
												// whether
												// there
												// is an
												// accompanying
												// voice
												// message
												// or
												// not

	private void initPlayerViews() {

		// The play button stays hidden until a recording is stopped, either by a tap or by the
		// timer.
		playPauseButton = (ImageView) findViewById(R.id.ButtonTestPlayPause);
		playPauseButton.setOnClickListener(this);
		playPauseButton.setVisibility(View.GONE);

		seekBar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
		// Progress is a percentage from 0 to 99, so a clip halfway through shows 50.
		seekBar.setMax(99); // It means 100% .0-99
		seekBar.setOnTouchListener(this);
		seekBar.setVisibility(View.GONE);

		mediaTimeText = (TextView) findViewById(R.id.mediaTime);

		mediaPlayer = new MediaPlayer();
		// The completion listener resets the play icon when playback reaches the end.
		mediaPlayer.setOnCompletionListener(this);

	}

	// =================== record player end
	private class NotifyUserTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs the notification POST off the UI thread; the Boolean result is always null and
			// is ignored.
			notifyUser(params[0], params[1]);
			Log.i("fromuserid", params[0]);
			Log.i("touserid", params[1]);

			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// Re-enables submit once the notification request returns, although by then finish()
			// has already been called on the success paths.
			submitButton.setEnabled(true);
			submitButton.setClickable(true);
		}
	}

	/**
	 * Posts a form with sender id, recipient id, sender name and type DM; userName is read from
	 * the activity field, not from a parameter.
	 */
	private void notifyUser(String fromUserId, String toUserId) {
		String url = "https://app.example/webserviceAndroid/notifyuser";
		List nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("fmuserid", fromUserId));
		nameValuePairs.add(new BasicNameValuePair("touserid", toUserId));
		nameValuePairs.add(new BasicNameValuePair("fmusername", userName));
		nameValuePairs.add(new BasicNameValuePair("notifyType", "DM"));
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		Log.i("url", url);

		// An encoding failure is only logged, and the request is still executed below.
		try {
			// Add your data
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		} catch (UnsupportedEncodingException e) {
			// need to display some kind of message
			e.printStackTrace();
		}

		try {
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// The response is only logged; its status code is not checked.
			Log.i("RESPONSE", response.toString());

		} catch (ClientProtocolException e) {
			// need to display some kind of message
			e.printStackTrace();
		} catch (IOException e) {
			// need to display some kind of message
			e.printStackTrace();
		}
	}

	/**
	 * Null whenever no recording is running: startRecording creates it, stopRecording releases it,
	 * and onStop and onDestroy test it.
	 */
	private MediaRecorder recorder = null;
	/**
	 * Chosen once in onCreate; the same path is the recorder output, the player source and the
	 * uploaded file, so a new recording overwrites the previous one.
	 */
	private String filePath;
	ImageView startButton;
	public TextView timerText, statusText;
	/**
	 * 30-second countdown that ticks each second, created in onCreate and started together with
	 * the recorder.
	 */
	private CountDownTimer cdt;
	/**
	 * While true, submit is refused with a toast.
	 */
	private boolean isRecording = false;
	/**
	 * True means the next start-button tap begins a recording; it flips after each tap and in the
	 * timer's onFinish.
	 */
	private boolean startNextRecording = true;

	public class RecordingTimer extends CountDownTimer {

		public RecordingTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the timer ends, a recording is running and the flag is false, because the tap
			// that started it flipped it; flipping it back here makes the next tap start a new
			// recording.
			startNextRecording = !startNextRecording;
			stopRecording();
			timerText.setText("Time's up!");
			statusText.setText("");
			startButton.setImageResource(R.drawable.shoot_dark);
			playPauseButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds: 29 500 ms left displays 29.
			timerText.setText("" + millisUntilFinished / 1000);			

		}
	}

	/**
	 * The timer starts just before the recorder so the countdown matches the recorder's 30000 ms
	 * limit; on stop it is cancelled first so onFinish cannot stop the recorder a second time and
	 * flip the flag again.
	 */
	private void toggleRecording(boolean on) {
		if (on) {
			cdt.start();
			startRecording();
		} else {
			cdt.cancel();
			stopRecording();
		}
	}

	private void updateSeekBar() {

		// Worked example: a position of 4 500 ms in a 9 000 ms clip gives 50.
		float progress = ((float) mediaPlayer.getCurrentPosition() / (float) duration) * 100;

		seekBar.setProgress((int) progress);
		// The refresh reschedules itself every second only while playing; after a pause or the end
		// of the clip the chain stops until the next play tap calls this again.
		if (mediaPlayer.isPlaying()) {
			Runnable notification = new Runnable() {
				public void run() {
					updateSeekBar();
					updateTimeText();
				}
			};

			handler.postDelayed(notification, 1000);
		}
	}

	private void startRecording() {

		// Builds a fresh recorder each time: the mic source, an MPEG-4 container with AAC audio,
		// and the file path are set before prepare.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		recorder.setOutputFile(filePath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setMaxDuration(30000);
		// A prepare or start failure is only logged; isRecording is still set, so submit stays
		// blocked until a stop tap or the timer ends.
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e("ReplyMessageActivity", "prepare() failed");
		}
		isRecording = true;

	}

	private void stopRecording() {
		// Does nothing when no recorder exists, so a second call has no effect.
		if (recorder != null) {
			isRecording = false;

			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was recorded, or the recorder never started
			}
			// Releasing and nulling the recorder lets the next recording build a new one and tells
			// onStop and onDestroy that none is running.
			recorder.release();
			recorder = null;

			if (mediaPlayer != null) {
				// Resetting the player returns it to the idle state, so the next play tap can load
				// the freshly written file.
				mediaPlayer.reset();
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen ends a running recording as the timer's end does, so isRecording is
		// cleared, the file is complete and submit works on return.
		if (recorder != null) {
			cdt.cancel();
			cdt.onFinish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a recorder still held when the activity is destroyed; after onStop it is
		// normally already null.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}

	}

	/**
	 * Text-only send: posts sender, escaped text, recipient and an empty voiceMessage field, and
	 * returns the server's "messages" string when success is "1", otherwise null.
	 */
	private class SendMessageTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				List postImageValuePairs = new ArrayList();
				postImageValuePairs
						.add(new BasicNameValuePair("from_userid", currentUserId));
				postImageValuePairs.add(new BasicNameValuePair("textMessage",
						encodedMessage));
				postImageValuePairs
						.add(new BasicNameValuePair("to_userid", toUserId));

				// no audio for a text-only message
				postImageValuePairs.add(new BasicNameValuePair("voiceMessage",
						""));

				Log.d("request!", "starting");
				Log.i("textEncoded!", "" + encodedMessage);
				Log.i("current_userid!", "" + currentUserId);
				Log.i("toUserid!", "" + toUserId);
				// The JSON client posts the pairs and returns the parsed reply; success is
				// compared as the string "1".
				JSONObject json = httpClient.makeHttpRequest(
						"https://app.example/mobileUploadAndroid", "POST",
						postImageValuePairs);

				Log.d("Post Comment attempt", json.toString());
				if (json.getString("success").equals("1")) {
					Log.d("Comment Added!", json.toString());
					return json.getString("messages");
				} else {
					// Not sent: like a JSON error, no sent toast and no notification.
					Log.d("Comment Failure!", json.getString("messages"));
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent = new Intent(ReplyMessageActivity.this,
					MessageConversationActivity.class);
			Bundle bundle = new Bundle();

			bundle.putString("to_userid", toUserId);
			bundle.putString("from_userid", fromUserId);

			intent.putExtras(bundle);
			// The conversation screen opens with the same pair of ids and replaces this one. A
			// null result comes from a refused message or a JSONException, and in that case no
			// notification is sent.
			finish();
			startActivity(intent);
			// Only a non-null result, meaning the server accepted the message, shows the toast and
			// starts the notification.
			if (result != null) {
				Toast.makeText(ReplyMessageActivity.this, "Message Sent Successfully", Toast.LENGTH_SHORT).show();
				// need to Notify the userid that a message has been sent
				new NotifyUserTask().execute(fromUserId, toUserId);
			}
		}
	}

	/**
	 * Runs the follower search in the background, then builds the adapter on the UI thread and
	 * sets the refresh flag again.
	 */
	private class SearchFollowersTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			searchFollowers(params[0]);
			Log.i("usersearched", params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			setupFollowerAdapter();
			needsFollowerRefresh = true;
		}

	}

	// This is for autoComplete
	private void setupFollowerAdapter() {
		// The adapter's from keys name and profile_pic_s pair with the nameFollower and
		// pPicFollower view ids in order.
		CustomAutoCompleteTextView actv = (CustomAutoCompleteTextView) findViewById(R.id.autocomplete);
		AutoFollowerAdapter mrf = new AutoFollowerAdapter(this, followers,
				R.layout.followers_auto, new String[] { "name",
						"profile_pic_s", "user_id" }, new int[] {
						R.id.nameFollower, R.id.pPicFollower });

	}

	/**
	 * Each call starts a new list, so results replace earlier ones; it posts the user id and
	 * search text, and each entry in "posts" becomes a map with four keys.
	 */
	public void searchFollowers(String newValue) {
		followers = new ArrayList();
		List postImageValuePairs = new ArrayList();
		postImageValuePairs.add(new BasicNameValuePair("userid", currentUserId));
		postImageValuePairs.add(new BasicNameValuePair("searched", newValue));

		Log.d("newValue!", newValue);
		Log.d("current_userid!", currentUserId);
		JSONObject json = httpClient.makeHttpRequest(
				"https://app.example/webserviceAndroid/composeTo", "POST",
				postImageValuePairs);
		try {
			// The value is not used, but a missing success key throws here and skips the array
			// parse.
			json.getString("success");

			searchResults = json.getJSONArray("posts");
			// A JSONException partway through stops the loop and keeps the entries added so far.
			for (int i = 0; i < searchResults.length(); i++) {
				JSONObject childJSONObject = searchResults.getJSONObject(i);
				String username = childJSONObject.getString("username");
				String profilePic = childJSONObject.getString("profile_pic_s");
				String userId = childJSONObject.getString("user_id");
				String name = childJSONObject.getString("name");
				HashMap<String, String> map = new HashMap();
				map.put("username", username);
				map.put("profile_pic_s", profilePic);
				map.put("user_id", userId);
				map.put("name", name);
				followers.add(map);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Because the flag is reset to true after each search, returning to this screen searches
		// again.
		if (needsFollowerRefresh) {
			new SearchFollowersTask().execute(searchText);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reply_msg_rec);

		final ActionBar actionbar = getActionBar();
		actionbar.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#EE5521")));
		String styledText = "<font color=\"#FFFFFF\">"
				+ getString(R.string.app_name) + "</font>";
		getActionBar().setTitle(Html.fromHtml(styledText));
		actionbar.setDisplayHomeAsUpEnabled(true);
		// Session manager
		session = new SessionManager(this);
		// The login check runs before the user details are read below.
		session.checkLogin();

		HashMap<String, String> logUser = session.getUserDetails();

		userName = logUser.get("name");
		currentUserId = logUser.get("userid");

		Bundle extras = getIntent().getExtras();
		toUserId = extras.getString("to_userid");
		Log.i("touserid of RMA", toUserId);
		fromUserId = extras.getString("from_userid");
		Log.i("fromuserid of RMA", fromUserId);

		// swap the toUserId and fromUseId for current replyer
		if (currentUserId.equals(toUserId)) {
			fromUserId = extras.getString("to_userid");
			Log.i("touserid of RMA", toUserId);
			toUserId = extras.getString("from_userid");
			Log.i("fromuserid of RMA", fromUserId);

		}

		// Connecting the actitivy_elements
		messageInput = (EditText) findViewById(R.id.message);

		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(this);

		startButton = (ImageView) findViewById(R.id.StartButton);
		startButton.setOnClickListener(this);

		timerText = (TextView) findViewById(R.id.timer);
		timerText.setTextColor(Color.RED);
		// 30000 ms total and 1000 ms ticks, matching the recorder's maximum duration.
		cdt = new RecordingTimer(30000, 1000);

		CharSequence temp = timerText.getText();
		// Appends 30 to whatever text the layout gives the label, showing the starting seconds.
		timerText.setText(temp + String.valueOf(30));

		statusText = (TextView) findViewById(R.id.StatusTextView);
		statusText.setTextSize(20);
		statusText.setTextColor(Color.RED);
		// player init
		initPlayerViews();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);

		// this is for persisting permission in one instance
		// of app
		permissionPrefs = getSharedPreferences("MicPermissionStatus",
				MODE_PRIVATE);
		// end perm

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

			filePath = Environment.getExternalStorageDirectory()
					+ File.separator + Environment.DIRECTORY_PODCASTS
					+ File.separator + "/Pelderio_message_"
					+ System.currentTimeMillis() + ".mp3";
		} else
			new File(Environment.getExternalStorageDirectory(), "Pelderio").mkdirs();
			filePath = Environment.getExternalStorageDirectory()
					+ "/Pelderio/"
					+ System.currentTimeMillis() + ".mp3";
	}

	/**
	 * Seeks only while playing. Worked example: duration 9 050 ms gives 90 ms per step after
	 * integer division, so progress 50 seeks to 4 500 ms.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.SeekBarTestPlay) {

			if (mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) view;
				int playPositionInMillisecconds = (duration / 100)
						* sb.getProgress();
				mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		}
		// Returning false lets the SeekBar still handle the touch and move its thumb.
		return false;
	}

	private boolean awaitingSettingsReturn;
	/**
	 * Holds a flag under the RECORD_AUDIO permission name, written true after any permission
	 * branch so a later denial without a rationale leads to the settings screen.
	 */
	private SharedPreferences permissionPrefs;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.submit:
			// check whether recording has stopped
			Toast tst;
			// Submit waits until recording stops, so the audio file is complete when it is read.
			if (isRecording) {
				tst = Toast.makeText(ReplyMessageActivity.this,
						"Please stop recording first.", Toast.LENGTH_SHORT);
				tst.show();
				break;
			}
			// check whether there is message or voice message to upload
			messageText = messageInput.getText().toString();
			// Text is escaped before the emptiness test; an input of only spaces is non-empty and
			// counts as text.
			encodedMessage = StringEscapeUtils.escapeJava(messageText);
			if (!"".equals(encodedMessage) || hasVoiceMessage) {
				// send together with the recorded audio
				if (hasVoiceMessage) {
					// Submit is disabled before sending so a second tap cannot send twice;
					// enableSubmit or NotifyUserTask turns it back on.
					submitButton.setEnabled(false);
					submitButton.setClickable(false);
					uploadAudio();
				} else {
					// send the text message only
					
					submitButton.setEnabled(false);
					submitButton.setClickable(false);
					
					new SendMessageTask().execute();
				}
			} else {

				tst = Toast.makeText(ReplyMessageActivity.this,
						"Please enter Text Message or Record Voice",
						Toast.LENGTH_LONG);
				tst.show();

			}
			break;

		case R.id.ButtonTestPlayPause:
			try {

				mediaPlayer.setDataSource(filePath);

				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Read after prepare, so the seek bar and time label use the loaded clip's length.
			duration = mediaPlayer.getDuration();
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				playPauseButton.setImageResource(R.drawable.pause_dark);
			} else {
				mediaPlayer.pause();
				playPauseButton.setImageResource(R.drawable.play_dark);
			}

			seekBar.setVisibility(View.VISIBLE);
			updateSeekBar();

			break;

		// Without the permission there are three branches: a rationale dialog if the user denied
		// before, the app settings screen if the saved flag is set, otherwise a first request;
		// none of them records on this tap.
		case R.id.StartButton:
			// check for permission
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// check whether the user has denied permission before
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.RECORD_AUDIO)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Need Microphone Permission");
					builder.setMessage("This app needs permission to record audio.");
					builder.setPositiveButton("Grant",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									ActivityCompat
											.requestPermissions(
													ReplyMessageActivity.this,
													new String[] { Manifest.permission.RECORD_AUDIO },
													100);
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
				} else if (permissionPrefs.getBoolean(
						Manifest.permission.RECORD_AUDIO, false)) {
					// previously denied and user chose never ask again
					// direct to app settings
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Need Microphone Permission");
					builder.setMessage("This app needs permission to record audio.");
					builder.setPositiveButton("Grant",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									awaitingSettingsReturn = true;
									Intent intent = new Intent(
											Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri
											.fromParts("package",
													getPackageName(), null);
									intent.setData(uri);
									startActivityForResult(intent, 101);
									Toast.makeText(getBaseContext(),
											"Please Grant the permission.",
											Toast.LENGTH_LONG).show();
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					builder.show();
				} else {
					// first time asking for permission
					ActivityCompat.requestPermissions(this, new String[] {
							Manifest.permission.RECORD_AUDIO, }, 100);
				}
				// Marks that a request has been made; commit writes it synchronously.
				SharedPreferences.Editor editor = permissionPrefs.edit();
				editor.putBoolean(Manifest.permission.RECORD_AUDIO, true);
				editor.commit();
				break;
			}
			// rec
			toggleRecording(startNextRecording);

			if (startNextRecording) {
				startButton.setImageResource(R.drawable.stop_dark);
				statusText.setText("Recording...");
				// Setting this at start sends later submits through the audio upload path.
				hasVoiceMessage = true;
			} else {
				startButton.setImageResource(R.drawable.shoot_dark);
				statusText.setText("Stopped.");
				playPauseButton.setVisibility(View.VISIBLE);
			}
			// Flipped after each tap, so taps alternate between start and stop.
			startNextRecording = !startNextRecording;
			break;

		default:
			break;
		}
	}

	/*
	 * Method to update media time text label
	 */
	private void updateTimeText() {

		// Worked example: a duration of 95 000 ms gives 0 h, 1 min, 35 s; a position of 4 200 ms
		// gives 0:04, so the label reads 00:04 / 01:35.
		currentPosition = mediaPlayer.getCurrentPosition();
		durationSnapshot = duration;

		System.out.println("duration - " + durationSnapshot + " current- "
				+ currentPosition);

		int currentHour = (int) (durationSnapshot / (1000 * 60 * 60) % 24);
		int currentMinute = (int) (durationSnapshot / (1000 * 60) % 60);
		int currentSecond = (int) (durationSnapshot / 1000 % 60);

		int currentPositionHour = (int) (currentPosition / (1000 * 60 * 60) % 24);
		int currentPositionMinute = (int) (currentPosition / (1000 * 60) % 60);
		int currentPositionSecond = (int) (currentPosition / 1000 % 60);

		// The hour fields appear only when the clip is at least one hour long.
		if (currentHour == 0) {

			mediaTimeText.setText(String.format("%02d:%02d / %02d:%02d",
					currentPositionMinute, currentPositionSecond,
					currentMinute, currentSecond));

		} else {
			mediaTimeText.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d",
					currentPositionHour, currentPositionMinute,
					currentPositionSecond, currentHour, currentMinute,
					currentSecond));
		}

	}

	@Override
	public boolean onNavigateUp() {
		// Up navigation just closes this screen instead of going to a parent activity.
		finish();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback has ended, so the icon returns to play.
		playPauseButton.setImageResource(R.drawable.play_dark);
	}

	/**
	 * Sends the recording off the UI thread; the result is shown on it. A failed upload enables
	 * submit again.
	 */
	private void uploadAudio() {
		Toast.makeText(ReplyMessageActivity.this,
				"Please Wait while Uploading...", Toast.LENGTH_SHORT).show();
		// The network work runs on a plain thread; each view update is posted back with
		// runOnUiThread.
		new Thread(new Runnable() { public void run() {
		try {
{
			File file = new File(filePath);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://app.example/mobileUploadAndroid");

			// The text is read again here, so it matches what the input holds when the upload
			// starts.
			messageText = messageInput.getText().toString();
			encodedMessage = StringEscapeUtils.escapeJava(messageText);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("username", userName);
			builder.addTextBody("from_userid", currentUserId);
			builder.addTextBody("textMessage", encodedMessage);
			builder.addTextBody("to_userid", toUserId);
			// The recording goes in a part named uploadedfile, typed audio/mpeg3 and carrying the
			// file's own name.
			builder.addBinaryBody("uploadedfile", file,
					ContentType.create("audio/mpeg3"), file.getName());

			HttpEntity httpEntity = builder.build();
			httppost.setEntity(httpEntity);
			HttpResponse response = httpclient.execute(httppost);
			// Only the status code is kept, as a string; 200 counts as success and any other code
			// as a failure.
			final String responseString = "" + response.getStatusLine().getStatusCode();
			runOnUiThread(new Runnable() { public void run() {
			if (responseString.equals("200")) {
				Toast.makeText(getApplicationContext(),
						"Audio Uploaded successfully", Toast.LENGTH_SHORT)
						.show();

				Intent intent = new Intent(ReplyMessageActivity.this,
						MessageConversationActivity.class);
				finish();

				Bundle bundle = new Bundle();
				bundle.putString("to_userid", toUserId);
				// This path sends currentUserId as from_userid to the conversation screen.
				bundle.putString("from_userid", currentUserId);

				intent.putExtras(bundle);
				startActivity(intent);
				new NotifyUserTask().execute(fromUserId, toUserId);
			} else {
				Toast.makeText(getApplicationContext(),
						"Audio Uploading Failed", Toast.LENGTH_SHORT).show();
				enableSubmit();
			}
			}});
			
			Log.v("result", "" + responseString);
			}
		} catch (MalformedURLException ex) {

			Log.e("Audio upload", "error: " + ex.getMessage(), ex);
		} catch (IOException e) {

			Log.e("Audio upload", "error: " + e.getMessage(), e);
			// An I/O failure re-enables submit on the UI thread, because views may only be changed
			// there.
			runOnUiThread(new Runnable() { public void run() { enableSubmit(); }});
		}
		}}).start();

	}

	/**
	 * Turns submit back on after a failed upload.
	 */
	private void enableSubmit() {
		submitButton.setEnabled(true);
		submitButton.setClickable(true);
	}

}
