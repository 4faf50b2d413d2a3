/*
 * Searches the words of the issue held in App.actualIssue for the query of a search intent and
 * lists the matching items; clicking one hands it to the TouchImageViewSearch to show the match on
 * the page image. The selected position and query survive recreation, and after the list loads the
 * saved item is clicked again. A new search intent reruns the search in the same instance,
 * switching between the searching text, the no-results message and the list.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.maven.mavenflip.adapter.WordSearchListAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TouchImageViewSearch;

import java.util.ArrayList;

public class SearchableWordActivity  extends MavenFlipBaseActivity {

	private Repository datasource;
	private ListView listView;
	private TextView mTxtSearching;
	private String query;
	private TouchImageViewSearch imageView;
	/**
	 * Position of the last clicked result; 0 by default, so a fresh search selects the first
	 * result.
	 */
	private int selected;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        viewBackground = findViewById(R.id.linearLayout);
    	
    	listView = (ListView) findViewById(R.id.listView);
		mTxtSearching = (TextView) findViewById(R.id.txtSearching);
        imageView = (TouchImageViewSearch) findViewById(R.id.imageView);
        
        ArrayList<TextItemSearch> textItemSearches = new ArrayList<TextItemSearch>();
    	
    	// The searching text shows until the search below, run in line, picks either the list or
    	// the no-results message.
    	searching();
    	
    	datasource = App.getDatasourcereadonly();
    	
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // After recreation the saved position and query are restored, and the saved query then
        // takes precedence over the intent's extra.
        if(savedInstanceState != null){
			selected = savedInstanceState.getInt("selected");
			query = savedInstanceState.getString("query");
		}
			
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		if(query == null){
    			query = intent.getStringExtra(SearchManager.QUERY);
    		}

            textItemSearches = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
    	}


    	
    	// With no matches the adapter is never set, so the list count stays 0 and the auto-click
    	// below is skipped.
    	if (textItemSearches.size()>0){
    		listView.setAdapter(new WordSearchListAdapter(this, textItemSearches, query));
    		showresults();
    	}else{
    		zeroresults();
    	}
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> objListView, View v, int position, long arg3) {
				TextItemSearch itemSelected = ((TextItemSearch)objListView.getAdapter().getItem(position));
                imageView.setTextItemSearch(itemSelected);
                selected = position;
			}
    	});
    	
    	// Replays the saved selection: with 3 results and selected 2, the third item is clicked
    	// and drawn on the image; with selected 5 nothing is clicked.
    	if(listView.getCount() > selected){
    		listView.performItemClick(listView.getChildAt(selected), selected, listView.getAdapter().getItemId(selected));
    	}

    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    private void searching(){
    	listView.setVisibility(View.GONE);
		mTxtSearching.setVisibility(View.VISIBLE);
    	mTxtSearching.setText(getResources().getString(R.string.searching));
    }
    
    private void zeroresults(){
    	listView.setVisibility(View.GONE);
		mTxtSearching.setVisibility(View.VISIBLE);
    	mTxtSearching.setText(getResources().getString(R.string.emptypages));
    }
    
    private void showresults(){
    	listView.setVisibility(View.VISIBLE);
		mTxtSearching.setVisibility(View.GONE);
    }
    
    @Override
    protected void  onNewIntent(Intent intent) {

    	// Unlike onCreate, this keeps the old selected value and clicks no item.
    	ArrayList<TextItemSearch> textItemSearches = new ArrayList<TextItemSearch>();
    	searching();
    	
    	// Non-search intents show the no-results message.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            textItemSearches = datasource.searchWordInIssue(query, App.actualIssue.getDbId());
    	}

    	if (textItemSearches.size()>0){
    		listView.setAdapter(new WordSearchListAdapter(this, textItemSearches, query));
    		showresults();
    	}else{
    		zeroresults();
    	}
    }
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("selected", selected);
	    outState.putString("query", query);
	}

	public void onIssueFinish(ArrayList<Issue> issues) {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Unlike SearchableActivity, neither the search item nor the filter item is changed here.
		getMenuInflater().inflate(R.menu.publish, menu);

		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));

		if(!App.loginOn){
			menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
		}

		if(!App.languageOn){
			menu.findItem(R.id.menu_language).setVisible(false);
		}

		if(App.contactUrl!=null && !App.contactUrl.isEmpty()){
			menu.findItem(R.id.action_contact).setVisible(true);
		}else{
			menu.findItem(R.id.action_contact).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Toggles login and logout on each menu display only when login is enabled; otherwise both
		// stay hidden from onCreateOptionsMenu.
		if(App.loginOn) {

			MenuItem menuLogin = menu.findItem(R.id.menuLogin);
			MenuItem menuLogout = menu.findItem(R.id.menuLogout);

			if (App.isLogin) {
				menuLogout.setVisible(true);
				menuLogin.setVisible(false);
			} else {
				menuLogout.setVisible(false);
				menuLogin.setVisible(true);
			}
		}
		return true;
	}


}
