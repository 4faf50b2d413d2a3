/*
 * Holds the app-wide state shared by the rest of the program: theme drawables, feature flags taken
 * from string resources and from the repository's config table, the current issue and publication,
 * the category menu tree and filters, plus two repositories and a downloader controller. onCreate
 * loads the theme, opens both repositories, starts an issue refresh, reads the flags and registers
 * a connectivity receiver that refreshes issues and resumes downloads when the device comes back
 * online. Device registration runs as a chain: registerInstallMavenId may start
 * registerInMavenFlip, which stores the returned key as MAVEN_ID and then sends the stored REG_ID
 * push token through sendRegistrationIdToBackend. Network work runs in AsyncTasks, and results are
 * written back with setConfig. Push registration and post-it upload do nothing while mavenID is
 * empty.
 */
package com.maven.mavenflip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.DownloaderController;
import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.PostItJson;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.PermissionXmlParser;

import co.mobiwise.fastgcm.GCMManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Public fields are read and written directly as shared state; of the methods here, only
 * getTracker is synchronized.
 */
public class MavenFlipApp extends Application {



    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
        /**
         * Only this constant makes getTracker use the property ID read from R.string.GA. Every
         * other constant uses the fixed exception property.
         */
        CLIENT_TRACKER
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * These four drawables are filled by loadThemeImages. They stay null when the theme has no URL
     * or when loading throws before reaching them.
     */
    public Drawable background;
    public Drawable backgroundLand;
    public Drawable logo;
    public Drawable publishDefault;
    public String lastcd;

    /**
     * Set in onCreate only when the LOGIN config value equals exactly "TRUE".
     */
    public boolean isLogin = false;
    private Activity mCurrentActivity = null;
    public Theme mavenTheme;
    public  int maxTextureSize = 0;

    /**
     * Feature switches derived in onCreate from resources. Each one is on when its string resource
     * is non-empty, and languageOn is on when more than one locale is listed.
     */
    public boolean loginOn  = false;
    public boolean languageOn = false;
    public boolean newsOn = false;
    public boolean aboutOn = false;
    public boolean appRelatedOn = false;
    public boolean facebookLogin;
    public boolean googleLogin;
    public String installUrl;


    /**
     * Together with loadingPublishs, this blocks refreshIssues from starting a second
     * UpdateDataDownloader; refreshIssues sets both to true when it starts one.
     */
    public boolean loadingIssues = false;

    public boolean loadingPublishs = false;

    public ArrayList<Page> pages = null;

    /**
     * Both repositories are created and opened in onCreate and differ in the boolean passed to the
     * constructor. Almost all config reads and setConfig writes in this class go through
     * datasourcereadonly.
     */
    private Repository datasourcereadonly = null;
    private Repository datasourceWrite = null;


    public String TAG_DEBUG = "MAVENFLIP";

    /**
     * Device key returned by the install endpoint. It is empty until registration stores a
     * response, and both background senders below skip their request while it is empty.
     */
    public String mavenID = "";
    private DownloaderController downloaderController;

    public Issue actualIssue;
    public Publish actualPublish;


    public String contactUrl ="";

    public Boolean allowRegister =false;

    public Boolean allowForget = false;
    public Boolean isPermission = false;

    public String   pushUrl;

    /**
     * Captured once, when the Application object is constructed.
     */
    public int year = Calendar.getInstance().get(Calendar.YEAR);

    public IInAppBillingService mService;

    /**
     * Replaced in onCreate with R.string.GA. getTracker reads it only for CLIENT_TRACKER.
     */
    private String PROPERTY_ID =  "";
    public int month = 0;


    public String id = "";
    public String tipo = "";

    public Index actualIndex = new Index();

    public String openFromPush = "";
    public String openEdFromPush ="";
    public String openCdFromPush = "";
    public String openUrlFromPush = "";

    private static final String PROPERTY_ID_EXCEPTION = "UA-XXXXXXXX-X";

    public ArrayList<AppMenu> appMenu = null;

    public int currentCategoryIdFilter = -1;

    public ArrayList<Integer> selectedCategoriesFilter= new ArrayList<Integer>();

