/*
 * Gives every screen of the app one shared setup. onCreate caches the MavenFlipApp as App and
 * binds the Google Play billing service, whose interface is kept in App.mService for all screens.
 * onResume registers the screen as App's current activity and paints the theme background, and
 * onDestroy undoes both. The options menu handles login, logout, language and the info screens;
 * login and logout write LOGIN, USER and PASSWORD into the Repository config and then refresh the
 * menu. The open* methods turn ids into intents for the detail, reader, issue list, category and
 * purchase flows, and tratarOpenPush consumes the targets a push left on App.
 */
package com.maven.mavenflip.util;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.login.LoginManager;
import com.maven.mavenflip.AboutActivity;
import com.maven.mavenflip.CategoriesActivity;
import com.maven.mavenflip.CategoryActivity;
import com.maven.mavenflip.ContactActivity;
import com.maven.mavenflip.FilterCategoryActivity;
import com.maven.mavenflip.GenericWebActivity;
import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.LanguageDialog;
import com.maven.mavenflip.LoginDialogNew;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.SplashActivity;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base of the app's screens: the shared App, the themed background, the publish menu, login and
 * logout, and the ways to open publications, issues and the reader.
 */
public class MavenFlipBaseActivity extends AppCompatActivity {

    /**
     * The application object, cast once in onCreate; screens reach the repository, the login
     * flags, the theme drawables and the billing service through it.
     */
    public MavenFlipApp App;
    /**
     * Root view a screen assigns to receive the theme background; while it is null,
     * paintBackground does nothing.
     */
    public View viewBackground;

    /**
     * Request code that onActivityResult routes to the open login dialog instead of to super.
     */
    private static final int RC_GOOGLE_PLUS_SIGN_IN = 100;
    /**
     * Request code passed with the Google Play buy intent in openIssueBuy.
     */
    private static final int RC_BUY = 1001;

    /**
     * The last login dialog opened from this screen, kept so that Google sign-in results can be
     * handed to it; it stays null until openLogin runs.
     */
    private LoginDialogNew loginDialog;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a connection that exists;
     * unbinding a connection that was never bound would throw.
     */
    private boolean billingBound = false;

