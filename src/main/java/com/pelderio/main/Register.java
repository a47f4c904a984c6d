/*
 * Sign-up screen: a form for username, password and email, with links to the service's web pages
 * and an account picker that can fill in the email field. onClick checks the fields in a fixed
 * order and shows the first rule that fails as an error on that field. Only when every check
 * passes does RegisterTask post the form to the register endpoint. On success the task stores a
 * login session and opens the mandatory profile screen, and the server's message is shown as a
 * toast. A shared lastClickTime makes the picker and both buttons ignore taps that come within
 * three seconds of the last accepted one.
 */
package com.pelderio.main;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.pelderio.helper.DeviceInfo;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity implements OnClickListener {

	private EditText usernameField , passwordField, emailField;
	private Button registerButton, loginButton;
	private TextView aboutLink, termsLink, helpLink, contactLink, privacyLink;
	private CheckBox showPasswordBox;
	private ProgressDialog progressDialog;
	private ImageView emailPicker;
	/**
	 * Set from the account picker result or from the field when Register is tapped; RegisterTask
	 * sends this value, not the field text.
	 */
	String email;
	SessionManager sessionManager;
	JsonHttpClient httpClient = new JsonHttpClient();
	/**
	 * Time of the last accepted tap in elapsedRealtime milliseconds, shared by the picker and
	 * onClick.
	 */
	private long lastClickTime = 0;
    /**
     * TextUtils.isEmpty counts spaces as text, so a field holding only spaces passes this check.
     */
    boolean isFieldEmpty(EditText text) {
        CharSequence str = text.getText().toString();
        return TextUtils.isEmpty(str);
    }
    
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Request code 1 matches the one used when the picker is started; a cancelled picker
        // returns another result code and leaves the field unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
        	email=data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        	emailField.setText(email);
        	Log.i("possibleEmail",email);
        }
    }
    
    boolean isValidEmail(EditText text) {

        CharSequence email = text.getText().toString();

        // Empty text fails before the pattern is tried; the pattern is Android's built-in email
        // address matcher.
        return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	
		setContentView(R.layout.register);
		

		
ColorDrawable colorActionBar = new ColorDrawable(Color.parseColor("#EE5521"));
		
		getActionBar().setBackgroundDrawable(colorActionBar);
	
		getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.new_reg) + "</font>"));
	 // Session Manager
    	sessionManager = new SessionManager(getApplicationContext());
  	
		
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		emailField = (EditText) findViewById(R.id.email);
		emailPicker=(ImageView) findViewById(R.id.emailPicker);
		showPasswordBox = (CheckBox) findViewById(R.id.show_password);
		
		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		
		aboutLink = (TextView) findViewById(R.id.tvAbout);
		
		termsLink = (TextView) findViewById(R.id.tvTerms);
		
		privacyLink = (TextView) findViewById(R.id.tvPrivacy);
		
		helpLink = (TextView) findViewById(R.id.tvHelp);
		
		contactLink = (TextView) findViewById(R.id.tvContact);
		
		aboutLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, 
		        		   Uri.parse("https://photoshare.example/About"));
		        		startActivity(i);
								}
		});
		
		
		termsLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, 
		        		   Uri.parse("https://photoshare.example/TOS"));
		        		startActivity(i);
								}
		});
		
		helpLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, 
		        		   Uri.parse("https://photoshare.example/FAQ"));
		        		startActivity(i);
								}
		});
		
		privacyLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, 
		        		   Uri.parse("https://photoshare.example/Privacy"));
		        		startActivity(i);
								}
		});
		
		contactLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, 
		        		   Uri.parse("https://photoshare.example/Contact"));
		        		startActivity(i);
								}
		});
		
		showPasswordBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordField.setInputType(isChecked ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
		
		emailPicker.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
			      
   			 	// Taps within 3000 ms of the last accepted tap are dropped. Because the timestamp
   			 	// is shared with onClick, a Register tap at 10.0 s also blocks the picker until
   			 	// 13.0 s.
   			 	if (SystemClock.elapsedRealtime() - lastClickTime < 3000){
       		    	return;
       		    }
                lastClickTime = SystemClock.elapsedRealtime();
                
			try{
				// Offers only accounts of the "com.google" type; the chosen account name comes
				// back in onActivityResult as the email.
				Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
			    startActivityForResult(googlePicker, 1);
			}catch(ActivityNotFoundException anfe){
				// no account picker available on this device
			}          
            }    
		});

		
	}
	
	@Override
	public void onClick(View v) {
		
			
		 // Same three-second guard as the picker. It also covers the Login button, so a quick
		 // Login tap right after Register is ignored.
		 if (SystemClock.elapsedRealtime() - lastClickTime < 3000){
   		    	return;
   		    }
        lastClickTime = SystemClock.elapsedRealtime();
        
		switch (v.getId()) {
		case R.id.register:
			
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			// Stored in the field so that RegisterTask sends the email that was checked here.
			email = emailField.getText().toString();
			
			
			 // Only the first failing rule is reported. Example: a bad email with an empty
			 // username shows just the email error.
			 if(!isValidEmail(emailField)){
				 emailField.setError("Enter valid email!");
				   
			 }
			 else if(isFieldEmpty(usernameField))
			 {
				 usernameField.setError("Please enter Username");
			 }
			 else if(username.length()<5)
			 {
				 usernameField.setError("Username must be minimum 5 characters");
			 }
			 else if (username.contains("@") ||username.contains("!") ||username.contains(".") ||username.contains(",") ||username.contains(";") ||username.contains("^")||username.contains("%") ||username.contains("(") ||username.contains("*") ||username.contains("\"") ||username.contains("-") ||username.contains("$") ||username.contains("&") ||username.contains("\\") ||username.contains("/") ||username.contains("'") ||username.contains("#")||username.contains(")") ||username.contains(":") ||username.contains("?") ||username.contains(" ")){
				 
		    	 usernameField.setError("Only special character _ is allowed in Username");
			 }
			 else if(username.length()>20)
			 {
				 usernameField.setError("Username should not exceed 20 characters");
			 }
			 else if(isFieldEmpty(passwordField))
			 {
				 passwordField.setError("Please enter Password");
			 }
			 else if(password.length()<5)
			 {
				 passwordField.setError("Password must contain atleast 5 characters");
			 }
			 else
			 {
				 // The task reads the username and password fields itself instead of using the
				 // strings taken here.
				 new RegisterTask().execute();
			 }
			
			break;

		case R.id.login:
			Intent i = new Intent(Register.this, Login.class);
			// CLEAR_TOP removes activities that sit above an existing Login in the stack, so going
			// back does not return to a stale Login screen.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}

	}

	/**
	 * Posts username, password, email and an api_device string, and returns the server's message
	 * for the toast, or null when the reply cannot be parsed.
	 */
	class RegisterTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(Register.this);
			progressDialog.setMessage("Creating Your Account...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			String email1 = email;
			String device = DeviceInfo.getDeviceName();
			Log.i("Login Device", device);
		    String ver = Build.VERSION.RELEASE;
		    Log.i("API Level", ver);
		    // Joins the Android release string and the device name as "<release> || <device
		    // name>".
		    String api_device = ver + " || " + device;
		    Log.i("API+Device", api_device);

			try {

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("email", email1));
				params.add(new BasicNameValuePair("api_device", api_device));
				
				Log.d("username", username);
				Log.d("email", email1);
				Log.d("request!", "starting");

				JSONObject json = httpClient.makeHttpRequest("https://photoshare.example/webserviceAndroid/register", "POST", params);

				Log.d("Registering attempt", json.toString());

				// A reply without a numeric success field throws here, and the task then returns
				// null.
				int success = json.getInt("success");
				// A failure reply may carry no userid; it is then "" and its message is shown.
				String uid = json.optString("userid");
				
				if (success == 1) {
					Log.d("User Created!", json.toString());
					// The session stores the new user id as a string together with the language
					// code "en"; ProfileNewMandatory is opened straight after.
					sessionManager.createLoginSession(username, ""+uid, "en");
					Intent i = new Intent(Register.this, ProfileNewMandatory.class);
					startActivity(i);
					finish();
					return json.getString("message");
				} else {
					Log.d("Registering Failure!", json.getString("message"));
					return json.getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached only after a JSONException, so no toast is shown for a reply that cannot be
			// parsed.
			return null;

		}

		@Override
		protected void onPostExecute(String message) {

			// The dialog is dismissed whether the task succeeded, failed or returned null.
			progressDialog.dismiss();
			if (message != null){
				Toast.makeText(Register.this, message, Toast.LENGTH_LONG).show();
			}

		}

	}
}
