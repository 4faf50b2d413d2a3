/*
 * Binds a list of issues to rows that show the title, an edition and date line, and a thumbnail of
 * the issue's first page. The Issue behind each row is stored as the tag of its favourite icon and
 * its view button, and the click listeners read it back from that tag. The favourite icon toggles
 * a flag on the issue's first page through the repository. The view button asks the hosting
 * activity, which must be a MavenFlipBaseActivity, to open the issue at that first page. Every
 * issue needs at least one page, or binding and clicks fail on get(0).
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FavPagesAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Issue> issues;
    private Repository datasource;

    public FavPagesAdapter(Context c, ArrayList<Issue> issues) {
        this.ctx = c;
        this.issues = issues;

        // The application object must be a MavenFlipApp, or this cast throws when the adapter is
        // built.
        datasource = ((MavenFlipApp) c.getApplicationContext()).getDatasourcereadonly();
    }


    @Override
    public int getCount() {
        return this.issues.size();
    }


    @Override
    public Object getItem(int position) {
        return this.issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, not a database id, so it is not stable across changes
        // to the list.
        return position;
    }

    public View.OnClickListener mButtonIssue = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Issue that getView put on the clicked view; the issue opens by its
            // database id.
            Issue actual = (Issue) v.getTag();
            ((MavenFlipBaseActivity) ctx).openIssue(actual.getDbId());
        }
    };

    public View.OnClickListener mButtonFav = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Issue actual = (Issue) v.getTag();
            // The page is read again from the repository, so the toggle starts from the stored
            // flag rather than the copy held by the Issue.
            Page page = datasource.getPage(actual.getPages().get(0).getDbId());
            // Only 0 counts as not favourite, and any other stored value is reset to 0. For
            // example, a stored 0 switches the icon to the first drawable and saves 1, while a
            // stored 1 switches to the second drawable and saves 0.
            if (page.getFavority() == 0) {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
                page.setFavority(1);
            } else {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                page.setFavority(0);
            }
            // The icon has already changed by this point; this call writes the new flag back to
            // storage.
            datasource.updatePage(page);
        }
    };

    public View.OnClickListener mButtonButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the issue positioned at its first page's pageId instead of at its start.
            Issue actual = (Issue) v.getTag();
            ((MavenFlipBaseActivity) ctx).openIssue(actual.getDbId(), actual.getPages().get(0).getPageId());
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Issue actual = this.issues.get(position);
        if (convertView == null) {
            // The string resource bigPreview, compared case-insensitively with "true", picks the
            // larger row layout.
            if (ctx.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
                LayoutInflater li = LayoutInflater.from(ctx);
                convertView = li.inflate(R.layout.view_issue_big, parent, false);
            } else {
                LayoutInflater li = LayoutInflater.from(ctx);
                convertView = li.inflate(R.layout.view_issue, parent, false);
            }
        }
        // Rows are recycled, so each text, tag and listener below is set again on every bind.
        TextView bt = (TextView) convertView.findViewById(R.id.button);
        bt.setText(ctx.getResources().getText(R.string.view));
        bt.setBackgroundResource(R.drawable.tag_ver);
        TextView tx = (TextView) convertView.findViewById(R.id.title);
        // Rows with no date text hide the edition line; a recycled row shows it again.
        if (actual.getDataText() != null && actual.getDataText().length() > 0) {
            ((TextView) convertView.findViewById(R.id.ed_data)).setText("Ed. " + actual.getNumero() + " | " + actual.getDataText());
            convertView.findViewById(R.id.ed_data).setVisibility(View.VISIBLE);
        } else {
            ((TextView) convertView.findViewById(R.id.ed_data)).setVisibility(View.INVISIBLE);
        }

        // Thumbnail of the first page of the issue
        String path = this.ctx.getFilesDir() + "/" + actual.getCd() + "/" + actual.getEd() + "/";
        // For example, cd "A", ed "12" and first page id 3 give <filesDir>/A/12/3THUMB.
        path = path + actual.getPages().get(0).getPageId() + "THUMB";
        File file = new File(path);
        ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
        // Picasso loads the file off the main thread and replaces any earlier request for this
        // recycled ImageView.
        Picasso.with(this.ctx).load(file).into(mImageView);

        tx.setText(actual.getTitulo());

        // Only these two hosts get a transparent row background; a row view keeps any background
        // it already has in other hosts.
        if ((ctx instanceof NewsStandActivity) || (ctx instanceof MyDownloadsActivity)) {
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
        }
        // The row's tag is the issue's database id, while the icon and button tags hold the whole
        // Issue.
        convertView.setTag(actual.getDbId());
        ImageView fav = (ImageView) convertView.findViewById(R.id.fav);
        // Every bind sets this same drawable; the stored favourite flag is read only when the icon
        // is clicked.
        fav.setImageResource(R.drawable.botaofavoritarrevista);
        fav.setOnClickListener(mButtonFav);
        fav.setTag(actual);
        bt.setTag(actual);
        bt.setOnClickListener(mButtonButton);

        return convertView;
    }

    /**
     * Callback contract with one method for each kind of click, and each one takes the Issue
     * behind the clicked row.
     */
    public interface CustomListListener {
        void onButtonClick(Issue actual);

        void onIssueClick(Issue actual);

        void onFavClick(Issue actual);

    }

}
