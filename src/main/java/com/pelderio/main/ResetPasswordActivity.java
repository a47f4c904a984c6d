/*
 * Lets a logged-in user change their password. onCreate styles the action bar, reads the user id
 * from SessionManager and wires the save button. A click builds the POST parameters in the shared
 * params field. When the new password is non-empty and equals the confirmation, a new thread sends
 * them and stores the reply in the response field, then posts a runnable to the main looper that
 * shows the server's message as a toast. A mismatched or empty new password only produces a local
 * toast.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {
	//edit text for containing old,new and confirm password respectively 
	private EditText oldPassInput,newPassInput,confirmPassInput;
	//submit button to reset password
	private Button saveButton;
	SessionManager sessionManager;
	/**
	 * Written by the worker thread and read by the main-thread runnable it posts after the request
	 * returns.
	 */
	JSONObject response;
	JsonHttpClient jsonClient = new JsonHttpClient();
	String currentUserId;
	/**
	 * Rebuilt on every save click before the match check, so it holds the values of the latest
	 * click.
	 */
	List<NameValuePair> params ;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.reset_password);
	     ActionBar m_actionBar = this.getActionBar();
	     m_actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
	     String applicationName = getString(R.string.app_name);
	     // The font tag renders the app name in white on the orange bar.
	     m_actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"+applicationName+"</font>"));  
	     oldPassInput = (EditText) findViewById(R.id.oldPass);
	     newPassInput = (EditText) findViewById(R.id.newPass);
	     confirmPassInput = (EditText) findViewById(R.id.confirmPass);
	     
	 	
	 	sessionManager = new SessionManager(this);

		sessionManager.checkLogin();

		HashMap<String, String> videoTopic = sessionManager
				.getUserDetails();

		// Sent as current_userid with every reset request.
		currentUserId = videoTopic.get("userid");
		Log.i("current_userid!", currentUserId+"");
		Log.d("current_userid!", currentUserId);
		 saveButton =(Button) findViewById(R.id.savePass);
	     saveButton.setOnClickListener(new View.OnClickListener() {
	    	  
	    	    @Override
	    	    public void onClick(View v) {
	    	     String tempnewpassword = newPassInput.getText().toString();  
	    	     String tempoldpassword = oldPassInput.getText().toString(); 
	    	     params = new ArrayList<NameValuePair>();  // holds the post data
	    	     params.add(new BasicNameValuePair("current_userid", currentUserId));
	    	     params.add(new BasicNameValuePair("oldpassword", tempoldpassword));
	    	     params.add(new BasicNameValuePair("newpassword", tempnewpassword));

	    	     // Compares raw text, so whitespace counts: "abc " and "abc" don't match. An empty
	    	     // new password is refused even when the confirmation is also empty.
	    	     if(newPassInput.getText().toString().equals(confirmPassInput.getText().toString()) && !"".equals(newPassInput.getText().toString())){
	    	           // Execute POST
	    	    	 new Thread(new Runnable() { public void run() {
	    	    	 response = jsonClient.makeHttpRequest("https://app.example/webserviceAndroid/ResetPassword", "POST", params);
	    	    	 // The request runs off the UI thread, and its response is read 100 ms after
	    	    	 // it returns, on the main thread. Any exception there,
	    	    	 // such as a null response or a missing key, is swallowed and no toast
	    	    	 // appears.
	    	    	 new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

							void showMessage(String message) {
								
								Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_LONG).show();
								
							}

							@Override
							public void run() {
								try {
									
									String status = response.getString("success");
		    	    				String message = response.getString("message");
		    	    				// The server's message is shown whatever the success value is.
		    	    				showMessage(message);
									
								} catch (Exception e) {

								}

							}
						}, 100);
	    	    	 }}).start();
	    	     }else{
	    	    	 Toast.makeText(ResetPasswordActivity.this, "Entered Password didn't match.", Toast.LENGTH_LONG).show();
	    	     }
	    	    }
	     });

	}
}
