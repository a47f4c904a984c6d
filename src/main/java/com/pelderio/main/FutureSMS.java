/*
 * Lets the signed-in user schedule a message to a phone contact for a chosen future date and time.
 * The message is either typed text or a voice clip of up to 30 seconds, recorded to a file and
 * played back with a seek bar. The contact picker, date picker and time picker fill contactNumber,
 * contactName, triggerCalendar and triggerTimeMillis. The submit button checks those fields, then
 * either uploads the audio file as a multipart POST on a plain thread or posts the text through
 * SendFutureSmsTask, and on success opens the conversation screen. Microphone and contacts access
 * each go through a permission flow, and a shared-preferences flag remembers that the permission
 * was already asked for once.
 */
package com.pelderio.main;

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
import android.database.Cursor;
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
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelderio.fragment.MessageConversationActivity;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import org.apache.commons.text.StringEscapeUtils;

import java.io.BufferedReader;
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
 * One onClick switch handles the start, play/pause and submit views, and onTouch handles the seek
 * bar. onCompletion resets the play icon when the player reaches the end.
 */
public class FutureSMS extends Activity implements View.OnClickListener,
        View.OnTouchListener, MediaPlayer.OnCompletionListener {

    String userName;
    String userId;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * loads this class. updateSeekBar uses it to schedule its one-second refresh.
     */
    private final static Handler mainHandler = new Handler();
    private EditText messageEditText;
    String messageText;
    String encodedMessageText;
    /**
     * One player is created in onCreate and reused for every playback. stopRecording resets it so
     * the next play tap can load the new file.
     */
    private android.media.MediaPlayer player;
    /**
     * Runs for 30 seconds alongside each recording. When it finishes, the recording stops in step
     * with the recorder's own 30-second limit.
     */
    private CountDownTimer countDownTimer;
    public TextView statusTextView;
    private ImageView playPauseButton;
    private View overlayView;
    ImageView startButton;
    private TextView mediaTimeView;
    public TextView text;
    private SeekBar seekBar;
    /**
     * True when the next tap on the start button begins a recording. onClick flips it after each
     * tap, and the timer's onFinish flips it too.
     */
    private boolean readyToRecord = true;
    /**
     * Length of the prepared clip in milliseconds, read on each play/pause tap. Both the seek bar
     * math and the time label divide by it.
     */
    private int duration;
    private int playbackPosition = 0;
    private int totalDuration = 0;
    /**
     * Set to true once a recording starts and not cleared anywhere in this class. On submit it
     * selects the audio upload instead of the text-only task.
     */
    private boolean hasRecording = false;
    private MediaRecorder recorder = null;
    private Button submitButton;
    String triggerDateText = "";
    String triggerTimeText = "";
    private TextView reminderDateView;
    TextView reminderTimeView;
    /**
     * Date parts from the last accepted date pick. The month is zero-based, as Calendar uses.
     */
    int triggerYear, triggerMonth, triggerDay;
    private JSONArray searchPosts = null;
    JsonHttpClient jsonClient = new JsonHttpClient();
    String searchQuery = "";
    /**
     * Shared by both AsyncTasks: each onPreExecute replaces it and each onPostExecute dismisses
     * whichever dialog is current at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt from the "posts" array on every updateJSONdata call.
     */
    private ArrayList<HashMap<String, String>> searchResults;
    private String outputFilePath;
    /**
     * Despite the name, this holds epoch seconds after either picker has set it, and 0 until then.
     */
    long triggerTimeMillis;
    private long serverTime;
    private TextView contactNumberView;
    private TextView contactNameView;
    /**
     * Empty until a contact is picked, and the submit check refuses to send while it is still
     * empty.
     */
    String contactNumber = "";
    String contactName = "";
    SessionManager sessionManager;
    private SharedPreferences contactPrefs;
    private boolean contactSettingsOpened;
    private SharedPreferences micPrefs;
    private boolean micSettingsOpened;
    /**
     * Created with the current instant when the activity is constructed. The date picker sets only
     * year, month and day, and the time picker sets only hour and minute, so the two picks combine
     * in either order.
     */
    Calendar triggerCalendar = Calendar.getInstance();

    /**
     * Reads any returned data Uri as a phone row. The column indexes 0, 1 and 2 used below follow
     * the order of the projection, so changing the projection means changing those reads.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        if(data != null) {
            Uri contactUri = data.getData();
            if(contactUri != null) {
                Cursor cursor = null;
                try{
                    // columns: number, type, display name
                    String[] projection = new String[] {
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.Contacts.DISPLAY_NAME
                    };
                    cursor = getContentResolver()
                            .query(contactUri, projection, null, null, null);
                    // An empty result makes moveToFirst return false, and the current contact is
                    // then left unchanged.
                    if(cursor != null && cursor.moveToFirst()) {
                        int cNumber=cursor.getInt(1);
                        String number = cursor.getString(0);
                        String displayName = cursor.getString(2);
                        // The TYPE column read as an int is passed along, but showSelectedNumber
                        // keeps only the number and the name.
                        showSelectedNumber(cNumber, number, displayName);
                    }
                }
                finally {
                    // Runs even when a getString call throws, so the cursor is always closed once
                    // query has returned one.
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Reads lines until readLine returns null and joins them with an empty separator, so line
     * breaks are dropped: "a\nb" becomes "ab". The reader is closed in finally even if reading
     * throws, and the IOException still reaches the caller. A null reader gives "".
     */
    public static String convertStreamToString(BufferedReader is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = is.readLine()) != null) {
                    sb.append(line).append("");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * The countdown shown while recording. It is constructed in onCreate with 30,000 ms in total
     * and 1,000 ms per tick.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // The timer ends a recording that a start tap began, so the flag is flipped here to
            // make the next tap start a new recording rather than stop one.
            readyToRecord = !readyToRecord;
            stopRecording();
            text.setText("Time's up!");
            statusTextView.setText("");
            startButton.setImageResource(R.drawable.shoot_dark);
            playPauseButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, using integer division: 29,990 ms shows 29.
            text.setText("" + millisUntilFinished / 1000);
        }
    }

    /**
     * The play/pause button and the seek bar stay hidden until a recording exists. The seek bar's
     * max is 99, while updateSeekBar sets it as a percentage of the clip.
     */
    private void bindPlaybackViews() {
        playPauseButton = (ImageView) findViewById(R.id.ButtonTestPlayPause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setVisibility(View.GONE);

        seekBar = (SeekBar) findViewById(R.id.SeekBarTestPlay);
        seekBar.setMax(99);
        seekBar.setOnTouchListener(this);
        seekBar.setVisibility(View.GONE);
        mediaTimeView= (TextView) findViewById(R.id.mediaTime);
    }

    /**
     * Returns whether the overlay was shown on an earlier run. On the first call it writes the
     * flag with commit, which writes synchronously, then shows the overlay. Touching the overlay
     * hides it and returns false, so the touch is not consumed.
     */
    private boolean showOverlayOnFirstRun() {
        // Restore preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        boolean alreadyShown = settings.getBoolean("RanBeforeFsms", false);

        if(!alreadyShown) {
            // remember in shared prefs that the overlay has been shown
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("RanBeforeFsms", true);
            editor.commit();

            // this is the first run, so show the overlay
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    overlayView.setVisibility(View.INVISIBLE);
                    return false;
                }
            });
        }
        return alreadyShown;
    }

    /**
     * Starts the timer before the recorder when true, and cancels the timer before stopping when
     * false, so the countdown and the recording stay paired.
     */
    private void toggleRecording(boolean record) {
        if (record) {
            countDownTimer.start();
            startRecording();
        } else {
            countDownTimer.cancel();
            stopRecording();
        }
    }

    private void updateSeekBar() {
        // The position as a percentage of duration: 15,000 ms into a 60,000 ms clip gives 25.
        seekBar.setProgress((int) (((float) player.getCurrentPosition() / duration) * 100));
        // Re-posts itself every second only while playing. After a pause or the end of the clip
        // the loop stops, and the next play/pause tap starts it again.
        if (player.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    updateSeekBar();
                    updateTimeLabel();
                }
            };
            mainHandler.postDelayed(notification, 1000);
        }
    }

    /**
     * Asks for a single phone-number item. The chosen row comes back through onActivityResult with
     * request code 1.
     */
    private void pickContact() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        startActivityForResult(pickIntent, 1);
    }

    /**
     * Builds a new recorder for each recording. MediaRecorder needs this order: source, then
     * output format, then the output file and encoder, then prepare and start. The 30,000 ms
     * maximum matches the countdown.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setMaxDuration(30000);

        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e("FutureSMS", "prepare() failed");
        }

    }

    private void stopRecording() {
        // With no recorder this returns at once, so a second call, for example from the timer
        // after a stop tap, does nothing.
        if (recorder == null) {
            return;
        }

        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was recorded, or the recorder never started
        }
        // Releasing frees the microphone. Setting the field to null lets onStop, onDestroy and
        // later stops skip it.
        recorder.release();
        recorder = null;

        if (player != null) {
            // Reset puts the player back into its idle state, so the next play/pause tap can set
            // the newly written file as its data source.
            player.reset();
        }
    }

    /**
     * Splits the playback position and the clip duration into hours, minutes and seconds. It uses
     * the short mm:ss form unless the clip is an hour or longer: a position of 75,500 ms in a
     * 90,000 ms clip shows "01:15 / 01:30", and a total of 3,725,000 ms switches to the form
     * "00:01:15 / 01:02:05".
     */
    private void updateTimeLabel() {
        playbackPosition = player.getCurrentPosition();
        totalDuration = duration;
        System.out.println("duration - " + totalDuration + " current- " + playbackPosition);

        int totalduration = (totalDuration / 1000) % 60;
        int totaldurationMinutes = (totalDuration / (1000 * 60)) % 60;
        int totaldurationHours = (totalDuration / (1000 * 60 * 60)) % 24;
        int durationInSeconds = (playbackPosition / 1000) % 60;
        int durationInMinutes = (playbackPosition / (1000 * 60)) % 60;
        int durationInHours = (playbackPosition / (1000 * 60 * 60)) % 24;
        if (totaldurationHours == 0) {
            mediaTimeView.setText(String.format("%02d:%02d / %02d:%02d",
                    durationInMinutes, durationInSeconds, totaldurationMinutes, totalduration));
        } else {
            mediaTimeView.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d",
                    durationInHours, durationInMinutes, durationInSeconds, totaldurationHours, totaldurationMinutes, totalduration));
        }
    }

    /**
     * Sends the recording off the UI thread and shows the result on it. A failed upload shows
     * submit again.
     */
    private void uploadAudio() {
        // Hidden so the user cannot submit again while the thread runs. Each result branch below
        // shows it again.
        submitButton.setVisibility(View.GONE);
        Toast.makeText(this, "Please Wait while Uploading...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
        try {
            String fpath = outputFilePath;
            File fp = new File(fpath);
            // A new client is made for each upload, on this worker thread.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost("https://api.example/AddFutureSMSAndroid");

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            entityBuilder.addTextBody("username", userName);
            entityBuilder.addTextBody("from_userid", userId);
            entityBuilder.addTextBody("textMessage", encodedMessageText);
            // The sender and receiver ids are both the signed-in user. The phone number of the
            // real recipient goes in "mob".
            entityBuilder.addTextBody("to_userid", userId);
            // Sent as stored, in epoch seconds.
            entityBuilder.addTextBody("triggerdate", triggerTimeMillis + "");
            entityBuilder.addTextBody("mob", contactNumber);
            entityBuilder.addTextBody("is_sms", "Y");
            entityBuilder.addTextBody("c_name", contactName);
            Log.i("triggerdate+triggerTime", triggerDateText + triggerTimeText);
            Log.d("mob!", "mob");
            Log.d("is_sms!", "is_sms");
            Log.d("c_name!", "c_name");
            // The recorded file is sent as the part named "uploadedfile", under its own file name.
            entityBuilder.addBinaryBody("uploadedfile", fp, ContentType.create("audio/mpeg3"), fp.getName());

            httpost.setEntity(entityBuilder.build());

            HttpResponse response = httpclient.execute(httpost);
            // The status is held in a final string so the UI runnable below can read it.
            final String statusCode = "" + response.getStatusLine().getStatusCode();
            runOnUiThread(new Runnable() { public void run() {
            // Only status 200 counts as success. The activity finishes and then opens the
            // conversation screen with the user id in both extras.
            if (statusCode.equals("200")) {
                Toast.makeText(getApplicationContext(),"Audio Uploaded successfully",Toast.LENGTH_SHORT).show();
                submitButton.setVisibility(View.VISIBLE);
                Intent i=new Intent(FutureSMS.this, MessageConversationActivity.class);
                Bundle extras=new Bundle();
                extras.putString("to_userid", userId);
                extras.putString("from_userid", userId);
                i.putExtras(extras);
                finish();
                startActivity(i);
            }
            else {
                Toast.makeText(getApplicationContext(),"Audio Uploading Failed", Toast.LENGTH_SHORT).show();
                submitButton.setVisibility(View.VISIBLE);
            }
            }});
            Log.v("result", statusCode);
        } catch (MalformedURLException e) {
            Log.e("Audio upload", "error: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Audio upload", "error: " + e.getMessage(), e);
            // Views may only be changed on the UI thread, so the submit button is restored through
            // runOnUiThread when the request fails with an IOException.
            runOnUiThread(new Runnable() { public void run() { submitButton.setVisibility(View.VISIBLE); }});
        }
        }}).start();
    }

    @Override
    public void onClick(View view) {
        // The view id chooses the action: start or stop recording, play or pause, or submit.
        switch (view.getId()) {
            case R.id.StartButton:
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                // Without microphone permission no recording starts on this tap. One of three
                // paths below runs instead.
                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    // When the system suggests a rationale, a dialog explains the need before it
                    // requests the permission with code 200.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Microphone Permission");
                        builder.setMessage("This app needs permission to record audio.");
                        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(FutureSMS.this,
                                        new String[] { Manifest.permission.RECORD_AUDIO }, 200);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });
                        builder.show();
                    } else if(!micPrefs.getBoolean(Manifest.permission.RECORD_AUDIO, false)) {
                        ActivityCompat.requestPermissions(FutureSMS.this,
                                new String[] { Manifest.permission.RECORD_AUDIO }, 200);
                    } else {
                        // Asked before and no rationale is offered, so the dialog sends the user
                        // to this app's system settings page, with request code 201.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Microphone Permission");
                        builder.setMessage("This app needs permission to record audio.");
                        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                micSettingsOpened = true;
                                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(myAppSettings, 201);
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
                    }
                    // Written after each of the three paths, so every later denied tap without a
                    // rationale goes to the settings path.
                    SharedPreferences.Editor editor = micPrefs.edit();
                    editor.putBoolean(Manifest.permission.RECORD_AUDIO, true);
                    editor.commit();
                } else {
                    // Uses the current state of readyToRecord, which is then flipped below: the
                    // first tap records and the second tap stops.
                    toggleRecording(readyToRecord);
                    if (readyToRecord) {
                        startButton.setImageResource(R.drawable.stop_dark);
                        statusTextView.setText("Recording...");
                        hasRecording = true;
                    } else {
                        startButton.setImageResource(R.drawable.shoot_dark);
                        statusTextView.setText("Stopped.");
                        playPauseButton.setVisibility(View.VISIBLE);
                    }
                    readyToRecord = !readyToRecord;
                }
                break;

            case R.id.ButtonTestPlayPause:
                try {
                    // Exceptions from setting and preparing the source are only printed, so the
                    // duration read and the play/pause toggle below still run.
                    player.setDataSource(outputFilePath);
                    player.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                duration = player.getDuration();

                // The same button starts and pauses playback, and its icon shows the action that
                // the next tap will take.
                if (!player.isPlaying()) {
                    player.start();
                    playPauseButton.setImageResource(R.drawable.pause_dark);
                } else {
                    player.pause();
                    playPauseButton.setImageResource(R.drawable.play_dark);
                }
                seekBar.setVisibility(View.VISIBLE);
                updateSeekBar();
                break;

            case R.id.submit:
                // Both values are read from the labels that the pickers fill in, so an unpicked
                // date or time shows as empty here.
                String triggerDate = reminderDateView.getText().toString();
                String triggerTime = reminderTimeView.getText().toString();

                messageText = messageEditText.getText().toString();
                // Escapes the text in Java string style, so a typed line break is sent as
                // backslash-n. The result is empty only when the typed text is empty.
                encodedMessageText = StringEscapeUtils.escapeJava(messageText);
                // The checks run in order and only the first failure is shown: the message or
                // recording, then the date, then the time, then the contact.
                if ("".equals(encodedMessageText) && !hasRecording) {
                    Toast.makeText(this, "Please enter Text Message or Record Voice.", Toast.LENGTH_LONG).show();
                } else if ("".equals(triggerDate)) {
                    Toast.makeText(this, "Future Date should not be empty.", Toast.LENGTH_LONG).show();
                } else if ("".equals(triggerTime)) {
                    Toast.makeText(this, "Future Time should not be empty.", Toast.LENGTH_LONG).show();
                } else if ("".equals(contactNumber)){
                    Toast.makeText(this, "Please select a contact.", Toast.LENGTH_LONG).show();
                } else {
                    // Any recording made in this activity takes priority, and its upload also
                    // carries the typed text. Otherwise the text goes through the task, and the
                    // button is disabled until the task's onPostExecute runs.
                    if (hasRecording) {
                        Toast.makeText(this, "Please Wait...", Toast.LENGTH_LONG).show();
                        uploadAudio();
                    } else {
                        submitButton.setEnabled(false);
                        submitButton.setClickable(false);
                        new SendFutureSmsTask().execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback ended, so the button goes back to showing play.
        playPauseButton.setImageResource(R.drawable.play_dark);
    }

    /**
     * Sets up the action bar, views, timer and player, loads the session user, and wires up the
     * date, time and contact pickers. It then handles the first-run overlay, opens the microphone
     * preference file that onClick reads, and chooses the recording path.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.future_sms);
        ActionBar mActionBar = getActionBar();
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
        getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name) + "</font>"));
        mActionBar.setDisplayHomeAsUpEnabled(true);

        messageEditText = (EditText) findViewById(R.id.message);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        reminderDateView = (TextView) findViewById(R.id.eReminderDate);
        reminderTimeView = (TextView) findViewById(R.id.eReminderTime);
        startButton = (ImageView) findViewById(R.id.StartButton);
        startButton.setOnClickListener(this);
        text = (TextView) findViewById(R.id.timer);
        text.setTextColor(Color.RED);
        // 30,000 ms in total with one tick per second, matching the recorder's maximum duration.
        countDownTimer = new MyCountDownTimer(30000, 1000);
        // Appends "30" to whatever text the layout gives the timer label.
        text.setText(text.getText() + String.valueOf(30));
        statusTextView = (TextView) findViewById(R.id.StatusTextView);
        statusTextView.setTextSize(20);
        statusTextView.setTextColor(Color.RED);
        getActionBar().setHomeButtonEnabled(true);

        sessionManager = new SessionManager(this);
        // The user name and id are read from the session map under the keys "name" and "userid".
        // Both uploads use them.
        sessionManager.checkLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        // name
        userName = user.get("name");
        userId = user.get("userid");

        bindPlaybackViews();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);

        reminderDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on today's date.
                Calendar cal = Calendar.getInstance();// now.
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dateDialog = new DatePickerDialog(FutureSMS.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                long v = System.currentTimeMillis();

                                // The chosen date sits at midnight, while "yesterday" keeps the
                                // current time of day. So today's date passes, because a time
                                // yesterday is not after today at 00:00. Yesterday's date fails,
                                // because yesterday at the current hour is after yesterday at
                                // 00:00. The date exactly twelve months ahead still passes, and
                                // the day after it is refused.
                                GregorianCalendar selectedDate = new GregorianCalendar(year, month, dayOfMonth);
                                Calendar yesterday = new GregorianCalendar();
                                yesterday.add(Calendar.DAY_OF_MONTH, -1);
                                Calendar twelveMonthsAhead = new GregorianCalendar();
                                twelveMonthsAhead.add(Calendar.MONTH, 12);
                                if (yesterday.after(selectedDate)) {
                                    Toast.makeText(FutureSMS.this, "Past Dates are not allowed", Toast.LENGTH_LONG).show();
                                } else if (twelveMonthsAhead.before(selectedDate)) {
                                    Toast.makeText(FutureSMS.this, "Max 1 year is allowed", Toast.LENGTH_LONG).show();
                                } else {
                                    triggerMonth = month;
                                    reminderDateView.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                                    triggerYear = year;
                                    triggerDay = dayOfMonth;
                                    // Only the date fields change. The hour and minute stay as the
                                    // time picker or the initial instant left them.
                                    triggerCalendar.set(triggerYear, triggerMonth, triggerDay);
                                    // Converted to the seconds the server expects, as the time
                                    // picker does, whichever is picked last.
                                    triggerTimeMillis = triggerCalendar.getTimeInMillis() / 1000;
                                    triggerDateText = reminderDateView.getText().toString();
                                    Log.i("triggerdate", triggerDateText);
                                }
                            }
                        }, year, month, day);
                dateDialog.setTitle("Select Scheduler Date");
                dateDialog.show();
            }
        });
        reminderTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Use the current time as the default values for the picker
                Calendar cal = Calendar.getInstance();// now.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                TimePickerDialog timeDialog = new TimePickerDialog(FutureSMS.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hours, int minutes) {
                                // Built without zero padding, so 14 and 30 show " 14:30".
                                reminderTimeView.setText(" " + hours + ":" + minutes);
                                triggerTimeText = reminderTimeView.getText().toString();
                                // Sets only hour and minute, so the date picked before or after
                                // this is kept, with the calendar's existing seconds and
                                // milliseconds.
                                triggerCalendar.set(Calendar.HOUR_OF_DAY, hours);
                                triggerCalendar.set(Calendar.MINUTE, minutes);
                                triggerTimeMillis = triggerCalendar.getTimeInMillis();
                                Log.i("futuremsgtime", "" + triggerTimeMillis);
                                // the server expects the trigger time in seconds
                                triggerTimeMillis = triggerTimeMillis / 1000;
                                Log.i("futuremsgtimeINsec", "" + triggerTimeMillis);
                                Log.i("triggerTime", triggerTimeText);
                            }
                        }, hour, minute, false);
                timeDialog.setTitle("Select Scheduler Time");
                timeDialog.show();
            }
        });

        contactNumberView = (TextView) findViewById(R.id.contactnumber);
        contactNameView = (TextView) findViewById(R.id.contactname);

        // Holds the flag that records that the contacts permission was already asked for once,
        // keyed by the permission name.
        contactPrefs = getSharedPreferences("contactPermissionStatus", MODE_PRIVATE);

        LinearLayout personView = (LinearLayout) findViewById(R.id.pickcontact);
        personView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same three-path flow as the microphone check, using request codes 100 and
                // 101. The contact picker opens only when the permission is already granted.
                int permissionCheck = ContextCompat.checkSelfPermission(FutureSMS.this,
                        Manifest.permission.GET_ACCOUNTS);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(FutureSMS.this,
                            Manifest.permission.GET_ACCOUNTS)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(FutureSMS.this);
                        builder.setTitle("Need Contacts Permission");
                        builder.setMessage("This app needs contacts permission.");
                        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(FutureSMS.this,
                                        new String[] { Manifest.permission.GET_ACCOUNTS }, 100);
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });
                        builder.show();
                    } else if(!contactPrefs.getBoolean(Manifest.permission.GET_ACCOUNTS, false)) {
                        ActivityCompat.requestPermissions(FutureSMS.this,
                                new String[] { Manifest.permission.GET_ACCOUNTS }, 100);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FutureSMS.this);
                        builder.setTitle("Need Contacts Permission");
                        builder.setMessage("This app needs contacts permission.");
                        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                contactSettingsOpened = true;
                                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(myAppSettings, 101);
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
                    }
                    // Written after each denied tap, so later taps without a rationale open the
                    // settings page.
                    SharedPreferences.Editor editor = contactPrefs.edit();
                    editor.putBoolean(Manifest.permission.GET_ACCOUNTS, true);
                    editor.commit();
                } else {
                    pickContact();
                }
            }
        });

        overlayView = (View) findViewById(R.id.overlay_future_sms);
        // When the overlay was already shown on an earlier run, it is hidden here. On the first
        // run it stays visible until it is touched.
        if (showOverlayOnFirstRun()) {
            overlayView.setVisibility(View.INVISIBLE);
        }

        // Must be set before the first start tap, because onClick reads it when the microphone
        // permission is missing.
        micPrefs = getSharedPreferences("MicPermissionStatus", MODE_PRIVATE);

        // On API 30 and later the file goes under the podcasts folder of external storage. Older
        // versions create a "Sampleapp" folder first. The timestamp is taken once per activity
        // creation, so each new recording in this activity overwrites the same file.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outputFilePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PODCASTS + File.separator + "/Sampleapp_sms_" + System.currentTimeMillis() + ".mp3";
        } else {
            new File(Environment.getExternalStorageDirectory(), "Sampleapp").mkdirs();
            outputFilePath = Environment.getExternalStorageDirectory() + "/Sampleapp/" + System.currentTimeMillis() + ".mp3";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);

        // The menu_info item is handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Releases a recorder that is still held when the activity is destroyed.
        if (recorder != null)
        {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation closes this screen instead of opening a parent activity.
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
            case R.id.infomessage:
                AlertDialog alertDialog = new AlertDialog.Builder(FutureSMS.this).setTitle("Future Message Info").setMessage("You can send Future Sms to your contacts only. Select a Contact from your Phonebook by tapping, choose your Scheduled Future Date and Time. Record your voice or type text as message and Send. A notification will come to you on your device with details of the Message which will be send by sms on your confirmation. Standard sms charges may apply.").setIcon(R.drawable.info).show();
                // The message TextView exists only after show() has built the dialog, so it is
                // looked up afterwards to set the text size.
                TextView alertTextView = (TextView) alertDialog.findViewById(android.R.id.message);
                alertTextView.setTextSize(14);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the search data with the empty query every time the activity resumes, and
        // shows the spinner while it loads.
        new FetchSearchResultsTask().execute(searchQuery);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releases the recorder without calling stop when the activity is no longer visible.
        // Nulling the field makes a later stopRecording return early.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Seeks only while the clip is playing. Integer division first: with a duration of 45,300
        // ms and progress 50, (45,300 / 100) * 50 = 22,650 ms. Returning false lets the seek bar
        // handle the touch as usual.
        if (view.getId() == R.id.SeekBarTestPlay) {
            if (player.isPlaying()) {
                SeekBar sb = (SeekBar) view;
                int playPositionInMillisecconds = (duration / 100) * sb.getProgress();
                player.seekTo(playPositionInMillisecconds);
            }
        }
        return false;
    }

    /**
     * Stores the picked number and name for the submit check and both uploads, and shows them in
     * the contact views.
     */
    public void showSelectedNumber(int cNumber, String number, String name) {
        contactNumber = number;
        contactName = name;
        contactNumberView.setText(number);
        contactNameView.setText(name);
    }

    /**
     * Runs on the background thread of FetchSearchResultsTask. It posts the user id and query,
     * parses "servertime" into serverTime, and copies each post into a new map with four keys. A
     * missing key throws JSONException, which stops parsing and leaves the entries already added.
     */
    public void updateJSONdata(String newValue) {
        searchResults = new ArrayList<HashMap<String, String>>();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("userid", userId));
        nameValuePairs.add(new BasicNameValuePair("searched", newValue));
        Log.d("newValue!", newValue);
        Log.d("current_userid!", userId);
        JSONObject json = jsonClient.makeHttpRequest("https://api.example/webserviceAndroid/composeToFuture", "POST", nameValuePairs);
        try {
            String success = json.getString("success");
            String serverTimeString = json.getString("servertime");
            serverTime = Long.parseLong(serverTimeString);
            Log.i("serverTime", serverTime + "");
            searchPosts = json.getJSONArray("posts");

            for (int i = 0; i < searchPosts.length() ; i++) {
                JSONObject post = searchPosts.getJSONObject(i);

                String username = post.getString("username");
                String profile_pic_s = post.getString("profile_pic_s");
                String user_id = post.getString("user_id");
                String name = post.getString("name");

                HashMap<String, String> searchmap = new HashMap<String, String>();
                searchmap.put("username", username);
                searchmap.put("profile_pic_s", profile_pic_s);
                searchmap.put("user_id", user_id);
                searchmap.put("name", name);
                searchResults.add(searchmap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner shows in onPreExecute, the fetch runs off the UI thread, and onPostExecute
     * dismisses the dialog. The Boolean result is always null and is not read.
     */
    private class FetchSearchResultsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... queryString) {
            updateJSONdata(queryString[0]);
            Log.i("usersearched", queryString[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FutureSMS.this, R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /**
     * Posts the text-only message as a form request off the UI thread, then opens the conversation
     * on a usable reply or re-enables submit otherwise.
     */
    private class SendFutureSmsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            // Reloads the session here, so userId is overwritten with the stored id before it is
            // sent.
            sessionManager = new SessionManager(getApplicationContext());
            sessionManager.checkLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();

            String username = user.get("name");
            userId = user.get("userid");
            messageText = messageEditText.getText().toString();
            encodedMessageText = StringEscapeUtils.escapeJava(messageText);
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("from_userid", userId));
                params.add(new BasicNameValuePair("textMessage", encodedMessageText));
                params.add(new BasicNameValuePair("to_userid", userId));
                params.add(new BasicNameValuePair("voiceMessage", ""));
                Log.i("triggerdate+triggerTime", triggerTimeMillis + "");
                // The trigger time as epoch seconds, as the pickers left it.
                params.add(new BasicNameValuePair("triggerdate", triggerTimeMillis + ""));
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("mob", contactNumber));
                params.add(new BasicNameValuePair("is_sms", "Y"));
                params.add(new BasicNameValuePair("c_name", contactName));
                Log.d("request!", "starting");
                Log.i("textComment!", encodedMessageText);
                Log.i("current_userid!", userId+"");
                Log.i("toUserid!", userId+"");
                Log.d("mob!", "mob");
                Log.d("is_sms!", "is_sms");
                Log.d("c_name!", "c_name");
                JSONObject json = jsonClient.makeHttpRequest("https://api.example/AddFutureSMSAndroid", "POST", params);
                Log.d("Post Comment attempt", json.toString());
                // json success tag
                String success = json.getString("success");
                // Read before the success check, so a reply without "messages" throws
                // JSONException and the task returns null.
                String messages = json.getString("messages");

                if (success.equals("1")) {
                    Log.d("Comment Added!", json.toString());
                } else {
                    Log.d("Comment Failure!", json.getString("messages"));
                }
                // The server's message is returned whether "success" is "1" or not, so
                // onPostExecute treats any parsed reply the same way.
                return messages;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String messages) {
            progressDialog.dismiss();
            if (messages != null) {
                Toast.makeText(FutureSMS.this, messages,
                        Toast.LENGTH_LONG).show();
                submitButton.setVisibility(View.VISIBLE);
                Intent i=new Intent(FutureSMS.this, MessageConversationActivity.class);
                Bundle extras=new Bundle();
                extras.putString("to_userid", userId);
                extras.putString("from_userid", userId);
                i.putExtras(extras);
                finish();
                startActivity(i);
            }
            // Runs in both cases and undoes the hiding and disabling done before the request.
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            submitButton.setClickable(true);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FutureSMS.this);
            progressDialog.setMessage("Posting Message...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Hidden while posting; shown again when the reply is handled.
            submitButton.setVisibility(View.GONE);
        }
    }
}
