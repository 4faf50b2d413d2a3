/*
 * Shows the pictures of one gallery in a ViewPager, with a horizontal strip of thumbnails. The
 * gallery id, the cd and ed strings and an optional pic_id arrive as intent extras, and the
 * pictures are read from the read-only repository. Tapping a thumbnail moves the pager to the same
 * position. A positive pic_id opens the pager on that picture. The thumbnail strip starts hidden
 * on narrow screens in landscape, and hideorshow toggles it.
 */
package com.maven.mavenflip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.GalleryAdapter;
import com.maven.mavenflip.adapter.GalleryThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class GalleryActivity  extends MavenFlipBaseActivity  {

	private ViewPager viewPager;
	private HorizontalListView horizontalListView;
	private String cd;
	private String ed;
	private int id_gallery;
	private int pic_id;
	private int deviceHeight;
	private int deviceWidth;
	private boolean landscape;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		viewBackground = findViewById(R.id.linearLayout);

		viewPager = (ViewPager) findViewById(R.id.pagerGal);
		horizontalListView = (HorizontalListView) findViewById(R.id.gridViewGal);

		Bundle b = getIntent().getExtras();
		
		id_gallery = b.getInt("id_gallery");
		cd=b.getString("cd");
		ed=b.getString("ed");
		try{
			// If the key is missing, getInt returns 0, which the pic_id > 0 check below treats as
			// "no picture to open".
			pic_id = b.getInt("pic_id");
		}catch (Exception e){
			pic_id=-1;
		}

		Repository datasource = App.getDatasourcereadonly();

		datasource.getGallery(id_gallery);
		ArrayList<Pic> Pics = datasource.getAllPic(id_gallery);
		
		// Both adapters get the same Pics list, so thumbnail i and pager page i show the same
		// picture.
		GalleryAdapter gAdap = new GalleryAdapter(this, Pics, cd, ed);
		viewPager.setAdapter(gAdap);

		setDisplayMetrics();

		int orientation = this.getResources().getConfiguration().orientation;
		Configuration config = this.getResources().getConfiguration();

		landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;

		// deviceWidth is the shorter screen side in dp, so the strip is hidden only in landscape
		// on screens whose short side is under 400dp, for example a 360x640dp phone.
		if(deviceWidth<400 && landscape){
			horizontalListView.setVisibility(View.GONE);
		}
		horizontalListView.setAdapter(new GalleryThumbAdapter(getApplicationContext(), Pics, viewPager, cd, ed));
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View item, int position,  long id) {
				Log.i("Click : ", " go to page" + position);
				viewPager.setCurrentItem(position);
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (pic_id > 0) {
			//adjust page pos if open by pic_id
			int pos = gAdap.getPicIdPosition(pic_id);
			// Position 0 is already the pager's starting page, so only later positions need
			// setCurrentItem.
			if (pos > 0 ) {
				viewPager.setCurrentItem(pos);
			}
		}
	}

	/**
	 * Divides pixels by density to get dp and stores the shorter side as deviceWidth and the
	 * longer one as deviceHeight, whatever the orientation. For example, 1920x1080 px at density
	 * 3.0 gives 640 and 360 dp, so deviceWidth is 360.
	 */
	private void setDisplayMetrics() {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int dh = (int) (metrics.heightPixels / metrics.density);
		int dw = (int) (metrics.widthPixels / metrics.density);

		if (dw < dh) {
			deviceWidth = dw;
			deviceHeight = dh;
		} else {
			deviceWidth = dh;
			deviceHeight = dw;
		}

		System.err.println("--------------> dh : " + deviceHeight + " | dw " + deviceWidth);
	}

	/**
	 * Flips the thumbnail strip between GONE and VISIBLE. It also brings back a strip that
	 * onCreate hid in narrow landscape.
	 */
	public void hideorshow() {
		if(horizontalListView.getVisibility() == View.GONE) {
			horizontalListView.setVisibility(View.VISIBLE);
		} else {
			horizontalListView.setVisibility(View.GONE);
		}
	}
}
