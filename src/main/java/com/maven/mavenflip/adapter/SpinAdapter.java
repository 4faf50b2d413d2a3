package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.maven.mavenflip.model.Field;

/**
 * Spinner adapter of register form options: shows each Field's name, and its item id is the Field's id.
 */
public class SpinAdapter extends ArrayAdapter<Field> {

    public SpinAdapter(Context context, int textViewResourceId, Field[] values) {
        super(context, textViewResourceId, values);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(getItem(position).getName());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(getItem(position).getName());
        return label;
    }
}
