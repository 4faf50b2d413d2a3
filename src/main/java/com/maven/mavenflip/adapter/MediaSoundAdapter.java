/*
 * Lists Sound items one per row, and each row shows only a page label: the localized page word, a
 * space and the sound's page number.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Sound;

import java.util.ArrayList;

public class MediaSoundAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Sound> sounds;
    private String cd;
	private String ed;
    public MediaSoundAdapter(Context context, ArrayList<Sound> sounds, String cd, String ed) {
        ctx = context;
        this.sounds = sounds;
        this.cd = cd;
		this.ed = ed;
    }

    @Override
    public int getCount() {
        return sounds.size();
    }

    @Override
    public Object getItem(int position) {
        return sounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Sound actual = sounds.get(position);


        if(convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.view_media_sound, parent, false);
        }

        TextView descricao = (TextView) convertView.findViewById(R.id.title);
        // For example, page 3 gives the localized page word followed by " 3".
        descricao.setText(ctx.getResources().getText(R.string.page) +" "+actual.getNrPage());

        return convertView;
    }
}
