/*
 * Hosts the drawer that drives the signed-in app. onCreate checks the stored login, fills the
 * drawer from the parallel titles, subtitles and icons arrays, and selects Home on a fresh start.
 * selectItem then logs out, starts a separate screen, or swaps a fragment into content_frame and
 * records which search tab applies. The Posts section instead loads categories into the action
 * bar's list navigation, keeping their ids in postCategoryIds. A submitted search opens
 * SearchResultsActivity with the current searchTab.
 */
package com.pelderio.main;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.adapter.DrawerAdapter;
import app.adapter.LabelArrayAdapter;

import com.pelderio.fragment.BrowsePostActivity;
import com.pelderio.fragment.CategorySelectionActivity;
import com.pelderio.fragment.FollowersAutoActivity;
import com.pelderio.fragment.FollowersFragment;
import com.pelderio.fragment.FollowersFutureActivity;
import com.pelderio.fragment.FollowingFragment;
import com.pelderio.fragment.MainPagerFragment;
import com.pelderio.fragment.MessageFragment;
import com.pelderio.fragment.PeoplePagerFragment;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.LabelItem;
import com.pelderio.helper.SessionManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in hub: a drawer of sections and the screens that open from it.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * The three arrays are read by index together, so an entry added to one needs a matching entry
	 * at the same index in the others. selectItem matches sections by these exact titles.
	 */
	String[] titles = {"Home", "People", "Followers", "Following", "Messages", "Compose Message", "Future Message",
			"Future E-mail", "Future SMS", "Posts", "Categories", "Language", "Change username", "Change password",
			"Log Out"};
	String[] subtitles = {"Shoots from everyone and from those you follow", "Newly joined and most followed",
			"People who follow you", "People you follow", "Your conversations",
			"Send a follower a message now", "Schedule a message to a follower", "Schedule an e-mail to a contact",
			"Schedule an SMS to a contact", "Browse the posts of a category", "Choose your favourite categories",
			"Choose the language of your posts", "Pick a new username", "Change your password",
			"Sign out of this device"};
	int[] icons = {R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item,
			R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item,
			R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item,
			R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item,
			R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item};
	// goto_fragment of the section shown, for SearchResultsActivity: "fragment1" feed, "fragment2" posts,
	// "peopleFragment" people
	String searchTab = "fragment1";
	DrawerLayout drawerLayout;
	ListView drawerList;
	SessionManager session;
	/** The category ids of the posts spinner, after its first "Choose a category" entry. */
	ArrayList<String> postCategoryIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The action bar must exist here; both calls dereference getActionBar without a check.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		session = new SessionManager(getApplicationContext());
		// checkLogin starts Login without finishing this activity, so the setup below still runs.
		session.checkLogin();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new DrawerAdapter(this, titles, subtitles, icons));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// On a restore the fragment manager brings back the shown fragment, so Home is added only
		// on a first launch.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	void selectItem(int position) {
		// position indexes titles, so it must be below titles.length.
		String title = titles[position];
		if (title.equals("Log Out")) {
			session.logoutUser();
			Intent intent = new Intent(this, PublicHomeActivity.class);
			// Clearing the task means Back cannot return to signed-in screens after logging out.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		// Entries that open a separate screen set this; the others fall through to the section
		// handling below.
		Intent screen = null;
		if (title.equals("Compose Message")) {
			screen = new Intent(this, FollowersAutoActivity.class);
		} else if (title.equals("Future Message")) {
			screen = new Intent(this, FollowersFutureActivity.class);
		} else if (title.equals("Future E-mail")) {
			screen = new Intent(this, FutureEmail.class);
		} else if (title.equals("Future SMS")) {
			screen = new Intent(this, FutureSMS.class);
		} else if (title.equals("Categories")) {
			screen = new Intent(this, CategorySelectionActivity.class);
		} else if (title.equals("Language")) {
			// LanguageSettings needs the screen it was opened from
			screen = new Intent(this, LanguageSettings.class).putExtra("Activity", "MainActivity");
		} else if (title.equals("Change username")) {
			screen = new Intent(this, UpdateUsernameActivity.class);
		} else if (title.equals("Change password")) {
			screen = new Intent(this, ResetPasswordActivity.class);
		}
		if (screen != null) {
			// The current section, title and searchTab are kept; only the drawer closes.
			startActivity(screen);
			drawerLayout.closeDrawer(drawerList);
			return;
		}
		// A section leaves the posts spinner; the Posts section shows it again once its
		// categories have loaded.
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Reset first, so a section that does not set its own tab searches the feed; Home and
		// Messages keep "fragment1".
		searchTab = "fragment1";
		if (title.equals("Home")) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainPagerFragment()).commit();
		} else if (title.equals("Posts")) {
			searchTab = "fragment2";
			// Posts leaves the current fragment in place; only the spinner changes once the task
			// finishes.
			new PostCategoriesTask().execute();
		} else if (title.equals("Messages")) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MessageFragment()).commit();
		} else if (title.equals("People")) {
			searchTab = "peopleFragment";
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new PeoplePagerFragment()).commit();
		} else if (title.equals("Followers")) {
			searchTab = "peopleFragment";
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FollowersFragment()).commit();
		} else if (title.equals("Following")) {
			searchTab = "peopleFragment";
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FollowingFragment()).commit();
		}
		// The title is wrapped in an HTML font tag so it is drawn white.
		getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + title + "</font>"));
		drawerLayout.closeDrawer(drawerList);
	}

	/** Loads the categories into the action bar's spinner; choosing one lists its posts. */
	class PostCategoriesTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// No parameters are sent; the reply's posts array supplies the category names and ids.
			return new JsonHttpClient().makeHttpRequest(
					"https://service.example/webserviceAndroid/BrowseByCategory", "POST",
					new ArrayList<NameValuePair>());
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// The placeholder at position 0 has no id, which is why postCategoryIds sits one index
			// below the spinner positions.
			ArrayList<LabelItem> labels = new ArrayList<LabelItem>();
			labels.add(new LabelItem("Choose a category"));
			// Cleared before refilling, so repeated visits to Posts do not stack ids behind old
			// ones.
			postCategoryIds.clear();
			try {
				// After a failed request the object is empty, so getJSONArray throws and the
				// spinner gets only the placeholder.
				JSONArray posts = json.getJSONArray("posts");
				for (int i = 0; i < posts.length(); i++) {
					// Each label and its id come from the same object in one pass, keeping the two
					// lists in step.
					labels.add(new LabelItem(posts.getJSONObject(i).getString("category_name")));
					postCategoryIds.add(posts.getJSONObject(i).getString("category_id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// onPostExecute runs on the UI thread, so the action bar can be changed here.
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getActionBar().setListNavigationCallbacks(new LabelArrayAdapter(MainActivity.this,
					android.R.layout.simple_spinner_item, labels), new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int position, long id) {
					// Example: picking the third entry, position 2, opens the category whose id is
					// postCategoryIds.get(1). Position 0, the placeholder, does nothing.
					if (position > 0) {
						Intent browse = new Intent(MainActivity.this, BrowsePostActivity.class);
						browse.putExtra("category_id", postCategoryIds.get(position - 1));
						startActivity(browse);
						// back on the first entry, so that the same category can be chosen again
						getActionBar().setSelectedNavigationItem(0);
					}
					return true;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_search, menu);
		// The search item's action view must be a SearchView, as the cast requires.
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, query);
				// searchTab follows the section last shown, so SearchResultsActivity opens on the
				// matching tab.
				intent.putExtra("goto_fragment", searchTab);
				startActivity(intent);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default handling; a search starts only on
				// submit.
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer, because onCreate made it visible with
		// setDisplayHomeAsUpEnabled.
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
