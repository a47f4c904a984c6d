/*
 * Routes a search request to the screen for the tab it came from. Both onCreate and onNewIntent
 * pass the intent to handleSearchIntent, which acts only on ACTION_SEARCH. It picks an activity
 * from the "goto_fragment" extra, passes the query on as "search_params" and finishes itself.
 */
package com.pelderio.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.pelderio.activity.search.HomeSearchActivity;
import com.pelderio.activity.search.PeopleSearchActivity;
import com.pelderio.activity.search.PostSearchActivity;

@TargetApi(11)
public class SearchResultsActivity extends Activity {
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        TextView txtQuery = (TextView) findViewById(R.id.txtQuery);
 
        // get the intent, verify the action and get the query
       Intent intent = getIntent();
       handleSearchIntent(intent);
    }
 
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls return this search, not the one that
        // created the activity.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent){
    	if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
           String query = intent.getStringExtra(SearchManager.QUERY);
           String currentTab = intent.getStringExtra("goto_fragment");
           Intent i = null;
           Log.i("currentTab",""+currentTab);
           Log.i("query",""+query);
           // A missing or unknown tab leaves i null, so nothing starts and this screen stays open.
           if ("fragment1".equals(currentTab)) {
        	   i =  new Intent(this,HomeSearchActivity.class);
           } else if ("fragment2".equals(currentTab)) {
        	   i = new Intent(this,PostSearchActivity.class);
           } else if ("peopleFragment".equals(currentTab)) {
        	   i = new Intent(this,PeopleSearchActivity.class);
           }
  
           if(i  != null){
           i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           Bundle searchBundle = new Bundle();
           searchBundle.putString("search_params", query);
           i.putExtras(searchBundle);
           // Finishing before starting keeps this screen off the back stack; the new activity
           // still starts.
           finish();
           startActivity(i);
           }
        }
    }
}
