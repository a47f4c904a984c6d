package com.pelderio.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.adapter.DrawerAdapter;

import com.pelderio.fragment.FollowersAutoActivity;
import com.pelderio.fragment.FollowersFutureActivity;
import com.pelderio.fragment.MessageFragment;

import com.pelderio.helper.SessionManager;

/**
 * The signed-in hub: a drawer of sections and the screens that open from it.
 */
public class MainActivity extends FragmentActivity {
	String[] titles = {"Messages", "Compose Message", "Future Message", "Future E-mail", "Future SMS", "Log Out"};
	String[] subtitles = {"Your conversations", "Send a follower a message now", "Schedule a message to a follower",
			"Schedule an e-mail to a contact", "Schedule an SMS to a contact", "Sign out of this device"};
	int[] icons = {R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item,
			R.drawable.ic_drawer_item, R.drawable.ic_drawer_item, R.drawable.ic_drawer_item};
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
		if (title.equals("Messages")) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MessageFragment()).commit();
		} else if (title.equals("Compose Message")) {
			startActivity(new Intent(this, FollowersAutoActivity.class));
		} else if (title.equals("Future Message")) {
			startActivity(new Intent(this, FollowersFutureActivity.class));
		} else if (title.equals("Future E-mail")) {
			startActivity(new Intent(this, FutureEmail.class));
		} else if (title.equals("Future SMS")) {
			startActivity(new Intent(this, FutureSMS.class));
		}
		getActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + title + "</font>"));
		drawerLayout.closeDrawer(drawerList);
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
