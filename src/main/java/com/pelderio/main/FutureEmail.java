/*
 * Lets a logged-in user schedule a message to an email address for a chosen future date and time,
 * sent either as text or as a voice recording of up to 30 seconds. onCreate binds the views, reads
 * the user from the session, wires the date and time pickers and the contact picker, and picks the
 * file path that the recorder, the player and the upload all share. onClick sends the start button
 * through the microphone permission checks to the recorder and countdown timer, plays the
 * recording with a seek bar refreshed once a second, and on submit validates the form before
 * posting it. A recording goes to uploadAudio as a multipart post; text alone goes to
 * SendMessageTask. onResume runs LoadPostsTask every time, which fills postList and serverTime
 * from the server.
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
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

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
 * The activity is itself the click, touch and playback-completion listener, so views registered
 * with "this" all come back to onClick, onTouch and onCompletion below.
 */
public class FutureEmail extends Activity implements OnClickListener,OnTouchListener,OnCompletionListener{
	ImageView startButton;
	private MediaPlayer player;
	public TextView text;
	 private CountDownTimer countDownTimer;
	 /**
	  * True means the next start-button press begins a recording. It flips after every press, and
	  * also in the timer's onFinish, so after a timeout the next press starts afresh.
	  */
	 private boolean readyToRecord = true;
	 private ImageView playPauseButton;
	 private SeekBar seekBar;
	 /**
	  * Both positions are in milliseconds and are written only by updateTimeLabel.
	  */
	 private int currentPosition = 0;
	 private int totalDuration = 0;
	 /**
	  * Taken from player.getDuration() on each play press; the seek and label math divide by it.
	  */
	 private int audioDuration;
	 private TextView mediaTimeView;
	 public TextView statusTextView;
	 /**
	  * Set when a recording starts and never cleared in this class. At submit it decides between
	  * uploadAudio and SendMessageTask.
	  */
	 private boolean hasVoiceRecording = false;
	 private Button submitButton;
	 private boolean recordPermissionRequested;
	 private SharedPreferences micPrefs;
	 private MediaRecorder recorder = null;
	 String userId,userName;
	 private EditText messageInput;
	 String messageText;
	 String encodedMessage;
	 TextView reminderTimeView;
	 String triggerTimeText = "";
	 String triggerDateText ="";
	 /**
	  * Despite the name, this holds whole seconds since the epoch once either picker has run, and
	  * 0 before that.
	  */
	 long triggerMillis;
	 int triggerYear;
	 int triggerMonth;
	 int triggerDay;
	 /**
	  * Holds the "posts" array of the last updateJSONdata response.
	  */
	 private JSONArray postsArray = null;
	 SessionManager sessionManager;
	 JsonHttpClient httpHelper = new JsonHttpClient();
	 String searchText="";
	 String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
	 String emailAddress = "";
	 String contactName = "";
	 private TextView contactNameView;
	 private TextView reminderDateView;
	 private ImageView contactButton;
	 private SharedPreferences contactPrefs;
	 private boolean contactPermissionRequested;
	 /**
	  * Shared by both pickers. Each one sets only its own fields, so triggerMillis always combines
	  * the latest date with the latest time of day.
	  */
	 Calendar calendar = Calendar.getInstance();
	 private ArrayList<HashMap<String, String>> postList;
	 private ProgressDialog progressDialog;
	 private View overlayView;
	 private EditText emailInput;
	 /**
	  * Chosen once in onCreate with a timestamp in the name, so each activity instance records
	  * into its own file. The recorder, the player and the upload all use it.
	  */
	 private String outputPath;
	/**
	 * Parsed from the "servertime" field of the list response.
	 */
	private long serverTime;
	 private static final Handler uiHandler = new Handler();
	 /**
	  * Joins all lines with no separator, so "a" and "b" on two lines become "ab". A null reader
	  * gives "". The reader is closed even when readLine throws.
	  */
	 public static String convertStreamToString(BufferedReader reader)
			    throws IOException {
			        if (reader != null) {
			            StringBuilder sb = new StringBuilder();
			            String line = null;
			            try {
			                    while ((line = reader.readLine()) != null) {
			                            // Appending "" adds nothing, so the line breaks removed by
			                            // readLine are not restored.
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
	     * Player controls start hidden. The play button appears only after a recording stops, and
	     * the seek bar only after the first play press.
	     */
	    private void bindPlayerViews() {
	    	playPauseButton = (ImageView)findViewById(R.id.ButtonTestPlayPause);
			playPauseButton.setOnClickListener(this);
			playPauseButton.setVisibility(ViewGroup.GONE);
			
			seekBar = (SeekBar)findViewById(R.id.SeekBarTestPlay);
			seekBar.setMax(99); // It means 100% .0-99
			// Touches go to this activity's onTouch, which turns the progress percentage into a
			// seek position.
			seekBar.setOnTouchListener(this);
			seekBar.setVisibility(ViewGroup.GONE);
			
			mediaTimeView = (TextView)findViewById(R.id.mediaTime);
		}
    
    /**
     * Returns the stored flag as it was before this call. On the first run it writes true, shows
     * the overlay, and hides it again on the first touch.
     */
    private boolean showOverlayIfFirstRun() {

        // getPreferences is private to this activity, so the flag is kept apart from the other
        // preference files used here.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        boolean ranBefore = pref.getBoolean("RanBeforeFsms", false);
        if (!ranBefore) {
           // first time
           SharedPreferences.Editor editor = pref.edit();
           editor.putBoolean("RanBeforeFsms", true);
           editor.commit();
           overlayView.setVisibility(View.VISIBLE);
           overlayView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                overlayView.setVisibility(View.INVISIBLE);
                // Returning false leaves the touch unconsumed, so it still reaches whatever lies
                // under the overlay.
                return false;
            }
        });
         }
        return ranBefore;
    
    }
    
    
    
	    /**
	     * The countdown and the recorder start and stop together, so the 30-second on-screen timer
	     * tracks the recorder's own 30000 ms limit.
	     */
	    private void toggleRecording(boolean shouldStartRecording) {
	        if (shouldStartRecording) {
	                this.countDownTimer.start();
	                startRecording();
	        } else {
	                this.countDownTimer.cancel();
	                stopRecording();
	        }
	    }
	    
	 /**
	  * Progress is a percentage of the duration. For example, 15000 ms into a 60000 ms clip gives
	  * 15000/60000*100 = 25. While playing, it schedules itself and the time label again after
	  * 1000 ms.
	  */
	 private void updateSeekProgress(){
			  int updatePos = (int)(((float)(player.getCurrentPosition()) / audioDuration) * 100);
			  seekBar.setProgress(updatePos);			  
			  // The chain ends by itself once playback pauses or completes, because isPlaying() is
			  // then false.
			  if(player.isPlaying()){
				  //Create new Runnable instance	 
			      Runnable notification = new Runnable(){
			      public void run(){
			    	  updateSeekProgress();
			          updateTimeLabel();
			      }
			     }; 
			  //Add it to the queue (delay:1000ms)
			  uiHandler.postDelayed(notification,1000);   
		   }	 
		}
	 
	 /**
	  * Each call builds a new MediaRecorder that writes AAC audio in an MPEG-4 container to
	  * outputPath. The source, format, file and encoder must be set in this order before
	  * prepare().
	  */
	 private void startRecording() {
	        this.recorder = new MediaRecorder();
	        this.recorder.setAudioSource( MediaRecorder.AudioSource.MIC);
	        this.recorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4);

	    	
	        this.recorder.setOutputFile(outputPath);
	        this.recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC);
	        // 30000 ms matches the 30*1000 countdown created in onCreate.
	        this.recorder.setMaxDuration(30000);


