/*
 * Lets the logged-in user change their username. onCreate shows the current name from
 * SessionManager and wires two buttons. Check sends the typed name to an availability endpoint,
 * while Update validates it locally and sends it with the user id to an update endpoint. Both
 * tasks read the shared newUsername field in the background and show the server's message in
 * displayView: primary dark when success is 1, red otherwise. A successful check makes the update
 * button visible, and a successful update also rewrites the login session with the new name,
 * keeping the stored language.
 */
package com.pelderio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUsernameActivity extends Activity {
	// Setting fields, TextViews + input fields and Buttons
	EditText newUsernameInput;
	TextView displayView;
	TextView oldUsernameView;
	Button checkButton, updateButton;
	
	SessionManager session;
	
	/**
	 * newUsername is overwritten on each button click and read by whichever task runs next.
	 */
	String currentUsername, newUsername, currentUserId;
	Boolean available;
	
	JsonHttpClient jsonClient = new JsonHttpClient();
	
	
	/* AsyncTasks are defined at the end of class. */
	/* Class name: CheckUsernameTask, UpdateUsernameTask. */
	
	/* Functions used to check if input is empty. */
	boolean isFieldEmpty(EditText field) {
		String text = field.getText().toString();
		return TextUtils.isEmpty(text);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_username);
		
		session = new SessionManager(getApplicationContext());
		session.checkLogin();
		
		HashMap<String, String> loggedInUser = session.getUserDetails();
		currentUsername = loggedInUser.get("name");
		currentUserId = loggedInUser.get("userid");
		
		oldUsernameView = (TextView) findViewById(R.id.old_username);
		oldUsernameView.setText(currentUsername);
		
		newUsernameInput = (EditText) findViewById(R.id.new_username);
		displayView = (TextView) findViewById(R.id.display_user);
		
		checkButton = (Button) findViewById(R.id.check_user);
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Set text field as variable
				newUsername = newUsernameInput.getText().toString();
				
				// Check rejects only an empty name; length and character rules are enforced by
				// Update alone.
				if (newUsername.isEmpty()) {
					Toast.makeText(UpdateUsernameActivity.this, "Username cannot be blank!", Toast.LENGTH_SHORT).show();
				} else {
					new CheckUsernameTask().execute();
				}
            }
        });

        updateButton = (Button) findViewById(R.id.update_user);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Set text field as variable
				newUsername = newUsernameInput.getText().toString();
				
				// Rules apply in order and only the first failure is shown: "ab" fails the length
				// rule, "john.doe" fails the character rule, "john_doe" passes.
				if (isFieldEmpty(newUsernameInput)) {
					newUsernameInput.setError("Please enter Username");
				} else if (newUsername.length() < 5) {
					newUsernameInput.setError("Username must be at least 5 characters");
				} else if ( newUsername.contains("@") || newUsername.contains("!") || newUsername.contains(".") || newUsername.contains(",") 
						|| newUsername.contains(";") || newUsername.contains("^") || newUsername.contains("%") 
						|| newUsername.contains("(") || newUsername.contains("*") || newUsername.contains("\"") 
						|| newUsername.contains("-") || newUsername.contains("$") || newUsername.contains("&")  
						|| newUsername.contains("\\") || newUsername.contains("/") || newUsername.contains("'") 
						|| newUsername.contains("#") || newUsername.contains(")") || newUsername.contains(":") 
						|| newUsername.contains("?") || newUsername.contains(" ") ) {
					newUsernameInput.setError("Only special character _ is allowed in Username");
				} else if ( newUsername.length() > 20 ) {
					newUsernameInput.setError("Username should not exceed 20 characters");
				} else {
					new UpdateUsernameTask().execute();
				}
				
            }
        });
	}
	
	/* This AsyncTask checks for availability of the username in database. */
	class CheckUsernameTask extends AsyncTask<String, String, String> {
		/**
		 * A new dialog per task instance, shown in onPreExecute and dismissed in onPostExecute.
		 */
		final ProgressDialog dialog = new ProgressDialog(UpdateUsernameActivity.this);
		/**
		 * Set from the reply in the background and read on the UI thread in onPostExecute.
		 */
		int status;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 
			dialog.setMessage("Checking availability...");
			dialog.show();
	     }
		
		@Override
		protected String doInBackground(String... args) {
			try {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
 
				parameters.add(new BasicNameValuePair("username", newUsername));
 
				JSONObject json = jsonClient.makeHttpRequest("https://app.example/webserviceAndroid/checkUsername",
			         "POST", parameters);
 
				Log.d("Checking username", json.toString());
 
				status = json.getInt("success");
				// The message becomes the task result handed to onPostExecute; a parse failure
				// returns null instead.
				return json.getString("message");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
 
		// After completing background task Dismiss the progress dialog
		
		@Override
		protected void onPostExecute(String message) {
			dialog.dismiss();
			// The views are changed here, on the UI thread, and only when the reply parsed.
			if (message == null) {
				// Nothing in the views changes when the reply did not parse; only the dialog
				// closes.
				return;
			}
			// A success of 1 colours the message and reveals the update button; any other value
			// shows it in red.
			if (status == 1) {
				available = false;
				displayView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
				displayView.setText(message);
				
				// Update stays hidden or visible as the layout sets it until a check succeeds.
				updateButton.setVisibility(View.VISIBLE);
			} else {
				displayView.setText(message);
				displayView.setTextColor(0xffff0000);
			}
		}
	}
	
	/* This AsyncTask runs when the update button is pressed. */
	class UpdateUsernameTask extends AsyncTask<String, String, String> {
		final ProgressDialog dialog = new ProgressDialog(UpdateUsernameActivity.this);
		int status;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 
			dialog.setMessage("Updating...");
			dialog.show();
	     }
		
		@Override
		protected String doInBackground(String... args) {
			// Sends the new username with the user's id to the update endpoint, and handles the
			// reply as CheckUsernameTask does.
			try {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
 
				parameters.add(new BasicNameValuePair("username", newUsername));
				// The user id from the session tells the endpoint which account to rename.
				parameters.add(new BasicNameValuePair("userid", currentUserId));
 
				JSONObject json = jsonClient.makeHttpRequest("https://app.example/webserviceAndroid/updateUsername",
			         "POST", parameters);
 
				Log.d("Updating username", json.toString());
 
				status = json.getInt("success");
				return json.getString("message");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
 
		// After completing background task Dismiss the progress dialog
		
		@Override
		protected void onPostExecute(String message) {
			dialog.dismiss();
			// The views are changed here, on the UI thread, and only when the reply parsed.
			if (message == null) {
				return;
			}
			// Same handling as CheckUsernameTask, plus the session rewrite below.
			if (status == 1) {
				available = false;
				displayView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
				displayView.setText(message);
				// the session keeps the new name, as the next login would store it
				session.createLoginSession(newUsername, currentUserId, session.getUserDetails().get(SessionManager.KEY_LANG));
				
				// The button stays visible so the user can rename again without another check.
				updateButton.setVisibility(View.VISIBLE);
			} else {
				displayView.setText(message);
				displayView.setTextColor(0xffff0000);
			}
		}
	}
}
