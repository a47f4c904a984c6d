package com.pelderio.main;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.pelderio.fragment.FollowersFragment;
import com.pelderio.fragment.FollowingFragment;
import com.pelderio.fragment.MainPagerFragment2;
import com.pelderio.helper.SessionManager;

/**
 * The signed-in hub: a drawer of sections and the screens that open from it.
 */
public class MainActivity extends FragmentActivity {
	String[] titles = {"People", "Followers", "Following", "Log Out"};
	String[] subtitles = {"Newly joined and most followed", "People who follow you", "People you follow",
			"Sign out of this device"};
	int[] icons = {R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item,
			R.drawable.ic_drawer_item};
	// goto_fragment of the section shown, for SearchResultsActivity: "fragment1" feed, "fragment2" posts,
	// "peopleFragment" people
	String searchTab = "fragment1";
	DrawerLayout drawerLayout;
	ListView drawerList;
	SessionManager session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		session = new SessionManager(getApplicationContext());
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
	}

	void selectItem(int position) {
		String title = titles[position];
		if (title.equals("Log Out")) {
			session.logoutUser();
			Intent intent = new Intent(this, PublicHomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return;
		}
		if (title.equals("People")) {
			searchTab = "peopleFragment";
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainPagerFragment2()).commit();
		}
		if (title.equals("Followers")) {
			searchTab = "peopleFragment";
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FollowersFragment()).commit();
		}
		if (title.equals("Following")) {
			searchTab = "peopleFragment";
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FollowingFragment()).commit();
		}
		getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + title + "</font>"));
		drawerLayout.closeDrawer(drawerList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_search, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(Intent.ACTION_SEARCH);
				// named by string while SearchResultsActivity waits for HomeSearchActivity to build
				intent.setClassName(MainActivity.this, "com.pelderio.main.SearchResultsActivity");
				intent.putExtra(SearchManager.QUERY, query);
				intent.putExtra("goto_fragment", searchTab);
				startActivity(intent);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
