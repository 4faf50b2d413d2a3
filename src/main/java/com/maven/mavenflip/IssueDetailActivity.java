/*
 * Shows the detail page of one magazine issue. It loads the issue, its publication and its
 * category from the repository by the id in the launch extras, then fills in texts, cover, preview
 * strip, background image and a favourite toggle. One action button changes its label and its
 * click behaviour with the access type, the login and permission flags, the purchase state and the
 * download status. A click can start a download through the downloader controller, open the
 * viewer, open login or start a purchase. While a download runs, a Timer polls the repository and
 * refreshes the progress bar and button on the UI thread. onStop cancels that timer and onResume
 * reloads the issue and restarts it.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.PreviewThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.PhotosActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueDetailActivity extends MavenFlipBaseActivity {
    private static final int CHOOSE_INDEX = 1;
    private static final String LOG_TAG = IssueDetailActivity.class.getSimpleName();
    private ViewPager viewPager;
    /**
     * Repository id of the shown issue, read from the "id_issue" extra; every reload of
     * actualIssue goes through it.
     */
    private int id_issue;
    private Repository datasource;
    private ImageView btCancel;
    private HorizontalListView navigationBar;
    /**
     * Progress bar inside llDownload; its max and progress are copied from the issue's download
     * counters.
     */
    private ProgressBar Andamento;
    /**
     * Latest snapshot of the issue row. onResume, the cancel and favourite handlers and each timer
     * tick replace it, so read its fields fresh instead of keeping copies.
     */
    private Issue actualIssue;
    /**
     * Polling timer, or null when no polling runs; startUpdate checks this null to avoid
     * scheduling twice.
     */
    private Timer autoupdate;
    private LinearLayout toolView;
    /**
     * Set when polling starts and never cleared in this class, so after that every onResume
     * restarts polling.
     */
    private boolean indownload;
    private ActionBar actionBar;
    private Category category;
    private int layers = 0;
    private ArrayList<Index> indexes = null;
    private LinearLayout llDownload;
    private int downloadStatus;
    private Publish actualPublish;
    private int lastPositionLandscape = 2;

    TextView bt;
    /**
     * Set by any click on the action button; the timer only auto-opens the viewer when it is true.
     */
    boolean startDownload = false;
    /**
     * Makes the timer's auto-open of the viewer happen at most once per activity instance.
     */
    boolean opened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_issue_detail);

        viewBackground = findViewById(R.id.layoutPrimary);

        Bundle extras = getIntent().getExtras();

        // The launching intent must carry extras; with none, getExtras returns null and this line
        // throws.
        id_issue = extras.getInt("id_issue");

        this.datasource = App.getDatasourcereadonly();
        actualIssue = datasource.getIssue(id_issue);
        // This local shadows the actualPublish field, so the views below and the BuyDialog in the
        // button handler use this copy; the field is filled only in onResume.
        Publish actualPublish = datasource.getPublish(actualIssue.getIdPublish());
        category = datasource.getCategory(actualPublish.getCategoria());

        navigationBar = (HorizontalListView) findViewById(R.id.gridView);

        if (!getResources().getBoolean(R.bool.showPreviews)){
            navigationBar.setVisibility(View.GONE);
        }

        btCancel = (ImageView) findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.INVISIBLE);
                // Polling stops before the download is cancelled and the issue deleted, so no
                // later tick overwrites the button with progress states.
                stopUpdate();
                App.getDownloaderController().cancelDownloadIssue(id_issue);
                App.deleteIssue(id_issue);
                // Reloads the row after deletion so updateButton shows the not-downloaded label
                // again.
                actualIssue = datasource.getIssue(id_issue);
                updateButton();
            }
        });


        // The caption is built only when there is date text; with issue number 12 and text X it
        // reads "Ed. 12 | X". Otherwise the view is hidden but keeps its space.
        if (actualIssue.getDataText() != null && actualIssue.getDataText().length() > 0)
            ((TextView) findViewById(R.id.detailIssueText)).setText("Ed. " + actualIssue.getNumero() + " | " + actualIssue.getDataText());
        else
            ((TextView) findViewById(R.id.detailIssueText)).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.detailIssueDescriptionText)).setText(actualIssue.getDescription());
        ((TextView) findViewById(R.id.detailIssueName)).setText(actualIssue.getTitulo());
        ((TextView) findViewById(R.id.detailClientName)).setText(actualPublish.getCliente());
        ((TextView) findViewById(R.id.detailPublishDescriptionText)).setText(actualPublish.getSobre());
        ((TextView) findViewById(R.id.detailPublishName)).setText(actualPublish.getTitulo());
        ((TextView) findViewById(R.id.detailPublishCategory)).setText(category.getTitle());


        // The cover file name may point at a thumbnail; "cover_thumb.jpg" becomes
        // "cover_normal.jpg" so the larger image loads into the detail view.
        String url = ImageFileName.getFileNameMavenFlip(actualIssue.getCapaedicao());
        if (url.contains("_thumb")) {
            url = url.replace("_thumb", "_normal");
        }

        if (!getResources().getBoolean(R.bool.showCategoryOnDetailPage)){
            findViewById(R.id.detailPublishCategoryContainer).setVisibility(View.INVISIBLE);
        }

        ImageView mImageView = (ImageView) findViewById(R.id.detailIssueImg);
        Picasso.with(this).load(url).into(mImageView);

        // The preview string is a ", " separated list; "a.jpg, b.jpg" gives two items. An empty
        // string still gives one empty item, because split returns the whole input when there is
        // no match.
        final ArrayList<String> items = new ArrayList<String>(Arrays.asList(actualIssue.getPreview().split(", ")));


        navigationBar.setAdapter(new PreviewThumbAdapter(this,items));




        // Opens the photo viewer with the full preview list and the tapped index. Polling stops
        // first; onResume restarts it if a download had been started.
        navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(IssueDetailActivity.this, PhotosActivity.class);

                Bundle b = new Bundle();
                b.putStringArrayList("pics", items);
                b.putInt("position", position);
                intent.putExtras(b);
                stopUpdate();

                startActivity(intent);

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Andamento = (ProgressBar) findViewById(R.id.progressBar);
        llDownload = (LinearLayout) findViewById(R.id.llDownload);

        bt = (TextView) findViewById(R.id.button);

        // updateButton needs bt, Andamento and llDownload, so it can only run after those lookups.
        updateButton();

        String allowColors = getResources().getString(R.string.allow_modified_colors);
        // The button text colour changes only when this string resource is exactly "true".
        if ("true".equals(allowColors)) {
            bt.setTextColor(getResources().getColor(R.color.view_issue_button));
        }


        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload = true;
                IssueDetailActivity.this.App.pages = null;
                // Shadows the field; v.findViewById returns v itself because the clicked view has
                // that id.
                TextView bt = (TextView) v.findViewById(R.id.button);
                Log.d("maven debug", "CLICK DEBUG " + actualIssue.getAcesso() +
                        "|" + IssueDetailActivity.this.App.isLogin +
                        "|" + IssueDetailActivity.this.App.isPermission +
                        "|" + IssueDetailActivity.this.actualIssue.getBuy() +
                        "|" + IssueDetailActivity.this.actualIssue.getDownloadStatus() +
                        "|" + IssueDetailActivity.this.App.loginOn);
                // Access strings are lowercased before comparison, so the resource values must be
                // lowercase to match. The direct path is taken for free issues, for buy issues
                // when logged in and (permission checks off, buy state 2 or login enabled), and
                // for subscriber issues when logged in.
                if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free)) ||
                        (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && IssueDetailActivity.this.App.isLogin &&
                                (!IssueDetailActivity.this.App.isPermission || actualIssue.getBuy() == 2 || IssueDetailActivity.this.App.loginOn)) ||
                        (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && IssueDetailActivity.this.App.isLogin)) {

                    // Check the permission
                    boolean disablePermissions = getResources().getBoolean(R.bool.disable_permissions_validation);
                    // Even on the direct path, a not-yet-downloaded paid issue is refused with an
                    // error dialog when permissions apply, the issue's buy state is not 2 and the
                    // validation flag is off.
                    if (!disablePermissions && actualIssue.getDownloadStatus() == 0 && App.isPermission && actualIssue.getBuy() != 2 && !actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free))) {

                        final AlertDialog alertDialog1 = new AlertDialog.Builder(IssueDetailActivity.this).create();
                        alertDialog1.setTitle(R.string.loginError);
                        alertDialog1.setMessage(getResources().getString(R.string.loginPermissionErrorMsg));
                        alertDialog1.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is only hidden on OK, not dismissed.
                                alertDialog1.hide();
                            }
                        });
                        alertDialog1.show();

                    } else {

                        // Status 0 means nothing is stored yet: the issue is queued by its
                        // repository id, the progress row shows and polling starts. Any other
                        // status opens the viewer right away.
                        if (actualIssue.getDownloadStatus() == 0) {
                            bt.setText(getResources().getText(R.string.downloading));
                            bt.setBackgroundResource(R.drawable.tag_baixando);
                            App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                            llDownload.setVisibility(View.VISIBLE);
                            bt.setBackgroundResource(R.drawable.tag_baixando);
                            bt.setText(getResources().getText(R.string.downloading));
                            startUpdate();
                        } else {
                            openViewIssue(actualIssue.getDbId());
                        }
                    }
                } else {
                    // A subscriber issue while logged out, with login enabled, sends the user to
                    // the login screen.
                    if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && !IssueDetailActivity.this.App.isLogin && IssueDetailActivity.this.App.loginOn) {
                        openLogin();
                    } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && !IssueDetailActivity.this.App.isLogin && IssueDetailActivity.this.App.loginOn) {
                        // For a buy issue while logged out, buy state 1 is handled like an owned
                        // issue; any other state shows the buy dialog.
                        if (actualIssue.getBuy() == 1) {
                            if (actualIssue.getDownloadStatus() == 0) {
                                bt.setText(getResources().getText(R.string.downloading));
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                                llDownload.setVisibility(View.VISIBLE);
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                bt.setText(getResources().getText(R.string.downloading));
                                startUpdate();
                            } else {
                                openViewIssue(actualIssue.getDbId());
                            }
                        } else {
                            DialogFragment newFragment = new BuyDialog(IssueDetailActivity.this, actualIssue, actualPublish);
                            newFragment.show(getFragmentManager(), "loginbuy");
                        }
                    } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) {
                        // Remaining buy case, reached for example when login is disabled. It goes
                        // to the purchase screen unless login and permissions are both on, in
                        // which case it downloads or opens like the other branches.
                        if (!IssueDetailActivity.this.App.loginOn || !IssueDetailActivity.this.App.isPermission) {
                            openIssueBuy(actualIssue.getDbId());
                        } else {
                            if (actualIssue.getDownloadStatus() == 0) {
                                bt.setText(getResources().getText(R.string.downloading));
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                App.getDownloaderController().addIssueforDownload(actualIssue.getDbId());
                                llDownload.setVisibility(View.VISIBLE);
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                bt.setText(getResources().getText(R.string.downloading));
                                startUpdate();
                            } else {
                                openViewIssue(actualIssue.getDbId());
                            }
                        }
                    }
                }
            }
        });


        // The star icon shows the stored favourite flag: 1 is lit, and anything else is unlit.
        ImageView fav = (ImageView) findViewById(R.id.fav);
        if (actualIssue != null) {
            fav.setTag(actualIssue);
            fav.setOnClickListener(mButtonFav);
            if (actualIssue.getFavority() == 1)
                fav.setImageResource(R.drawable.botaofavoritarrevista);
            else {
                fav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
            }
        }

        if (actualPublish != null) {
            // Picks the publication background for the current orientation. It loads only when
            // that URL is non-empty, otherwise the layout's own image stays.
            int orientation = getResources().getConfiguration().orientation;

            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                if (actualPublish.getBackgroundlandscape() != null && !actualPublish.getBackgroundlandscape().isEmpty()) {
                    ImageView imgView = (ImageView) findViewById(R.id.imgFundo);
                    Picasso.with(this).load(actualPublish.getBackgroundlandscape()).into(imgView);
                }
            } else {
                if (actualPublish.getBackgroundportrait() != null && !actualPublish.getBackgroundportrait().isEmpty()) {
                    ImageView imgView = (ImageView) findViewById(R.id.imgFundo);
                    Picasso.with(this).load(actualPublish.getBackgroundportrait()).into(imgView);
                }
            }

        }
    }
