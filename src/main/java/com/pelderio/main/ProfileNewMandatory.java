/*
 * Asks for the user's name and posts it, with the session user id, to the ProfileNew web service.
 * The save click checks the input and runs SaveNameTask. The task stores the server's success code
 * in its field i, and onPostExecute uses that code to decide navigation. On success the session's
 * details status is set to "y" and ProfileNewActivity opens; otherwise the screen stays so the
 * user can try again.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNewMandatory extends FragmentActivity implements View.OnClickListener {
	SessionManager userSession;
	private EditText nameInput;
	private Button saveButton;
	private ProgressDialog progressDialog;
	String userId;

	JsonHttpClient apiClient = new JsonHttpClient();
	/*
	 * redirects to login page
	 */
	public void onBackPressed()
	{
		super.onBackPressed();
		// No intent flags are set here, so a new Login instance is started and this screen is
		// finished.
		Intent i = new Intent(this, Login.class);
		finish();
		startActivity(i);
	}
	/*
	 * Saves name and redirects to profile new screen
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.pNewMandSave:
			String enteredName = nameInput.getText().toString();
			// An empty name triggers "should not be empty", and a whitespace-only name such as "
			// " triggers "Please enter alphabets". Any other input is sent as typed, without
			// trimming.
			if ("".equals(enteredName))
			{
				nameInput.setError("Name should not be empty.");
			}
			else if (!enteredName.trim().isEmpty())
			{
				new SaveNameTask().execute();
			}
			else nameInput.setError("Please enter alphabets");
			break;

		default:
			break;
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profilenew_mandatory);

		    // The action bar gets an orange background and a white title via an HTML font tag.
		    ActionBar actionBar = getActionBar();
		    
		// Setting color to action bar via ColorDrawable
		    actionBar.setBackgroundDrawable(new ColorDrawable(Color
		            .parseColor("#EE5521")));
		    actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"
		            + getString(R.string.app_name) + "</font>"));
		nameInput = (EditText) findViewById(R.id.pNewName);
		saveButton = (Button) findViewById(R.id.pNewMandSave);
		saveButton.setOnClickListener(this);

	}
	public void onViewCreated(View view, Bundle savedInstanceState)
	{

		if (android.os.Build.VERSION.SDK_INT > 13)
		{
			StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(tp);
		}
	}
	/*
	 * Saves name and redirects to profile new sceen
	 */
	class SaveNameTask extends AsyncTask<String, String, String> {

		/**
		 * Carries the success code from doInBackground to onPostExecute; it stays 0 if parsing
		 * fails before it is assigned.
		 */
		int i;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(ProfileNewMandatory.this);
			progressDialog.setMessage("Saving...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		protected String doInBackground(String... args)
		{
			userSession = new SessionManager(getApplicationContext());
			// session of logged user
			userSession.checkLogin();
			// current user id
			HashMap<String, String> user = userSession.getUserDetails();
			userId = user.get("userid");

			Log.i("current_userid!", "" + userId);
			String enteredName = nameInput.getText().toString();

			try
			{
				List<NameValuePair> postNewDetails = new ArrayList<NameValuePair>();
				postNewDetails.add(new BasicNameValuePair("current_userid", userId));
				postNewDetails.add(new BasicNameValuePair("name", enteredName));

				Log.d("current_userid!", userId);
				Log.d("name!", enteredName);

				String url = "https://app.example/webserviceAndroid/ProfileNew";
				  JSONObject json =apiClient.makeHttpRequest(url,"POST",postNewDetails);
				  
				Log.i("url for profilenew", url);
				Log.d("Name adding attempt", json.toString());
				int success = json.getInt("success");
				i = json.getInt("success");
				if (success == 1)
				{
					Log.d("Details Updated!", json.toString());
					// The "y" status is written to the session only when success equals 1.
					userSession.setDetailsStatus("y");
					String message = json.getString("message");
					return message;
				}
				else
				{
					Log.d("Comment Failure!", json.getString("message"));
					String message = json.getString("message");
					return message;
				}

			}
			catch (JSONException e)
			{
				// A JSON error returns null, so onPostExecute shows no toast and does not
				// navigate.
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String message)
		{
			// The dialog is dismissed first. A duration of 0 equals Toast.LENGTH_SHORT. A non-null
			// message is always shown, but navigation happens only when i is 1.
			progressDialog.dismiss();
			if (message != null)
			{
				Toast.makeText(ProfileNewMandatory.this, message, 0).show();
				if (i == 1)
				{

					Intent profilenew = new Intent(ProfileNewMandatory.this,
					        ProfileNewActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing ProfileNewActivity instance,
					// and finish removes this screen from the back stack.
					profilenew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					finish();
					startActivity(profilenew);

				}
			}

		}

	}
}
