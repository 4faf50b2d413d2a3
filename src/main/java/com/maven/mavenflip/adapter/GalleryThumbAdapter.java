/*
 * Feeds a thumbnail strip for the gallery, one cell per picture. Each cell loads the same
 * <filesDir>/<cd>/<ed>/p/<dbId> file that the full-size pager uses. Items expose no object and no
 * id, so callers have to work from the position.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryThumbAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Pic> pics;
    private boolean landscape;
    private ViewPager control;
    private String cd;
    private String ed;


    public GalleryThumbAdapter(Context c, ArrayList<Pic> pics, ViewPager control, String cd, String ed) {
        this.ctx = c;
        this.pics = pics;
        this.control = control;
        this.cd = cd;
        this.ed = ed;
    }


    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        // With a null item and an id of 0 for every row, click handlers get only the position as a
        // way to tell pictures apart.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private boolean tap = false;


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pic actual = pics.get(position);
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(ctx);
            convertView = li.inflate(R.layout.view_thumb_gallery, parent, false);
        }

        // This is the same file the pager shows, scaled down into the cell by the ImageView.
        String path = this.ctx.getFilesDir() + "/" + cd + "/" + ed + "/p/" + actual.getDbId();
        File file = new File(path);

        ImageView mImageView = (ImageView) convertView.findViewById(R.id.imageView);
        // Binding skips the image if the inflated layout has no imageView.
        if (mImageView != null) {
            Picasso.with(ctx).load(file).into(mImageView);
        }
        return convertView;
    }

}