    /**
     * Cache of one Tracker per TrackerName, filled lazily by getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();


    /**
     * Builds a tracker the first time a name is requested and returns the cached instance on later
     * calls. Being synchronized keeps two threads from both creating an entry. For example,
     * calling getTracker(APP_TRACKER) twice builds one tracker and returns the same object both
     * times.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (trackerId ==TrackerName.CLIENT_TRACKER) {
                t = analytics.newTracker(this.PROPERTY_ID);
                t.enableExceptionReporting(false);
            }
            else
            {

                // APP_TRACKER, GLOBAL_TRACKER and ECOMMERCE_TRACKER each get their own Tracker
                // object. All three point at this same property, with exception reporting on and a
                // fixed app version string.
                t = analytics.newTracker(PROPERTY_ID_EXCEPTION);
                t.enableExceptionReporting(true);
                t.setAppVersion("1.55-MAVEN");



            }

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Registered in onCreate for CONNECTIVITY_ACTION, so it runs on every connectivity change.
     */
    BroadcastReceiver broadcastReceiver  =   new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] ni = cm.getAllNetworkInfo();

            // Work happens only when an active connected network exists. refreshIssues then does
            // nothing while a load is already flagged as running.
            if (isOnline()) {
                refreshIssues();
                getDownloaderController().restartDownload();
            }


        }
    };


    /**
     * Starts at most one UpdateDataDownloader: only when both loading flags are false, and it then
     * sets both to true. It uses THREAD_POOL_EXECUTOR, so it doesn't wait behind the serial
     * executor that the execute() calls elsewhere in this class use.
     */
    public  void refreshIssues()
    {

        Log.d("maven debug","Refresh  issues "+loadingIssues+"|"+loadingPublishs);

        if (!loadingPublishs ) {

            if (!loadingIssues ) {
                new UpdateDataDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                loadingPublishs = true;
                loadingIssues = true;
            }

        }


    }

    /**
     * Searches the menu tree three levels deep (top items, their filhos, and the filhos of those),
     * depth first in list order, and returns the nome of the first matching id. Deeper levels are
     * not searched. A null appMenu or no match returns "". For example, if id 7 is a child of the
     * second top item, that child's nome is returned without checking later top items.
     */
    public  String getCategoryName (int id)
    {

        String name = ""  ;
        if (appMenu!=null ) {

            for (int i = 0; i < appMenu.size(); i++) {

                AppMenu menuPrimeiroNivel = appMenu.get(i);
                if (menuPrimeiroNivel.id == id) {
                    return menuPrimeiroNivel.nome;
                }

                if (menuPrimeiroNivel.filhos != null) {
                    for (int j = 0; j < menuPrimeiroNivel.filhos.size(); j++) {
                        AppMenu menuSegundoNivel = menuPrimeiroNivel.filhos.get(j);
                        if (menuSegundoNivel.id == id) {
                            return menuSegundoNivel.nome;
                        }
                        if (menuSegundoNivel.filhos != null)
                            for (int k = 0; k < menuSegundoNivel.filhos.size(); k++) {
                                AppMenu menuTerceiroNivel = menuSegundoNivel.filhos.get(k);
                                if (menuTerceiroNivel.id == id) {
                                    return menuTerceiroNivel.nome;
                                }


                            }

                    }
                }

            }
        }

        return name;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Returns the context stored in onCreate, so it is null before onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }

    private static Context context;

    @Override
    public void onCreate() {

        MultiDex.install(this);

        super.onCreate();
        context = getApplicationContext();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // The client tracker property is set here, so a CLIENT_TRACKER requested before this line
        // would be built with the empty initial value.
        PROPERTY_ID = getResources().getString(R.string.GA);

        // Theme errors are only printed so startup goes on; mavenTheme or the theme drawables may
        // then be left incomplete.
        try {
            mavenTheme = new Theme();
            mavenTheme.loadTheme(this);

            // Chooses the light or the default base style from the theme's system-bar setting.
            if (mavenTheme.getSystemBarWhite())
                setTheme(R.style.AppBaseTheme_Light);
            else
                setTheme(R.style.AppBaseTheme);

            // Images are loaded only when the theme has a URL. Otherwise background, logo and the
            // others stay null.
            if (!mavenTheme.getUrlTheme().isEmpty()) {
                loadThemeImages();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Both repositories must be open before refreshIssues and the config reads below use them.
        datasourcereadonly = new Repository(this, true);
        datasourcereadonly.open();


        datasourceWrite = new Repository(this, false);
        datasourceWrite.open();



        refreshIssues();

        // the first push-token request (RegistrationService) while there is no token yet
        GCMManager.getInstance(this);

        final String  loginWebservice  = getResources().getString(R.string.loginWebservice);

        Log.d("maven","webservice = "+loginWebservice);



        downloaderController = new DownloaderController(this);

        // Login is considered configured when the loginWebservice resource is non-empty.
        loginOn =  (loginWebservice!=null ) && (!loginWebservice.isEmpty());

        languageOn = getResources().getStringArray(R.array.locale_array).length>1;

        newsOn = !getResources().getString(R.string.urlNews).equals("");

        aboutOn = !getResources().getString(R.string.urlAbout).equals("");

        appRelatedOn = !getResources().getString(R.string.related_app_package).equals("");

        String temp = null;

        // Verifica se possui login configurado
        if (datasourcereadonly.getConfig("LOGIN").equals("TRUE"))
        {
            isLogin = true;
        }

        // A non-empty LANGUAGE config replaces the default locale and the app's resource
        // configuration at startup.
        temp = datasourcereadonly.getConfig("LANGUAGE");
        if (!temp.equals(""))
        {
            setDefaultLocale((this), new Locale(temp));
        }

        // These flags compare case-insensitively, unlike LOGIN above, which must be exactly
        // "TRUE".
        if (datasourcereadonly.getConfig("allowRegister").equalsIgnoreCase("true"))
            allowRegister = true;

        if (datasourcereadonly.getConfig("allowForget").equalsIgnoreCase("true"))
            allowForget = true;

        // Any non-empty permissionUrl turns isPermission on; DownloadPermission reads the same key
        // to build its request.
        if (!datasourcereadonly.getConfig("permissionUrl").equalsIgnoreCase(""))
            isPermission = true;

        try
        {
            // If registration throws, the error is printed and the app runs without the
            // connectivity refresh.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(broadcastReceiver, intentFilter);
        }catch (Exception e)
        {
            e.printStackTrace();
        }



        // contactUrl falls back to "" whether the read throws or returns null.
        try {
            contactUrl = datasourcereadonly.getConfig("contactUrl");
        }
        catch (Exception e)
        {
            contactUrl = "";
        }


        if ( contactUrl ==null)
            contactUrl = "";
    }

    /**
     * Loads four images from files/Theme. An existing file is decoded into a BitmapDrawable;
     * otherwise a bundled drawable is used. backgroundLand and publishDefault fall back to the
     * same fundo drawable as background. An exception stops the remaining images, so later fields
     * keep their earlier values.
     */
    public void loadThemeImages()
    {

        try {


            File mFile = new File(getFilesDir()+"/Theme/fundo.jpg");


            if(mFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                background = new BitmapDrawable(getResources(), bitmap);
            }
            else
                background = getResources().getDrawable(R.drawable.fundo);

            mFile = new File(getFilesDir()+"/Theme/fundo-land.jpg");


            if(mFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                backgroundLand = new BitmapDrawable(getResources(), bitmap);
            }
            else
                backgroundLand = getResources().getDrawable(R.drawable.fundo);

            mFile = new File(getFilesDir()+"/Theme/logo.png");


            if(mFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                logo = new BitmapDrawable(getResources(), bitmap);
            }
            else
                logo = getResources().getDrawable(R.drawable.logo);
            mFile = new File(getFilesDir()+"/Theme/publish_default.png");


            if(mFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                publishDefault = new BitmapDrawable(getResources(), bitmap);
            }
            else
                publishDefault = getResources().getDrawable(R.drawable.fundo);

        }
        catch (Exception e)
        {
            System.out.println("mavenflip - Erro ao instalar temas "+e.getMessage());
            e.printStackTrace(System.out);
        }



    }


    /**
     * Cleans and caches the stored key, starts install registration when there is no key yet, and
     * sends the push token when none has been recorded as sent. For example, a stored MAVEN_ID of
     * "ab\ncd" is rewritten as "abcd" both in config and in mavenID.
     */
    public void registerInstallMavenId()
    {
        mavenID = datasourcereadonly.getConfig("MAVEN_ID");
        if (mavenID.contains("\n")) {
            // Limpando mavenID
            datasourcereadonly.setConfig("MAVEN_ID", mavenID.replace("\n", ""));
            mavenID = mavenID.replace("\n", "");
        }

        String installURL = datasourcereadonly.getConfig("installURL");
        // Registration needs three things: no key, a configured installURL, and at least one of
        // the cd or ep resources. registerInMavenFlip then prefers cd over ep.
        if(mavenID.equals("") && installURL != null && !installURL.equals(""))
        {
            if(!getApplicationContext().getResources().getString(R.string.cd).equals("") ||
                !getApplicationContext().getResources().getString(R.string.ep).equals(""))
            {
                registerInMavenFlip();
            }


        }



        // TOKEN_ID is written only after a push-registration request completes, so an empty value
        // means the REG_ID token has not been delivered yet. Both tasks use execute(), which runs
        // AsyncTasks one after another on the default serial executor, so a send queued here runs
        // after a registration queued above.
        String   tokenID = datasourcereadonly.getConfig("TOKEN_ID");



        if (tokenID ==null || tokenID.length()==0 ) {
            if (!datasourcereadonly.getConfig("REG_ID").isEmpty()) {
                String token = datasourcereadonly.getConfig("REG_ID");

                sendRegistrationIdToBackend(token);
            }
            else
                Log.d("MavenFlipApp", "Nao consegui pegar o REG_ID do MyC2DM");
        }
    }

    /**
     * In the background, calls the install endpoint with the account user name, device name and
     * app version. It stores the whole response, with newlines removed, as MAVEN_ID and in
     * mavenID, then sends the stored REG_ID token if one exists. Without a usable account name no
     * request is made and the key stays empty.
     */
    public void registerInMavenFlip()
    {

        new AsyncTask()
        {
            @Override
            protected String doInBackground(Object[] params)
            {

                String msg = "";
                URL url = null;
                URLConnection conn;
                StringBuilder sb;
                try {



                    String installURL = datasourcereadonly.getConfig("installURL");

                    String version = getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;

                    String username = getUsername();



                    // getUsername returns null when no Google account is visible, or "" for an
                    // account name starting with @; both cases skip the request.
                    if ((username == null) || (username.isEmpty()))
                    {
                        Log.e("maven","################### NAO CONSEGUI OBTER O USERNAME ################ ");
                        msg = "Error: Nao tenho permissao para obter username";


                    }
                    else
                    {
                        Log.d("maven", "debug: "+username);
                        Log.d("maven", "debug: "+getDeviceName());
                        Log.d("maven", "debug: "+version);

                        // Query values are URL-encoded. For example, user "reader", device "Abc
                        // X1" and version "2.0" give ?user=reader&device=Abc+X1&tipo=I&versao=2.0.
                        String URLwebservice = installURL+"?user="+ URLEncoder.encode(username, "UTF-8")+"&device="+URLEncoder.encode(getDeviceName(), "UTF-8")+"&tipo=I&versao="+URLEncoder.encode(version, "UTF-8");

                        // cd takes priority and ep is appended only when cd is empty. Both are
                        // appended without encoding.
                        if (!getApplicationContext().getResources().getString(R.string.cd).equals(""))
                        {
                            URLwebservice =  URLwebservice+"&cd="+getApplicationContext().getResources().getString(R.string.cd);
                        }
                        else
                        {
                            if(!getApplicationContext().getResources().getString(R.string.ep).equals(""))
                            {
                                URLwebservice =  URLwebservice+"&ep="+getApplicationContext().getResources().getString(R.string.ep);
                            }
                        }

                        url = new URL(URLwebservice);

                        conn = url.openConnection();
                        // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                        sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String response = sb.toString();


                        // The reader added "\n" after each line, so removing all newlines joins a
                        // multi-line body into one key string.
                        response = response.replace("\n", "");

                        // mavenID is updated alongside config, so the push-registration task
                        // started next sees the key without reading config again.
                        datasourcereadonly.setConfig("MAVEN_ID", response);

                        mavenID = response;

                        Log.d(TAG_DEBUG,"CHAVE GERADA : "+response);



                        msg = "response";

                        if (!datasourcereadonly.getConfig("REG_ID").isEmpty()) {
                            String token = datasourcereadonly.getConfig("REG_ID");
                            Log.d("maven", "Configuracao da chave - TOKEN = " + token);
                            sendRegistrationIdToBackend(token);
                        }
                        else
                        {
                            Log.d("maven", "Configuracao da chave - sem chave no momento");
                        }

                    }



                } catch (IOException ex) {
                    Log.d(TAG_DEBUG,"Maven erro ao registrar chave ",ex);
                    msg = "Error :" + ex.getMessage();
                } catch (PackageManager.NameNotFoundException e) {

                    Log.d(TAG_DEBUG,"Maven erro ao registrar chave ",e);
                    e.printStackTrace();
                }
                catch (Exception ex)
                {
                    Log.e(TAG_DEBUG,"Maven erro ao registrar chave ",ex);
                    msg = "Error :" + ex.getMessage();
                }


                return msg;
            }
        }.execute(null, null, null);



    }


    /**
     * Returns true only when there is an active network that reports itself connected; a network
     * that is still connecting counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Masks screenLayout down to its size bits and maps the value to a name. Any other value,
     * including SCREENLAYOUT_SIZE_UNDEFINED, gives "undefined".
     */
    private static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;

        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        String sizeName;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "xlarge";
                break;
            default:
                sizeName = "undefined";
        }
        return sizeName;
    }

    public DownloaderController getDownloaderController() {
        return downloaderController;
    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    /**
     * hideSoftKeyboard() acts on whatever activity was last stored here.
     */
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Any failure, such as a null activity or no focused view, is caught and ignored.
     */
    public static void hideSoftKeyboard(android.app.Activity activity) {
        try{
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e)
        {

        }
    }

    public void hideSoftKeyboard()
    {
        hideSoftKeyboard(mCurrentActivity);

    }
    /**
     * Sets the JVM default locale and pushes a fresh Configuration carrying it into the context's
     * resources, so later resource lookups use that language. The other fields of the new
     * Configuration keep their defaults.
     */
    public void setDefaultLocale(Context context, Locale l) {
        Locale.setDefault(l);
        Configuration config = new Configuration();
        config.locale = l;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Lazily creates the repository when it is null. A repository created here is not opened by
     * this method; onCreate opens the ones it creates.
     */
    public Repository getDatasourcereadonly() {

        if (datasourcereadonly == null)
            datasourcereadonly = new Repository(this, true);
        return datasourcereadonly;
    }

    public Repository getDatasourceWrite() {
        if (datasourceWrite == null)
            datasourceWrite = new Repository(this, false);
        return datasourceWrite;
    }



    /**
     * Children are deleted first because File.delete removes a directory only when it is empty.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Cancels the issue's download first, so it stops before pages and files are removed. It then
     * resets download status and progress to 0, deletes the issue's page rows, saves the issue,
     * and removes files/<cd>/<ed>/ from internal storage. For example, publication cd "abc" with
     * edition 12 deletes files/abc/12/.
     */
    public void deleteIssue(int id_issue)
    {
        getDownloaderController().cancelDownloadIssue(id_issue);

        Repository datasource = getDatasourceWrite();
        Issue i = datasource.getIssue(id_issue);
        Publish p = datasource.getPublish(i.getIdPublish());

        i.setDownloadStatus(0);
        i.setDownloadActual(0);
        datasource.deleteAllPages(i.getDbId());

        datasource.updateIssueDownload(i);



        File file = new File(
                getFilesDir() + "/" + p.getCd() + "/"
                        + i.getEd() + "/");

        if (file.exists())
            DeleteRecursive(file);

    }

    /**
     * Returns the part before @ of the first Google account name, or null when no such account is
     * visible. For example, "reader@host" gives "reader".
     */
    public String getUsername() {

        String u = null;

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
            String email = possibleEmails.get(0);

            Log.d("maven","email is "+email);

            String[] parts = email.split("@");

            if(parts != null && parts.length > 0 && parts[0] != null)
                u = parts[0];

        } else
            Log.d("maven","could no find any email!");

        return u;
    }

    /**
     * The comparison is case-sensitive. A model that already starts with the manufacturer is used
     * alone and capitalized; otherwise the capitalized manufacturer and the model are joined with
     * a space. For example, manufacturer "abc" and model "X1" give "Abc X1".
     */
    public String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }


    }

    public String getSystemVersion()
    {
        String SDK = Build.VERSION.RELEASE;



        return  SDK;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged. Null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }




    /**
     * Returns immediately. The task checks mavenID when it runs, not when it is queued.
     */
    public void sendRegistrationIdToBackend(String token) {

        new sendRegistrationIdToBackendASyncTask( token).execute();

    }

    public void sendPostit(PostIt postIt , Integer pageid) {

        new sendPostIt( postIt, pageid).execute();

    }

    public void onResume()
    {
        if (!loadingPublishs ) {

            if (!loadingIssues ) {
            }
        }
    }

    /**
     * Sends the push token together with the device key to the pushURL config endpoint. When the
     * response has been read, it stores the token as TOKEN_ID, which registerInstallMavenId checks
     * to avoid resending.
     */
    private class sendRegistrationIdToBackendASyncTask extends AsyncTask<Void, Void, Void> {



        String token;
        public sendRegistrationIdToBackendASyncTask(String token)
        {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                if (mavenID.isEmpty()) {

                    Log.d("maven debug", "SEM MAVEN ID: Ainda não registrado na Maven.");
                }
                else
                {

                    String pushURL = datasourcereadonly.getConfig("pushURL");
                    String URLwebservice = "";


                    // cd takes priority over ep, and with neither set only key and token are sent.
                    // Values are not URL-encoded. For example, pushURL "p", key "k", token "t" and
                    // cd "7" give p?chave=k&token=t&cd=7.
                    if (!getResources().getString(R.string.cd).isEmpty())
                    {

                        URLwebservice = pushURL + "?" + "chave=" + mavenID + "&token="+ token +"&cd="+getResources().getString(R.string.cd);

                    }
                    else
                    {

                        if (!getResources().getString(R.string.ep).isEmpty())
                        {

                            URLwebservice = pushURL + "?" + "chave=" + mavenID + "&token="+ token +"&ep="+getResources().getString(R.string.ep);

                        }
                        else
                            URLwebservice = pushURL + "?" + "chave=" + mavenID + "&token="+ token;


                    }

                    URL url = new URL(URLwebservice);

                    Log.d(TAG_DEBUG, URLwebservice);

                    URLConnection conn = url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.connect();
                    // The body is read to the end and closed. Its content isn't inspected;
                    // reaching the code after this point is what leads to TOKEN_ID being stored.
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    System.out.println("TOKEN GCM PUSH: " + token);

                    // Any exception thrown earlier skips this write, so TOKEN_ID stays empty and a
                    // later registerInstallMavenId tries again.
                    if (token != null && token.length() > 0) {
                        datasourcereadonly.setConfig("TOKEN_ID", token);
                    }
                }
            }catch (Exception ex)
            {
                String msg = "Error :" + ex.getMessage();
            }

            return null;
        }

    }

    /**
     * Runs on the calling thread. Unless the disable_permissions_validation resource is true, it
     * downloads the permission XML for the stored USER and PASSWORD into the private file
     * permission.xml, parses it, and stores the list and its size as PERMISSION_SIZE. When
     * validation is disabled or parsing returns null, PERMISSION_SIZE is set to "0". On any
     * exception the error is printed and config is left unchanged.
     */
    public void DownloadPermission (Context context)
    {

        try {
        try {

            String strURL = "";
            String user = "";
            String password = "";
            boolean disablePermissions = getResources().getBoolean(R.bool.disable_permissions_validation);
            if(disablePermissions == false){


            Repository repository =null;

            repository = datasourcereadonly;

            strURL = repository.getConfig("permissionUrl");
            user = datasourcereadonly.getConfig("USER");
            password = datasourcereadonly.getConfig("PASSWORD");

            user = URLEncoder.encode(user,"utf-8");
            // URLEncoder turns a space into +, so + is rewritten as %20; a literal + in the input
            // was already encoded as %2B and is not affected. For example, "ana maria" becomes
            // "ana%20maria".
            user = user.replaceAll("\\+", "%20");

            password = URLEncoder.encode(password,"utf-8");
            password = password.replaceAll("\\+", "%20");

            String myURL = "";

            // These parameters are appended with & rather than ?, so they extend the query string
            // already in permissionUrl.
            myURL = strURL + "&username=" + user + "&senha=" + password;



            String cd = getResources().getString(R.string.cd);

            if (cd!=null) {

                myURL = myURL + "&cd="+cd;
            }


            Log.d("maven","permissions = " + strURL);

            final URL url = new URL(myURL);

            URLConnection conn = null;




            conn = url.openConnection();
            // Timeouts come from integer resources instead of the fixed values the other requests
            // in this class use.
            conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
            conn.connect();

            InputStream in = new BufferedInputStream(conn.getInputStream());
            int fileLength = conn.getContentLength();

            OutputStream output = context.openFileOutput("permission.xml",
                    Context.MODE_PRIVATE);

            // Read bytes to the buffer until there is nothing more to read (-1).
            byte data[] = new byte[1024 * 50];
            long total = 0;
            int count;
            // Copies the response in 50 KB chunks until read returns -1. The whole body is on disk
            // before the parser opens it again as a file stream.
            while ((count = in.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);

            }
            output.flush();
            output.close();
            in.close();
            InputStream inputStream = context.openFileInput("permission.xml");
            ArrayList<Permission> permissions = new PermissionXmlParser().parseXml(inputStream);
            inputStream.close();
            if (permissions!=null)
            {
                // context is cast to MavenFlipApp, so any other context throws here, and the outer
                // catch prints the error.
                datasourcereadonly = ((MavenFlipApp) context).getDatasourcereadonly();
                datasourcereadonly.updatePermission(permissions);
                datasourcereadonly.setConfig("PERMISSION_SIZE",String.valueOf(permissions.size()));
            }
            else
            {
                datasourcereadonly.setConfig("PERMISSION_SIZE","0");
            }

            }else{
                datasourcereadonly.setConfig("PERMISSION_SIZE","0");
            }



        } catch (Exception ex) {

            ex.printStackTrace();

        }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Uploads one note as a single-element JSON array in the data parameter of the postIt config
     * URL. It then takes the server id from the response and stores it on the local note through
     * datasourceWrite.
     */
    public class sendPostIt extends AsyncTask<Void, Void, Void> {



        private final PostIt postIt;
        private final Integer pageid;

        public sendPostIt(PostIt postIt,  Integer pageid)
        {
            this.postIt = postIt;
            this.pageid = pageid;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            String URLwebservice = "";
            try {

                // mavenID is checked when the task runs, so a note sent before registration
                // finishes is not uploaded and keeps no server id.
                if (mavenID.isEmpty()) {

                    System.out.println("SEM MAVEN ID: Ainda não registrado na Maven.");
                }
                else
                {

                    String postItURL = datasourcereadonly.getConfig("postIt");

                    datasourcereadonly.getAllPostIts();

                    PostItJson PIJson = new PostItJson();
                    PIJson.setChave(mavenID);
                    PIJson.setDevice(getDeviceName());
                    // Position comes from the note's x and y; size is always sent as 100 by 100,
                    // and tipo as "P".
                    PIJson.setPg(String.valueOf(pageid));
                    PIJson.setDescricao(postIt.getText());
                    PIJson.setTop(String.valueOf(postIt.getY()));
                    PIJson.setLeft(String.valueOf(postIt.getX()));
                    PIJson.setHeight("100");
                    PIJson.setWidth("100");
                    PIJson.setTipo("P");


                    Gson gson = new Gson();
                    String json = gson.toJson(PIJson);
                     // The JSON is wrapped in brackets and URL-encoded as a whole.
                     URLwebservice = postItURL + "?" + "data=" + URLEncoder.encode("[" + json + "]", "UTF-8");

                    URL url = new URL(URLwebservice);

                    Log.d(TAG_DEBUG, "POSTIT: " + URLwebservice);
                    URLConnection conn = url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            is));

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    String response = sb.toString();
                    System.out.println("postid: " + response);

                   // Takes the text after the first colon up to the next double quote. For
                   // example, the response x:17" gives "17". A response without a colon throws
                   // ArrayIndexOutOfBoundsException, which the catch below swallows, so the local
                   // note keeps no server id.
                   String postid = response.split(":")[1].split("\"")[0];
                    datasourceWrite.updatePostItId(postIt.getDbId(),postid);
                }

            } catch (Exception ex) {
                String msg = "Error :" + ex.getMessage();
            }

            return null;
        }
    }

}
