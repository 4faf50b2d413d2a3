/*
 * Shows a strip of page thumbnails; tapping one sends the hosting ViewActivity to that page. Each
 * thumbnail's width is scaled from its layout height by the page's width-to-height ratio. The
 * image is loaded by Picasso from a file named after the page id plus "THUMB", in the issue's
 * folder under the app files directory. Zip and Html pages and ad virtual pages get zero width, so
 * they take no space in the strip. Even and odd positions get mirrored side margins, so
 * neighbouring thumbnails sit close together.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PagesThumbAdapter extends RecyclerView.Adapter<PagesThumbAdapter.ViewHolder> {

    private boolean tap;
    private ImageLoader carregadorImagem = new ImageLoader();
    private boolean mLandscape;

    private ArrayList<Page> mPages;
    private ViewPager mControl;
    private Context mContext;
    private final LayoutInflater mInflater;

    public PagesThumbAdapter(Context context, ArrayList<Page> pages, ViewPager control, boolean landscape) {
        mContext = context;
        mPages = pages;
        mControl = control;
        mLandscape = landscape;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getItemCount() {
        return mPages.size();
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View convertView = mInflater.inflate(R.layout.view_thumb, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Page page = mPages.get(position);
        // For example, a 600 by 800 page gives a ratio of 0.75, so a 200 pixel tall slot becomes
        // 150 pixels wide.
        Float ratio = (float) page.getWidth() / page.getHeight();
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.mThumbnail.getLayoutParams();

        if (page.getType().equalsIgnoreCase("Zip") || page.getType().equalsIgnoreCase("Html") || page.isAdVirtualPage()) {
            param.width = 0;
            viewHolder.mThumbnail.setLayoutParams(param);

        } else {
            param.width = (int) (param.height * ratio);

            // Even positions get an 11 pixel right margin and odd ones an 11 pixel left margin,
            // with 20 above and below.
            if (position % 2 == 0) {
                param.setMargins(0, 20, 11, 20);
            } else {
                param.setMargins(11, 20, 0, 20);
            }

            viewHolder.mThumbnail.setLayoutParams(param);

            // For example, cd "A", ed "B" and page id 12 give <filesDir>/A/B/12THUMB.
            String path = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/";
            path += page.getPageId() + "THUMB";

            File f = new File(path);
            Picasso.with(mContext).load(f).noFade().into(viewHolder.mThumbnail);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mThumbnail;

        public ViewHolder(View rootView) {
            super(rootView);
            mThumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
            mThumbnail.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // Taps while the holder has no adapter position (NO_POSITION is -1) are ignored; the
            // context must be a ViewActivity for the cast.
            if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                ((ViewActivity) mContext).setNavigationPage(getAdapterPosition());
            }
        }
    }
}
