/*
 * Lets the user choose which post categories are used for personalising public posts, and saves
 * that choice. onCreate starts a worker thread that asks for the user's saved category ids. It
 * then posts two jobs to the main thread in order: one parses the ids into selectedIds, the next
 * starts CategoryLoadTask. That task fetches all categories into categories. showCategories lists
 * them as a multiple-choice list, checks the saved ones or every one when none are saved, and
 * wires the save button. onClick sends the checked ids, joined by a separator, to the save service
 * on another worker thread.
 */
package com.pelderio.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.CategoryAdapter;

import com.pelderio.helper.Category;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectionActivity extends Activity implements
		View.OnClickListener {

	private ProgressDialog progressDialog;
	private int page = 1;
	/**
	 * Filled by loadCategories on the worker thread; its order is the row order, so showCategories
	 * checks row i for the i-th entry and onClick maps positions back through the adapter.
	 */
	public ArrayList<Category> categories = new ArrayList<Category>();
	ListView categoryList;
	Button saveButton;
	private JSONArray posts = null;
	JsonHttpClient httpClient = null;
	private String success = null;
	String selectedParam = "";
	CategoryAdapter categoryAdapter;
	SessionManager session;
	String userId;
	JSONObject saveResponse;
	JSONObject categoryIdsResponse;
	/**
	 * Created empty in onCreate and filled on the main thread from the saved-ids reply; it stays
	 * empty when nothing is saved or the reply cannot be read, and then every row is checked.
	 */
	List<Integer> selectedIds;

	private class CategoryLoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			loadCategories();
			page = page + 1; // increment page number
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(CategorySelectionActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		};

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On failure no list is built and no save handler is attached; onCreate is the only
			// place that starts this task, so nothing retries it.
			if (success == null || success.equalsIgnoreCase("0")) {
				page--;
			} else {
				showCategories(); // notify that we have added new data to list

			}
		}

	}

	private void loadCategories() {

		httpClient = new JsonHttpClient();

		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		JSONObject json = httpClient.makeHttpRequest(
				"https://service.example/webserviceAndroid/BrowseByCategory",
				"POST", params);
		// A reply without a readable success field counts as "0", so the page is asked again.
		success = "0";
		try {

			// Because success is read first, a reply that lacks the posts array keeps its success
			// value, and the list is still built, with no rows.
			success = json.getString("success");
			posts = json.getJSONArray("posts");
			Log.i("mComments", posts.toString());
			for (int i = 0; i < posts.length(); i++) {
				JSONObject c = posts.getJSONObject(i);
				String category_id = c.getString("category_id");
				String category_name = c.getString("category_name");
				categories.add(new Category(Integer.parseInt(category_id),
						category_name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showCategories() {
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter(
					CategorySelectionActivity.this,
					android.R.layout.simple_list_item_multiple_choice,
					categories);
			categoryList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			categoryList.setAdapter(categoryAdapter);
			// i follows each category's row. With ids 1 to 6 and saved ids [2, 5], rows 1 and 4
			// are checked, while an empty selectedIds checks all six rows.
			int i = 0;
			for (Category cat : categories) {
				if (selectedIds.contains(cat.getId())) {
					Log.i("cat.getId()", cat.getId() + "");
					Log.i("catListids", selectedIds.toString());
					categoryList.setItemChecked(i, true);
				} else {
					// with no saved selection every category is checked
					if (selectedIds.size() == 0) {
						categoryList.setItemChecked(i, true);
					}
				}
				i++;
			}
			categoryAdapter.notifyDataSetChanged();
			// The activity registers as the button's listener only once the list exists.
			saveButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The array can hold positions that were checked and then unchecked, with false values, so
		// each value is tested and not just the keys.
		SparseBooleanArray checked = categoryList.getCheckedItemPositions();
		ArrayList<Category> selectedItems = new ArrayList<Category>();
		for (int i = 0; i < checked.size(); i++) {
			int position = checked.keyAt(i);
			Log.i("position", position + "");
			if (checked.valueAt(i)) {
				selectedItems.add(categoryAdapter.getItem(position));
				Log.i("cat name before", categoryAdapter.getItem(position).getName());
			}
		}

		selectedParam = "";
		Category[] outputArray = new Category[selectedItems.size()];
		for (int i = 0; i < selectedItems.size(); i++) {
			outputArray[i] = selectedItems.get(i);
			Category cat = outputArray[i];
			// Each id is followed by the separator, so ids 3 and 7 give "3%!$@^7%!$@^" with a
			// trailing separator; with no checked rows the string stays empty.
			selectedParam += cat.getId() + "%!$@^";

			Log.i("cat name", cat.getName());
		}
		Log.i("selCats", selectedParam);

		if ("".equals(selectedParam)) {
			Toast.makeText(CategorySelectionActivity.this,
					"Plesae select your favourite Categories",
					Toast.LENGTH_LONG).show();
		} else {
			httpClient = new JsonHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user_id", userId));
			params.add(new BasicNameValuePair("categoryoptions", selectedParam));

			// The toast shows whatever the response is. The save request runs off the UI
			// thread.
			Toast.makeText(CategorySelectionActivity.this,
					"Categories Saved for Personalising Posts.",
					Toast.LENGTH_LONG).show();
			// The request runs on a new thread. Its reply is read on the main thread 100 ms after
			// it arrives, and only its message field is logged. Any failure, such as a null reply,
			// is caught and printed.
			new Thread(new Runnable() { public void run() {
			saveResponse = httpClient
					.makeHttpRequest("https://service.example/webserviceAndroid/savecategories",
							"POST", params);

			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {

					try {
						String message = saveResponse.getString("message");
						Log.i("msg", message);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, 100);
			}}).start();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_selection);
		ActionBar actionBar = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(
				Color.parseColor("#EE5521"));

		actionBar.setBackgroundDrawable(colorDrawable);

		String title = getString(R.string.app_name);
		actionBar.setTitle(Html.fromHtml("<font color=\"" + "#FFFFFF" + "\">"
				+ title + "</font>"));

		categoryList = (ListView) findViewById(R.id.list);
		saveButton = (Button) findViewById(R.id.testbutton);
		session = new SessionManager(this);
		session.checkLogin();
		HashMap<String, String> user = session.getUserDetails();
		// userId comes from the session's userid entry and is sent with both the saved-ids request
		// and the save request.
		userId = user.get("userid");
		getActionBar().setHomeButtonEnabled(true);
		// Created before the worker starts, so the parse job always has a list to add to.
		selectedIds = new ArrayList<Integer>();

		httpClient = new JsonHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userId));
		// The saved ids are fetched off the UI thread. The parsing is posted to the main thread's
		// queue ahead of the category task's start, so selectedIds is filled before
		// showCategories reads it.
		new Thread(new Runnable() { public void run() {
		categoryIdsResponse = httpClient
				.makeHttpRequest("https://service.example/webserviceAndroid/getcategoryids",
						"POST", params);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					JSONArray savedIds = categoryIdsResponse.getJSONArray("posts");
					Log.i("mComments", savedIds.toString());

					// collect the categories the user selected before
					for (int i = 0; i < savedIds.length(); i++) {
						JSONObject c = savedIds.getJSONObject(i);
						String category_id = c.getString("category_id");
						Log.i("category_id", category_id);
						// Blank ids are skipped instead of parsed, so a reply holding only blank
						// entries leaves selectedIds empty and all rows checked.
						if (category_id.equals("")) {
							continue;
						} else {
							selectedIds.add(Integer.parseInt(category_id));
						}
					}
				} catch (Exception e) {
					// A null reply or a missing posts array ends parsing here. The category load
					// still starts, because it is posted as a separate job.
					e.printStackTrace();
				}
			}
		}, 0);
		handler.post(new Runnable() { public void run() {
		if (!isDestroyed()) new CategoryLoadTask().execute(); // not for a screen already left
		}});
		}}).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.infomessage:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					CategorySelectionActivity.this)
					.setTitle("Category Selection Info")
					.setMessage(
							"You can select your Favourite Categories for personalising your Public Posts. Check those Categories only which you want to see in your Public Posts and uncheck others. By default all categories are checked.")
					.setIcon(R.drawable.info);

			// The message view is looked up after show, once the dialog's views exist, to set its
			// text to 14 sp.
			AlertDialog alert = alertDialogBuilder.show();
			TextView textView = (TextView) alert
					.findViewById(android.R.id.message);
			textView.setTextSize(14);

			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
