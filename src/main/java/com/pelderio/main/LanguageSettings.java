/*
 * Lets a logged-in user pick a preferred language from a list fetched from the server and save it.
 * onCreate reads the session, sets up the list and the save button, then calls loadLanguages,
 * whose Volley GET parses the "posts" array into Language items shown through the adapter. Tapping
 * save copies the adapter's selected item into newLangCode and newLangName, which
 * UpdateLanguageTask posts to the update service off the main thread. Its onPostExecute writes the
 * choice to the session and restarts MainActivity. The progress dialog field is created in
 * onPreExecute and dismissed in onPostExecute, so the task must be started through execute.
 */
package com.pelderio.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.Language;
import com.pelderio.helper.SessionManager;

import app.adapter.LanguageAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettings extends AppCompatActivity {

	private LanguageAdapter adapter;
	private RecyclerView languageList;
	/**
	 * Backs the adapter's rows; onCreate swaps in a new empty list after the adapter is built, so
	 * the list that gets filled is the one loadLanguages passes to setLanguages.
	 */
	private ArrayList<Language> languages = new ArrayList<>();
	private ProgressDialog progressDialog;

	/**
	 * Filled from the session in onCreate; userId and username are sent with each language update
	 * request.
	 */
	String username, userId, previousActivity, langChoice;
	private AppCompatButton saveButton;
	/**
	 * Set from the adapter's selection when save is tapped, then read by UpdateLanguageTask both
	 * for the request and when storing the choice in the session.
	 */
	private String newLangCode, newLangName;

	// Session Manager Class
	SessionManager prefs;

	JsonHttpClient jsonParser = new JsonHttpClient();

	/**
	 * Fetches the language list; each element of the response's "posts" array must carry "name"
	 * and "code" strings, or getString throws and parsing stops at that entry.
	 */
	private void loadLanguages() {
		// Showing progress dialog before making http request
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Loading...");
		dialog.show();
		// Creating request obj
		StringRequest volJsonArrReq = new StringRequest(0,
				"https://app-service.example/webserviceAndroid/LanguageDisplay",
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						// The dialog is dismissed only here; onErrorResponse reports the error
						// with a toast and does not dismiss it.
						dialog.dismiss();
						JSONArray jsonArray = null;
						try {
							jsonArray = new JSONObject(response).getJSONArray("posts");
							Log.e("JsonArray", "Json langName list: " + jsonArray);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);

								Language language = new Language();
								language.set(jsonObject.getString("name"),
										jsonObject.getString("code"));
								languages.add(language);
 
							}
							// The adapter is attached only after the loop, so the list appears
							// with every parsed row at once.
							languageList.setAdapter(adapter);
						} catch (final JSONException e) {
							// On a parse failure setAdapter is never reached, so no rows are shown
							// even if some items were already added.
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("Error:::", error.toString());
						showToast("Error" + error.toString());
					}
				}
		);

		// Runs before the request is queued, so the adapter already holds the same list that
		// onResponse appends to.
		adapter.setLanguages(languages);

		// Adding request to request queue
		Volley.newRequestQueue(this).add(volJsonArrReq);
	}

	private void showToast(String message) {
		Toast.makeText(LanguageSettings.this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_language);
		saveButton = (AppCompatButton) findViewById(R.id.btnSave);
		languageList = (RecyclerView) findViewById(R.id.recyclerView);

		// Shows the up arrow, whose press is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		getSupportActionBar().setTitle
				(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">" + getString(R.string.langChoice) + "</font>"));
		languageList.setLayoutManager(new LinearLayoutManager(this));
		// Orientation 1 is vertical, so a divider is drawn between stacked rows.
		languageList.addItemDecoration(new DividerItemDecoration(this, 1));

		adapter = new LanguageAdapter(this, languages);
		// The adapter was built over the previous list; from here the field refers to a fresh
		// list, which loadLanguages hands to the adapter.
		languages = new ArrayList<>();

		// Session class instance
		prefs = new SessionManager(getApplicationContext());
		// Runs the session's login check before the stored user details are read.
		prefs.checkLogin();
		HashMap<String, String> user = prefs.getUserDetails();
		username = user.get("name");
		userId = user.get("userid");
		langChoice = user.get("lang_choice");
		Log.d("current_language!", langChoice);
		previousActivity = getIntent().getStringExtra("Activity");
		Log.i("previous_activity", previousActivity);
		loadLanguages();
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a selected row no request is sent and only a toast is shown.
				if (adapter.getSelectedItem() != null) {
					newLangCode = adapter.getSelectedItem().getCode();
					newLangName = adapter.getSelectedItem().getName();
					Log.e("newLangCode", newLangCode);

					new UpdateLanguageTask().execute();

				} else {
					showToast("No Selection");
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
		switch (item.getItemId()) {
			case android.R.id.home:
				// finish closes this screen; the call still reaches the superclass, whose result
				// is returned.
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	class UpdateLanguageTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			int success;
			try {
				// Building Parameters

				List<NameValuePair> requestParams = new ArrayList<>();
				requestParams.add(new BasicNameValuePair("userid", userId));
				requestParams.add(new BasicNameValuePair("username", username));
				requestParams.add(new BasicNameValuePair("langCode", newLangCode));

				Log.d("userid!", userId);
				Log.d("username!", username);
				Log.d("langCode!", newLangCode);

				// getting JSON Object

				JSONObject json = jsonParser.makeHttpRequest(
						"https://app-service.example/webserviceAndroid/LanguageUpdate", "POST",
						requestParams);

				// full json response
				// log cat fro response

				Log.d("Update Language attempt", json.toString());

				// json success element
				success = json.getInt("LangSettingSuccess");

				// The update counts as done only when "LangSettingSuccess" is 1; both branches
				// return the server's "LangSettingMessage" for display.
				if (success == 1) {

					Log.d("Language updated!", json.toString());
					return json.getString("LangSettingMessage");

				} else {

					Log.d("Language Failure!", json.getString("LangSettingMessage"));
					return json.getString("LangSettingMessage");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only after a JSONException, in which case onPostExecute shows no server
			// message.
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			progressDialog.dismiss();

			// The choice is saved to the session whatever doInBackground returned, including null.
			prefs.setLanguage(newLangCode, newLangName);

			Toast.makeText(LanguageSettings.this, "Preferred language is: " + newLangName, Toast.LENGTH_LONG).show();
			// Display server message
			if (file_url != null) {
				Toast.makeText(LanguageSettings.this, file_url, Toast.LENGTH_LONG).show();
			}
			// Initialize Intent
			Intent intent = new Intent(LanguageSettings.this, MainActivity.class);
			// Add flag in intent
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// This screen finishes before MainActivity starts; with CLEAR_TOP an existing
			// MainActivity in the task has the activities above it closed.
			finish();
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the field so onPostExecute can dismiss it; being cancelable, back can hide
			// it without stopping the task.
			progressDialog = new ProgressDialog(LanguageSettings.this);
			progressDialog.setMessage("Updating Language...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}

}
