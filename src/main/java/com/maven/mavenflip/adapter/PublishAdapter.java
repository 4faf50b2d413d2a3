/*
 * Backs a list or grid of publications. Each row shows a cover image that Picasso loads from a
 * location ImageFileName derives from the item's getCapa value, with the item's title below it.
 * Rows are reused through convertView, and only a newly inflated row gets its layout choice. The
 * list is shared by reference, and updatePublishs swaps it and asks the attached view to redraw.
 * Theme settings from MavenFlipApp can add an outline to each row.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PublishAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held as passed in, not copied, so changes made by the caller show up at the next redraw.
	 */
	private ArrayList<Publish> publishs;
	
	private ImageLoader carregadorImagem = new ImageLoader();
	public PublishAdapter(Context c, ArrayList<Publish> publishs ) {
		this.context = c;
		this.publishs = publishs;
	}

	@Override
	public int getCount() {
		return publishs.size();
	}

	@Override
	public Object getItem(int position) {
		return this.publishs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
 
		    // The resource is compared to "true" ignoring case, so "TRUE" also picks the big
		    // layout and any other value picks the normal one. A recycled row keeps whichever
		    // layout it was first inflated with.
		    if(context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_publish_big, parent, false);
                    }
                    else {
                       convertView = LayoutInflater.from(context).inflate(R.layout.view_publish, parent, false);
		    }
		}
		TextView tx = (TextView) convertView.findViewById(R.id.title);

		String url = ImageFileName.getFileNameMavenFlip( this.publishs.get(position).getCapa() );
		ImageFileName.getFileNameMavenFlip( this.publishs.get(position).getCd() );
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);

        Log.d("maven", "Publishadapter " + url);
		// Picasso replaces any pending load aimed at the same ImageView, so a recycled row ends up
		// with the cover for its current position.
		Picasso.with(this.context).load(url).into(mImageView);

		tx.setText(this.publishs.get(position).getTitulo());
        
        // Only rows hosted by NewsStandActivity are made fully transparent.
        if (this.context instanceof NewsStandActivity){
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        
                // View.setBackground needs API 16, hence the check above 15. The outline runs
                // after the transparent background above, so it replaces that background when both
                // apply.
                if (Build.VERSION.SDK_INT > 15) {
                	if(((MavenFlipApp)context.getApplicationContext()).mavenTheme!= null && ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorLineColor()){
                    	GradientDrawable drawable = new GradientDrawable();
                    	drawable.setShape(GradientDrawable.RECTANGLE);
                    	drawable.setStroke(1, ((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorLineColor()); // outline color for the shape
                    	drawable.setColor(Color.TRANSPARENT); // fill color for the shape
                    	convertView.setBackground(drawable);
                	}
                }
                  
		return convertView;
	}

	/**
	 * Rebinds the adapter to a new list, and notifyDataSetChanged makes the view call getCount and
	 * getView again.
	 */
	public void updatePublishs(ArrayList<Publish> publishs) {
		this.publishs = publishs;
		notifyDataSetChanged();
	}
}
