/*
 * Shows table-of-contents entries, each with a title parsed as HTML and its page number. The item
 * id is the entry's page id, so a click handler can read the target page straight from the id.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Index;

import java.util.ArrayList;

public class IndexAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Index> indexes;

    public IndexAdapter(Context c, ArrayList<Index> indexes) {
        this.ctx = c;
        this.indexes = indexes;
    }


    @Override
    public int getCount() {
        return this.indexes.size();
    }


    @Override
    public Object getItem(int position) {
        return this.indexes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // With the page id as the item id, the id argument of an item click is already the page to
        // open.
        return this.indexes.get(position).getPageId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Index actual = this.indexes.get(position);
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(ctx);
            convertView = li.inflate(R.layout.view_index, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(Html.fromHtml(actual.getTitle()));
        ((TextView) convertView.findViewById(R.id.numberPage)).setText(String.valueOf(actual.getNumberPage()));

        return convertView;
    }
}