    /**
     * Publishes the billing interface on App while the service is connected and clears it on
     * disconnect, so every screen shares one App.mService; callers can find it null before the
     * connection arrives.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            App.mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            App.mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that code run inside it, such as dialog fragments restored
        // after a recreate, already finds App.
        App = (MavenFlipApp) getApplicationContext();
        super.onCreate(savedInstanceState);

        // In-app billing (Google Play)
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store app; recent Android versions
        // reject implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        billingBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, so the current activity is always the screen resumed
        // last.
        App.setCurrentActivity(this);
        paintBackground(getResources().getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        paintBackground(newConfig.orientation);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if App still points to this screen. When a new screen opens, its onResume
        // runs before this onDestroy, and clearing without the check would drop the newer screen.
        if (App.getCurrentActivity() == this) {
            App.setCurrentActivity(null);
        }
        if (billingBound) {
            unbindService(mServiceConn);
            billingBound = false;
        }
        super.onDestroy();
    }

    /**
     * The theme background (portrait or landscape) on the view the screen gave as its root.
     */
    private void paintBackground(int orientation) {
        if (viewBackground == null) {
            return;
        }
        Drawable background;
        // Any orientation other than landscape, including undefined, uses the portrait drawable.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            background = App.backgroundLand;
        } else {
            background = App.background;
        }
        // A missing drawable keeps whatever background the layout gave the view.
        if (background != null) {
            viewBackground.setBackground(background);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // The up arrow only finishes this screen, which returns to the screen below it on the
            // back stack.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuLogin:
                openLogin();
                return true;
            case R.id.menuLogout:
                // Logout clears the stored credentials and the issue permissions, resets the login
                // flags and ends a Facebook session if one was used. It then refreshes the screen
                // and the menu so the login item shows again.
                Repository datasource = App.getDatasourcereadonly();
                datasource.setConfig("LOGIN", "FALSE");
                datasource.setConfig("USER", "");
                datasource.setConfig("PASSWORD", "");
                datasource.updatePermissionLogout();
                App.isLogin = false;
                if (App.facebookLogin) {
                    LoginManager.getInstance().logOut();
                    App.facebookLogin = false;
                }
                App.googleLogin = false;
                updateLogin();
                invalidateOptionsMenu();
                return true;
            case R.id.menu_language:
                new LanguageDialog(this).show(getFragmentManager(), "language");
                return true;
            case R.id.menu_news:
                intent = new Intent(this, GenericWebActivity.class);
                intent.putExtra("url", getString(R.string.urlNews));
                startActivity(intent);
                return true;
            case R.id.menu_sobre:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_contact:
                startActivity(new Intent(this, ContactActivity.class));
                return true;
            case R.id.menuAppRelated:
                String related = getString(R.string.related_app_package);
                try {
                    // Opens the related app in the store app; if no app handles market links, the
                    // store's web page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + related)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + related)));
                }
                return true;
            case R.id.myDownloads:
                intent = new Intent(this, MyDownloadsActivity.class);
                startActivity(intent);
                return true;
            case R.id.filter:
                startActivity(new Intent(this, FilterCategoryActivity.class));
                return true;
            case R.id.tree:
                startActivity(new Intent(this, CategoriesActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google sign-in started by LoginDialogNew with getActivity().startActivityForResult
        if (requestCode == RC_GOOGLE_PLUS_SIGN_IN && loginDialog != null) {
            // Handled here and not passed to super, so the result reaches the dialog even though
            // the dialog started the request through this activity.
            loginDialog.myActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Detail screen of an issue (its get/read button holds the access rules).
     */
    public void openIssue(int id) {
        Intent intent = new Intent(this, IssueDetailActivity.class);
        intent.putExtra("id_issue", id);
        startActivity(intent);
    }

    /**
     * A favourite page or post-it: the reader at that page.
     */
    public void openIssue(int id, int pageId) {
        Intent intent = new Intent(this, ViewActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("pageId", pageId);
        startActivity(intent);
    }

    /**
     * Grid click: the issue's detail screen.
     */
    public void openIssue(AdapterView<?> adapter, View view, int position, long id) {
        // The adapter is expected to hold Issue items; the clicked one's database id opens its
        // detail screen.
        Issue issue = (Issue) adapter.getItemAtPosition(position);
        openIssue(issue.getDbId());
    }

    public void openViewIssue(int id_issue) {
        Repository datasource = App.getDatasourcereadonly();
        Issue temp = datasource.getIssue(id_issue);
        ArrayList<Page> pages = datasource.getAllPage(temp.getDbId(), false);
        // An issue with no stored pages, or with status 0, is queued for download instead of
        // opened. Otherwise it opens only at status 30 or above 20%: 30 of 100 gives 0.3 and
        // opens, while 20 of 100 gives exactly 0.2 and nothing happens. The float cast avoids
        // integer division, which would give 0 for any partial download.
        if (pages.isEmpty() || temp.getDownloadStatus() == 0) {
            App.getDownloaderController().addIssueforDownload(temp.getDbId());
        } else if (temp.getDownloadStatus() == 30 || ((float) temp.getDownloadActual()) / temp.getDownloadMax() > 0.2) {
            // open once finished or at least 20% downloaded
            openViewActivity(temp.getDbId(), temp.getDownloadStatus());
        }
    }

    /**
     * The reader; it reads the download status of the issue itself.
     */
    public void openViewActivity(int idIssue, int downloadStatus) {
        Intent intent = new Intent(this, ViewActivity.class);
        intent.putExtra("id", idIssue);
        startActivity(intent);
    }

    /**
     * Google Play purchase of the issue's SKU; the result comes back with request code 1001.
     */
    public void openIssueBuy(int id_issue) {
        Issue temp = App.getDatasourcereadonly().getIssue(id_issue);
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(temp.getSku());
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            // Billing API version 3 query for in-app products; a RESPONSE_CODE of 0 means the
            // query succeeded.
            Bundle skuDetails = App.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    // Each returned product starts its own buy flow under RC_BUY.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");

                        PendingIntent pendingIntent = App.mService.getBuyIntent(3, getPackageName(), sku, "inapp", "YOUR_DEVELOPER_PAYLOAD").getParcelable("BUY_INTENT");

                        startIntentSenderForResult(pendingIntent.getIntentSender(), RC_BUY, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure, such as a null App.mService before the billing connection arrives
            // or a malformed JSON entry, also only prints a stack trace, so no purchase screen
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * Issue list of one publication.
     */
    public void openpublish(String cd) {
        Intent intent = new Intent(this, IssueActivity.class);
        Bundle b = new Bundle();
        b.putString("cd", cd);
        // Passes both the code and the full service address: for cd "revista" the url is the
        // urlWebservicePublish string followed by ?cd=revista.
        b.putString("url", getString(R.string.urlWebservicePublish) + "?cd=" + cd);
        intent.putExtras(b);
        startActivity(intent);
    }

    public void openCategory(int id) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("id_cat", id);
        startActivity(intent);
    }

    public void openLogin() {
        // A new dialog is made on each call and kept in loginDialog for onActivityResult.
        loginDialog = new LoginDialogNew(this);
        loginDialog.show(getFragmentManager(), "login");
    }

    /**
     * Same as openLogin, but in the form a click handler takes, with a View parameter.
     */
    public void openLogin(View v) {
        openLogin();
    }

    /**
     * Called by the login dialogs after the login web call.
     */
    public void Login(Boolean ok, String user, String password) {
        if (ok) {
            // The credentials are saved and the menu switches to logout at once. The permission
            // download runs on a worker thread because it goes to the network, and the screen
            // refresh is posted back to the UI thread, where views may be changed.
            Repository datasource = App.getDatasourcereadonly();
            datasource.setConfig("LOGIN", "TRUE");
            datasource.setConfig("USER", user);
            datasource.setConfig("PASSWORD", password);
            App.isLogin = true;
            invalidateOptionsMenu();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    App.DownloadPermission(App);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLogin();
                            invalidateOptionsMenu();
                        }
                    });
                }
            }).start();
        } else {
            // A failed login only shows a toast; the stored credentials and flags stay as they
            // were.
            Toast.makeText(this, R.string.loginError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the screen after a login or logout.
     */
    public void updateLogin() {
    }

    public void restartActivity() {
        // The same intent is started again, so the new screen gets the same extras; finish comes
        // first so the old screen leaves the stack.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void saveLanguage(String lang) {
        // The choice is stored before the restart so the new screen, and later starts of the app,
        // can read it.
        App.getDatasourcereadonly().setConfig("LANGUAGE", lang);
        restartActivity();
    }

    public boolean isHomeUrl() {
        return true;
    }

    /**
     * Opens what a push notification asked for (url, or edition ed of publication cd) and clears
     * it. An edition not yet in the catalogue is kept for the next call, after the refresh.
     */
    public void tratarOpenPush() {
        if (this instanceof SplashActivity) {
            // left to the screens after the splash: they would cover what it opened
            return;
        }
        // Wrapped in runOnUiThread so it can be called from any thread; the push fields are read
        // inside the runnable, at the moment it runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = App.openUrlFromPush;
                String ed = App.openEdFromPush;
                String cd = App.openCdFromPush;

                // A url takes priority over an edition. It is cleared to an empty string before
                // the web screen starts, so it opens only once.
                if (url != null && !url.isEmpty()) {
                    App.openUrlFromPush = "";
                    Intent intent = new Intent(MavenFlipBaseActivity.this, GenericWebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (ed != null && !ed.isEmpty()) {
                    if (cd == null || cd.isEmpty()) {
                        // Without a publication code, the app's own cd resource is used.
                        cd = getString(R.string.cd);
                    }
                    Repository datasource = App.getDatasourcereadonly();
                    Publish publish = datasource.getPublishByCd(cd);
                    if (publish != null) {
                        Issue issue = datasource.getIssueByEd(publish.getDbId(), ed);
                        if (issue != null) {
                            App.openEdFromPush = "";
                            App.openCdFromPush = "";
                            openIssue(issue.getDbId());
                        }
                    }
                }
            }
        });
    }

    /**
     * HTML of an image banner ("Imagem"), for loadDataWithBaseURL. The side banner fills the
     * height, the top and bottom banners the width.
     */
    public String HtmlBanner(String src, String link, boolean lateral) {
        String style;
        if (lateral) {
            style = "height:100%;";
        } else {
            style = "width:100%;";
        }
        // Example: src a.png with no link and lateral false gives an img with style width:100%
        // inside a body with zero margin and padding. With a link, the img is wrapped in an anchor
        // so tapping it follows the link.
        String img = "<img src=\"" + src + "\" style=\"" + style + "\"/>";
        if (link != null && !link.isEmpty()) {
            img = "<a href=\"" + link + "\">" + img + "</a>";
        }
        return "<html><body style=\"margin:0;padding:0;\">" + img + "</body></html>";
    }
}
