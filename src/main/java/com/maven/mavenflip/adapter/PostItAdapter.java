/*
 * Lists issues that carry a sticky note, showing the text of the first note on each issue's first
 * page in a disabled field. The note area and the "see" label share one listener, which opens the
 * issue at that first page through the hosting MavenFlipBaseActivity. The Issue reaches the
 * listener through the clicked view's tag. Two further listeners open an issue by id and toggle
 * its favourite flag in the datasource taken from the application object.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class PostItAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Issue> issues;
    /**
     * Datasource fetched from the application at construction, used by the favourite toggle.
     */
    private Repository datasource;

    /**
     * Callback contract for favourite, button and issue taps on a row.
     */
    public interface CustomListListener {
        void onFavClick(Issue issue);
        void onButtonClick(Issue issue);
        void onIssueClick(Issue issue);
    }

    public PostItAdapter(Context context, ArrayList<Issue> issues) {
        ctx = context;
        this.issues = issues;

        // The context's application must be a MavenFlipApp for this cast.
        MavenFlipApp App = (MavenFlipApp) context.getApplicationContext();
        datasource = App.getDatasourcereadonly();
    }

    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

            // Each issue must have at least one page with at least one note, or the get(0) calls
            // below throw IndexOutOfBoundsException.
            Issue actualIssue = issues.get(position);


            if (convertView == null) {                     // inflate new view
                LayoutInflater inflater = LayoutInflater.from(ctx);
                convertView = inflater.inflate(R.layout.list_postit, parent, false);
            }

        ((EditText) convertView.findViewById(R.id.edit)).setText(actualIssue.getPages().get(0).getPostIt().get(0).getText());
        ((EditText) convertView.findViewById(R.id.edit)).setEnabled(false);

            ((LinearLayout) convertView.findViewById(R.id.postit)).setOnClickListener(mButtonButton);

            ((LinearLayout) convertView.findViewById(R.id.postit)).setTag(actualIssue);

        ((EditText) convertView.findViewById(R.id.edit)).setClickable(false);
        ((TextView) convertView.findViewById(R.id.seePost)).setOnClickListener(mButtonButton);
        ((TextView) convertView.findViewById(R.id.seePost)).setTag(actualIssue);


        return convertView;
    }

    /**
     * Reads the Issue from the clicked view's tag and opens it by database id.
     */
    public View.OnClickListener mButtonIssue = new View.OnClickListener() {
        public void onClick(View v) {

            Issue issue = (Issue) v.getTag();
            ((MavenFlipBaseActivity) ctx).openIssue(issue.getDbId());


        }
    };

    /**
     * Reloads the issue by id instead of using the tagged copy, flips favority between 0 and 1
     * with the matching icon, then writes it back; the view must be an ImageView.
     */
    public View.OnClickListener mButtonFav = new View.OnClickListener() {
        public void onClick(View v) {

            Issue issue = (Issue) v.getTag();
            issue = datasource.getIssue(issue.getDbId());

            // Any value other than 0 counts as a favourite, so the flag is set to 0.
            if (issue.getFavority() == 0) {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
                issue.setFavority(1);
            } else {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                issue.setFavority(0);
            }
            datasource.updateIssue(issue);
        }
    };

    /**
     * Opens the tagged issue at the page id of its first page.
     */
    public View.OnClickListener mButtonButton = new View.OnClickListener() {
        public void onClick(View v) {

            Issue issue = (Issue) v.getTag();
            ((MavenFlipBaseActivity) ctx).openIssue(issue.getDbId(),issue.getPages().get(0).getPageId());

        }
    };


}
