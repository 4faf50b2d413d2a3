/*
 * Lists the table of contents of one issue, whose id arrives as the "id" extra, and returns the
 * chosen entry to the caller. A tap sends that row's item id back as "numberPage" with RESULT_OK
 * and closes the screen. It also sends a Google Analytics click event when the client tracker is
 * available. The caller must start this screen for a result to receive the choice.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.adapter.IndexAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class IndexActivity extends MavenFlipBaseActivity {
	private ListView listView;
	private ArrayList<Index> indexes;
	private int id_issue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);

		viewBackground = findViewById(R.id.linearLayout);

		id_issue = getIntent().getExtras().getInt("id");

		Repository datasource = App.getDatasourcereadonly();

		indexes = datasource.getAllIndex(id_issue);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new IndexAdapter(IndexActivity.this, indexes));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// finish() inside setIndex only schedules the close, so the analytics block below
				// still runs for this tap.
				setIndex(listView.getAdapter().getItemId(position));

				Tracker t = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
				if (t != null) {
					// Any failure while building or sending the hit is caught and printed to
					// standard output, so analytics never blocks the selection.
					try {
						t.send(new HitBuilders.EventBuilder()
								.setCategory("Cliques " + getString(R.string.ga_costumer))
								.setAction("Selecionou índice")
								.setLabel(((Index)listView.getAdapter().getItem(position)).getTitle())
								.build());
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}
			}
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * pageId is put as a long extra, so the caller must read it with getLongExtra.
	 */
	public void setIndex(long pageId) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("numberPage", pageId);
		setResult(Activity.RESULT_OK, resultIntent);  
		finish();
	}
}
