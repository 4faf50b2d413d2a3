/*
 * Shows the publications in a grid. When the jumpPublish string resource is "true", it instead
 * goes straight to IssueActivity and finishes itself on resume. In grid mode it reads all
 * publications from the repository once. If App is still loading them, a Timer polls every 100 ms
 * on the UI thread and swaps in a fresh adapter once loading ends, with the progress indicator on
 * until then. Menu items are shown or hidden by App-wide flags, and the login and logout items
 * follow App.isLogin each time the menu is prepared.
 */
package com.maven.mavenflip.util;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ListPublishActivity extends MavenFlipBaseActivity {

    private Repository datasource;
    private GridView gridView;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("maven debug","List create");
        super.onCreate(savedInstanceState);

        // The flag is compared without regard to case, so "TRUE" also selects the jump mode.
        if(!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {

            // requestWindowFeature must come before setContentView, which is why it is the first
            // step here.
            this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setProgressBarIndeterminateVisibility(true);

            if(!getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
                setContentView(R.layout.activity_publish);
            }else{
                setContentView(R.layout.activity_publish_big);
            }
            viewBackground = findViewById(R.id.activity_view);
            // The read-only datasource is kept in a field because the polling task reloads from
            // it.
            this.datasource = App.getDatasourcereadonly();

            final ArrayList<Publish> publishs = datasource.getAllPublish();

            if(getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            gridView = ((GridView) findViewById(R.id.gridview1));
            gridView.setAdapter(new PublishAdapter(this,publishs));
            // A tap passes the tapped publication's code to openpublish.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v,
                                        int position, long arg) {
                    final Publish datum = (Publish) parent.getItemAtPosition(position);
                    openpublish(datum.getCd());
                }
            });
            // If loading has already ended, the first query is final and the progress indicator is
            // hidden right away.
            if(App.loadingPublishs) {
                // Poll until the publications finish loading
                this.timer = new Timer();
                this.timer.schedule(new UpdateTimePublishsTask(),100);
            }else{
                setProgressBarIndeterminateVisibility(false);
            }

            tratarOpenPush();
        }else{
            // In jump mode IssueActivity starts with an empty "cd" extra, and onResume then
            // finishes this activity. No grid is created in this mode.
            Intent intent = new Intent(this,IssueActivity.class);
            Bundle b = new Bundle();
            b.putString("cd","");
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        Log.d("maven debug","List resume");
        // Rebuilding the menu on every return picks up flag or login changes made elsewhere.
        // App.lastcd is cleared each time.
        invalidateOptionsMenu();
        super.onResume();
        App.lastcd = "";
        if(getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true")) {
            finish();
        }
        App.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any scheduled poll. Setting the field to null also makes a UI runnable
        // that is already posted skip rescheduling, since scheduling on a cancelled Timer throws
        // IllegalStateException.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    protected void onFinishPublish(Bundle savedInstanceState) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("maven debug","List menu ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);

        // The SearchView is linked to this activity's searchable configuration through
        // SearchManager.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        if(!App.loginOn){
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }
        if(!App.languageOn){
            menu.findItem(R.id.menu_language).setVisible(false);
        }
        if(!App.newsOn){
            menu.findItem(R.id.menu_news).setVisible(false);
        }
        if(!App.aboutOn){
            menu.findItem(R.id.menu_sobre).setVisible(false);
        }
        // The contact item appears only when App.contactUrl is non-null and non-empty.
        if(App.contactUrl != null && !App.contactUrl.isEmpty()) {
            menu.findItem(R.id.action_contact).setVisible(true);
        }else{
            menu.findItem(R.id.action_contact).setVisible(false);
        }
        if(App.appRelatedOn) {
            menu.findItem(R.id.menuAppRelated).setVisible(true);
        }else{
            menu.findItem(R.id.menuAppRelated).setVisible(false);
        }

        // Each icon is mutated before tinting so the filter applies only to this menu's drawable
        // and not to shared drawable state. A white system-bar theme gets the dark tint; any other
        // theme, or no theme, gets the white tint.
        for(int i = 0; i < menu.size(); i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                drawable.mutate();
                if(App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()){
                    drawable.setColorFilter(getResources().getColor(R.color.actionBarDark), PorterDuff.Mode.SRC_ATOP);
                }else {
                    drawable.setColorFilter(getResources().getColor(R.color.actionBarWhite), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("maven debug","menu prepare");
        if(App.loginOn) {
            MenuItem menuItemLogin = menu.findItem(R.id.menuLogin);
            MenuItem menuItemLogout = menu.findItem(R.id.menuLogout);
            if (App.isLogin) {
                menuItemLogout.setVisible(true);
                menuItemLogin.setVisible(false);
            } else {
                menuItemLogout.setVisible(false);
                menuItemLogin.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Replaces the data in the grid's adapter. The grid must exist, which is not the case in jump
     * mode.
     */
    public void onPublishFinish(ArrayList<Publish> publishs) {
        ((PublishAdapter)gridView.getAdapter()).updatePublishs(publishs);
    }

    /**
     * Each run schedules at most one successor, so only one chain of 100 ms polls exists. The
     * check and the reload are posted to the UI thread because the Timer thread must not touch
     * views.
     */
    class UpdateTimePublishsTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!App.loadingPublishs) {
                        final ArrayList<Publish> publishs = datasource.getAllPublish();

                        gridView.setAdapter(new PublishAdapter(ListPublishActivity.this,publishs));
                        setProgressBarIndeterminateVisibility(false);
                    }else if(timer != null){
                        timer.schedule(new UpdateTimePublishsTask(),100);
                    }
                }
            });
        }
    }
}
