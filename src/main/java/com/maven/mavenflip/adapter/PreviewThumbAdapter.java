/*
 * Shows preview thumbnails, one per URL string, each loaded into a recycled cell by Picasso.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PreviewThumbAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<String> urls;
    private ViewPager control;

    public PreviewThumbAdapter(Context context, ArrayList<String> urls) {
        ctx = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String url = urls.get(position);

        // A null convertView means no cell can be reused; a reused cell just gets the new image
        // request below.
        if (convertView == null) {                     // inflate new view
            LayoutInflater inflater = LayoutInflater.from(ctx);
            convertView = inflater.inflate(R.layout.view_thumb_preview, parent, false);
        }

        ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
        Picasso.with(ctx).load(url).into(mImageView);

        return convertView;
    }


}
