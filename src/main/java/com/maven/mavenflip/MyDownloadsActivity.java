/*
 * Shows the user's downloaded issues, favorite issues, favorite pages and post-its in horizontal
 * strips, each replaced by an empty-state text when it has no items. The "content" intent extra
 * selects the downloads area, the favorites area, or both. While any downloaded issue has status
 * 10 or 20, a Timer fires every 3 seconds, after a 2-second delay, and posts a refresh of the
 * downloads adapter to the UI thread. onResume and updateLogin rebuild the favorite and post-it
 * strips and the subscriber area from the read-only repository. A context menu deletes an issue,
 * and the options menu shows login, logout and language items according to the App flags.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.FavPagesAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.adapter.PostItAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyDownloadsActivity extends MavenFlipBaseActivity {
	private HorizontalListView gridMyDownloads;
	private HorizontalListView gridFavorities;
	private HorizontalListView gridFavoritiesPages;
	private HorizontalListView gridPostits;
	/**
	 * The refresh timer. startUpdate creates it only while it is null, and onDestroy cancels it.
	 */
	private Timer autoupdate;
	/**
	 * Built in onCreateContextMenu and used when the selected menu item carries no menu info of
	 * its own.
	 */
	private AdapterView.AdapterContextMenuInfo contextMenuInfo;
	private Repository datasource;
	/**
	 * Set once startUpdate has created the timer. onResume then calls startUpdate again, which
	 * does nothing while the timer is set.
	 */
	private boolean indownload;
	private boolean downloadPage = false;
	private boolean favoritePage = false;

	private TextView textMyDownloads;
    private TextView textFavorities;
    private TextView textFavoritiesPages;
    private TextView textPostits;

	protected void onFinishPublish(Bundle savedInstanceState) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_download);
		viewBackground = findViewById(R.id.linearLayout);
		String content = super.getIntent().getStringExtra("content");
		// "downloads" shows only the downloads area and "favorites" shows only the favorites area.
		// Any other value, or none, leaves both flags false, and the two visibility blocks below
		// then show both areas.
		downloadPage = "downloads".equals(content);
		favoritePage = "favorites".equals(content);
		if (favoritePage) {
			super.setTitle(getResources().getString(R.string.my_favorites));
		}

		datasource = App.getDatasourcereadonly();
		ArrayList<Issue> issues = datasource.getAllIssueDownloads();
		ArrayList<Issue> favIssues = datasource.getAllFavIssues();
		ArrayList<Issue> favPages = datasource.getAllFavPage();
		ArrayList<Issue> myPostIts = datasource.getAllPostIts();
		for (Issue t : issues) {
			// The first downloaded issue with status 10 or 20 starts the refresh timer, and the
			// loop stops there.
			if (t.getDownloadStatus() == 10 || t.getDownloadStatus() == 20) {
				this.startUpdate();
				break;
			}
		}

		gridMyDownloads = (HorizontalListView) findViewById(R.id.gridMyDownloads);
		gridFavorities = (HorizontalListView) findViewById(R.id.gridFavorities);
		gridFavoritiesPages = (HorizontalListView) findViewById(R.id.gridFavoritiesPages);
		gridPostits = (HorizontalListView) findViewById(R.id.gridPostits);
		textMyDownloads  = (TextView) findViewById(R.id.textMyDownloads);
		textFavorities   = (TextView) findViewById(R.id.textFavorities);
		textFavoritiesPages = (TextView) findViewById(R.id.textPageFavority);
		textPostits      = (TextView) findViewById(R.id.textPostits);

		gridMyDownloads.setAdapter(new IssueAdapter(MyDownloadsActivity.this, issues));
		// An empty strip is hidden and its empty-state text is shown instead; the same pattern
		// repeats for each strip below.
		if (gridMyDownloads.getAdapter().getCount() == 0) {
            gridMyDownloads.setVisibility(View.GONE);
            textMyDownloads.setVisibility(View.VISIBLE);
		}
		gridFavorities.setAdapter(new IssueAdapter(MyDownloadsActivity.this, favIssues));
		gridFavoritiesPages.setAdapter(new FavPagesAdapter(MyDownloadsActivity.this, favPages));
		// The "postit" string resource acts as a feature switch, compared ignoring case. When it
		// is off, the whole post-it area is hidden.
		if (getResources().getString(R.string.postit).equalsIgnoreCase("true")) {
			// parte dos Post It's
			gridPostits.setAdapter(new PostItAdapter(MyDownloadsActivity.this, myPostIts));
			if (gridPostits.getAdapter().getCount() == 0) {
	            gridPostits.setVisibility(View.GONE);
	            textPostits.setVisibility(View.VISIBLE);
			}
		} else {
			gridPostits.setVisibility(View.GONE);
			LinearLayout linearpostitfave = (LinearLayout) findViewById(R.id.areaPostIt);
			linearpostitfave.setVisibility(View.GONE);
		}
		if (gridFavorities.getAdapter().getCount() == 0) {
			gridFavorities.setVisibility(View.GONE);
			textFavorities.setVisibility(View.VISIBLE);
		}
		if(gridFavoritiesPages.getAdapter().getCount() == 0){
			gridFavoritiesPages.setVisibility(View.GONE);
			textFavoritiesPages.setVisibility(View.VISIBLE);
		}
		if(downloadPage)
        {
            // With content "downloads", the favorites area is hidden here, and the next block
            // keeps the downloads area visible because favoritePage is false.
            findViewById(R.id.my_favorite_area).setVisibility(View.GONE);
            findViewById(R.id.my_dowloads_area).setVisibility(View.VISIBLE);

        }
        else
            findViewById(R.id.my_favorite_area).setVisibility(View.VISIBLE);

        if (favoritePage) {
            findViewById(R.id.my_favorite_area).setVisibility(View.VISIBLE);
            findViewById(R.id.my_dowloads_area).setVisibility(View.GONE);
        }
        else
            findViewById(R.id.my_dowloads_area).setVisibility(View.VISIBLE);

		// The subscriber area stays only when the login feature is on and the user is not logged
		// in.
		if (App.isLogin || !App.loginOn) {
			findViewById(R.id.AreaAssinante).setVisibility(View.GONE);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Rebuilds the favorite and post-it adapters from the repository, each shown or replaced by its
	 * empty text as it has items. The downloads strip is refreshed by its own adapter.
	 */
	public void updateAllGrids() {
		ArrayList<Issue> favIssues = datasource.getAllFavIssues();
        ArrayList<Issue> favPages = datasource.getAllFavPage();
		ArrayList<Issue> myPostIts = datasource.getAllPostIts();
        gridFavorities.setAdapter(new IssueAdapter(MyDownloadsActivity.this, favIssues));
        gridFavorities.invalidate();
        // Visibility is set both ways here, not only hidden as in onCreate, so a strip reappears
        // once it gains items.
        gridFavorities.setVisibility(favIssues.isEmpty() ? View.GONE : View.VISIBLE);
        textFavorities.setVisibility(favIssues.isEmpty() ? View.VISIBLE : View.GONE);

        // When the feature is off, the post-it strip keeps the hidden state set in onCreate.
        if (getResources().getString(R.string.postit).equalsIgnoreCase("true")) {
            gridPostits.setAdapter(new PostItAdapter(MyDownloadsActivity.this, myPostIts));
            gridPostits.setVisibility(myPostIts.isEmpty() ? View.GONE : View.VISIBLE);
            textPostits.setVisibility(myPostIts.isEmpty() ? View.VISIBLE : View.GONE);
        }
        gridFavoritiesPages.setAdapter(new FavPagesAdapter(MyDownloadsActivity.this, favPages));
        gridFavoritiesPages.invalidate();
        gridFavoritiesPages.setVisibility(favPages.isEmpty() ? View.GONE : View.VISIBLE);
        textFavoritiesPages.setVisibility(favPages.isEmpty() ? View.VISIBLE : View.GONE);

		// Same rule as in onCreate, but applied both ways, so logging in or out toggles the area.
		if (!App.isLogin && App.loginOn) {
		    findViewById(R.id.AreaAssinante).setVisibility(View.VISIBLE);
		}
        else
            findViewById(R.id.AreaAssinante).setVisibility(View.GONE);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context, menu);
		// A fresh info is built with position and id 0, because only targetView is read later. It
		// is stored so onContextItemSelected can fall back to it.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(v, 0, 0);
		info.targetView = v;
		contextMenuInfo = info;
		super.onCreateContextMenu(menu, v, info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info, when present, must be an AdapterContextMenuInfo for the cast to succeed.
		AdapterView.AdapterContextMenuInfo info = item.getMenuInfo() != null ? (AdapterView.AdapterContextMenuInfo) item.getMenuInfo() : contextMenuInfo;
		boolean returnvalue = false;
		switch (item.getItemId()) {
		case R.id.delete:
			// The target view's tag must hold the issue id as an Integer. A null tag skips the
			// delete, but the downloads strip is still refreshed.
			if (((Integer) info.targetView.getTag()) != null) {
				App.deleteIssue(((Integer) info.targetView.getTag()));
			}
			datasource.getAllIssueDownloads();
			((IssueAdapter) gridMyDownloads.getAdapter()).updateAllIssues();
			returnvalue = true;
			break;
		default:
			returnvalue = super.onContextItemSelected(item);
		}
		return returnvalue;

	}

	public void onIssueFinish(ArrayList<Issue> issues) {
		// Replaces the downloads adapter and starts a new timer directly, without the null guard
		// in startUpdate and without setting indownload.
		gridMyDownloads.setAdapter(new IssueAdapter(MyDownloadsActivity.this, issues));
		autoupdate = new Timer();
		autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
	}

	/**
	 * Runs on the Timer's thread and posts the adapter refresh to the UI thread, since views may
	 * only be touched there.
	 */
	class UpdateTimeTask extends TimerTask {
		public void run() {
			MyDownloadsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((IssueAdapter) gridMyDownloads.getAdapter()).updateIssues();
				}
			});
		}
	}

	public void onThumbFinishDownload() {

	}

	@Override
	public void openViewIssue(int id_issue) {
		Issue temp = datasource.getIssue(id_issue);
		ArrayList<Page> pages = datasource.getAllPage(temp.getDbId(), false);
		// An issue with no stored pages is queued for download instead of opened.
		if (pages.isEmpty()) {
			App.getDownloaderController().addIssueforDownload(temp.getDbId());
		} else {
			// The cast to float avoids integer division; for example, 3 of 10 pages gives 0.3,
			// which opens the issue, while 2 of 10 gives 0.2, which does not. With a maximum of 0,
			// the ratio is Infinity when some pages exist and opens the issue, or NaN when none
			// exist and does not. Status 30 opens the issue regardless of progress.
			if (temp.getDownloadStatus() == 30 || (((float) temp.getDownloadActual()) / temp.getDownloadMax()) > 0.2f) {
				this.openViewActivity(temp.getDbId(), temp.getDownloadStatus());
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mydownload, menu);
		// With the login feature off, both login and logout are hidden for the menu's lifetime.
		// Otherwise onPrepareOptionsMenu picks one each time the menu is shown.
		if (!App.loginOn) {
			MenuItem menulogin = menu.findItem(R.id.menuLogin);
			if (menulogin != null)
				menulogin.setVisible(false);

			menulogin = menu.findItem(R.id.menuLogout);
			if (menulogin != null)
				menulogin.setVisible(false);
		}
		if (!App.languageOn) {
			MenuItem itemLanguage = menu.findItem(R.id.menu_language);
			if (itemLanguage != null)
				itemLanguage.setVisible(false);
		}
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		if(App.loginOn){
			MenuItem itemlogin  = menu.findItem(R.id.menuLogin);
			MenuItem itemlogout = menu.findItem(R.id.menuLogout);
			if(App.isLogin){
				if(itemlogout != null)
					itemlogout.setVisible(true);
				if(itemlogin != null)
					itemlogin.setVisible(false);
			}
			else{
				if(itemlogout != null)
					itemlogout.setVisible(false);
				if(itemlogin != null)
					itemlogin.setVisible(true);
			}
		}
		return true;
	}
	@Override
	public void openLogin(View v) {
		this.openLogin();
	}

	private void startUpdate() {
		// The null check keeps a second timer from being scheduled; the first run comes after 2000
		// ms, and later runs every 3000 ms.
		if (autoupdate == null) {
			autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
			indownload = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The strips are rebuilt on every resume, so favorites or post-its changed on other
		// screens show up on return.
		updateAllGrids();
		if (indownload)
			startUpdate();
	}

	@Override
	protected void onDestroy() {
		if (autoupdate != null)
			autoupdate.cancel();
		super.onDestroy();
	}

	@Override
	public void updateLogin() {
		// updateAllGrids touches views, so it is posted to the UI thread in case this is called
		// from another thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateAllGrids();

			}
		});
	}

	public boolean isDownloadPage() {
		return downloadPage;
	}

	public boolean isFavoritePage() {
		return favoritePage;
	}
}
