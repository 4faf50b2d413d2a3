/*
 * Adapter for a list or grid widget that shows each Category's thumbnail, loaded with Picasso, and
 * its title. Recycled row views are reused when offered. getItem always returns null and getItemId
 * always returns 0, so callers must read the list by position themselves.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Category;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes to the caller's list appear only after the widget asks for
     * views again; this class never notifies.
     */
    private ArrayList<Category> categories;
    private Context ctx;


    public CategoryListAdapter(Context c, ArrayList<Category> categories) {
        ctx = c;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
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

        Category actual = categories.get(position);

        // Inflates only when no recycled view is offered; the child views are looked up again on
        // every call.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(ctx);
            convertView = layoutInflater.inflate(R.layout.view_category_list, parent, false);
        }

        ImageView mImageView;
        mImageView = (ImageView) convertView.findViewById(R.id.imageView);
        // Picasso loads the image asynchronously. Reusing the same ImageView replaces any earlier
        // request still pending for it, so a recycled row does not show the wrong image.
        Picasso.with(ctx).load(actual.getThumb()).into(mImageView);

        TextView categoryName = (TextView) convertView.findViewById(R.id.categoryName);
        categoryName.setText(actual.getTitle());

        return convertView;
    }

}
