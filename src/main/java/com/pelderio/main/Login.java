/*
 * Collects a username and password, authenticates against the login service in a background task,
 * and routes the user to MainActivity or, when the account lacks required details, to
 * ProfileNewMandatory, saving the session through SessionManager. onCreate reads any stored user
 * id, and onResume then runs CheckDetailsTask for an existing session. That task asks the server
 * whether the user's details are complete and sets nextScreen, which its onPostExecute uses to
 * pick the screen. The footer links each open a web page in the browser, and the register button
 * opens Register.
 */
package com.pelderio.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the login and register buttons only; each link view has its own
 * anonymous listener.
 */
public class Login extends Activity implements OnClickListener {
	// JSON parser class
	JsonHttpClient jsonParser = new JsonHttpClient();
	private EditText usernameInput, passwordInput;
	/**
	 * Read from the session in onCreate; a non-null value means a stored login exists and makes
	 * onResume run the details check.
	 */
	String userId;
	/**
	 * Written by CheckDetailsTask in the background and read in its onPostExecute; "userdetails"
	 * selects the profile screen, any other value or null selects MainActivity.
	 */
	String nextScreen;
	private TextView aboutLink, termsLink, helpLink, homeLink, forgotPasswordLink, contactLink, privacyLink;
	// Session Manager Class
	SessionManager prefs;
	private Button loginButton, registerButton;

	/**
	 * Empty means zero characters, so a field holding only spaces counts as filled.
	 */
	boolean isFieldEmpty(EditText userInput) {
		return TextUtils.isEmpty(userInput.getText().toString());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login:
				// Username is checked before password, so at most one field error is set per tap.
				if (isFieldEmpty(usernameInput)) {
					usernameInput.setError("Please enter Username");
				} else if (isFieldEmpty(passwordInput)) {
					passwordInput.setError("Please enter Password");
				} else {
					// Hides the soft keyboard for the focused view's window before the login task
					// starts.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					Toast.makeText(Login.this, "Authenticating...", Toast.LENGTH_SHORT).show();
					new LoginTask().execute();
				}
				break;

			case R.id.register:
				Intent register = new Intent(this, Register.class);
				startActivity(register);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		getActionBar().setTitle
				(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">" + getString(R.string.login) + "</font>"));

