/*
 * Supplies ViewPager pages that each show one picture at full size with its caption. The picture
 * is read from <filesDir>/<cd>/<ed>/p/<picture dbId>. A tap on a page toggles the action bar when
 * the host is a GalleryActivity. The constructor reads and logs the GL maximum texture size, and
 * setPrimaryItem records which page is currently shown.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {

    private Context ctx;
    private ArrayList<Pic> pics;
    private int maxTextureSize;
    private View mCurrentView;
    private String cd;
    private String ed;


    public GalleryAdapter(Context c, ArrayList<Pic> pics, String cd, String ed) {
        this.ctx = c;
        this.pics = pics;
        int[] maxSize = new int[1];
        // Reads GL_MAX_TEXTURE_SIZE into a one-element array and keeps the value in
        // maxTextureSize.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];
        Log.i("MAX resolution:", " " + maxSize[0]);
        this.cd = cd;
        this.ed = ed;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so an identity compare is
        // enough. The view_gallery root must be a LinearLayout for this cast to succeed.
        return view == (LinearLayout) o;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this with the page currently in front, and that page is kept in
        // mCurrentView.
        mCurrentView = (View) object;
    }


    @Override
    public int getCount() {
        return pics.size();
    }

    /**
     * Linear search that returns the first index whose dbId matches, or -1. For example, ids [7,
     * 9, 12] with idPic 9 give 1, and idPic 5 gives -1.
     */
    public int getPicIdPosition(int idPic) {
        int r = -1;
        for (int i = 0; pics.size() > i; i++) {
            if (pics.get(i).getDbId() == idPic) {
                r = i;
                break;
            }
        }
        return r;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View v = null;
        v = LayoutInflater.from(this.ctx).inflate(R.layout.view_gallery, container, false);
        Pic actual = pics.get(position);

        // For example, cd "A", ed "12" and picture 40 give <filesDir>/A/12/p/40.
        String path = this.ctx.getFilesDir() + "/" + cd + "/" + ed + "/p/" + actual.getDbId();

        File file = new File(path);
        ImageView mImageView = (ImageView) v.findViewById(R.id.imageView);
        Picasso.with(ctx).load(file).into(mImageView);
        ((TextView) v.findViewById(R.id.captionPicture)).setText(actual.getTitle());
        ((ViewPager) container).addView(v);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //close or open actionbar
                if (ctx instanceof GalleryActivity) {
                    ((GalleryActivity) ctx).hideorshow();
                }
            }
        });

        // The same view is added to the pager and then returned as the key that isViewFromObject
        // and destroyItem receive.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager) collection).removeView((LinearLayout) view);
    }

}
