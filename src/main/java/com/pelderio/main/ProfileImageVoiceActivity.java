/*
 * Lets the signed-in user pick a profile picture through the system content picker and record a
 * short microphone intro, then posts each one to the server as its own multipart request before
 * moving on to MainActivity. Everything starts in onClick. The picture button opens the picker,
 * whose result arrives in onActivityResult as pictureUri. The record button toggles between
 * startRecording and stopRecording. Save and Skip both stop any running recording first.
 * UploadTask reads pictureUri, hasRecording, recordingPath and userId on a background thread, and
 * goes to gotoMain only when every part it tried answered 200.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.helper.ImageLoader;
import com.pelderio.helper.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The image and voice screen of the profile setup: a profile picture and a voice intro are chosen,
 * uploaded, and the user goes on to MainActivity.
 */
public class ProfileImageVoiceActivity extends Activity implements OnClickListener {
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult, so only the
	 * picker's result can set pictureUri.
	 */
	static final int PICK_IMAGE = 1;
	ImageView pictureView, recordButton;
	TextView statusText;
	/**
	 * Content Uri of the chosen picture; it stays null until a pick succeeds, and UploadTask
	 * leaves the picture out while it is null.
	 */
	Uri pictureUri;
	/**
	 * Cache file the recorder writes to; it is fixed once per activity instance in onCreate, so
	 * recording again writes to the same file.
	 */
	String recordingPath;
	/**
	 * Non-null only between startRecording and stopRecording; onClick uses this to decide whether
	 * the record button starts or stops.
	 */
	MediaRecorder mediaRecorder;
	/**
	 * Set only by a stop that did not throw; Save refuses to upload when neither this nor
	 * pictureUri is set.
	 */
	boolean hasRecording;
	/**
	 * The session's "userid" entry, read once in onCreate and sent as user_id with every upload.
	 */
	String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_image_voice);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name) + "</font>"));
		userId = new SessionManager(getApplicationContext()).getUserDetails().get("userid");
		pictureView = (ImageView) findViewById(R.id.pImage);
		recordButton = (ImageView) findViewById(R.id.StartButton);
		statusText = (TextView) findViewById(R.id.StatusTextView);
		// The timestamp gives each screen visit its own file name, e.g. currentTimeMillis 12345
		// gives Vocalnote_intro_12345.mp3 in the cache directory.
		recordingPath = getCacheDir() + "/Vocalnote_intro_" + System.currentTimeMillis() + ".mp3";
		pictureView.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		findViewById(R.id.pImageVoiceSave).setOnClickListener(this);
		findViewById(R.id.pImageVoiceSkip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pImage:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_IMAGE);
			break;
		// The state of mediaRecorder decides the action: null means idle, so the tap starts a
		// recording; otherwise it stops it, and the icon and status text follow.
		case R.id.StartButton:
			if (mediaRecorder == null) {
				startRecording();
				recordButton.setImageResource(R.drawable.stop_dark);
				statusText.setText("Recording...");
			} else {
				stopRecording();
				recordButton.setImageResource(R.drawable.shoot_dark);
				statusText.setText("Voice intro recorded");
			}
			break;
		case R.id.pImageVoiceSave:
			// Stopping first finishes the file and sets hasRecording, so a recording still running
			// when Save is tapped counts in the check below; when nothing is recording,
			// stopRecording does nothing.
			stopRecording();
			if (pictureUri == null && !hasRecording) {
				Toast.makeText(this, "Please choose a picture or record your voice.", Toast.LENGTH_LONG).show();
			} else {
				// The upload runs off the UI thread, and the screen stays until onPostExecute
				// either leaves or shows the connection message.
				new UploadTask().execute();
			}
			break;
		case R.id.pImageVoiceSkip:
			// Skip also stops the recorder, which releases the microphone before the screen
			// finishes; nothing is uploaded.
			stopRecording();
			gotoMain();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data fails this test and keeps any earlier
		// pictureUri.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			pictureUri = data.getData();
			new ImageLoader(this).displayImage(pictureUri.toString(), pictureView);
		}
	}

	/**
	 * Sets up a new MediaRecorder in the order MediaRecorder requires: audio source, then output
	 * format, then output file and encoder, then prepare and start. Setting the source after the
	 * format throws IllegalStateException.
	 */
	private void startRecording() {
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setOutputFile(recordingPath);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// Caps the take at 30 * 1000 = 30000 ms; when the cap is reached the recorder stops
		// writing, but mediaRecorder stays non-null until the user taps stop.
		mediaRecorder.setMaxDuration(30 * 1000);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException e) {
			Log.e("ProfileImageVoice", "prepare() failed");
		}
	}

	/**
	 * Does nothing without a running recorder, so Save and Skip can call it unconditionally.
	 */
	private void stopRecording() {
		if (mediaRecorder != null) {
			// Set before stop so that only a throwing stop clears it again.
			hasRecording = true;
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was recorded, or the recorder never started: nothing to send
				hasRecording = false;
			}
			// Release and reset run after both outcomes, which frees the microphone and returns
			// the record button to its idle state.
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	void gotoMain() {
		Intent main = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes any activities above an existing MainActivity in the task, and finish
		// removes this screen, so Back does not return here.
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
		finish();
	}

	/** Uploads the chosen picture and the recorded intro, one multipart request each. */
	class UploadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Combines the parts with AND. The result starts true, the picture upload replaces it, and
		 * the voice upload is ANDed in. With neither part present it stays true; with the picture
		 * at 200 and the voice at 500 it is true & false = false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				boolean uploaded = true;
				if (pictureUri != null) {
					// The whole picture is read into memory in 8192-byte chunks, because it is
					// sent as a byte array with addBinaryBody.
					InputStream in = getContentResolver().openInputStream(pictureUri);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// read returns -1 at end of stream, and each pass copies only the n bytes
					// actually read.
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					uploaded = upload("image", bytes.toByteArray(), ContentType.create("image/jpeg"), "profile.jpg");
				}
				File voice = new File(recordingPath);
				// The flag is false after a failed stop, and the exists test leaves the part out
				// when no file was written at recordingPath.
				if (hasRecording && voice.exists()) {
					byte[] audio = java.nio.file.Files.readAllBytes(voice.toPath());
					// &= keeps a failed picture upload as a failure even when the voice part
					// succeeds.
					uploaded &= upload("voice", audio, ContentType.create("audio/mpeg3"), voice.getName());
				}
				return uploaded;
			} catch (IOException e) {
				Log.e("ProfileImageVoice", "upload failed", e);
				return false;
			}
		}

		/**
		 * Sends one part per request to the same endpoint, using a new DefaultHttpClient each
		 * time; the "type" field, "image" or "voice", tells which part it is. Only a status of
		 * exactly 200 returns true, so any other code, other 2xx codes included, counts as
		 * failure.
		 */
		boolean upload(String type, byte[] data, ContentType contentType, String fileName) throws IOException {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://app.example/ProfileImageVoiceAndroid");
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// BROWSER_COMPATIBLE writes the part headers the way a browser form post does.
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entityBuilder.addTextBody("user_id", userId);
			entityBuilder.addTextBody("type", type);
			entityBuilder.addBinaryBody("uploadedfile", data, contentType, fileName);
			post.setEntity(entityBuilder.build());
			HttpResponse response = client.execute(post);
			return response.getStatusLine().getStatusCode() == 200;
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			// On success the user moves on to MainActivity. On failure the screen stays with its
			// fields as they were, so Save can be tapped again.
			if (uploaded) {
				Toast.makeText(ProfileImageVoiceActivity.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
				gotoMain();
			} else {
				Toast.makeText(ProfileImageVoiceActivity.this, "Please connect to Internet", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
