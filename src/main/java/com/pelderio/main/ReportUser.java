/*
 * Collects a report against another user and posts it to a web service. onCreate reads the
 * logged-in user's name and id from SessionManager and the reported user's id and name from the
 * launching intent, then wires the form. The radio listener keeps userType at "A" or "B", and the
 * submit handler copies the inputs into fields and validates them. Once every check passes,
 * SubmitReportTask reads those shared fields on a background thread, posts them and shows the
 * server's message. The activity closes when the reply's success value is 1.
 */
package com.pelderio.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ReportUser extends Activity {
	EditText nameInput, emailInput, mobileInput, detailsInput;
	Button submitButton;
	SessionManager session;
	/**
	 * againstUserId and againstUserName come from the intent; name, email, mobile and details are
	 * overwritten on each submit click and read later by SubmitReportTask off the UI thread.
	 */
	String currentUserId, againstUserId, 
	       currentUserName, againstUserName,
	       name, email, mobile, details;
	RadioGroup userTypeGroup;
	/**
	 * Set only by the radio group listener: "A" for the abusive option, "B" for block.
	 */
	String userType;
	TextView messageView;

	JsonHttpClient jsonClient = new JsonHttpClient();
	
	/**
	 * Lets the inner task close the activity after a report the server accepted.
	 */
	public void FinishAfterAsyncTask() {
		finish();
	}
	
	/**
	 * True only for non-empty text that also matches the platform email pattern; an empty field
	 * fails before the pattern runs.
	 */
	boolean isValidEmail(EditText email) {

		String address = email.getText().toString();

		return !TextUtils.isEmpty(address) && Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_user);
		
		session = new SessionManager(getApplicationContext());
		session.checkLogin();
		
		HashMap<String, String> loggedInUser = session.getUserDetails();
		currentUserName = loggedInUser.get("name");
		currentUserId = loggedInUser.get("userid");
		
		// Retrieve passed details
		Bundle b = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so callers must pass "userid"
		// and "username".
		againstUserId = b.getString("userid");
		againstUserName = b.getString("username");
		
		nameInput = (EditText) findViewById(R.id.rp_fullname);
		emailInput = (EditText) findViewById(R.id.rp_email);
		mobileInput = (EditText) findViewById(R.id.rp_mobile);
		detailsInput = (EditText) findViewById(R.id.rp_details);
		submitButton = (Button) findViewById(R.id.rp_submit);
		messageView = (TextView) findViewById(R.id.rp_msg);
		
		// Assign listener to RadioGroup
		userTypeGroup = (RadioGroup) findViewById(R.id.radioUserType);
		userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is the RadioButton selected
				
				switch(checkedId) {
					case R.id.radioAbusive:
						userType = "A";
						break;
					case R.id.radioBlock:
						userType = "B";
						break;
				}
				
			}
		});
		
		RadioButton abusive = (RadioButton) findViewById(R.id.radioAbusive);
		RadioButton block = (RadioButton) findViewById(R.id.radioBlock);
		
		// Reporting
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks below run in order and only the first failure is shown, so the user
				// fixes one field per click.
				name = nameInput.getText().toString();
				email = emailInput.getText().toString();
				mobile = mobileInput.getText().toString();
				details = detailsInput.getText().toString();
				
				// Check if either radio is checked
				if (userTypeGroup.getCheckedRadioButtonId() == -1) {
					// No radio button is checked
					Toast.makeText(ReportUser.this, "Please select either Abusive or Block user option.", Toast.LENGTH_SHORT).show();
				} else if (!isValidEmail(emailInput)) {
			       // Validate email
			       emailInput.setError("Enter valid email!");
				} else if ( name.matches("^[A-Za-z]+$") ) {
					// A single word is not a full name
					nameInput.setError("Please enter full name");
				} else if (mobile.isEmpty()) {
					mobileInput.setError("Please provide valid mobile number!");
				} else if (details.isEmpty()) {
					detailsInput.setError("Enter details!");
				} else {
					// All details collected. Can continue.
					new SubmitReportTask().execute();
				}
			}
			
		});
	}
	
	/* This AsyncTask handles actual reporting process. */
	class SubmitReportTask extends AsyncTask<String, String, String> {

		/**
		 * Each task instance gets its own dialog; status stays 0 and message null unless the reply
		 * parses.
		 */
		final ProgressDialog dialog = new ProgressDialog(ReportUser.this);
		int status;
		String message;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 
			dialog.setMessage("Submitting...");
			dialog.show();
	     }
		
		@Override
		protected String doInBackground(String... args) {
			try {
				// Nine parameters: ids and names from the session and intent, the rest from the
				// last submit click.
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
 
				parameters.add(new BasicNameValuePair("against_uid", againstUserId));
				parameters.add(new BasicNameValuePair("against_uname", againstUserName));
				parameters.add(new BasicNameValuePair("current_userid", currentUserId));
				parameters.add(new BasicNameValuePair("current_username", currentUserName));
				parameters.add(new BasicNameValuePair("name", name));
				parameters.add(new BasicNameValuePair("email", email));
				parameters.add(new BasicNameValuePair("mobile", mobile));
				parameters.add(new BasicNameValuePair("details", details));
				parameters.add(new BasicNameValuePair("user_type", userType));
 
				JSONObject json = jsonClient.makeHttpRequest("https://app.example/webserviceAndroid/AbusiveReporting",
			         "POST", parameters);
 
				Log.d("Reporting abusive user", json.toString());
 
				// A missing "success" or "message" key throws JSONException, which is only logged;
				// onPostExecute still runs and leaves the message view unset.
				status = json.getInt("success");
				message = json.getString("message");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
 
		 // After completing background task Dismiss the progress dialog
		
		@Override
		protected void onPostExecute(String args) {
			// Dismissed first so the dialog closes whether or not the reply parsed.
			dialog.dismiss();
			if (message != null) {
				messageView.setText(message);
				if (status == 1) {
					Resources res = getResources();
					int idolorPrimaryDark = R.color.colorPrimaryDark;
					// Success text uses the primary dark colour from resources.
					messageView.setTextColor(ResourcesCompat.getColor(res, idolorPrimaryDark, null));
				} else {
					// Opaque red for a reply whose success value is not 1.
					messageView.setTextColor(0xffff0000);
				}
			}
			// Only a report the server took thanks the user and closes the screen.
			if (status == 1) {
				Toast.makeText(ReportUser.this, "Thank you for reporting.", Toast.LENGTH_SHORT).show();
				FinishAfterAsyncTask();
			}
		}
	}
}
