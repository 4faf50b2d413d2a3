/*
 * Shows a swipeable gallery of the images named in the "pics" string-list extra. It opens at the
 * index given in the "position" extra.
 */
package com.maven.mavenflip.util;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.PhotoAdapter;

import java.util.ArrayList;

public class PhotosActivity extends MavenFlipBaseActivity  {
    private ArrayList<String> pics;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        viewBackground = findViewById(R.id.linearLayout);
        viewPager = (ViewPager) findViewById(R.id.pagerGal);
        // The launching intent must carry extras, or the lookups fail. A missing "position" gives
        // 0, which is the first picture.
        Bundle b = getIntent().getExtras();
        pics = b.getStringArrayList("pics");
        int pos = b.getInt("position");
        viewPager.setAdapter(new PhotoAdapter(getApplicationContext(), pics));
        viewPager.setCurrentItem(pos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
}
