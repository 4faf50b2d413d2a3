/*
 * Builds help pages for a ViewPager, each with an optional icon, a title, a background, and either
 * body text or a multimedia block. getItemPosition reports every page as gone, so each data change
 * rebuilds all pages. Tapping a page removes the view that holds the pager from its RelativeLayout
 * parent, which closes the whole help overlay.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Help;

import java.util.ArrayList;

public class HelpAdapter extends PagerAdapter {

    private Context ctx;
    private ArrayList<Help> helps;
    int _xDelta;
    int _yDelta;
    int startX;
    int startY;
    private Repository datasource;
    private int maxtexturesize;
    private boolean landscape;
    private MediaPlayer mediaPlayer;
    private View mCurrentView;
    private int positionAdapter = 0;


    public HelpAdapter(Context c, ArrayList<Help> help) {
        this.ctx = c;
        this.helps = help;
        // The application object must be a MavenFlipApp, or this cast throws.
        datasource = ((MavenFlipApp) this.ctx.getApplicationContext()).getDatasourcereadonly();

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The help_view root must be a RelativeLayout, since this method and destroyItem both cast
        // to it.
        return view == (RelativeLayout) o;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View) object;
    }


    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager) collection).removeView((RelativeLayout) view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-create every page
        // instead of keeping the existing ones.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return helps.size();
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View v = null;
        v = LayoutInflater.from(this.ctx).inflate(R.layout.help_view, container, false);


        Help actual = helps.get(position);

        // An icon id of 0 means the page has no icon, so the image is cleared.
        if(actual.getIcon() != 0){
            ((ImageView)v.findViewById(R.id.iconHelp)).setImageResource(actual.getIcon());
        }else{
            ((ImageView)v.findViewById(R.id.iconHelp)).setImageBitmap(null);
            ((ImageView)v.findViewById(R.id.iconHelp)).destroyDrawingCache();
        }
        ((TextView)v.findViewById(R.id.textTitle)).setText(actual.getTitle());

        // getText must not be null. An empty string inflates help_multimidias into the recursos
        // container and hides the text view.
        if(!actual.getText().equals("")){
            ((TextView)v.findViewById(R.id.text)).setText(actual.getText());
        }else{
            // No text: show the multimedia help block instead
            LinearLayout content = (LinearLayout)v.findViewById(R.id.recursos);
            LayoutInflater mInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the root's layout_ attributes, so addView gives
            // the child the container's default layout params.
            View child = mInflater.inflate(R.layout.help_multimidias, null);
            content.addView(child);
            ((TextView)v.findViewById(R.id.text)).setVisibility(View.GONE);

        }

        ((ImageView)v.findViewById(R.id.background)).setImageResource(actual.getBackground());
        ((ViewPager) container).addView(v);

        // Here v is the page and its parent is the ViewPager. The view above the pager is removed
        // from the RelativeLayout that contains it.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RelativeLayout)v.getParent().getParent().getParent()).removeView((View)v.getParent().getParent());
            }
        });
        return v;
    }

}