	        try {
	            this.recorder.prepare();
	            this.recorder.start();
	        } catch ( IOException e) {
	            // Only logged. start() is then skipped, and the stop in stopRecording will throw
	            // and be caught.
	            Log.e("FutureEmail", "prepare() failed");
	        }
	    }
	 
	 /**
	  * Does nothing when no recorder is held, for example after onStop or onDestroy already
	  * released it. Otherwise it stops, releases and drops the recorder.
	  */
	 private void stopRecording() {
		    	if(null != this.recorder){
		            try {
		            	this.recorder.stop();
		            } catch (RuntimeException e) {
		            	// stopped before any sound was recorded, or the recorder never started
		            }
		            this.recorder.release();
		            // Clearing the field lets the lifecycle methods and later calls see that no
		            // recorder is active.
		            this.recorder = null;
		            if (this.player != null) {
		                    // reset() returns the player to its idle state, so the next play press
		                    // can load the new file with setDataSource.
		                    this.player.reset();
		            }
		        }
		    }
	 
	    /**
	     * Splits milliseconds into hours, minutes and seconds for both the current position and
	     * the total. For example, current 42000 and total 95000 give "00:42 / 01:35". Hours wrap
	     * at 24.
	     */
	    private void updateTimeLabel(){
	         currentPosition = player.getCurrentPosition();
	         totalDuration = audioDuration;
	        System.out.println("duration - " + totalDuration + " current- " + currentPosition);
	            int mVoiceDuration = (int) totalDuration;
	            int seconds = (mVoiceDuration / 1000) % 60;
	            int minutes = (mVoiceDuration / (1000 * 60)) % 60;
	            int hours   = (mVoiceDuration / (1000 * 60 * 60)) % 24;
	            
	            int current = (int) currentPosition;
	            int s = (current / 1000) % 60;
	            int m = (current / (1000 * 60)) % 60;
	            int h   = (current / (1000 * 60 * 60)) % 24;
	            
	            String time;
	            // The hours field is shown only when the total reaches one hour. 00 is an octal
	            // literal equal to 0.
	            if (hours == 00){
	                time = String.format("%02d:%02d / %02d:%02d",m,s,minutes, seconds);
	            }else
	                time = String.format("%02d:%02d:%02d / %02d:%02d:%02d", h,m, s, hours,minutes,seconds);

	            mediaTimeView.setText(time);
	                         
	        }
	    
	    /**
	     * Runs the whole multipart post off the UI thread and shows the response on it. Only
	     * status 200 counts as success; a failure shows submit again.
	     */
	    private void uploadAudio() { 
	        // Hidden while the post runs so it can't be sent twice. Each result branch below shows
	        // it again.
	        submitButton.setVisibility(ViewGroup.GONE);
      		Toast.makeText(this, "Please Wait while Uploading...",Toast.LENGTH_SHORT).show();
      		// The post runs on its own thread because Android throws NetworkOnMainThreadException
      		// for network calls on the main thread. Results come back through runOnUiThread.
      		new Thread(new Runnable() { public void run() {
          	  try {	        	
	        	  File uploadfile = new File(outputPath);
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpPost postRequest = new HttpPost("https://futuremail.example/SendFutureMailAndroid");
	        	  	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	                builder.addTextBody("username",userName);
	                builder.addTextBody("from_userid",userId);
	                // encodedMessage was set by the submit click just before this call, so any
	                // typed text travels along with the audio.
	                builder.addTextBody("textMessage",encodedMessage);
                    // Sent in seconds, as both pickers store it.
                    builder.addTextBody("triggerdate",triggerMillis+"");
	                builder.addTextBody("email",emailAddress);
	                builder.addTextBody("c_name",contactName);
	                Log.i("triggerdate+triggerTime", triggerDateText+triggerTimeText);
	                Log.d("email!", "email_address");
	                Log.d("c_name!", "c_name");
	                // The file part is named "uploadedfile", uses the file's own name, and carries
	                // the content type audio/mpeg3.
	                builder.addBinaryBody("uploadedfile", uploadfile, ContentType.create("audio/mpeg3"), uploadfile.getName());
	                postRequest.setEntity(builder.build()); 
	                // The HTTP status code becomes a string, so only an exact "200" counts as
	                // success below.
	                final String result = "" + httpClient.execute(postRequest).getStatusLine().getStatusCode();
                    runOnUiThread(new Runnable() { public void run() {
                    if(result.equals("200"))
                    {
                    	 Toast.makeText(getApplicationContext(), "Audio Uploaded successfully", Toast.LENGTH_SHORT).show();
                    	 // On success the activity closes. On any other outcome the submit button
                    	 // is shown again.
                    	 submitButton.setVisibility(ViewGroup.VISIBLE);
                    	 finish();
                    }
			        else
                    {
			        	 Toast.makeText(getApplicationContext(), "Audio Uploading Failed", Toast.LENGTH_SHORT).show();
			        	 submitButton.setVisibility(ViewGroup.VISIBLE);
					}
                    }});
	                // Logs the status code on the worker thread, separately from the UI-thread
	                // toast.
	                Log.v("result",result + "");
	          } catch (MalformedURLException e) {
	                Log.e("Audio upload","error: " + e.getMessage(), e);
	          } catch (IOException e) {
	                Log.e("Audio upload","error: " + e.getMessage(), e);
	                // Only an I/O error puts the button back here. A non-200 status is handled in
	                // the UI branch above.
	                runOnUiThread(new Runnable() { public void run() { submitButton.setVisibility(ViewGroup.VISIBLE); }});
	          }
      		}}).start();
	    }
	    
	    /**
	     * Posts a text-only message as form fields. onPreExecute shows a dialog and hides submit.
	     * doInBackground reads the session and the form, then returns the server's "messages"
	     * text, or null after a JSON error. onPostExecute shows that text and closes the activity
	     * either way.
	     */
	    private class SendMessageTask extends AsyncTask<String, String, String> {
    		
    		
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			
    			progressDialog = new ProgressDialog(FutureEmail.this);
    			progressDialog.setMessage("Posting Message...");
    			progressDialog.setIndeterminate(false);
    			progressDialog.setCancelable(true);
    			progressDialog.show();
    			submitButton.setVisibility(ViewGroup.GONE);
    		}

    		@Override
    	
    		protected String doInBackground(String... args) {
    			int success;
    			
    			// The session is read again on the background thread. The user id overwrites the
    			// field, but the name stays local to this method.
    			sessionManager =  new SessionManager(getApplicationContext());			
    			sessionManager.checkLogin();
    			HashMap<String, String> user = sessionManager.getUserDetails();
    			String username = user.get("name");
    			userId = user.get("userid");
    			
    			messageText = messageInput.getText().toString();
    			// escapeJava turns quotes and control characters into backslash escapes. For
    			// example, a line break becomes the two characters backslash and n.
    			encodedMessage = StringEscapeUtils.escapeJava(messageText);
    			
    			try {
    				
    				List<NameValuePair> params = new ArrayList<NameValuePair>();
    				params.add(new BasicNameValuePair("from_userid", userId));
    				params.add(new BasicNameValuePair("textMessage", encodedMessage));
    				// Sent empty because this path carries no recording.
    				params.add(new BasicNameValuePair("voiceMessage", ""));
    				Log.i("triggerdate+triggerTime", triggerMillis+"");
    				params.add(new BasicNameValuePair("triggerdate", triggerMillis+""));
    				params.add(new BasicNameValuePair("username",username));
    				params.add(new BasicNameValuePair("email",emailAddress));
    				params.add(new BasicNameValuePair("c_name",contactName));
    				Log.d("request!", "starting");
    				Log.i("textComment!",encodedMessage);
                    Log.i("current_userid!",userId+"");
                    Log.d("email!", "email_address");
                    Log.d("c_name!", "c_name");
    				//Posting user data to script 
                	JSONObject json = httpHelper.makeHttpRequest("https://futuremail.example/SendFutureMailAndroid", "POST", params);
                	// full json response
                	Log.d("Post Comment attempt", json.toString());
                	
                	
                	// json success element
                	success = json.getString("success").equals("1") ? 1 : 0;
                	
                	// The server's "messages" text is returned in both branches, so the toast
                	// shows either the confirmation or the reason for failure.
                	if (success == 1) 
                	{
                		Log.d("Comment Added!", json.toString());
                		return json.getString("messages");
                	} 
                	else
                	{
                		Log.d("Comment Failure!", json.getString("messages"));
    					return json.getString("messages");
                	}
                	
                
                	
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}	
    			// Reached only after a JSONException, including a missing "success" or "messages"
    			// key. onPostExecute then shows no toast.
    			return null;
    		}
    		
    		/**
    		 * Runs on the UI thread. The parameter holds the server's message text, not a URL.
    		 */
    		protected void onPostExecute(String file_url) {
    			// dismiss the dialog once the message is posted
    			progressDialog.dismiss();
    			if(file_url != null){
    				Toast.makeText(FutureEmail.this, file_url, Toast.LENGTH_LONG).show();
    				submitButton.setVisibility(ViewGroup.VISIBLE);
    				
    			}
    			// The activity finishes whatever the result. The two lines after it still run and
    			// re-enable the button that the submit click disabled.
    			finish();
    			submitButton.setEnabled(true);
    			submitButton.setClickable(true);
    		}
    	}
    	
    	
    	/**
    	 * Runs updateJSONdata off the UI thread behind a spinner dialog. The Boolean result is
    	 * always null and is used only to dismiss the dialog.
    	 */
    	private class LoadPostsTask extends AsyncTask<String, Void, Boolean> {
   		@Override
   		protected void onPreExecute() {
   			super.onPreExecute();
   			
   			progressDialog = new ProgressDialog(FutureEmail.this, R.style.MyTheme);
   			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
   			progressDialog.setIndeterminate(false);
   			progressDialog.setCancelable(true);
   			progressDialog.show();
   		}

   		@Override
   		protected Boolean doInBackground(String... usersearched) {
   			
   			//this method will be running on background thread so don't update UI frome here
   			updateJSONdata(usersearched[0]);	
              	
              	Log.i("usersearched", usersearched[0] );
                  
   			return null;
   			
   			
   		}
   		@Override
   		protected void onPostExecute(Boolean result){
   			super.onPostExecute(result);
   			progressDialog.dismiss();
   					
   		}
   	
   	}

		/**
		 * Runs on the background thread. It posts the user id and search text, reads servertime,
		 * and turns each element of "posts" into a map with four keys. A new list is built on
		 * every call, so repeated loads don't pile up entries.
		 */
		public void updateJSONdata(String newValue) {
			// A JSONException inside the loop leaves the maps added so far in this new list.
			postList = new ArrayList<HashMap<String, String>>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userid",userId));
			params.add(new BasicNameValuePair("searched", newValue));
			Log.d("newValue!",newValue);
			Log.d("current_userid!", userId);
			JSONObject json = httpHelper.makeHttpRequest("https://futuremail.example/webserviceAndroid/composeToFuture", "POST", params);
				
			// Getting JSON Array 
	 	      try { 
	 	    	// The value is discarded. A response without "success" throws here and skips
	 	    	// everything below.
	 	    	json.getString("success");
				// Long.parseLong throws NumberFormatException, not JSONException, if the value is
				// not a whole number.
				serverTime = Long.parseLong(json.getString("servertime"));
				Log.i("serverTime",serverTime+"");
	 		    postsArray = json.getJSONArray("posts");
	 		    
	 			for(int i = 0; i < postsArray.length();i++){
	 				JSONObject c = postsArray.getJSONObject(i);
	 				
	 				//storing each JSOn item values in variable
	 				String user_name = c.getString("username");
	 				String prof_pic = c.getString("profile_pic_s");
	 				String user_id = c.getString("user_id");
	 				String name = c.getString("name");

	 		        // creating new HashMap
	 				HashMap<String, String> map = new HashMap<String, String>();
	 				
	 				// adding each child node to HashMap key => value
	 				map.put("username", user_name);
	 				map.put("profile_pic_s", prof_pic);
	 				map.put("user_id", user_id);
	 				map.put("name", name);

				

	 				// adding contact to contact list
	 				postList.add(map);
	 				
	 			  }	
	 	      	}catch (JSONException e) {
	 			
	 	      		e.printStackTrace();
	 			}
		}
		
    
    /**
     * Seeks only while the player is running. The position is (audioDuration/100)*progress, using
     * integer division, so a 60050 ms clip at progress 25 gives 600*25 = 15000 ms. Returning false
     * lets the SeekBar still move its thumb.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
         
            if(v.getId() == R.id.SeekBarTestPlay){
            
                    if(player.isPlaying()){
                   
                    SeekBar sb = (SeekBar)v;
                    int playPositionInMillisecconds = (audioDuration / 100) * sb.getProgress();
                    player.seekTo(playPositionInMillisecconds);
            }
            }
            return false;

            }
  
	    /**
	     * Handles every request code but acts only when a result Intent carries a Uri, as the
	     * contact email picker (request 1) returns.
	     */
	    @Override
	    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
	      if (data != null) {
	            Uri contactData = data.getData();
	            if (contactData != null) {
	            Cursor c =  null;
	            try {
	                // Projects the email address, a type column and the display name. Only the
	                // first row is read.
	                c = getContentResolver().query(contactData,new String[] {ContactsContract.CommonDataKinds.Email.DATA1,ContactsContract.CommonDataKinds.Phone.TYPE,"display_name"},null,null,null);
	                if(c!=null && c.moveToFirst()) {
	                	String selected_number = c.getString(0);
	                	// The type is logged and passed on, but showSelectedNumber does not use
	                	// it.
	                	int phoneType = c.getInt(1);
	                	String c_name = c.getString(2);
	                	Log.i("type of contact:", phoneType+"");
	                	showSelectedNumber(phoneType, selected_number,c_name);
	                }
	            } finally {
	                // The cursor is closed in finally, so it is released even if reading a column
	                // throws.
	                if(c!=null)
	                    c.close();
	            }
	            }
	        }
	    }
  
	    /**
	     * Stores the picked address and name in the fields both send paths post, and fills the
	     * form. At submit, emailAddress is re-read from the input, so a hand edit replaces the
	     * picked address; contactName is not re-read.
	     */
	    public void showSelectedNumber(int type, String email_address,String c_name) {
	    	emailAddress = email_address;
	    	contactName = c_name;
	        emailInput.setText(email_address);
	        contactNameView.setText(c_name);
	    }
  
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Every press loads outputPath again. When a source is already set, setDataSource throws
        // IllegalStateException, which is caught, so later presses only pause or resume.
        case R.id.ButtonTestPlayPause:{
            try {
                player.setDataSource(outputPath);
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }     
            
            // Taken on every press so the seek and label math use the current file's length.
            audioDuration = player.getDuration();
            if (!player.isPlaying()){
                    player.start();
       			 playPauseButton.setImageResource(R.drawable.pause_dark);
        		
            }else{
                    player.pause();
       			 playPauseButton.setImageResource(R.drawable.play_dark);
        		
            }
            
            seekBar.setVisibility(ViewGroup.VISIBLE);
            
            // Starts the once-a-second progress and label refresh. The refresh stops by itself
            // when playback is not running.
            updateSeekProgress();
            
            break;
        }
        // Without RECORD_AUDIO, one of three paths runs: a rationale dialog that re-requests it, a
        // first-time request, or, once the stored flag is set, a dialog that opens the app's
        // settings page. Request codes are 200 and 201.
        case R.id.StartButton:{
        	
        	 if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                 if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)){
                      //Permission has been already asked but user has denied it.....
                     AlertDialog.Builder alert = new AlertDialog.Builder(this);
                      alert.setTitle("Need Microphone Permission");
                    alert.setMessage("This app needs permission to record audio.");

                 alert.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {

                         dialog.cancel();
                         ActivityCompat.requestPermissions(FutureEmail.this,new String[]{Manifest.permission.RECORD_AUDIO},200);
                     }
                 });

                 alert.setNegativeButton("Cancel",
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 // Canceled.
                                 dialog.cancel();
                             }
                         });

                 alert.show();

                 }
                 else if(!micPrefs.getBoolean(Manifest.permission.RECORD_AUDIO, false))
                 {
                    //Permission has been requested for the first time....
                     ActivityCompat.requestPermissions(FutureEmail.this,new String[]{Manifest.permission.RECORD_AUDIO},200);

                 }

                 else {
                     //Permission was asked before and can no longer be requested here,
                     //so give him control to grant the permission from the Settings menu.


                     AlertDialog.Builder alert = new AlertDialog.Builder(this);
                     alert.setTitle("Need Microphone Permission");
                     alert.setMessage("This app needs permission to record audio.");

                     alert.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton) {

                             dialog.cancel();
                             recordPermissionRequested=true;
                             Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                             Uri uri = Uri.fromParts("package", getPackageName(), null);
                             intent.setData(uri);
                             startActivityForResult(intent,201);
                             Toast.makeText(getBaseContext(),"Please Grant the permission.",Toast.LENGTH_LONG).show();
                             
                         }
                     });

                     alert.setNegativeButton("Cancel",
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     // Canceled.
                                     dialog.cancel();
                                 }
                             });

                     alert.show();

                 }

                 // Written after any of the three paths. A later denied press with no rationale
                 // therefore goes to the settings path instead of requesting again.
                 SharedPreferences.Editor editor = micPrefs.edit();
                 editor.putBoolean(Manifest.permission.RECORD_AUDIO,true);
                 editor.commit();
                 
             } else {
            	//Permission has already been granted....
                 
            	toggleRecording(readyToRecord);
                if (readyToRecord) {
                        startButton.setImageResource(R.drawable.stop_dark);
                        statusTextView.setText("Recording...");
                		// Set as soon as recording starts, so submit takes the upload path even
                		// for a very short clip.
                		hasVoiceRecording = true;
                } else {
                        startButton.setImageResource(R.drawable.shoot_dark);
                        statusTextView.setText("Stopped.");
                        // After a manual stop, play becomes available. The timer's onFinish does
                        // the same after a timeout.
                        this.playPauseButton.setVisibility(ViewGroup.VISIBLE);
                }
                this.readyToRecord = !this.readyToRecord;
             }
            break;
        }
        // Checks run in order and only the first failure shows a toast. For example, with text
        // "hi", a date set and the time empty, the user sees "Future Time should not be empty."
        case R.id.submit:{     
        	 // The shown date and time text is checked, not triggerMillis, so both pickers must
        	 // have been used at least once.
        	 String eReminderDate = reminderDateView.getText().toString();
        	 String eReminderTime = reminderTimeView.getText().toString();
             emailAddress = emailInput.getText().toString();
             Toast toast;
             messageText = messageInput.getText().toString();
             encodedMessage = StringEscapeUtils.escapeJava(messageText);
             // Only an exactly empty message fails. Text made only of spaces passes.
             if("".equals(encodedMessage) && !hasVoiceRecording){
            	 String msg = "Please enter Text Message or Record Voice.";
            	 toast = Toast.makeText(this, msg,Toast.LENGTH_LONG);
            	 toast.show();
             }else if("".equals(eReminderDate)){
            	 String msg = "Future Date should not be empty.";
            	 toast = Toast.makeText(this, msg,Toast.LENGTH_LONG);
            	 toast.show();
             }else if("".equals(eReminderTime)){
            	 String msg = "Future Time should not be empty.";
            	 toast = Toast.makeText(this, msg,Toast.LENGTH_LONG);
            	 toast.show();
             }else if("".equals(emailAddress)){
            	 String msg = "Please enter email address.";
            	 toast = Toast.makeText(this, msg,Toast.LENGTH_LONG);
            	 toast.show();
             }else if(!emailAddress.matches(emailPattern))
  		   {
            	  Toast.makeText(getApplicationContext(),"Please enter a valid email address", 
                  Toast.LENGTH_SHORT).show();  
  		   } else {
            	// A recording takes priority. Any typed text still goes along as the upload's
            	// textMessage field.
            	if (hasVoiceRecording){
            		Toast.makeText(this, "Please Wait...",Toast.LENGTH_LONG).show();
             		uploadAudio();

            	}else{
            		// Disabled until SendMessageTask's onPostExecute enables it again.
            		submitButton.setEnabled(false);
        			submitButton.setClickable(false);
        			new SendMessageTask().execute();
            	}
            }  
            break;
        }
        default:
                break;
        }

    }

    /**
     * Only the icon changes here. The seek refresh stops by itself because isPlaying() is now
     * false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    	playPauseButton.setImageResource(R.drawable.play_dark);
    }

		/**
		 * Order matters: the views are found before their listeners are set, the player is created
		 * after its views are bound, and overlayView is found before the first-run check uses it.
		 */
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.future_email);
	        
	        ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
			getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name)+ "</font>"));
			actionBar.setDisplayHomeAsUpEnabled(true);

			

	        messageInput = ((EditText) this.findViewById(R.id.message));
			submitButton = (Button)this.findViewById(R.id.submit);
		    submitButton.setOnClickListener(this);
		    reminderDateView = ((TextView)this.findViewById(R.id.eReminderDate));
		    reminderTimeView = ((TextView)this.findViewById(R.id.eReminderTime));
	        
	        startButton = (ImageView) this.findViewById(R.id.StartButton);
	        startButton.setOnClickListener(this);
	        text = ((TextView)findViewById(R.id.timer));
		    text.setTextColor(Color.RED);
			// 30 s in 1000 ms ticks, matching the recorder's maximum duration.
			this.countDownTimer = new MyCountDownTimer(30*1000, 1000);
			// Appends "30" to whatever text the layout gave the timer view.
			text.setText(text.getText() + String.valueOf(30));
			statusTextView = (TextView)this.findViewById(R.id.StatusTextView);
	        statusTextView.setTextSize(20);
	        statusTextView.setTextColor(Color.RED);
			
			getActionBar().setHomeButtonEnabled(true);

	                
			// userName and userId come from the session's "name" and "userid" entries and are
			// posted by both send paths.
			sessionManager =  new SessionManager(this);
			//this will load parameters only if exists
			sessionManager.checkLogin();
				
	                
			HashMap<String, String> user = sessionManager.getUserDetails();
			userName = user.get("name");
						
			userId = user.get("userid");

			bindPlayerViews();
	        // A single player is reused for every play press. stopRecording resets it when a new
	        // recording ends.
	        player = new MediaPlayer();
	        player.setOnCompletionListener(this);
	        
	        // The picker opens on today. A date is accepted only from today up to the same
	        // calendar day twelve months ahead. Otherwise a toast is shown and no trigger field
	        // changes.
	        reminderDateView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DatePickerDialog datePickerDialog;
					// Get Current Date
					final Calendar c = Calendar.getInstance();
					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					datePickerDialog = new DatePickerDialog(FutureEmail.this,
							new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									long now = System.currentTimeMillis();
									GregorianCalendar g = new GregorianCalendar(year, monthOfYear, dayOfMonth);
									Calendar yesterday = new GregorianCalendar();
									yesterday.add(Calendar.DATE, -1);
									Calendar in1Year = new GregorianCalendar();
									in1Year.add(Calendar.MONTH, 12);
								      // yesterday keeps the current time of day. At 14:00, today's
								      // midnight is accepted, but yesterday's midnight falls
								      // before yesterday 14:00 and is rejected.
								      if(yesterday.after(g))
								      {
								    	  Toast.makeText(FutureEmail.this, "Past Dates are not allowed", Toast.LENGTH_LONG).show();
								      }
								      else if(in1Year.before(g))
								      {
								    	  Toast.makeText(FutureEmail.this, "Max 1 year is allowed", Toast.LENGTH_LONG).show();
								      }
								      else
								      {
									triggerMonth = monthOfYear;
									// Calendar months are 0-based, so picking March stores 2 but
									// shows 3.
									reminderDateView.setText(year + "/" + (monthOfYear + 1)
										+ "/" + dayOfMonth);
									triggerYear = year;
									triggerDay = dayOfMonth;
									// Sets only the date fields. The shared calendar keeps its
									// earlier time of day, seconds and milliseconds. Kept in
									// seconds, as the time picker does.
									calendar.set(triggerYear, triggerMonth, triggerDay);
									triggerMillis = calendar.getTimeInMillis() / 1000;
									triggerDateText = reminderDateView.getText().toString();
									Log.i("triggerdate", triggerDateText);
								      }
								}
							}, mYear, mMonth, mDay);
					datePickerDialog.setTitle("Select Scheduler Date");
					datePickerDialog.show();
				}
			});

			// The picker opens at the current time in 12-hour mode, because the last argument is
			// false.
			reminderTimeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TimePickerDialog timePickerDialog;
					final Calendar c = Calendar.getInstance();
					int mHour = c.get(Calendar.HOUR_OF_DAY);
					int mMinute = c.get(Calendar.MINUTE);
					// Launch Time Picker Dialog

					timePickerDialog = new TimePickerDialog(
							FutureEmail.this, new OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,int hourOfDay, int minute) {
									// Neither part is zero-padded and a space leads, so 9:05 shows
									// as " 9:5". Submit checks only that this text is non-empty.
									reminderTimeView.setText(" " + hourOfDay
											+ ":" + minute);
									
									triggerTimeText = reminderTimeView.getText().toString();
									// Sets only hour and minute, so the date picked before or
									// after this is kept.
									calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
									calendar.set(Calendar.MINUTE, minute);
									triggerMillis = calendar.getTimeInMillis();
									Log.i("futuremsgtime", triggerMillis+"");
									// From here on the value is whole seconds. For example, 90500
									// ms becomes 90.
									triggerMillis = triggerMillis / 1000;// convert to seconds
									Log.i("futuremsgtimeINsec", triggerMillis+"");
									Log.i("triggerTime", triggerTimeText);
								}
							}, mHour, mMinute, false);
					timePickerDialog.setTitle("Select Scheduler Time");
					timePickerDialog.show();
				}
			});
			// emailInput must be bound before a contact result arrives, because showSelectedNumber
			// writes into it.
			emailInput = (EditText)findViewById(R.id.contactEmail);
			contactNameView = ((TextView) this
					.findViewById(R.id.contactname));
			contactButton = (ImageView) this
					.findViewById(R.id.contactbook);
			// Stores whether GET_ACCOUNTS was requested before, with the same meaning micPrefs has
			// for the microphone.
			contactPrefs = getSharedPreferences("contactPermissionStatus",MODE_PRIVATE);

			contactButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {


                    // Follows the same three-path permission flow as the microphone button, with
                    // request codes 100 and 101. With the permission granted, it opens the email
                    // picker.
                    if(ActivityCompat.checkSelfPermission(FutureEmail.this, Manifest.permission.GET_ACCOUNTS)
                            != PackageManager.PERMISSION_GRANTED){
                        if(ActivityCompat.shouldShowRequestPermissionRationale(FutureEmail.this,Manifest.permission.GET_ACCOUNTS)){
                            //Permission has been already asked but user has denied it.....
                            AlertDialog.Builder alert = new AlertDialog.Builder(FutureEmail.this);
                            alert.setTitle("Need Contacts Permission");
                            alert.setMessage("This app needs contacts permission.");

                            alert.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.cancel();
                                    ActivityCompat.requestPermissions(FutureEmail.this,new String[]{Manifest.permission.GET_ACCOUNTS},100);
                                }
                            });

                            alert.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Canceled.
                                            dialog.cancel();
                                        }
                                    });

                            alert.show();

                        }
                        else if(!contactPrefs.getBoolean(Manifest.permission.GET_ACCOUNTS, false))
                        {
                            //Permission has been requested for the first time....
                            ActivityCompat.requestPermissions(FutureEmail.this,new String[]{Manifest.permission.GET_ACCOUNTS},100);

                        }

                        else {
                            //Permission was asked before and can no longer be requested here,
                            //so give him control to grant the permission from the Settings menu.


                            AlertDialog.Builder alert = new AlertDialog.Builder(FutureEmail.this);
                            alert.setTitle("Need Contacts Permission");
                            alert.setMessage("This app needs contacts permission.");

                            alert.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.cancel();
                                    contactPermissionRequested=true;
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent,101);
                                    Toast.makeText(getBaseContext(),"Please Grant the permission.",Toast.LENGTH_LONG).show();

                                }
                            });

                            alert.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Canceled.
                                            dialog.cancel();
                                        }
                                    });

                            alert.show();

                        }

                        // Set after any denied path, so the next denied press with no rationale
                        // leads to the settings page.
                        SharedPreferences.Editor editor = contactPrefs.edit();
                        editor.putBoolean(Manifest.permission.GET_ACCOUNTS,true);
                        editor.commit();

                    } else {
                        //Permission has already been granted....

                        Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Email.CONTENT_URI); 
	        			// Request code 1. The chosen row is read in onActivityResult.
	        			startActivityForResult(intent, 1);
                    }
				}
			});
			
	    	// overlay layout usage
			overlayView  = findViewById(R.id.overlay_future_sms);
	     
			// hide the overlay if it has been shown before
	    	if(showOverlayIfFirstRun()){
	            	overlayView.setVisibility(View.INVISIBLE);
	    	}
		    // Loaded here, before any click can reach the start button's permission checks.
		    micPrefs = getSharedPreferences("MicPermissionStatus",MODE_PRIVATE);
			// On Android R and later the file goes under the podcasts folder name. Earlier
			// versions first create a Futuremail folder, giving a path like
			// "<storage>/Futuremail/12345.mp3" for timestamp 12345.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  {
				outputPath = Environment.getExternalStorageDirectory()+ File.separator + Environment.DIRECTORY_PODCASTS + File.separator +"/Futuremail_message_" + System.currentTimeMillis()+ ".mp3";
			} else {
				new File(Environment.getExternalStorageDirectory(), "Futuremail").mkdirs();
				outputPath = Environment.getExternalStorageDirectory()+ "/Futuremail/" + System.currentTimeMillis()+ ".mp3";
			}
	 }
 
	  

		    /**
		     * Inner class so its callbacks can use the activity's fields. It ticks every second
		     * and, after 30 s, ends the recording as a stop press would.
		     */
		    public class MyCountDownTimer extends CountDownTimer {
		        public MyCountDownTimer(long startTime, long interval) {
		                super(startTime, interval);
		        }


		        @Override
		        public void onFinish() {
		                // This flip takes the place of the one a stop press does, so readyToRecord
		                // returns to true. A cancel through toggleRecording never reaches
		                // onFinish.
		                readyToRecord = !readyToRecord;
		                stopRecording();
		                text.setText("Time's up!");
               		 	statusTextView.setText("");
               		 	startButton.setImageResource(R.drawable.shoot_dark);
               		 	playPauseButton.setVisibility(ViewGroup.VISIBLE);
		              	
		              	
		        }


		        @Override
		        public void onTick(long millisUntilFinished) {
		                // Shows whole seconds left, so 29500 ms displays as 29.
		                text.setText("" + millisUntilFinished / 1000);
		                
		        }
		 }

		
		@Override
		protected void onDestroy() {
		// The recorder is released without stop(). Because the field is nulled, a later
		// stopRecording does nothing.
		super.onDestroy();
		if (this.recorder != null) {
		            this.recorder.release();
		            this.recorder = null;
		 }
		}
		@Override
		public void onStop() {
		    // Leaving the screen ends any recording in progress. The field is cleared so
		    // stopRecording and onDestroy skip it.
		    super.onStop();
		    if (this.recorder != null) {
		        this.recorder.release();
		        this.recorder = null;
		 }
		}
	
	  @Override
  	public boolean onNavigateUp() {
	         // Up navigation closes this screen instead of going to a parent activity.
	         finish();
	         return true;
	 }
 
	  @Override
	 public boolean onCreateOptionsMenu(Menu menu){
	      // Inflate the menu; this adds items to the action bar if it is present.
	         getMenuInflater().inflate(R.menu.menu_info, menu);
	         // Adds the info item handled in onOptionsItemSelected.
	         return super.onCreateOptionsMenu(menu);
	 }
	        
	         
	 /**
	  * The info item shows a help dialog. Every item still goes on to the superclass.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item){
	        switch (item.getItemId()) {
	         
	           case R.id.infomessage:
	               String message = "You can send Future Email to your friends. Select an email address from your Phonebook by tapping or type an email address then choose your Scheduled Future Date and Time. Record your voice or type text as message and Send.";

	               AlertDialog alert;
	               AlertDialog.Builder builder;

	                 builder = new AlertDialog.Builder(this);
	                 alert = builder.setTitle("Future Email Info")
	                            .setMessage(message)
	                            .setIcon(R.drawable.info)
	                            .show();

	                 // The message view is looked up after show(), when the dialog's content
	                 // exists, and its text is made smaller.
	                 TextView messageText = (TextView)alert.findViewById(android.R.id.message);
	                 messageText.setTextSize(14);

	               break;
	               default: 
	                   break;
	       }
	        return super.onOptionsItemSelected(item);

	 }
	 
	         
	 @Override
	 public void onResume() {
	         super.onResume();
	         // Runs on every resume, so the list is fetched again after returning from the contact
	         // picker or the settings page.
	         new LoadPostsTask().execute(this.searchText); // Populating on resume.
	 }
	

 }
