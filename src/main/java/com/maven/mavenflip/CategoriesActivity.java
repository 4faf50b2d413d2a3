/*
 * Shows the categories that have publications in a grid read from the app's read-only repository
 * and opens a category when a cell is tapped. The options menu offers search and shows or hides
 * the login, logout, language and contact items from flags on App. onPrepareOptionsMenu switches
 * between login and logout on each display. Choosing a language writes it to the LANGUAGE config
 * and restarts the activity.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.maven.mavenflip.adapter.CategoryListAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

/**
 * Tela com a grade de categorias.
 */
public class CategoriesActivity extends MavenFlipBaseActivity {

	
	private GridView gridView;
	/**
	 * The same list is given to the adapter, so grid positions index straight into it.
	 */
	ArrayList<Category> categories;
	private Repository datasource;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_categories);
		
		viewBackground = findViewById(R.id.linearLayout);
		
		datasource = App.getDatasourcereadonly();		
		categories = this.datasource.getAllCategoryWithPublish();
		
		
		gridView = (GridView) findViewById(R.id.gridview1);
		gridView.setAdapter(new CategoryListAdapter(this,categories));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		    				    	
		        // Position 0 opens the category id of the first list entry.
		        openCategory(categories.get(position).getCategoryId());
		    }
		});
		
		// Shows the up arrow in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);				
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void onFinishPublish(Bundle savedInstanceState) {
		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publish, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager =
		           (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		    MenuItem searchMenuItem = menu.findItem(R.id.search);
		    SearchView searchView =
		            (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		 searchView.setSearchableInfo(
		            searchManager.getSearchableInfo(getComponentName()));
		 
		 // With login disabled, both items stay hidden; onPrepareOptionsMenu then leaves them
		 // alone because it only acts when loginOn is true.
		 if (!App.loginOn)
		 {
			 MenuItem itemLogin = menu.findItem(R.id.menuLogin); 
			 itemLogin.setVisible(false);
			 MenuItem itemLogout = menu.findItem(R.id.menuLogout); 
			 itemLogout.setVisible(false);			
		 }
		 
		 if (!App.languageOn)
		 {
			 MenuItem itemLanguage = menu.findItem(R.id.menu_language); 
			 itemLanguage.setVisible(false);
		 }
		
				
				// The contact item is shown only for a non-null, non-empty contactUrl.
				if (App.contactUrl != null && !App.contactUrl.isEmpty()) 
				{				
					 MenuItem item3 = menu.findItem(R.id.action_contact);
					 item3.setVisible(true);					 
				} 
				else 
				{		
					MenuItem item3 = menu.findItem(R.id.action_contact);
					item3.setVisible(false);	
				}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so the items follow the current isLogin: logged in shows
		// logout, logged out shows login.
		if (App.loginOn)
		{
			MenuItem itemLogin = menu.findItem(R.id.menuLogin); 
			MenuItem itemLogout = menu.findItem(R.id.menuLogout);
			 if (App.isLogin)
			 {		  
				  itemLogout.setVisible(true);
				  itemLogin.setVisible(false);
				  
			 }
			 else
			 {		  
			  itemLogout.setVisible(false);
			  itemLogin.setVisible(true);
			
			 }
		}
		return true;		
	}	

	@Override
	public void saveLanguage(String lang)
	{
		// Stores the choice through the same datasource that supplied the categories, then calls
		// restartActivity().
		datasource.setConfig("LANGUAGE", lang);
		restartActivity();
	}
	
}
