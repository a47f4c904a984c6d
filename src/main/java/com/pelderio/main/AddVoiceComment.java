/*
 * Lets a signed-in user leave a comment on an article, either as a voice recording of up to 30
 * seconds or as typed text. onCreate reads the article and thread extras, loads the user from the
 * session and picks a timestamped file path. Tapping the start button passes a microphone
 * permission check, then toggleRecording starts MyCountDownTimer and the MediaRecorder together. A
 * second tap or the timer's end stops the recorder, and if a file was kept, uploadVoiceComment
 * posts it as multipart on a worker thread. Text goes through CommentPostTask as a form POST, and
 * both paths open VoicecommentsActivity on success; the play button replays the file while a
 * handler refreshes the seek bar and time label each second.
 */
package com.pelderio.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recording cycle is shared through isReadyToRecord, hasRecording, mediaRecorder and
 * countDownTimer, which onClick, toggleRecording and the timer's onFinish all read or flip.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AddVoiceComment extends Activity implements View.OnClickListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener {

    ImageView startButton;
    private MediaRecorder mediaRecorder = null;
    /**
     * True means the next tap on the start button begins a recording; onClick and
     * MyCountDownTimer.onFinish each flip it once per start or stop.
     */
    private boolean isReadyToRecord = true;
    /**
     * Set once in onCreate; the recorder writes to this path, and both the upload and playback
     * read from it.
     */
    private String recordingPath;

    /**
     * Written by CommentPostTask.doInBackground with the escaped form of the typed text.
     */
    String commentText ;

    private MediaPlayer mediaPlayer;
    private SeekBar playSeekBar;
    private TextView mediaTimeView;
    private int currentPosition = 0;
    /**
     * Playback length in milliseconds, set in playPauseMedia and used by the seek math in onTouch,
     * updateSeekProgress and updateTimeDisplay.
     */
    private int duration;
    private int totalDuration=0;
    private ImageView playPauseButton;
    private Button submitButton;
    private ProgressDialog progressDialog;
    private EditText messageInput;
    private String hierarchyValue;
    private String depthLevel;
    private String itemType;
    private String articleId;
    private String buttonValue;
    private String nestedValue;
    private String threadType;

    /**
     * Set to true when the user is sent to the app's system settings screen from hasPermission.
     */
    private boolean permissionRequested;
    /**
     * Opened in onCreate as "MicPermissionStatus"; the RECORD_AUDIO key turns true once
     * hasPermission has asked for the microphone at least once.
     */
    private SharedPreferences permissionPrefs;

    String userId;
    String userName;

    SessionManager userSession;

    /**
     * Used by CommentPostTask to send the text comment as a POST and parse the JSON reply.
     */
    JsonHttpClient requestClient = new JsonHttpClient();

    /**
     * A MyCountDownTimer of 30 seconds ticking each second, created in onCreate and started or
     * cancelled only through toggleRecording and its own finish.
     */
    private CountDownTimer countDownTimer;
    public TextView text;
    public TextView statusTextView;
    /**
     * Set by stopRecording; true only when the recorder stopped cleanly, and it gates every upload
     * call.
     */
    private boolean hasRecording=false;

    /**
     * Counts down the 30 second recording window on screen; when it runs out it does what a second
     * tap on the start button would do.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }
        @Override
        public void onFinish() {
            // Flipped so the next tap starts a fresh recording, since this path skips the flip
            // that onClick does.
            isReadyToRecord = !isReadyToRecord;
            stopRecording();
            if(hasRecording) {
                uploadVoiceComment();
            }
            // Replaces the countdown and clears the "Recording..." status, while the play button
            // is revealed so the file can be replayed.
            text.setText("Time's up!");
            statusTextView.setText("");
            startButton.setImageResource(R.drawable.shoot_dark);
            playPauseButton.setVisibility(View.VISIBLE);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 29500 ms remaining shows "29".
            text.setText("" + millisUntilFinished / 1000);
        }
    }
    /**
     * Sends the recorded file and comment fields to the voice reply endpoint; called only after
     * stopRecording has set hasRecording, from either toggleRecording or the timer's finish.
     */
    private  void uploadVoiceComment(){



        // Shown before the worker thread starts, while still on the UI thread.
        Toast.makeText(AddVoiceComment.this, "Please Wait while Uploading...", Toast.LENGTH_SHORT).show();

        // The upload runs off the UI thread, and its result is shown on it.
        new Thread(new Runnable() { public void run() {
        try {
            File file = new File(recordingPath);
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("https://app-server.example/AddvoicereplyonlyAndroid");

            final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // User name and id come from the session read in onCreate, not from the intent extras.
            entityBuilder.addTextBody("username", userName);
            entityBuilder.addTextBody("user_id", userId);
            entityBuilder.addTextBody("article_id", articleId);
            entityBuilder.addTextBody("item_type", itemType);
            // A "defaultcomment" button value sends fixed top-level values with threadtype "new";
            // any other value sends the depth and hierarchy received as extras, with nestedval "Y"
            // and threadtype "old".
            if (AddVoiceComment.this.buttonValue.equals("defaultcomment")) {
                entityBuilder.addTextBody("buttonval", "defaultcomment");
                entityBuilder.addTextBody("depthlevelval", "0");
                entityBuilder.addTextBody("hierrarchyval",  "00001");
                entityBuilder.addTextBody("nestedval", "0");
                entityBuilder.addTextBody("pagelink", "0");
                entityBuilder.addTextBody("pagemap", "0");
                entityBuilder.addTextBody("parentval",  "0");
                entityBuilder.addTextBody("threadtype","new");
            } else {
                entityBuilder.addTextBody("depthlevelval", AddVoiceComment.this.depthLevel);
                entityBuilder.addTextBody("hierrarchyval", AddVoiceComment.this.hierarchyValue);
                entityBuilder.addTextBody("nestedval", "Y");
                entityBuilder.addTextBody("pagelink", "0");
                entityBuilder.addTextBody("pagemap", "0");
                entityBuilder.addTextBody("parentval",  "0");
                entityBuilder.addTextBody("threadtype","old");
            }

            // The audio is the part named "uploadedfile", with the file's own name as its
            // filename.
            entityBuilder.addBinaryBody("uploadedfile", file, ContentType.create("audio/mpeg3"), file.getName());

            post.setEntity(entityBuilder.build());
            HttpResponse response = client.execute(post);
            // The status code is compared as text, so only exactly 200 becomes "200" and counts as
            // success.
            final String result = "" + response.getStatusLine().getStatusCode();
            // Toasts and activity starts must happen on the main thread, so the result is handed
            // back through runOnUiThread.
            runOnUiThread(new Runnable() { public void run() {
            if(result.equals("200")) {
                Toast.makeText(getApplicationContext(), "Audio Uploaded successfully", Toast.LENGTH_SHORT).show();
                // CLEAR_TOP reuses a VoicecommentsActivity already in the task and drops the
                // screens above it; the article id and item type are passed back so it reloads the
                // same list.
                Intent intent = new Intent(AddVoiceComment.this, VoicecommentsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AddVoiceComment.this.finish();
                Bundle bundle = new Bundle();
                bundle.putString("article_id", articleId);
                bundle.putString("itemtype", itemType);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Audio Uploading Failed", Toast.LENGTH_SHORT).show();
            }
            }});
            Log.v("result", "" + result);
        } catch (MalformedURLException e) {
            Log.e("Audio upload", "error: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Audio upload", "error: " + e.getMessage(), e);
        }
        }}).start();


    }
    /**
     * Joins every line the reader returns with nothing between them, so line breaks are dropped
     * ("a" and "b" become "ab"). A null reader gives "", and the reader is always closed, even
     * when reading throws.
     */
    public static String convertStreamToString(BufferedReader reader) throws IOException {
        if (reader != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("");
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }
    /**
     * Posts the typed comment: onPreExecute shows a progress dialog, doInBackground builds the
     * form and reads the JSON reply, and onPostExecute either opens the comments list or
     * re-enables the submit button.
     */
    private class CommentPostTask  extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String textComment = messageInput.getText().toString();
            // escapeJava turns quotes, backslashes, newlines and non-ASCII characters into
            // backslash escapes; the next line then replaces every backslash with a fixed marker,
            // so Hi "x" becomes Hi 7t4m9"x7t4m9".
            commentText = org.apache.commons.text.StringEscapeUtils.escapeJava(textComment);

            commentText = commentText.replace("\\","7t4m9");
            try {
                // Building Parameters
                List<NameValuePair> commentData = new ArrayList<NameValuePair>();

                commentData.add(new BasicNameValuePair("user_id", userId));
                commentData.add(new BasicNameValuePair("textval", commentText));
                commentData.add(new BasicNameValuePair("article_id", articleId));
                commentData.add(new BasicNameValuePair("item_type", itemType));
                // Same branch rule as the voice upload, except that the reply branch here also
                // sends the received buttonval.
                if (buttonValue.equals("defaultcomment")) {
                    commentData.add(new BasicNameValuePair("buttonval", "defaultcomment"));
                    commentData.add(new BasicNameValuePair("depthlevelval", "0"));
                    commentData.add(new BasicNameValuePair("hierrarchyval",  "00001"));
                    commentData.add(new BasicNameValuePair("nestedval", "0"));
                    commentData.add(new BasicNameValuePair("pagelink", "0"));
                    commentData.add(new BasicNameValuePair("pagemap", "0"));
                    commentData.add(new BasicNameValuePair("parentval",  "0"));
                    commentData.add(new BasicNameValuePair("threadtype","new"));
                } else {
                    commentData.add(new BasicNameValuePair("buttonval", AddVoiceComment.this.buttonValue));
                    commentData.add(new BasicNameValuePair("depthlevelval", AddVoiceComment.this.depthLevel));
                    commentData.add(new BasicNameValuePair("hierrarchyval", AddVoiceComment.this.hierarchyValue));
                    commentData.add(new BasicNameValuePair("nestedval", "Y"));
                    commentData.add(new BasicNameValuePair("pagelink", "0"));
                    commentData.add(new BasicNameValuePair("pagemap", "0"));
                    commentData.add(new BasicNameValuePair("parentval",  "0"));
                    commentData.add(new BasicNameValuePair("threadtype","old"));
                }
                Log.d("request!", "starting");
                Log.i("textComment!",commentText);

                Log.i("current_userid!",""+userId);
                Log.i("article_id!",""+articleId);
                Log.i("itemType!",""+itemType);
                Log.i("buttonValue!",""+buttonValue);
                Log.i("tagDepth!",""+depthLevel);
                Log.i("hierrarchy!",""+hierarchyValue);
                Log.i("nested!",""+nestedValue);
                Log.i("threadType!",""+threadType);

                // getting JSON Object
                // Note that create comment url accepts POST method
                JSONObject json = requestClient.makeHttpRequest("https://app-server.example/webserviceAndroid/AddVoiceComment",
                        "POST", commentData);
                // check log cat for response
                Log.d("Post Comment attempt", json.toString());

                // check for success tag
                String success = json.getString("success");
                // Only success returns the server's message. Null comes back on failure or when
                // the response lacks the expected JSON keys.
                if (success.equals("1")) {
                    Log.d("Comment Added!", json.toString());
                    // Any non-null return is treated as success by onPostExecute.
                    return json.getString("message");

                } else {
                    Log.d("Comment Failure!", json.getString("message"));
                    return null;
                }
            } catch (JSONException e) {
                // A reply missing "success" or "message" lands here and falls through to return
                // null, which onPostExecute treats as failure.
                e.printStackTrace();
            }

            return null;
        }



        /**
         * After completing background task Dismiss the progress dialog
         */
        @Override
        protected void onPostExecute(String message) {
            //Stopping the progressDialog
            progressDialog.dismiss();
            // On success, open the voice comments list and close this activity
            if(message!=null) {

                // Runs only on the success path, where the server returned a message.
                Toast.makeText(AddVoiceComment.this,
                        "Comment Posted Successfully", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AddVoiceComment.this, VoicecommentsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("article_id", articleId);
                bundle.putString("itemtype", itemType);
                intent.putExtras(bundle);

                startActivity(intent);
                AddVoiceComment.this.finish();
            }
            // Undoes the disable done in onClick so the user can retry after a failure; on success
            // the activity is already finishing.
            submitButton.setEnabled(true);
            submitButton.setClickable(true);
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(AddVoiceComment.this);
            progressDialog.setMessage("Posting Your Comment...");
            progressDialog.setIndeterminate(false);
            // Being cancelable only hides the dialog; the background request still runs to the
            // end.
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

    }

    /**
     * Looks up the playback controls and keeps them hidden until a recording stops; the seek bar
     * works in percent of the playback length.
     */
    private void initViews() {
        playPauseButton = (ImageView) findViewById(R.id.ButtonTestPlayPause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setVisibility(View.GONE);
        playSeekBar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
        playSeekBar.setMax(99); // 100% (0~99)
        playSeekBar.setOnTouchListener(this);
        playSeekBar.setVisibility(View.GONE);
        mediaTimeView = (TextView)findViewById(R.id.mediaTime);

        // One player serves the whole screen; its completion callback resets the play icon.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.StartButton:
                // When the permission is missing, hasPermission starts the request and returns
                // false, so this tap does nothing and the user must tap again after granting.
                if (!hasPermission()) {
                    return;
                } else {
                    // The icon and status follow the value passed in, before the flip below, so
                    // each tap does the opposite of the previous one.
                    toggleRecording(isReadyToRecord);
                    if (isReadyToRecord) {
                        startButton.setImageResource(R.drawable.stop_dark);
                        statusTextView.setText("Recording...");
                    } else {
                        startButton.setImageResource(R.drawable.shoot_dark);
                        statusTextView.setText("Stopped.");
                        playPauseButton.setVisibility(View.VISIBLE);
                    }
                    isReadyToRecord = !isReadyToRecord;
                }
                break;
            case R.id.ButtonTestPlayPause:
                // Replays whatever the recorder wrote to recordingPath.
                playPauseMedia(recordingPath);
                break;

            case R.id.submit:
                // Only a fully empty field is rejected; text made only of spaces is still sent.
                if("".equals(messageInput.getText().toString())) {
                    Toast.makeText(AddVoiceComment.this, "Please enter Some Text.", Toast.LENGTH_SHORT).show();
                }else{
                    // Disabled so repeated taps cannot post the comment twice; onPostExecute
                    // enables it again.
                    submitButton.setEnabled(false);
                    submitButton.setClickable(false);
                    new CommentPostTask().execute();
                }
                break;
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it shows a rationale
     * dialog when Android asks for one, offers the settings screen when the pref says it has asked
     * before, or requests the permission directly on a first try. It returns false in all three
     * cases. For example, the first call requests directly and sets the flag; after a permanent
     * denial, the next call has no rationale and a true flag, so it offers settings.
     */
    private boolean hasPermission() {
        SharedPreferences.Editor editor;

        if (ContextCompat.checkSelfPermission(AddVoiceComment.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AddVoiceComment.this,
                    Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddVoiceComment.this);
                builder.setTitle("Need Microphone Permission");
                builder.setMessage("This app needs permission to record audio.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 100 matches the direct request below.
                        ActivityCompat.requestPermissions(AddVoiceComment.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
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
            } else {
                // Asked before: the permission can only be granted from the app settings now
                if (permissionPrefs.getBoolean(Manifest.permission.RECORD_AUDIO,false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddVoiceComment.this);
                    builder.setTitle("Need Microphone Permission");
                    builder.setMessage("This app needs permission to record audio.");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            permissionRequested = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 marks the return from the settings screen.
                            startActivityForResult(intent,101);
                            Toast.makeText(getBaseContext(), "Please Grant the permission.", Toast.LENGTH_LONG).show();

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
                    ActivityCompat.requestPermissions(AddVoiceComment.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            100);
                }
            }
            // Written after every denial branch, so the next call without a rationale takes the
            // settings route instead of asking again.
            editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.RECORD_AUDIO, true);
            editor.commit();
            return false;

        }
        else {
            return true;
        }

    }


    /**
     * A true argument starts the timer and the recorder together; false stops both and uploads
     * only if stopRecording kept a file.
     */
    private void toggleRecording(boolean shouldStart) {
        if (shouldStart) {
            countDownTimer.start();
            startRecording();
        } else {
            // Without this cancel, onFinish would fire later and upload the same file again, since
            // hasRecording stays true.
            countDownTimer.cancel();
            stopRecording();
            if(hasRecording) {

                uploadVoiceComment();
            }
        }
    }

    /**
     * Sets the file as the player's source and prepares it, then toggles between play and pause.
     * Any setup exception is printed and the method carries on with the player's current state.
     */
    private void playPauseMedia(String recordingPath) {
        try {
            mediaPlayer.setDataSource(recordingPath);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Length in milliseconds, used to turn seek bar percent into a position.
        duration = mediaPlayer.getDuration();
        if (!mediaPlayer.isPlaying()) { // start play
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.pause_dark);
        } else { // pause
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.play_dark);
        }
        // Showing the seek bar and starting updateSeekProgress here begins the once-per-second
        // refresh loop.
        playSeekBar.setVisibility(View.VISIBLE);
        updateSeekProgress();

    }

    /**
     * Seeks only while playing, using the bar's progress at touch time, e.g. a length of 20000 ms
     * at 50 percent gives 200 * 50 = 10000 ms. Because the division truncates, 12345 ms at 50
     * gives 6150. Returning false lets the SeekBar still handle the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.SeekBarTestPlay:
                if (mediaPlayer.isPlaying()) {
                    int progress = ((SeekBar) v).getProgress();
                    int seekPosition = duration / 100 * progress;
                    mediaPlayer.seekTo(seekPosition);
                }

                break;
        }

        return false;

    }

    /**
     * Only the icon is reset; the seek bar keeps its last value.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playPauseButton.setImageResource(R.drawable.play_dark);
    }


    /**
     * Sets the bar to the played share as a percent, e.g. 7500 of 30000 ms gives 25. While the
     * player is playing, it posts itself and updateTimeDisplay again after 1000 ms, so the loop
     * ends on its own once playback pauses or completes.
     */
    private void updateSeekProgress() {

        playSeekBar.setProgress((int) (((float) mediaPlayer
                .getCurrentPosition() / duration) * 100));

        if (mediaPlayer.isPlaying()) {
            Runnable notification = new Runnable() {
                @Override
                public void run() {
                updateSeekProgress();
                updateTimeDisplay();
                }
            };
            handler.postDelayed(notification, 1000);
        }
    }

    /**
     * MediaRecorder needs this order: source, then output format, then file and encoder, then
     * prepare and start. The 30 second limit matches the countdown. If prepare fails, it is only
     * logged; the recorder stays set, so the later stop throws and hasRecording ends up false.
     */
    private void startRecording() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(recordingPath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setMaxDuration(30*1000);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            Log.e("AddVoiceComment", "prepare() failed");
        }
    }

    /**
     * hasRecording is set to true first and then cleared if stop throws. Releasing and nulling the
     * recorder makes later calls, and the checks in onStop and onDestroy, skip it.
     */
    private void stopRecording() {
        if (mediaRecorder != null) {
            hasRecording = true;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any sound was recorded, or the recorder never started: nothing to send
                hasRecording = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds for the label, e.g. 95000 ms gives
     * minutes 1 and seconds 35, shown as "01:35". Hours wrap every 24.
     */
    private void updateTimeDisplay() {
        currentPosition = mediaPlayer.getCurrentPosition();
        totalDuration = duration;
        System.out.println("duration - "+totalDuration+" current- "+currentPosition);
        int seconds = (totalDuration / 1000) % 60;
        int minutes = (totalDuration / 60000) % 60;
        int hours   = (totalDuration / 3600000) % 24;
        int currentSeconds = (currentPosition / 1000) % 60;
        int currentMinutes = (currentPosition / 60000) % 60;
        int currentHours   = (currentPosition / 3600000) % 24;

        // Hours are shown only when the total duration reaches an hour
        if (hours == 0) {
            mediaTimeView.setText(String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds,
                    minutes, seconds));
        } else {
            mediaTimeView.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", currentHours, currentMinutes,
                    currentSeconds, hours, minutes, seconds));
        }

    }

    /**
     * Static, so one handler is shared by every instance of this screen; progress callbacks posted
     * to it keep running until playback stops.
     */
    private static final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this screen make network calls on the UI thread.
        int currentapiVersion = Build.VERSION.SDK_INT;

        if (currentapiVersion > android.os.Build.VERSION_CODES.FROYO){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setContentView(R.layout.add_voicecomment);

        EditText titleEditText = (EditText)findViewById(R.id.title);
        messageInput = (EditText) findViewById(R.id.message);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The article id and item type are sent with both kinds of comment and passed back to
        // VoicecommentsActivity on success.
        this.articleId = extras.getString("article_id");
        this.itemType = extras.getString("itemtype");
        extras.getString("comment_id");
        this.buttonValue = extras.getString("buttonval");
        this.depthLevel =  extras.getString("depth");
        this.threadType =  extras.getString("threadtype");
        this.nestedValue = extras.getString("nested");
        this.hierarchyValue = extras.getString("hierrarchy");
        extras.getString("page_map");
        extras.getString("page_link");
        // This user_id extra is only logged; uploads use the id from the session.
        String current_userid = extras.getString("user_id");
        userSession = new SessionManager(getApplicationContext());
        // checkLogin runs before the user details are read from the session.
        userSession.checkLogin();
        HashMap<String, String> user = userSession.getUserDetails();
        userName = user.get("name");
        userId = user.get("userid");

        Log.i("current_userid!", "" + current_userid);
        Log.i("article_id!", "" + articleId);
        Log.i("itemType!", "" + itemType);
        Log.i("buttonValue!", "" + buttonValue);
        Log.i("tagDepth!", "" + depthLevel);
        Log.i("hierrarchy!", "" + hierarchyValue);
        Log.i("nested!", "" + nestedValue);
        Log.i("threadType!", "" + threadType);

        startButton = findViewById(R.id.StartButton);
        startButton.setOnClickListener(this);
        this.text = (TextView) findViewById(R.id.timer);
        this.text.setTextColor(Color.WHITE);
        // A 30000 ms window with 1000 ms ticks matches the recorder's maximum duration.
        countDownTimer = new MyCountDownTimer(30000, 1000);
        // Appends "30" to whatever text the timer view starts with from the layout.
        this.text.setText(this.text.getText() + String.valueOf(30));

        statusTextView = (TextView) findViewById(R.id.StatusTextView);
        statusTextView.setTextSize(20);
        statusTextView.setTextColor(Color.WHITE);
        initViews();
        // Must be opened before the first tap, because hasPermission reads it.
        permissionPrefs = getSharedPreferences("MicPermissionStatus",
                Context.MODE_PRIVATE);
        // On API 30 and above, the file goes under a Podcasts-named folder of external storage;
        // below that, a Vocalnote folder is created and the file is named by timestamp only, as in
        // Vocalnote/<millis>.mp3.
        if(Build.VERSION.SDK_INT >= 30){
            recordingPath = Environment.getExternalStorageDirectory()
                    + File.separator
                    + Environment.DIRECTORY_PODCASTS
                    + File.separator
                    +"/Vocalnote_comment_"
                    + System.currentTimeMillis() + ".mp3";
        }else{
            new File(Environment.getExternalStorageDirectory(), "Vocalnote").mkdirs();
            recordingPath = Environment.getExternalStorageDirectory()
                    + "/Vocalnote/"
                    + System.currentTimeMillis() + ".mp3";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a recorder still held if the screen is destroyed mid-recording.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem) {

        final int itemId = selectedItem.getItemId();
        if (itemId == R.id.infomessage) {

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Voice Comment Info")
                    .setMessage("Tap the Mic, to Record your Voice Comment in 30 seconds, once recorded it will be uploaded Directly. You can delete it later if you want.")
                    .setIcon(R.drawable.info)
                    .show();
            // The message view exists only after show(), so the text size is set after the dialog
            // appears.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setTextSize(14);

        }

        return super.onOptionsItemSelected(selectedItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen mid-recording releases the recorder without stop(), so nothing is
        // uploaded from here.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

}
