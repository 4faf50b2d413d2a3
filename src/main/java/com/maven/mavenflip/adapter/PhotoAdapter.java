/*
 * Pages through a list of photo names in a ViewPager, inflating one layout per page and loading
 * its image with Picasso. Each name is turned into a loadable address by
 * ImageFileName.getFileNameMavenFlip with the "NORMAL" variant. The pager creates and destroys
 * pages on demand. The object handed back to it is the inflated root view itself, which
 * isViewFromObject and destroyItem cast to RelativeLayout, so the view_photo layout's root must be
 * a RelativeLayout.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.opengl.GLES10;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.maven.mavenflip.R;
import com.maven.mavenflip.util.ImageFileName;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoAdapter extends PagerAdapter {
    private ArrayList<String> pics;
    private Context ctx;
    private int maxTextureSize;
    private View mCurrentView;
    private String folderCd;
    private String folderEd;

    public PhotoAdapter(Context context, ArrayList<String> pics) {
        ctx = context;
        this.pics= pics;
        int[] maxTextureSize=new int[1];
        // Asks OpenGL for the largest texture side; the value is stored and logged.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        this.maxTextureSize = maxTextureSize[0];
        Log.i("MAX resolution:", " "+maxTextureSize[0]);
        this.folderCd = folderCd;
        this.folderEd = folderEd;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      // Records the page the pager currently marks as primary.
      mCurrentView = (View)object;
    }

    @Override
    public int getCount() {
        return  pics.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View convertView = LayoutInflater.from(ctx).inflate(R.layout.view_photo, container, false);
        String pic = ImageFileName.getFileNameMavenFlip(pics.get(position), "NORMAL");

        ImageView mImageView = (ImageView) convertView.findViewById(R.id.imageView);
        Picasso.with(ctx).load(pic).into(mImageView);

        ((ViewPager) container).addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
