/*
 * Shows the publications of one category in a grid, with the category image as a header and the
 * category title as the screen title. The category id comes from the "id_cat" intent extra and is
 * used to read both the category and its publications from the read-only repository. Tapping a
 * cell passes that publication's code to openpublish. The options menu hides login, logout,
 * language and contact items according to App flags, and onPrepareOptionsMenu switches between
 * login and logout from App.isLogin each time the menu is shown.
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
import android.widget.ImageView;

import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;

public class CategoryActivity extends MavenFlipBaseActivity {
	private Repository datasource;
	private GridView gridView;
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);

		viewBackground = findViewById(R.id.linearLayout);
		// getExtras() must not be null here; if "id_cat" is missing, getInt returns 0, and that id
		// is then looked up.
		int id_category = getIntent().getExtras().getInt("id_cat");

		datasource = App.getDatasourcereadonly();

		Category category = datasource.getCategory(id_category);
		ArrayList<Publish> publishs = datasource.getAllPublishByCategory(id_category);

		gridView = (GridView) findViewById(R.id.gridview1);
		gridView.setAdapter(new PublishAdapter(this, publishs));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg)
			{
				// The cast assumes the adapter's getItem returns the Publish at that position, in
				// the same order as the publishs list.
				openpublish(((Publish)adapter.getItemAtPosition(position)).getCd());
			}
		});

		ImageView mImageView=(ImageView) findViewById(R.id.imageView);

		// fit() waits until the ImageView has been measured and sizes the image to it; centerCrop
		// then fills the view and crops whatever extends past its edges.
		Picasso.with(this).load(category.getImage()).fit().centerCrop().into(mImageView);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(category.getTitle());
	}

	protected void onFinishPublish(Bundle savedInstanceState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publish, menu);
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setSearchableInfo( searchManager.getSearchableInfo(getComponentName()));

		// With login off for the whole app, both items stay hidden, because onPrepareOptionsMenu
		// checks the same flag and leaves them alone.
		if (!App.loginOn) {
			menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
		}

		if (!App.languageOn) {
			menu.findItem(R.id.menu_language).setVisible(false);
		}

		// The contact item is shown only when App.contactUrl is non-null and non-empty, since that
		// is the page ContactActivity loads.
		if (App.contactUrl != null && !App.contactUrl.isEmpty()) {
			menu.findItem(R.id.action_contact).setVisible(true);
		} else {
			menu.findItem(R.id.action_contact).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// This runs before every display of the menu, so the pair follows the current App.isLogin,
		// and exactly one of login or logout is visible.
		if (App.loginOn) {
			MenuItem login = menu.findItem(R.id.menuLogin);
			MenuItem logout = menu.findItem(R.id.menuLogout);

			if(App.isLogin) {
				logout.setVisible(true);
				login.setVisible(false);
			} else {
				logout.setVisible(false);
				login.setVisible(true);
			}
		}

		return true;
	}
	
	@Override
	public void saveLanguage(String language) {
		// LanguageDialog calls this after it has set the locale. The raw locale tag is stored
		// under "LANGUAGE", and then the activity is restarted through the base class.
		datasource.setConfig("LANGUAGE", language);
		restartActivity();
	}

}
