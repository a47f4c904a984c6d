/*
 * Collects optional profile details (intro, city, country, birth date and gender), posts them to
 * the ProfileNew web service and then moves on to ProfileImageVoiceActivity. The radio group's
 * listener stores the gender, and the date picker's listener stores the birth date, in activity
 * fields. The save click checks that at least one text field is filled and starts SaveProfileTask.
 * That task reads the logged-in user's id from SessionManager, sends every field as form pairs
 * through JsonHttpClient and returns the server's message. Skip and back both leave this screen
 * without posting anything.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import org.apache.commons.text.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNewActivity extends FragmentActivity implements View.OnClickListener {

	private EditText introInput;
	private EditText cityInput;
	private EditText countryInput;
	private TextView birthdayText;
	private Button saveButton;
	private Button skipButton;
	private ImageView datePickerView;
	private RadioGroup sexGroup;
	private ProgressDialog progressDialog;
	/**
	 * userId and userName are filled by SaveProfileTask from the session; introText holds the
	 * Java-escaped intro, so a typed newline is sent as a backslash followed by n.
	 */
	String userId, introText,userName;

	String imagePath = Environment.getExternalStorageDirectory() + "/AppMedia/"
	        + System.currentTimeMillis() + ".mp3";

	/**
	 * Holds "F" or "M" once a radio button is chosen; until then the empty string is posted as
	 * "sex".
	 */
	private String gender = "";

	SessionManager userSession;

	JsonHttpClient apiClient = new JsonHttpClient();

	/**
	 * Updated only when the picker accepts a date; the text shown in birthdayText, not this
	 * calendar, is what gets posted as "dob".
	 */
	Calendar birthCalendar = Calendar.getInstance();
	int birthYear, birthMonth, birthDay;

	/*
	 * Calls the page to add profile image
	 */
	public void gotoImageVoice(View v)
	{
		// Starts the image/voice screen without finishing, so this screen stays on the back stack.
		startActivity(new Intent(this, ProfileImageVoiceActivity.class));
	}

	public void onBackPressed()
	{
		super.onBackPressed();
		// CLEAR_TOP with SINGLE_TOP reuses an existing Login instance and drops the activities
		// above it, instead of stacking a new Login.
		Intent i = new Intent(this, Login.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		finish();
		startActivity(i);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.pNewSave:
			/*
			 * if any of text fields is not empty, proceed
			 */
			String newintro = introInput.getText().toString();
			introText = StringEscapeUtils.escapeJava(newintro);
			String newcity = cityInput.getText().toString();
			String newcountry = countryInput.getText().toString();
			String newbrdy = birthdayText.getText().toString();
			// Gender is not part of this check, so choosing only Male with all four fields blank
			// still shows the toast and saves nothing.
			if (("".equals(newintro)) && ("".equals(newcity)) && ("".equals(newcountry))
			        && ("".equals(newbrdy)))
			{
				Toast.makeText(this, "Please enter any of one field.",
				        Toast.LENGTH_LONG).show();
			}
			else new SaveProfileTask().execute();

			break;
		case R.id.pNewSkip:

			// Skipping finishes this screen and opens the image/voice step without sending
			// anything to the server.
			Intent profileimagevoice = new Intent(this, ProfileImageVoiceActivity.class);
			profileimagevoice.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			finish();
			startActivity(profileimagevoice);
			break;

		default:
			break;
		}

	}

	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilenew);

		 ActionBar actionBar = getActionBar();
		    
		// Setting color to action bar via ColorDrawable
		    actionBar.setBackgroundDrawable(new ColorDrawable(Color
		            .parseColor("#EE5521")));
		    // The title is wrapped in an HTML font tag so it renders in white on the orange bar.
		    actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"
		            + getString(R.string.app_name) + "</font>")); 
		        
		introInput = (EditText) findViewById(R.id.pNEwIntro);
		cityInput = (EditText) findViewById(R.id.pNewCity);
		countryInput = (EditText) findViewById(R.id.pNewCountry);
		birthdayText = (TextView) findViewById(R.id.pNewBday);

		saveButton = (Button) findViewById(R.id.pNewSave);
		saveButton.setOnClickListener(this);

		skipButton = (Button) findViewById(R.id.pNewSkip);
		skipButton.setOnClickListener(this);

		sexGroup = (RadioGroup) findViewById(R.id.radioSex);
		// Any checked id other than the two radio buttons leaves the previous gender value
		// unchanged.
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.radioFemale)
				{
					Toast.makeText(getApplicationContext(), "choice: Female",
					        Toast.LENGTH_SHORT).show();
					gender = "F";
				}
				else if (checkedId == R.id.radioMale)
				{
					Toast.makeText(getApplicationContext(), "choice: Male",
					        Toast.LENGTH_SHORT).show();
					gender = "M";
				}
			}
		});
		RadioButton femaleButton = (RadioButton) findViewById(R.id.radioFemale);
		RadioButton maleButton = (RadioButton) findViewById(R.id.radioMale);

		datePickerView = (ImageView) findViewById(R.id.pNewDatePicker);
		datePickerView.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				// The dialog opens on today's month and day, 18 years back, so its initial date
				// sits right at the age cutoff.
				Calendar calendar = Calendar.getInstance();
				int yy = calendar.get(Calendar.YEAR);
				int mm = calendar.get(Calendar.MONTH);
				int dd = calendar.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePicker = new DatePickerDialog(
				        ProfileNewActivity.this, new DatePickerDialog.OnDateSetListener()
				        {

					        // rejects dates less than 18 years ago
					        public void onDateSet(DatePicker view, int year,
					                int monthOfYear, int dayOfMonth)
					        {

						        // gCal is the chosen day at midnight, and min_date_c is now minus
						        // 18 years, including the current time of day. A date one day
						        // after the cutoff day is rejected, while the cutoff day itself
						        // passes, because its midnight falls before the cutoff time.
						        GregorianCalendar gCal = new GregorianCalendar(year,
						                monthOfYear, dayOfMonth);
						        Calendar min_date_c = new GregorianCalendar();
						        min_date_c.add(Calendar.YEAR, -18);
						        if (min_date_c.before(gCal))
						        {
							        Toast.makeText(ProfileNewActivity.this,
							                "Minimum age should be 18 years.",
							                Toast.LENGTH_LONG).show();
						        }
						        else
						        {
							        birthMonth = monthOfYear;
							        // Months from the picker are zero-based, so monthOfYear 0 is
							        // shown as 1; the result reads year/month/day.
							        birthdayText.setText(year + "/" + (birthMonth + 1)
							                + "/" + dayOfMonth);
							        birthYear = year;
							        birthDay = dayOfMonth;
							        birthCalendar.set(birthYear, birthMonth, birthDay);
						        }
					        }
				        }, yy - 18, mm, dd);

				datePicker.setTitle("Select Date of Birth");
				datePicker.show();
			}
		});
	}
	public void onViewCreated(View view, Bundle savedInstanceState)
	{

		// On API levels above 13 the thread policy is relaxed to permit everything, including
		// network calls on the calling thread.
		if (android.os.Build.VERSION.SDK_INT > 13)
		{
			StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(tp);
		}
	}
	/*
	 * Saving user details to server and redirecting to profileImagevoice activity
	 */
	class SaveProfileTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog is kept in an activity field and can be cancelled with back; cancelling
			// it does not stop the task.
			progressDialog = new ProgressDialog(ProfileNewActivity.this);
			progressDialog.setMessage("Saving...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		protected String doInBackground(String... args)
		{
			// checkLogin runs before the session is read; the "userid" and "name" keys supply the
			// id that is posted and the stored user name.
			userSession = new SessionManager(getApplicationContext());

			// session of logged user
			userSession.checkLogin();

			// current user id
			HashMap<String, String> user = userSession.getUserDetails();
			userId = user.get("userid");
			userName=user.get("name");

			Log.i("current_userid!", "" + userId);
			String newintro = introInput.getText().toString();
			introText = StringEscapeUtils.escapeJava(newintro);
			String newcity = cityInput.getText().toString();
			String newcountry = countryInput.getText().toString();
			String newbrdy = birthdayText.getText().toString();
			Log.i("gender!", ""+gender);
			String gender1=gender;
			try
			{
				// Field names must match the web service: current_userid, intro, city, country,
				// dob and sex. dob is the displayed year/month/day text, or empty if no date was
				// picked.
				List<NameValuePair> postNewDetails = new ArrayList<NameValuePair>();
				postNewDetails.add(new BasicNameValuePair("current_userid", userId));
				postNewDetails.add(new BasicNameValuePair("intro", introText));
				postNewDetails.add(new BasicNameValuePair("city", newcity));
				postNewDetails.add(new BasicNameValuePair("country", newcountry));
				postNewDetails.add(new BasicNameValuePair("dob", newbrdy));
				postNewDetails.add(new BasicNameValuePair("sex", gender1));

				Log.d("current_userid!", userId);
				Log.d("intro!", introText);
				Log.d("city!", newcity);
				Log.d("country!", newcountry);
				Log.d("dob!", newbrdy);
				Log.d("sex!", gender1);
				String url = "https://app.example/webserviceAndroid/ProfileNew";
				 JSONObject json = apiClient.makeHttpRequest(url,"POST",postNewDetails);
				 
				Log.i("url for profilenew", url);
				Log.d("Details adding attempt", json.toString());
				// Both branches return the server's "message". A success of 1 differs only in its
				// log line, and the caller does not look at which branch ran.
				int success = json.getInt("success");
				if (success == 1)
				{
					Log.d("Details Added!", json.toString());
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
				// A response without "success" or "message" ends up here and returns null.
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String message)
		{
			super.onPostExecute(message);
			// Navigation happens whatever the message is, including null, so the next screen opens
			// after both success and failure.
			Intent i = new Intent(ProfileNewActivity.this, ProfileImageVoiceActivity.class);
			finish();
			startActivity(i);
		}

	}
}
