/*
 * Shows a prepared SMS for the user to review and hands it to an SMS app. onCreate parses a JSON
 * string passed as the "message" extra and fills in the recipient's name, number and an editable
 * text. When voiceMsg is non-empty, it appends a link built from voice_id. A text watcher counts
 * down the characters left out of 140. Send opens an SMS app through an ACTION_VIEW intent and
 * then finishes, while Cancel only finishes.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSConfirmationActivity extends Activity {
	
	Button sendButton;
	EditText messageInput;
	TextView nameView, mobileView;
	Button cancelButton;
	
	private TextView countView;
	/**
	 * Only afterTextChanged does work; the other two callbacks are required by the interface.
	 */
	private final TextWatcher counterWatcher = new TextWatcher() {



		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override 
		  public void afterTextChanged(Editable editable) {
		   String text = editable.toString();
		   int textCount = text.length();
		   // The count goes below zero once the text passes 140, e.g. 150 characters shows -10;
		   // this code does not trim the text.
		   int count=140-textCount;
		   countView.setText(String.valueOf(count));

		}
	};

	/**
	 * Reads number and body from the views at call time, so the user's edits are what the SMS app
	 * receives; the sms: URI carries the number and the sms_body extra prefills the text.
	 */
	protected void sendSms() {
		Log.i("Send SMS", "");
		String mobilenumber = mobileView.getText().toString();
		String request = messageInput.getText().toString();
		try {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:" + mobilenumber));
			smsIntent.putExtra("sms_body", request);
			startActivity(smsIntent);
			// Reached only after startActivity returns; if no app handles the intent it throws and
			// the failure toast below is shown.
			Toast.makeText(getApplicationContext(),"Future SMS is ready. Please send.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "SMS faild, please try again.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_confrm);
		// These defaults stay empty if parsing fails, so the logs below still get strings.
		String mob = "";
		String name = "";
		String message = "";
		ActionBar m_actionBar = this.getActionBar();
	    m_actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
	    String applicationName = getString(R.string.app_name);
	    m_actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"+applicationName+"</font>"));  
		sendButton = (Button) findViewById(R.id.sms_send);
		nameView = (TextView) findViewById(R.id.sms_name);
		mobileView = (TextView) findViewById(R.id.sms_mob);		
		messageInput = (EditText) findViewById(R.id.sms_msg);
		cancelButton = (Button) findViewById(R.id.sms_cancel);
		countView = (TextView) findViewById(R.id.sms_count);

		Intent intent = getIntent();

		Bundle bund = intent.getExtras();

		String jsonResponse = bund.getString("message");
		
		try {
			JSONObject jsonObj = new JSONObject(jsonResponse);
			// Every key is read before any view is set, so one missing key skips all the setText
			// calls and leaves the layout's contents.
			message = jsonObj.getString("Message");
			mob = jsonObj.getString("mob");

			name = jsonObj.getString("c_name");
			String voiceTitle=jsonObj.getString("voiceMsg");
			String voiceId = jsonObj.getString("voice_id");

			Log.i("voiceMsg",voiceTitle);
			Log.i("voice_id",voiceId);
			String smsText = message;
			if(!voiceTitle.equals("")) smsText += " https://app.example/"+voiceId+"/1";
			Log.i("message@@@@@@@@@@@@@@@@",message);
			mobileView.setText(mob);
			messageInput.setText(smsText);
			// Cursor at the end
			int pos = messageInput.length();
			messageInput.setSelection(pos);
			nameView.setText(name);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		Log.i("contact no for SMS Confirmation!",name);
		Log.i("mob for SMS Confirmation!",mob);
		Log.i("message for SMS Confirmation!",message);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send message
				sendSms();
				// Finishes whether the SMS app opened or the failure toast was shown.
				finish();
			}				
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// Added after the prefilled text is set, so the counter keeps the layout's value until the
		// first edit.
		messageInput.addTextChangedListener(counterWatcher);

	}

	
}
