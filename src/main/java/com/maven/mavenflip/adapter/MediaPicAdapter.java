/*
 * Shows one row per Pic, with its gallery title, its own title, a page label and a thumbnail that
 * Picasso loads from a local file. The file path joins the app's files directory, the cd and ed
 * strings given to the constructor, a "p" folder and the picture's database id.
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
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MediaPicAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Pic> pics;
    private String cd;

	private String ed;
    public MediaPicAdapter(Context context, ArrayList<Pic> pics, String cd, String ed) {
        ctx = context;
        this.pics = pics;
        this.cd = cd;
		this.ed = ed;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Pic actual = pics.get(position);


        if(convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.view_media_pic, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.titleGallery);
        title.setText(actual.getGalleryTitle());

        TextView descricao = (TextView) convertView.findViewById(R.id.title);
        descricao.setText(actual.getTitle());

        TextView page = (TextView) convertView.findViewById(R.id.page);
        // The localized page word, a space and the number; page 7 gives that word followed by "
        // 7".
        page.setText(ctx.getResources().getText(R.string.page) +" "+actual.getNrPage());

		// For example, cd "a", ed "b" and id 5 give the files directory followed by "/a/b/p/5".
		String path = ctx.getFilesDir() + "/"+ this.cd+"/"+this.ed+"/p/"+actual.getDbId();
		File file = new File(path);
		ImageView mImageView=(ImageView) convertView.findViewById(R.id.thumbnail);
		Picasso.with(ctx).load(file).into(mImageView);

        return convertView;
    }
}