//favorito

    public View.OnClickListener mButtonFav = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rereads the issue so the toggle works on the stored flag rather than a stale
            // snapshot. A flag of 0 becomes 1, and any other value becomes 0.
            actualIssue = datasource.getIssue(actualIssue.getDbId());
            if (actualIssue.getFavority() == 0) {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
                actualIssue.setFavority(1);
            } else {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                actualIssue.setFavority(0);
            }
            // Saves the new flag; the icon was already swapped above.
            datasource.updateFavIssue(actualIssue);

        }
    };
//menu

    public boolean onCreateOptionsMenu(Menu menu) {
        // The whole menu is optional: it is inflated only when this string resource is "true".
        // Otherwise the menu stays empty but true is still returned.
        String show_context_menu_on_details = this.getResources().getString(R.string.show_context_menu_on_details);
        if ("true".equals(show_context_menu_on_details)) {
            Log.d("maven debug", "menu create");
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.publish, menu);
            SearchManager searchManager =
                    (SearchManager) getSystemService(SEARCH_SERVICE);
            MenuItem searchMenuItem = menu.findItem(R.id.search);
            // Connects the search action view to this activity's searchable configuration from the
            // system SearchManager.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
            // Each feature flag hides its menu entry. Login and logout are both hidden here when
            // login is off; onPrepareOptionsMenu picks one of them when it is on.
            if (!App.loginOn) {
                menu.findItem(R.id.menuLogin).setVisible(false);
                menu.findItem(R.id.menuLogout).setVisible(false);
            }
            if (!App.languageOn) {
                menu.findItem(R.id.menu_language).setVisible(false);
            }
            if (!App.newsOn) {
                menu.findItem(R.id.menu_news).setVisible(false);
            }
            if (!App.aboutOn) {
                menu.findItem(R.id.menu_sobre).setVisible(false);
            }
            // The contact entry shows only when a non-empty contact URL is set.
            if (App.contactUrl != null && !App.contactUrl.isEmpty()) {//show link for contact
                menu.findItem(R.id.action_contact).setVisible(true);
            } else {
                menu.findItem(R.id.action_contact).setVisible(false);
            }
            if (App.appRelatedOn) {
                menu.findItem(R.id.menuAppRelated).setVisible(true);
            } else {
                menu.findItem(R.id.menuAppRelated).setVisible(false);
            }
        }
        return true;
    }

    /**
     * Runs again after invalidateOptionsMenu in onResume, so the login/logout pair follows the
     * current isLogin after returning from login.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        String show_context_menu_on_details = this.getResources().getString(R.string.show_context_menu_on_details);
        if ("true".equals(show_context_menu_on_details)) {
            Log.d("maven debug", "menu prepare " + App.loginOn);

            if (App.loginOn) {
                MenuItem login = menu.findItem(R.id.menuLogin);
                MenuItem logout = menu.findItem(R.id.menuLogout);
                if (App.isLogin) {
                    logout.setVisible(true);
                    login.setVisible(false);
                } else {
                    logout.setVisible(false);
                    login.setVisible(true);
                }
            }
        }
        return true;
    }

//bt status


    public void updateButton() {
        // Status 0: the label comes from the access type, login and permission flags and buy
        // state. Status 10 or 20: download in progress. Status 30: ready to view. Other statuses
        // leave the button unchanged.
        if (actualIssue.getDownloadStatus() == 0) {
            boolean disablePermissions = getResources().getBoolean(R.bool.disable_permissions_validation);
            if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_free))) {
                bt.setText(getResources().getText(R.string.priceFree));
                bt.setBackgroundResource(R.drawable.tag_free);
            } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && !App.isPermission) {
                if (((MavenFlipApp) getApplicationContext()).isLogin) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else {
                    if (disablePermissions) {
                        bt.setText(getResources().getText(R.string.download));
                        bt.setBackgroundResource(R.drawable.tag_comprada);
                    } else {
                        bt.setText(getResources().getText(R.string.priceAssinante));
                        bt.setBackgroundResource(R.drawable.tag_assinante);
                    }
                }
            } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && App.isPermission) {
                // With permission checks, a subscriber issue shows as downloadable only with buy
                // state 2 and login, or when validation is off while logged in with login enabled.
                if (actualIssue.getBuy() == 2 && App.isLogin) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else {
                    if (disablePermissions && App.isLogin && App.loginOn) {
                        bt.setText(getResources().getText(R.string.download));
                        bt.setBackgroundResource(R.drawable.tag_comprada);
                    } else {
                        bt.setText(getResources().getText(R.string.priceAssinante));
                        bt.setBackgroundResource(R.drawable.tag_paga);
                    }
                }
            } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))
                    && actualIssue.getBuy() != 1) {
                // A buy issue whose buy state is not 1 shows as downloadable only when logged in;
                // buy state 1 falls to the next branch and always shows as downloadable.
                if (((MavenFlipApp) getApplicationContext()).isLogin) {
                    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
                } else {
                    bt.setText(getResources().getText(R.string.pricePago));
                    bt.setBackgroundResource(R.drawable.tag_paga);
                }


            } else if (actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy))) {
                bt.setText(getResources().getText(R.string.download));
                bt.setBackgroundResource(R.drawable.tag_comprada);
            }
            llDownload.setVisibility(View.INVISIBLE);
        } else if (actualIssue.getDownloadStatus() == 10 ||
                actualIssue.getDownloadStatus() == 20) {
            // Once more than a fifth has arrived the button offers viewing. For example, 25 of 100
            // gives 0.25 > 0.2, so it shows the view tag, while 20 of 100 still shows downloading.
            // Polling is also started here, so reopening the page during a download resumes
            // updates.
            Andamento.setMax(actualIssue.getDownloadMax());
            Andamento.setProgress(actualIssue.getDownloadActual());
            if ((float) actualIssue.getDownloadActual() / actualIssue.getDownloadMax() > 0.2) {
                bt.setBackgroundResource(R.drawable.tag_japode);
                bt.setText(getResources().getText(R.string.view));
            } else {
                bt.setBackgroundResource(R.drawable.tag_baixando);
                bt.setText(getResources().getText(R.string.downloading));
            }
            llDownload.setVisibility(View.VISIBLE);
            startUpdate();
        } else if (actualIssue.getDownloadStatus() == 30) {
            bt.setText(getResources().getText(R.string.view));
            bt.setBackgroundResource(R.drawable.tag_ver);
            llDownload.setVisibility(View.INVISIBLE);

        }


    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1001, and only on RESULT_OK. The purchased product id from the
        // purchase JSON selects the issue, which is marked with buy state 1, saved and opened.
        if (requestCode == 1001) {


            if (resultCode == RESULT_OK) {
                try {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Issue iTemp = this.datasource.getIssueBySku(sku);
                    iTemp.setBuy(1);
                    this.datasource.updateIssuePricePlayBySku(iTemp);
                    this.openViewIssue(iTemp.getDbId());
                } catch (JSONException e) {
                    System.out.print("Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.print("Failed.");
                    e.printStackTrace();
                }
            } else {
                System.out.print("maven - Ops, result nao ok");
            }


        }
    }

    public void openCat(View v) {
        // Opens the category list for this issue's category through the inherited openCategory.
        openCategory(category.getCategoryId());
    }

    private void startUpdate() {
        // Does nothing while a timer exists. The first tick comes after 2 s, then one every 3 s at
        // a fixed rate.
        if (autoupdate == null) {
            autoupdate = new Timer();
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads both rows because a download, purchase, login or cancel may have changed them
        // while the page was hidden.
        actualIssue = datasource.getIssue(id_issue);
        actualPublish = datasource.getPublish(actualIssue.getIdPublish());
        updateButton();
        if (indownload) {
            startUpdate();
        }
        // Forces onPrepareOptionsMenu to run again so login/logout visibility follows the current
        // state.
        invalidateOptionsMenu();
    }

    private void stopUpdate() {
        // A cancelled Timer cannot schedule again, so the field is set to null to let startUpdate
        // build a new one.
        if (autoupdate != null) {
            autoupdate.cancel();
            autoupdate.purge();
            autoupdate = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polling whenever the page is not visible; onResume restarts it.
        stopUpdate();
    }


    class UpdateTimeTask extends TimerTask {
        public void run() {

            // Timer ticks run on the timer thread, so every repository read and view change is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {


                    // A failed or null reload keeps the previous snapshot, so the bar and button
                    // still update from the last known values.
                    if (id_issue > 0) {
                        try {
                            Issue i = datasource.getIssue(id_issue);
                            if (i != null) {
                                actualIssue = i;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                        // Progress is set on both sides of setMax because ProgressBar clamps
                        // progress to the current max. For example, with an old max of 100, a new
                        // max of 500 and progress 300, the first call clamps to 100 and the last
                        // call sets 300.
                        Andamento.setProgress(actualIssue.getDownloadActual());
                        Andamento.setMax(actualIssue.getDownloadMax());
                        Andamento.setProgress(actualIssue.getDownloadActual());

                        // Status 30 is checked first, so a finished download always shows the view
                        // tag and hides the progress row, whatever the ratio.
                        if (actualIssue.getDownloadStatus() == 30) {
                            bt.setBackgroundResource(R.drawable.tag_ver);
                            bt.setText(getResources().getText(R.string.view));
                            llDownload.setVisibility(View.INVISIBLE);


                        } else if ((float) actualIssue.getDownloadActual() / actualIssue.getDownloadMax() > 0.2) {
                            bt.setBackgroundResource(R.drawable.tag_japode);
                            bt.setText(getResources().getText(R.string.view));
                            // The viewer opens on its own only after a click on this page started
                            // or requested the download, at most once, and once more than a third
                            // has arrived. For example, 34 of 100 gives 0.34 > 0.33.
                            if (startDownload && !opened && (float) actualIssue.getDownloadActual() / actualIssue.getDownloadMax() > 0.33) {
                                opened = true;
                                // Open the issue viewer once enough has been downloaded
                                openViewIssue(actualIssue.getDbId());
                            }

                        } else {
                            bt.setBackgroundResource(R.drawable.tag_baixando);
                            bt.setText(getResources().getText(R.string.downloading));
                        }


                    }


                }
            });


        }
    }


    /**
     * Reruns the whole resume refresh: it reloads the rows, relabels the button, restarts polling
     * if needed and refreshes the menu.
     */
    public void update() {
        this.onResume();
    }

    /**
     * A login change refreshes the page through the same path as update.
     */
    @Override
    public void updateLogin() {
        update();
    }

}