		prefs = new SessionManager(getApplicationContext());
		aboutLink = (TextView) findViewById(R.id.tvAbout);
		termsLink = (TextView) findViewById(R.id.tvTerms);
		privacyLink = (TextView) findViewById(R.id.tvPrivacy);
		helpLink = (TextView) findViewById(R.id.tvHelp);
		contactLink = (TextView) findViewById(R.id.tvContact);
		forgotPasswordLink = (TextView) findViewById(R.id.forgotPass);
		homeLink = (TextView) findViewById(R.id.pelderio);
		aboutLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example/About";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		termsLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example/TOS";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		helpLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example/FAQ";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		privacyLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example/Privacy";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		contactLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example/Contact";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		forgotPasswordLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example/forgetPassword";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		homeLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://app-service.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		// get user data from session
		HashMap<String, String> user = prefs.getUserDetails();
		String username = user.get("name");
		userId = user.get("userid");
		loginButton = (Button) findViewById(R.id.login);
		registerButton = (Button) findViewById(R.id.register);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a stored session with a user id triggers the server check; without one the screen
		// waits for the user to log in.
		if (userId != null) {
			// CheckDetailsTask sets nextScreen, then chooses the screen in onPostExecute.
			new CheckDetailsTask().execute();
		}
	}

	private class CheckDetailsTask extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... params) {
			int success;
			try {
				List<NameValuePair> requestParams = new ArrayList<>();
				requestParams.add(new BasicNameValuePair("current_userid", userId));

				// getting JSON Object
				JSONObject json = null;

				json = jsonParser.makeHttpRequest(
						"https://app-service.example/webserviceAndroid/CheckDetails",
						"POST", requestParams);

				// full json response
				// log cat fro response

				Log.i("Login attempt", json.toString());

				// json success element
				success = json.getInt("success");

				Log.i("message", json.getString("message"));

				// A success of 1 means the details are complete; any other value sends the user to
				// the mandatory profile, and the session's details status is set to "y" or "n" to
				// match.
				if (success == 1) {
					Log.i("Login Successful!", json.toString());
					Log.i("Loggedin userid ", userId);
					nextScreen = "home";
					prefs.setDetailsStatus("y");
					return json.getString("message");
				} else {
					nextScreen = "userdetails";
					prefs.setDetailsStatus("n");
					return json.getString("message");
				}
			} catch (JSONException e) {
				// After a JSONException nextScreen keeps its earlier value, null on first use, so
				// onPostExecute opens MainActivity.
				e.printStackTrace();
			} catch (Exception e) {
				// Any other exception is handled as offline: the user goes to MainActivity and a
				// connection message is shown.
				nextScreen = "home";
				return "Please connect to Internet";
			}
			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {
			if (file_url != null) {
				Toast.makeText(Login.this, file_url, Toast.LENGTH_LONG).show();
			}
			Intent intent;
			// The literal is the receiver of equals, so a null nextScreen simply selects
			// MainActivity.
			if ("userdetails".equals(nextScreen)) {
				intent = new Intent(Login.this, ProfileNewMandatory.class);
			} else {
				intent = new Intent(Login.this, MainActivity.class);
			}
			// This activity finishes before the chosen screen starts.
			finish();
			startActivity(intent);
		}
	}

	// ====================Login Task=======================
	class LoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Every space in the username is removed, so "jo hn" is sent as "john"; the password
			// is sent as typed.
			String username = usernameInput
					.getText()
					.toString()
					.replaceAll(" ", "");
			String password = passwordInput.getText().toString();
			int success;
			try {

				List<NameValuePair> requestParams = new ArrayList<>();
				requestParams.add(new BasicNameValuePair("username", username));
				requestParams.add(new BasicNameValuePair("password", password));
				Log.d("request!", "starting");

				JSONObject json = jsonParser.makeHttpRequest(
						"https://app-service.example/webserviceAndroid/login", "POST",
						requestParams);

				Log.d("Login attempt", json.toString());

				// json success element
				success = json.getInt("success");
				// The id, name, language and details fields are all read before success is tested,
				// so a reply missing any of them throws JSONException, returns null and shows no
				// toast.
				String currentUserId = json.getString("current_user_id");
				String currentUserName = json.getString("validusername");
				String currentLang = json.getString("lang_pref");
				int details = json.getInt("details");
				// success 1 with details 1 opens MainActivity, while details 0 opens
				// ProfileNewMandatory; both first create the session with the returned name, id
				// and language.
				if (success == 1 && details == 1) {
					Log.d("Login Successful!", json.toString());
					Log.d("Loggedin userid ", currentUserId);
					Log.d("CURRENT_LANG ", currentLang);
					// Prefixing an empty string makes sure the id is passed as a String.
					prefs.createLoginSession(currentUserName, "" + currentUserId, currentLang);
					prefs.setDetailsStatus("y");
					Intent main = new Intent(Login.this, MainActivity.class);
					// The next screen starts from doInBackground, and this activity finishes
					// before onPostExecute shows the message.
					startActivity(main);
					finish();
					return json.getString("message");

				} else if (success == 1 && details == 0) {
					Log.d("Login Successful!", json.toString());
					Log.d("Loggedin userid ", currentUserId);
					Log.d("CURRENT_LANG ", currentLang);
					prefs.createLoginSession(currentUserName, "" + currentUserId, currentLang);
					prefs.setDetailsStatus("n");
					Intent userDetails = new Intent(Login.this,
							ProfileNewMandatory.class);
					startActivity(userDetails);
					finish();
					return json.getString("message");
				} else {
					// Any other success value keeps the user on this screen with the server's
					// message.
					Log.d("Login Failure!", json.getString("message"));
					return json.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// Shows the server message, or nothing when a parse failure returned null.
			if (file_url != null) {
				Toast.makeText(Login.this, file_url, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
