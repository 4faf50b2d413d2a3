/*
 * Serves a ViewPager with one view per position of a page reader, building each view from a list
 * of Page objects that are refreshed from the Repository. In landscape without
 * singlePageLandscape, a position is a spread: list index 2p-1 on the left and 2p on the right.
 * Otherwise a position is a single page. Each side becomes an ad banner, a WebView for Html, Zip
 * or svgMode content, or a zoomable image. A tap on an image is turned into page-relative
 * fractions and tested in TapHandle against links, videos, galleries and sounds; a miss toggles
 * the activity's layers. Image pages also carry draggable, editable post-it notes stored in the
 * Repository.
 */
package com.maven.mavenflip.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.GenericWebActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.VideoActivity;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.util.AnalyticsUtil;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SmartAdServerUtil;
import com.maven.mavenflip.util.TouchImageViewSubsampling;
import com.smartadserver.android.library.SASBannerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PagesAdapter extends PagerAdapter {
    /**
     * Static flag shared across adapters; getItemPosition resets it to false each time the pager
     * re-queries a view's position.
     */
    public static boolean updatingPage = false;
    /**
     * Set to false when a WebView page re-download begins and back to true by CheckDownloadTask
     * when polling ends. onPageFinished closes its progress bar only while this flag is true.
     */
    public static boolean webviewSuccess = true;
    /**
     * Set to true whenever a retry or re-download of a page is queued from a retry click or the
     * reload dialog. It is not cleared anywhere in this adapter.
     */
    public static boolean downloadingPage = false;
    /**
     * Holds the most recently loaded left or single-page ad banner, so that callOnDestroy can
     * release it. Each new ad page overwrites the previous reference.
     */
    private SASBannerView bannerLeft = null;
    /**
     * Holds the most recently loaded right-hand ad banner of a landscape spread; it is released in
     * callOnDestroy.
     */
    private SASBannerView bannerRight = null;
    private SmartAdServerUtil adServerUtil;
    private Issue actualIssue;
    private final MavenFlipApp App;
    /**
     * Index into pages used by the post-it delete and drag handlers to find the page whose note
     * list they edit. It is set only through setPosition and starts at 0.
     */
    private int positionAdapter = 0;
    private Context mContext;
    private ArrayList<Page> pages;
    private Repository datasource;
    private boolean landscape;
    private boolean svgMode;
    private boolean pdfMode;
    private boolean singlePageLandscape;
    /**
     * Posted by updateThumb; calls notifyDataSetChanged when the context is a ViewActivity, which
     * makes getItemPosition run again for every live view.
     */
    private Runnable mRunnable;
    /**
     * makePage replaces this handler with a new one each time it builds an image page. updateThumb
     * therefore removes and posts callbacks on the latest handler only.
     */
    private Handler mHandler = new Handler();
    /**
     * Delayed retry setup for the image page built most recently; each makePage call for an image
     * page overwrites it.
     */
    private Runnable mRunnableError;
    /**
     * GL maximum texture size taken from the constructor's query, or the value the app already
     * held when the query gives nothing positive.
     */
    private int maxtexturesize;
    /**
     * Offset between the raw touch point and a post-it's left margin, recorded on ACTION_DOWN so
     * that ACTION_MOVE keeps the finger on the same spot of the note.
     */
    private int _xDelta;
    private int _yDelta;
    /**
     * Root view of the page the pager currently shows, set in setPrimaryItem. onPageFinished uses
     * its width and height to size popup WebViews.
     */
    private View mCurrentView;
    private long startClickTime;
    private static final int MAX_CLICK_DURATION = 200;
    private int startX;
    private int startY;
    /**
     * One reload prompt shared by every WebView client of this adapter; it is created on the first
     * qualifying load error and reused afterward.
     */
    private AlertDialog reloadDialog;
    /**
     * Reads the svgMode, pdfMode and singlePageLandscape resource flags and queries the GL texture
     * limit. It also builds the refresh runnable that updateThumb posts. The Repository is taken
     * from the application object, so the context must belong to a MavenFlipApp.
     */
    public PagesAdapter(Context c, ArrayList<Page> pages,int downloadStatus, boolean landscape, SmartAdServerUtil adServerUtil, Issue actualIssue) {

        this.mContext = c;

        this.pages = pages;

        this.datasource = ((MavenFlipApp) mContext.getApplicationContext()).getDatasourcereadonly();

        this.adServerUtil = adServerUtil;
        this.actualIssue = actualIssue;

        // One-element output array for glGetIntegerv. If the query yields nothing it stays 0, and
        // the guard below keeps the app-wide value instead of overwriting it.
        int[] maxTextureSize = new int[1];
        svgMode = mContext.getResources().getBoolean(R.bool.svgMode);
        pdfMode = mContext.getResources().getBoolean(R.bool.pdfMode);
        singlePageLandscape = mContext.getResources().getBoolean(R.bool.singlePageLandscape);
        // Get the texture size.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // Only a positive result is published to the application. The field below then always
        // reads the app's value, whether freshly set or kept from before.
        if (maxTextureSize[0] > 0) {
            ((MavenFlipApp) mContext.getApplicationContext()).maxTextureSize = maxTextureSize[0];

            Log.i("MAX resolution:", " " + maxTextureSize[0]);
        }
        maxtexturesize = ((MavenFlipApp) mContext.getApplicationContext()).maxTextureSize;
        this.landscape = landscape;
        App = (MavenFlipApp) mContext.getApplicationContext();
        // Refresh callback: notifyDataSetChanged is only called when the host is a ViewActivity.
        // Through getItemPosition this rebuilds every page view.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mContext instanceof ViewActivity) {
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Convenience form with no ad server helper and no issue. Those two are only read when a page
     * is an ad virtual page.
     */
    public PagesAdapter(Context c, ArrayList<Page> pages, int downloadStatus, boolean landscape) {
        this(c, pages, downloadStatus, landscape, null, null);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the root view itself as the key object, so identity comparison
        // is enough. The cast requires every root layout to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Tracks the view in front of the user; SSLTolerentWebViewClient reads its size when
        // sizing popups.
        mCurrentView = (View) object;
    }

    @Override
    public int getItemPosition(Object object) {

        if(object != null){
            try {

            View temp = (View) object;
            // Views built by this adapter carry a String tag, either "big" or "<dbId> thumb". Any
            // cast or lookup failure is caught below and only printed.
            String strTemp = (String) temp.getTag();

            if (strTemp.contains(" thumb")) {
                // For example, the tag "42 thumb" becomes "42" and page 42 is re-read from the
                // Repository.
                strTemp = strTemp.replace(" thumb", "");
                Page page = datasource.getPage(Integer.valueOf(strTemp));
                if (!page.isAdVirtualPage()) {
                    if (page.getDownload() != 2) {
                            updateThumb();
                    }

                }

            }

            }catch(Exception e){
                e.printStackTrace();
            }

        }
        // The static flag is consumed here no matter which view is being queried.
        if (updatingPage){
            updatingPage = false;
        }
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // In spread mode, size/2 + 1 spreads cover the list because the first spread holds only
        // page 0. Five pages give 3 spreads: (–,0), (1,2), (3,4). Four pages also give 3: (–,0),
        // (1,2), (3,–).
        return landscape && !singlePageLandscape ? (pages.size() / 2) + 1 : pages.size();
    }

    //UTIL .....................
    private void registerAnalyticsEvent(Page page, String action, String label){
        if(page.isAdVirtualPage()){
            label = "Publicidade SmartServer";
        }
        AnalyticsUtil.registerAnalyticsEvent(datasource, App, page, action, label);
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {

        View convertView;

        if (landscape && !singlePageLandscape) {

            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.view_viewdualpage, parent, false);

            // Default tag for a spread; it is replaced by "<dbId> thumb" below when either side is
            // still showing its thumbnail.
            convertView.setTag("big");
            Page page = null;
            Page page2 = null;
            Log.d("maven", "Buscando da posicao " + position);
            // The left page is list index 2p-1. At position 0 this is -1, so the first spread has
            // no left page and shows page 0 on the right.
            if ((position * 2) - 1 > -1 && pages.size() > (position * 2) - 1) {
                page = pages.get((position * 2) - 1);
                // A page not yet fully downloaded, or not lazy-loaded, is re-read from the
                // Repository to get its current state. The cd value held by the list copy is
                // carried over onto the fresh object and written back into the list.
                if ((page.getDownload() < 2 || !page.isLazyload()) && !page.isAdVirtualPage()) {
                    String cd = page.getCd();
                    page = datasource.getPage(page.getDbId());
                    page.setCd(cd);
                    pages.set((position * 2) - 1, page);
                }
            }
            // The right page is list index 2p; the last spread of an even-length list has none.
            if (position * 2 <= pages.size() - 1) {
                page2 = pages.get(position * 2);
                if ((page2.getDownload() < 2 || !page2.isLazyload()) && !page2.isAdVirtualPage()) {
                    String cd = page2.getCd();
                    page2 = datasource.getPage(page2.getDbId());
                    page2.setCd(cd);
                    pages.set(position * 2, page2);
                }
            }
            Log.d("maven", "Busquei paginas " + page + " e " + page2);
            final TouchImageViewSubsampling imageViewLand = (TouchImageViewSubsampling) convertView.findViewById(R.id.imageView);

            // These stay null unless that side is an Image page. The block after both sides uses
            // them to choose between combining two files and showing one.
            String path = null;
            String path2 = null;

            // Once the image view has decoded its image, each post-it of the reported page is
            // drawn over it. The parent layout may be either a RelativeLayout or a LinearLayout,
            // so both casts are handled.
            imageViewLand.setImagereadyListener(new TouchImageViewSubsampling.OnImageReadyListener() {

                @Override
                public void onImageReady(Page page) {
                    if (page != null && page.getPostIt() != null) {
                        for (PostIt tPostIt : page.getPostIt()) {
                            if (imageViewLand.getParent() instanceof RelativeLayout) {
                                createPostIt(tPostIt, (RelativeLayout) imageViewLand.getParent(), imageViewLand, -1, -1, page);
                            } else {
                                createPostIt(tPostIt, (LinearLayout) imageViewLand.getParent(), imageViewLand, -1, -1, page);
                            }
                        }
                    }
                }
            });

            if (page != null) {
                if (page.isAdVirtualPage()) {

                    bannerLeft = convertView.findViewById(R.id.bannerPair);
                    // Ad pages need the ad server helper, the current issue number and the app's
                    // current index title, so this path requires the full constructor.
                    adServerUtil.loadAd(bannerLeft, Integer.valueOf(page.getAdPosition()), actualIssue.getNumero(), App.actualIndex.getTitle());

                    bannerLeft.setVisibility(View.VISIBLE);

                } else {

                    // Html pages, or every page when svgMode is on, are rendered in the left
                    // WebView instead of the image view.
                    if (page.getType().equals("Html") || svgMode) {
                        String data = page.getHtml();
                        final WebView webview = (WebView) convertView.findViewById(R.id.webViewPair);

                        applyChromeWebView(webview, false, page);
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);

                        webview.getSettings().setSupportZoom(true);
                        webview.setClickable(true);
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("maven", "webview tap");
                                ((ViewActivity) mContext).toggleLayers();

                            }
                        });
                        if (data == null || data.isEmpty()) {
                            String mypath = "";
                            if (page.getImage().startsWith("http")) {
                                mypath = page.getImage();
                            }else{
                                mypath = "file:///" + mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/" + page.getPageId() + "BIG";
                            }

                            webview.loadUrl(mypath);
                        } else {
                            // Inline HTML is loaded with an empty base URL and no history URL.
                            webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                        }
                    } else {

                        if (page.getType().equals("Zip")) {

                            // Zip pages are unpacked under files/cd/ed/Zip/<pageId>/. index.htm is
                            // tried first and index.html is used when it is missing; the fallback
                            // is not checked for existence.
                            String path_zip = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/Zip/" + page.getPageId() + "/index.htm";

                            File file = new File(path_zip);

                            if (!file.exists()) {

                                path_zip = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/Zip/" + page.getPageId() + "/index.html";

                            }

                            final WebView webViewLand = (WebView) convertView.findViewById(R.id.webViewPair);

                            this.applyChromeWebView(webViewLand, false, page);
                            webViewLand.setVisibility(View.VISIBLE);
                            webViewLand.getSettings().setJavaScriptEnabled(true);

                            webViewLand.getSettings().setSupportZoom(true);
                            webViewLand.setClickable(true);
                            webViewLand.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ((ViewActivity) mContext).toggleLayers();

                                }
                            });
                            webViewLand.loadUrl("file:///" + path_zip);

                        } else {

                            if (page.getType().equals("Image")) {

                                path = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/";

                                // A page with download == 2 has its full BIG file, and setPage
                                // tells the image view which page the left half belongs to.
                                // Otherwise the THUMB file is used, the spinner is shown and the
                                // view is tagged for polling; updateThumb starts the refresh loop.
                                if (page.getDownload() == 2) {
                                    path += page.getPageId() + "BIG";
                                    imageViewLand.setPage(page);

                                } else {

                                    final View loadingOdd = convertView.findViewById(R.id.loadingOdd);
                                    path += page.getPageId() + "THUMB";
                                    loadingOdd.setVisibility(View.VISIBLE);
                                    convertView.setTag(page.getDbId() + " thumb");
                                    updateThumb();
                                }
                            }
                        }
                    }
                }

            }else{
                Log.d("maven", "page da esquerda nula");
            }
            if (page2 != null) {

                if (page2.isAdVirtualPage()) {

                    bannerRight = convertView.findViewById(R.id.bannerOdd);
                    adServerUtil.loadAd(bannerRight, Integer.valueOf(page2.getAdPosition()), actualIssue.getNumero(), App.actualIndex.getTitle());

                    bannerRight.setVisibility(View.VISIBLE);

                } else {

                    // Same rendering rules as the left side, applied to the right page and the
                    // right-hand WebView, banner and spinner.
                    if (page2.getType().equals("Html") || svgMode) {

                        String data = page2.getHtml();

                        final WebView webview = (WebView) convertView.findViewById(R.id.webViewOdd);

                        applyChromeWebView(webview, false, page2);
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);

                        webview.getSettings().setSupportZoom(true);
                        webview.setClickable(true);
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ((ViewActivity) mContext).toggleLayers();

                            }
                        });

                        if (data == null || data.isEmpty()) {
                            String mypath = "";
                            if(page2.getImage().startsWith("http")){
                                mypath = page2.getImage();
                            }else{
                                mypath = "file:///" + mContext.getFilesDir() + "/" + page2.getCd() + "/" + page2.getEd() + "/" + page2.getPageId() + "BIG";
                            }
                            webview.loadUrl(mypath);
                        } else {
                            webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                        }
                    } else {

                        if (page2.getType().equals("Zip")) {

                            String path_zip = mContext.getFilesDir() + "/" + page2.getCd() + "/" + page2.getEd() + "/Zip/" + page2.getPageId() + "/index.htm";
                            File file = new File(path_zip);
                            if (!file.exists()) {

                                path_zip = mContext.getFilesDir() + "/" + page2.getCd() + "/" + page2.getEd() + "/Zip/" + page2.getPageId() + "/index.html";
                            }

                            final WebView webViewLand = (WebView) convertView.findViewById(R.id.webViewOdd);
                            this.applyChromeWebView(webViewLand, false, page2);
                            webViewLand.setVisibility(View.VISIBLE);
                            webViewLand.getSettings().setJavaScriptEnabled(true);
                            webViewLand.getSettings().setSupportZoom(true);
                            webViewLand.setClickable(true);

                            webViewLand.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ((ViewActivity) mContext).toggleLayers();

                                }
                            });

                            webViewLand.loadUrl("file:///" + path_zip);

                        } else {

                            if (page2.getType().equals("Image")) {

                                path2 = mContext.getFilesDir() + "/" + page2.getCd() + "/" + page2.getEd() + "/";

                                // setPage2 records the right page so the tap handler can tell
                                // which half was touched.
                                if (page2.getDownload() == 2) {
                                    path2 += page2.getPageId() + "BIG";
                                    imageViewLand.setPage2(page2);
                                } else {
                                    final View loadingPair = convertView.findViewById(R.id.loadingPair);
                                    path2 += page2.getPageId() + "THUMB";
                                    loadingPair.setVisibility(View.VISIBLE);
                                    convertView.setTag(page2.getDbId() + " thumb");
                                    updateThumb();
                                }
                            }

                        }
                    }
                }
            }else{
                Log.d("maven", "page da direita nula");
            }

            // The image view is used only outside svgMode and only if at least one side is an
            // Image page; otherwise it is hidden and the WebViews or banners show instead.
            if(!svgMode && (page2 != null && page2.getType().equals("Image") || (page != null && page.getType().equals("Image")))) {
                // With two image files, both are merged off the UI thread on the activity's
                // executor. The result is cached as landTemp<position> in the right page's folder,
                // so later builds of the same spread load the cached file directly.
                if (path != null && path2 != null && !path.equals("") && !path2.equals("")) {

                    String pathRed = mContext.getFilesDir() + "/" + page2.getCd() + "/" + page2.getEd() + "/landTemp" + position;

                    new CreatePage(imageViewLand).executeOnExecutor(((ViewActivity) mContext).executorService, pathRed, path, path2);

                } else {
                    // With only one image side, that single file is shown as is; path takes
                    // precedence over path2.
                    if (path != null && !path.equals(""))
                        imageViewLand.setImageFile(path);
                    else
                        imageViewLand.setImageFile(path2);
                }
                imageViewLand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageViewLand != null) {
                            // Converts the last tap from view to source pixels. When both halves
                            // are set and x lies past half the source width, the tap belongs to
                            // the right page and x is shifted back by half. Example: source
                            // 2000×1400, tap at (1500, 700) selects the right page with x=500. The
                            // result is normalised by the half width to (0.25, 0.5).
                            PointF region = imageViewLand.viewToSourceCoord(imageViewLand.getLastClick());
                            Page pageClicked;
                            if(imageViewLand.getPage() != null && imageViewLand.getPage2() != null && region.x > imageViewLand.getSWidth()/2){
                                pageClicked = imageViewLand.getPage2();
                                region.x -= imageViewLand.getSWidth()/2;
                            }else{
                                pageClicked = imageViewLand.getPage();
                                if(pageClicked == null){
                                    pageClicked = imageViewLand.getPage2();
                                }
                            }
                            // With only one page loaded, the full source width is that page's
                            // width, so no halving is applied.
                            if(imageViewLand.getPage() == null || imageViewLand.getPage2() == null) {
                                region.set((region.x / imageViewLand.getSWidth()), (region.y / imageViewLand.getSHeight()));
                            }else{
                                region.set((region.x / (imageViewLand.getSWidth()/2)), (region.y / imageViewLand.getSHeight()));
                            }
                            // A tap that hits no interactive element toggles the activity's
                            // overlay layers. The image view's layer flag is then set to match
                            // whether any layer is now active.
                            if (!TapHandle(pageClicked, region.x, region.y)) {
                                ((ViewActivity) mContext).toggleLayers();
                                imageViewLand.setLayer(((ViewActivity) mContext).getLayers() != 0);
                                if (imageViewLand != null) {
                                    imageViewLand.setLayer(
                                            (((ViewActivity) mContext).getLayers() == 0) ? false : true);
                                }
                            }
                        }
                    }
                });
            } else {
                // Neither side is an image here, so the image view is hidden and only the WebViews
                // or banners remain visible.
                imageViewLand.setVisibility(View.GONE);
            }

        } else {

            Page page = pages.get(position);
            // Ad pages get their own layout and return immediately after being added, so makePage
            // and its post-it and tap setup never run for them.
            if (page.isAdVirtualPage()) {

                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.view_viewpage_adserver, parent, false);

                bannerLeft = convertView.findViewById(R.id.bannerAd);
                adServerUtil.loadAd(bannerLeft, Integer.valueOf(page.getAdPosition()), actualIssue.getNumero(), App.actualIndex.getTitle());

                bannerLeft.setVisibility(View.VISIBLE);
                ((ViewPager) parent).addView(convertView);
                return convertView;

            }else if (page.getType().equals("Html") || page.getType().equals("Zip") || svgMode) {

                // Html, Zip and svgMode pages use the layout containing a WebView; all others use
                // the image layout.
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.view_viewpage_html, parent, false);

            }else {

                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.view_viewpage, parent, false);

            }

            // Pairs the position with the inflated view so makePage can look up the page and later
            // store the view on it. Here makePage runs synchronously on the caller's thread.
            PageToPaint temp = new PageToPaint();
            temp.position = position;
            temp.view = convertView;

            makePage(temp);

        }
        ((ViewPager) parent).addView(convertView);
        return convertView;
    }

    /**
     * x and y are fractions (0..1) of the page. Each element's rectangle is scaled to the same
     * space by getRectPer with the page size, then tested. All matching elements are triggered,
     * not just the first, so overlapping link and video areas both open. Returns true when
     * anything matched. The soft keyboard is hidden before any handling.
     */
    private boolean TapHandle(Page page, float x, float y) {
        boolean haslink = false;
        MavenFlipApp.hideSoftKeyboard((MavenFlipBaseActivity) mContext);
        // Videos, galleries and sounds are checked inside this same guard, so a null page or a
        // page whose link list is null reports no hit at all.
        if (page != null && page.getLinks() != null) {
            for (Link l : page.getLinks()) {
                RectF rect = l.getRectPer(page.getWidth(),page.getHeight());
                if (rect.contains(x, y)) {
                    haslink = true;

                    if (l.getHref().substring(0, 4).equals("anch")) {
                        // Internal anchors are reduced to a page number for gotoPage. "anchor:12"
                        // loses "anchor:" and becomes "12"; "anch:12" loses "anch" and then ":"
                        // and also becomes "12". The result must parse as an integer.
                        String href = l.getHref();
                        href = href.replace("anchor:", "");
                        href = href.replace("anch", "");
                        href = href.replace(":", "");

                        registerAnalyticsEvent(page, "Abriu link interno", "Para a pag " + href);

                        ((ViewActivity) mContext).gotoPage(Integer.valueOf(href));

                    } else if (l.getType() == null || (l.getType().equals("V"))) {

                        final WebView browser = new WebView(mContext);
                        this.applyChromeWebView(browser, true, page);
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        final LinearLayout wrapper = new LinearLayout(mContext);

                        // Hidden EditText so the soft keyboard can be shown inside the dialog
                        final EditText keyboardHack = new EditText(mContext);
                        // It is added to the wrapper below the browser but never shown; the
                        // wrapper has vertical orientation so the browser sits on top.
                        keyboardHack.setVisibility(View.GONE);
                        wrapper.setOrientation(LinearLayout.VERTICAL);

                        wrapper.addView(browser, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                        wrapper.addView(keyboardHack,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.setView(wrapper);

                        // Hrefs containing either of the two listed host fragments are not loaded
                        // directly. They are wrapped in a generated page whose iframe fills the
                        // body. layoutH is 0, so the body height falls back to 450 px in spread
                        // mode and 650 px otherwise.
                        if (l.getHref().contains("clicrbs") || l.getHref().contains("zhora")) {
                            int layoutH = 0;
                            Log.d("maven url", "Abrindo " + l.getHref() + " com " + layoutH);
                            StringBuilder html = new StringBuilder();
                            html.append("<!DOCTYPE html><html> <head> <meta charset=\"UTF-8\">");
                            html.append("<meta name=\"viewport\" content=\"target-densitydpi=high-dpi\" />");
                            html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

                            if (landscape && !singlePageLandscape) {
                                final int height = layoutH > 0 ? layoutH : 450;
                                html.append("</head> <body style=\"background:black;margin:0 0 0 0; padding:0 0 0 0; width:100%;" + " height: " + height + "px;" + "\">");
                                html.append("<iframe style=\"background:black;\" " + "width='100%' height='100%' src=\"" + l.getHref() + "\" frameborder=\"0\"></iframe> </body> </html> ");
                            } else {
                                final int height = layoutH > 0 ? layoutH : 650;
                                html.append("</head> <body style=\"background:white;margin:0 0 0 0; padding:0 0 0 0; width:100%;" + " height: " + height + "px;" + "\">");
                                html.append("<iframe style=\"background:white;\" " + "width='100%' height='100%' src=\"" + l.getHref() + "\" frameborder=\"0\"></iframe> </body> </html> ");
                            }
                            registerAnalyticsEvent(page, "Abriu Galeria", l.getHref());
                            // The generated document is loaded with a null base URL, so the
                            // iframe's src must be an absolute address.
                            browser.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
                        } else {
                            registerAnalyticsEvent(page, "Abriu Link", l.getHref());
                            browser.loadUrl(l.getHref());
                        }

                        String title = mContext.getResources().getString(R.string.readMore);

                        // The title comes from a string resource and is set only when it is
                        // non-empty.
                        if (null != title && title.length() > 0) {
                            dialog.setTitle(title);
                        }

                        // Closing destroys the dialog's WebView to release it before dismissing.
                        dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                browser.destroy();
                                wrapper.destroyDrawingCache();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    } else {
                        // Other link types go to GenericWebActivity when URLUtil accepts the href
                        // as a URL. mailto links containing "@" instead open an ACTION_VIEW intent
                        // with "?subject=Sobre página <page number>" appended. Anything else is
                        // only logged.
                        if (URLUtil.isValidUrl(l.getHref())) {

                            String url = l.getHref();

                            Intent browserIntent = new Intent(mContext, GenericWebActivity.class);
                            browserIntent.putExtra("url", url);

                            registerAnalyticsEvent(page, "Abriu link", url);

                            mContext.startActivity(browserIntent);
                        } else {
                            if (l.getHref().startsWith("mailto:") && l.getHref().contains("@")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri data = Uri.parse(l.getHref() + "?subject=Sobre página " + page.getPageNumber());
                                intent.setData(data);

                                registerAnalyticsEvent(page, "Abriu Email", l.getHref());

                                mContext.startActivity(intent);
                            } else {
                                Log.e("URL INVALID:", "Url inválida em TapHandle.");
                            }
                        }
                    }
                }
            }

            // Each video area hit starts VideoActivity with the video's database id, remote id,
            // online flag, href and the page's cd and ed, so the activity can find local or
            // streamed media.
            for (Video video : page.getVideos()) {
                RectF rect = video.getRectPer(page.getWidth(), page.getHeight());
                if (rect.contains(x, y)) {
                    haslink = true;
                    Intent intent = new Intent(mContext, VideoActivity.class);
                    Bundle b = new Bundle();
                    String video_id = video.getVideo_id();
                    b.putInt("id_video", video.getDbId());
                    b.putString("cd", page.getCd());
                    b.putString("ed", page.getEd());
                    b.putString("video_id", video_id);
                    b.putInt("online", video.getOnline());
                    b.putString("href", video.getHref());
                    intent.putExtras(b);
                    Log.d("maven", "VIDEO in " + video.getLabel() + " - " + video.getHref() + "/" + video_id + "/" + video.getDbId() + "/" + video.getOnline());
                    registerAnalyticsEvent(page, "Abriu Video", video.getLabel());

                    mContext.startActivity(intent);
                }
            }
            // Each gallery area hit starts GalleryActivity with the gallery id plus cd and ed,
            // which locate its files.
            for (Gallery g : page.getGalleries()) {
                RectF rect = g.getRectPer(page.getWidth(), page.getHeight());
                if (rect.contains(x, y)) {
                    haslink = true;
                    Intent intent = new Intent(mContext, GalleryActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id_gallery", g.getDbId());
                    b.putString("cd", page.getCd());
                    b.putString("ed", page.getEd());
                    intent.putExtras(b);
                    registerAnalyticsEvent(page, "Abriu Galeria", g.getTitle());
                    mContext.startActivity(intent);
                }
            }
            // Sound files live at files/cd/ed/s/<sound dbId>. The activity's shared MediaPlayer is
            // stopped if it is playing, reset and prepared synchronously, so one sound plays at a
            // time. Its play button then switches to the pause icon. Any failure, such as a
            // missing file, is caught and printed, and the area still counts as a hit.
            for (Sound s : page.getSounds()) {
                RectF rect = s.getRectPer(page.getWidth(), page.getHeight());
                if (rect.contains(x, y)) {
                    haslink = true;

                    String path = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/s/" + s.getDbId();
                    File file = new File(path);
                    try {
                        if (((ViewActivity) mContext).mediaPlayer.isPlaying()) {
                            ((ViewActivity) mContext).mediaPlayer.stop();

                        }
                        ((ViewActivity) mContext).mediaPlayer.reset();
                        ((ViewActivity) mContext).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        ((ViewActivity) mContext).mediaPlayer.setDataSource(path);
                        ((ViewActivity) mContext).mediaPlayer.prepare();
                        ((ViewActivity) mContext).mediaPlayer.start();
                        ((ViewActivity) mContext).btPlaySound.setImageResource(R.drawable.bt_sound_pause);
                        ((ViewActivity) mContext).btPlaySound.setVisibility(View.VISIBLE);
                        registerAnalyticsEvent(page, "Abriu Som", s.getHref());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return haslink;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Page temp = pages.get(position);
        temp.setView(null);
        pages.set(position, temp);
        ((ViewPager) container).removeView((LinearLayout) object);

    }

    /**
     * Releases both retained banners and nulls them, so a second call does nothing.
     */
    public void callOnDestroy() {

        Log.d("maven", "banner callondestroy");
        if (bannerLeft != null)
            bannerLeft.onDestroy();
        if (bannerRight != null)
            bannerRight.onDestroy();

        bannerLeft = null;
        bannerRight = null;
    }

    /**
     * Inflates a note view and places it over the image in one of two ways. With x != -1, x and y
     * are view coordinates for a new note, and they are converted to source coordinates and stored
     * in the note. With x == -1, an existing note is placed by converting its stored source
     * coordinates to view coordinates. The view is attached to temp on the UI thread, and the same
     * note object is returned.
     */
    public PostIt createPostIt(PostIt newPost, ViewGroup temp, final TouchImageViewSubsampling tempImage, float x, float y, Page page) {
        View v2 = ((ViewActivity) mContext).getLayoutInflater().inflate(R.layout.postit, null);

        // precisamos salvar a view para esse postit
        newPost.setViewPostIt(v2);

        boolean pdf = false;
        RectF tempR = null;

        if (!pdf) {
            // The reference rectangle is the page's own width and height starting at 0,0.
            tempR = new RectF(0, 0, page.getWidth(), page.getHeight());
        }

        if (x != -1) {
            PointF temp3 = new PointF(x - tempR.left, y - tempR.top);
            Log.d("MATRIX", "ponto dentro do img: " + temp3.toString());
            // Perc is the tap as a fraction of the page rectangle. It is only logged; the stored
            // position comes from viewToSourceCoord below.
            PointF Perc = new PointF((temp3.x / tempR.width()), (temp3.y / tempR.height()));

            Log.d("MATRIX", "ponto dentro da img em %: " + Perc.toString());

            v2.setX(x);
            v2.setY(y);
            PointF source = tempImage.viewToSourceCoord(x, y);
            newPost.setX(source.x);
            newPost.setY(source.y);
        } else {
            PointF point = tempImage.sourceToViewCoord(newPost.getX(), newPost.getY());
            v2.setX(point.x);
            v2.setY(point.y);
        }
        // The tag carries the note's database id, and every handler reads it back. A new note has
        // id 0 here until AddPostIt replaces the tag with the id the Repository assigns.
        v2.setTag(newPost.getDbId());
        LinearLayout button = (LinearLayout) v2.findViewById(R.id.buttonPostit);

        // The delete button sits two levels inside the note's root, so v.getParent().getParent()
        // is the note view. It is hidden rather than removed. The row is deleted by id, and the
        // first note with that id is removed from the note list of the page at positionAdapter.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((LinearLayout) v.getParent().getParent()).setVisibility(View.INVISIBLE);

                PostIt temp = new PostIt();
                temp.setDbId((int) ((View) v.getParent().getParent()).getTag());
                datasource.deletePostIt(temp);

                Page p = pages.get(positionAdapter);

                List<PostIt> posts = p.getPostIt();
                for (int r = 0; r < posts.size(); r++) {
                    PostIt p1 = posts.get(r);
                    if (p1.getDbId() == (int) ((View) v.getParent().getParent()).getTag()) {
                        posts.remove(r);
                        break;
                    }
                }

                pages.set(positionAdapter, p);
            }
        });


        v2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The note's parent must be a RelativeLayout containing the image view, so drag
                // handling only works in the single-page layout.
                final RelativeLayout root = (RelativeLayout) v.getParent();

                TouchImageViewSubsampling tempImage = (TouchImageViewSubsampling) root.findViewById(R.id.imageView);

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // Remembers where inside the note the finger landed, relative to its
                        // current margins, so moving does not make the note jump.
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:

                        startX = 0;
                        startY = 0;

                        // On release, the note is re-read by its id, its current view position is
                        // converted to source pixels, and the matching in-memory note on the page
                        // at positionAdapter is updated. The new position is then persisted, so it
                        // survives zoom and rebuilds.
                        PostIt post = datasource.getPostIt((int) v.getTag());

                        PointF point = tempImage.viewToSourceCoord(v.getX(), v.getY());
                        post.setX(point.x);
                        post.setY(point.y);

                        Page p = pages.get(positionAdapter);

                        List<PostIt> posts = p.getPostIt();
                        for (int r = 0; r < posts.size(); r++) {
                            PostIt p1 = posts.get(r);
                            if (p1.getDbId() == (int) v.getTag()) {
                                p1.setX(post.getX());
                                p1.setY(post.getY());
                                posts.set(r, p1);
                                p.setPostIt(posts);
                                break;
                            }

                        }
                        pages.set(positionAdapter, p);

                        datasource.updatePostIt(post);

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        // The note follows the finger by changing its margins. The -250 right and
                        // bottom margins keep RelativeLayout from shrinking the note when it is
                        // dragged close to those edges.
                        layoutParams.leftMargin = X - _xDelta;
                        layoutParams.topMargin = Y - _yDelta;
                        layoutParams.rightMargin = -250;
                        layoutParams.bottomMargin = -250;
                        v.setLayoutParams(layoutParams);

                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        break;
                }
                // Every touch is consumed, so taps on the note never reach the image view's click
                // handler beneath it.
                return true;
            }
        });

        EditText edit = (EditText) v2.findViewById(R.id.edit);

        // Captured once at creation; it is 0 for a note created through AddPostIt.
        final int postitid = newPost.getDbId();

        edit.setText(newPost.getText());

        edit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                Integer nPostitid;

                // When the captured id is 0, the id is read from the note view's tag at edit time.
                // By then AddPostIt has set the tag to the id the Repository assigned.
                if (postitid == 0) {
                    nPostitid = (int) ((View) edit.getParent()).getTag();
                } else {
                    nPostitid = postitid;
                }

                String text = edit.getText().toString();

                // Each text change writes the full text to the Repository immediately; there is no
                // batching.
                datasource.updatePostItText(nPostitid, text);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        v2.setVisibility(View.VISIBLE);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("UI thread", "I am the UI thread");
                // runOnUiThread runs this at once when already on the UI thread and queues it
                // otherwise. In the queued case the note is not yet in the layout when
                // createPostIt returns.
                temp.addView(v2);
            }
        });

        return newPost;
    }

    /**
     * Linear search for the list index holding the page id; r ends at pages.size() when none
     * matches. In spread mode the index is mapped to the spread showing it. Index 0 stays spread
     * 0, and index r ≥ 1 maps to (r+1)/2: indices 3 and 4 both give spread 2, matching the
     * left=2p-1, right=2p layout.
     */
    public int positionOfID(int id) {
        int r;
        for (r = 0; r < pages.size() && pages.get(r).getPageId() != id; r++) {
        }
        if (landscape && !singlePageLandscape) {
            if ((r * 2) - 1 > -1) {
                r = (r + 1) / 2;
            } else if (r * 2 <= pages.size() - 1) {
                r = r / 2;
            }
        }
        return r;
    }

    /**
     * In spread mode, returns the right-hand page of the spread (index 2p), clamped to the last
     * page for a final spread with no right side.
     */
    public Page PageOfPosition(int position) {
        Page temp;
        if (landscape && !singlePageLandscape) {
            temp = pages.get(Math.min(position * 2, pages.size() - 1));
        } else {
            temp = pages.get(position);
        }
        return temp;
    }
    
    /**
     * Reads the list directly by index, returning the last page for any index past the end.
     */
    public Page PageOfPositionReal(int position) {
        Page temp;
        if (position < pages.size()) {
            temp = pages.get(position);
        } else {
            temp = pages.get(pages.size() - 1);
        }
        return temp;
    }

    public void setPosition(int position) {
        this.positionAdapter = position;
    }

    /**
     * Creates a note at the centre of the screen on the page at list index pos. It uses the view
     * stored on that page by makePage, so it requires an image page built in single-page mode
     * whose image view sits in a RelativeLayout.
     */
    public void AddPostIt(int pos) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int width = 0;
        int height = 0;
        display.getSize(size);
        width = size.x;
        height = size.y;

        Page page = pages.get(pos);

        TouchImageViewSubsampling tempImage = null;

        tempImage = (TouchImageViewSubsampling) page.getView().findViewById(R.id.imageView);

        final RelativeLayout temp = (RelativeLayout) tempImage.getParent();

        PostIt newPost = new PostIt();

        // The note is placed first with id 0, then saved. The Repository's id is copied into the
        // note and its view tag, so the drag, delete and text handlers find the saved row.
        newPost = createPostIt(newPost, temp, tempImage, width / 2, height / 2, page);

        newPost.setText("");
        newPost.setIdPage(page.getDbId());

        PostIt novo = datasource.createPostIt(newPost);
        App.sendPostit(novo, page.getPageId());

        newPost.setDbId(novo.getDbId());
        newPost.getViewPostIt().setTag(novo.getDbId());
        newPost.getViewPostIt().setVisibility(View.VISIBLE);

        page.addPostIt(newPost);
        pages.set(pos, page);
    }

    /**
     * Builds the content of a single-page view in one of three ways: image, Zip bundle, or
     * Html/svgMode WebView. Not fully downloaded or non-lazy-loaded pages are re-read from the
     * Repository first. Ends by storing the view on the page for AddPostIt and destroyItem.
     * ViewPageTask can call this from a background thread, which is why several view changes are
     * posted with runOnUiThread.
     */
    private void makePage(final PageToPaint temp) {
        Log.d("maven", "debug make page ");
        View convertView = temp.view;

        Page page = pages.get(temp.position);
        if (page.getDownload() < 2 || !page.isLazyload()) {
            String cd = page.getCd();
            page = datasource.getPage(page.getDbId());
            page.setCd(cd);
            pages.set(temp.position, page);
        }
        Log.d("maven", "debug page " + page.getType()+ " e " + svgMode + " - virtual " +page.isAdVirtualPage());
        // Plain image pages take the first branch, Zip pages the nested else, and Html pages or
        // any page in svgMode the outer else.
        if (!page.getType().equalsIgnoreCase("Html") && !svgMode) {

            if (!page.getType().equals("Zip")) {

                convertView.setTag("big");
                final TouchImageViewSubsampling imageView = (TouchImageViewSubsampling) convertView.findViewById(R.id.imageView);

                final LinearLayout loading = (LinearLayout) convertView.findViewById(R.id.loading);

                final LinearLayout mErroRetry = (LinearLayout) convertView.findViewById(R.id.errorRetry);
                final TextView errorText = (TextView) convertView.findViewById(R.id.errorText);

                // The error box starts out showing a loading text. It is only made visible when no
                // image file exists, and onImageReady hides it once the image decodes.
                errorText.setText("Carregando página...");

                final Page mPage = page;

                // After 3 seconds the box text becomes a retry prompt and a click handler is
                // armed. A click while online marks the page as not downloaded (download 0), saves
                // it and queues its whole issue with the downloader. Offline, it only shows a
                // toast.
                mRunnableError = new Runnable() {
                    @Override
                    public void run() {

                        errorText.setText(mContext.getResources().getString(R.string.retryDownload));
                        mErroRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {

                                    errorText.setText("Baixando. Aguarde...");

                                    downloadingPage = true;

                                    datasource = App.getDatasourcereadonly();

                                    mPage.setDownload(0);
                                    datasource.updatePage(mPage);

                                    Issue actualIssue = datasource.getIssue(mPage.getIdIssue());

                                    App.getDownloaderController()
                                            .addIssueforDownload(actualIssue.getDbId());
                                } else {

                                    Toast.makeText(mContext, "Sem conexão com a internet", Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                    }
                };

                // A fresh handler posts the retry setup with a 3000 ms delay. It replaces the
                // shared handler field, which updateThumb also uses.
                mHandler = new Handler();
                mHandler.postDelayed(mRunnableError, 3000);

                String path = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/";

                    // download == 2 means the full BIG file is on disk. Any other state shows the
                    // THUMB file with the spinner and tags the view so getItemPosition keeps
                    // polling through updateThumb.
                    if (page.getDownload() == 2) {
                    path += page.getPageId() + "BIG";
                    imageView.setPage(page);
                } else {

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.VISIBLE);
                        }
                    });
                    path += page.getPageId() + "THUMB";
                    convertView.setTag(page.getDbId() + " thumb");

                    updateThumb();
                }

                // When the image is ready, the error box is hidden on the UI thread and the page's
                // notes, loaded further below, are drawn over the image.
                imageView.setImagereadyListener(new TouchImageViewSubsampling.OnImageReadyListener() {
                    @Override
                    public void onImageReady(Page page) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mErroRetry.setVisibility(View.GONE);
                            }
                        });
                        if (page != null && page.getPostIt() != null) {
                            for (PostIt tPostIt : page.getPostIt()) {
                                createPostIt(tPostIt, (RelativeLayout) imageView.getParent(), imageView, -1, -1, page);
                            }
                        }
                    }
                });


                final File fileexists = new File(path);

                // If neither the BIG nor the THUMB file exists yet, nothing is loaded and the
                // retry box is shown instead.
                if (fileexists.exists()) {
                    imageView.setImageFile(path);
                } else {
                    mErroRetry.setVisibility(View.VISIBLE);
                }

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        if (imageView != null) {
                            // A single page fills the whole source image, so the tap is normalised
                            // by its full width and height. For example, (600, 350) on a 1200×1400
                            // image becomes (0.5, 0.25) for TapHandle.
                            PointF region = imageView.viewToSourceCoord(imageView.getLastClick());
                            Page pageClicked = imageView.getPage();
                            region.set((region.x / imageView.getSWidth()), (region.y / imageView.getSHeight()));
                            if (!TapHandle(pageClicked, region.x, region.y)) {
                                ((ViewActivity) mContext).toggleLayers();
                                imageView.setLayer(((ViewActivity) mContext).getLayers() != 0);
                                if (imageView != null) {
                                    imageView.setLayer(
                                            (((ViewActivity) mContext).getLayers() == 0) ? false : true);
                                }
                            }
                        }
                    }
                });

                // Notes are read from the Repository on every build and attached to the page
                // before the image-ready callback draws them.
                ArrayList<PostIt> p = datasource.getAllPostIts(page.getDbId());

                page.setPostIt(p);

                pages.set(temp.position, page);
            } else {

                // Zip bundles use the same index.htm first, index.html fallback rule as in spread
                // mode. path2 is a copy the UI runnable can capture.
                String path = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/Zip/" + page.getPageId() + "/index.htm";
                File file = new File(path);
                if (!file.exists()) {
                    path = mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/Zip/" + page.getPageId() + "/index.html";
                }
                String path2 = path;
                final WebView webview = (WebView) convertView.findViewById(R.id.webView);

                final Page finalPage = page;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.getSettings().setSupportZoom(true);
                        webview.setClickable(true);
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ((ViewActivity) mContext).toggleLayers();

                            }
                        });

                        applyChromeWebView(webview, false, finalPage);
                        webview.loadUrl("file:///" + path2);
                    }
                });
            }
        } else {

            // The builder is final so the UI runnable can read it. It stays empty when the page
            // has no inline HTML.
            final StringBuilder data = new StringBuilder();

            if(page.getHtml() != null && !page.getHtml().isEmpty()) {
                 data.append(page.getHtml());
            }
            final String mypath = page.getImage().startsWith("http") ?  page.getImage() : mContext.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/" + page.getPageId() + "BIG";

            Log.d("MAVEN", "OPEN CONTENT");
            final Page finalPage = page;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final WebView webview = (WebView) temp.view.findViewById(R.id.webView);
                    webview.setVisibility(View.VISIBLE);
                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.getSettings().setSupportZoom(true);
                    webview.setClickable(true);

                    if (svgMode) {
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("maven", "toogleando 2");
                                ((ViewActivity) mContext).toggleLayers();
                            }
                        });

                        // In svgMode a touch listener toggles layers on ACTION_UP and consumes
                        // only that event. Returning false for other actions leaves scrolling and
                        // zooming to the WebView.
                        webview.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d("maven", "toogleando - " + event.getAction());
                                boolean f =  (event.getAction() == MotionEvent.ACTION_UP);
                                if(f){
                                    ((ViewActivity) mContext).toggleLayers();
                                }
                                return f;
                            }
                        });
                    }

                    applyChromeWebView(webview, false, finalPage);

                    // data is never null here, so only the empty check decides between loading the
                    // URL and loading the inline HTML.
                    if (data == null || data.toString().isEmpty()) {
                        if (mypath.startsWith("http")) {
                            webview.loadUrl(mypath);
                        }else {
                            webview.loadUrl("file:///" + mypath);
                        }
                    } else {
                        webview.loadDataWithBaseURL("", data.toString(), "text/html", "UTF-8", "");
                    }
                }
            });


        }
        // Stored for all three branches, so AddPostIt can find the image view and destroyItem can
        // clear it.
        page.setView(convertView);
    }

    /**
     * Places bm1 and bm2 side by side on one RGB_565 canvas: height is the taller of the two and
     * width is their sum. At RGB_565's 2 bytes per pixel, two 1000×1400 pages need a 2000×1400
     * bitmap of about 5.6 MB. On OutOfMemoryError, the size is retried at one half and then one
     * quarter of each dimension, and each page is drawn scaled to the chosen size.
     */
    private Bitmap combineImageIntoOne(Bitmap bm1, Bitmap bm2) {
        int w = 0, h = 0;
        int bm1Height = bm1.getHeight();
        int bm1Width = bm1.getWidth();

        int bm2Height = bm2.getHeight();
        int bm2Width = bm2.getWidth();

        if (bm1 != null && bm2 != null) {
            if (bm1.getHeight() > bm2.getHeight()) {
                h = bm1.getHeight();
            } else {
                h = bm2.getHeight();
            }
        }
        if (bm1 != null) w += bm1.getWidth();
        if (bm2 != null) w += bm2.getWidth();

        Bitmap temp = null;
        try {

            temp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        } catch (OutOfMemoryError e) {
            System.gc();
            Log.d("TESTE", "system gc1");
            try {
                h = 0;
                w = 0;
                bm1Height = bm1.getHeight() / 2;
                bm1Width = bm1.getWidth() / 2;

                bm2Height = bm2.getHeight() / 2;
                bm2Width = bm2.getWidth() / 2;

                // Half-size retry: two 1000×1400 pages give a 1000×700 canvas, with each page
                // scaled to 500×700.
                if (bm1 != null && bm2 != null) {
                    if (bm1Height > bm2Height) {
                        h = bm1Height;
                    } else {
                        h = bm2Height;
                    }
                }
                if (bm1 != null) w += bm1Width;
                if (bm2 != null) w += bm2Width;

                temp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            } catch (OutOfMemoryError e2) {

                System.gc();
                Log.d("TESTE", "system gc2");

                try {
                    h = 0;
                    w = 0;
                    bm1Height = bm1.getHeight() / 4;
                    bm1Width = bm1.getWidth() / 4;

                    bm2Height = bm2.getHeight() / 4;
                    bm2Width = bm2.getWidth() / 4;

                    if (bm1 != null && bm2 != null) {
                        if (bm1Height > bm2Height) {
                            h = bm1Height;
                        } else {
                            h = bm2Height;
                        }
                    }
                    if (bm1 != null) w += bm1Width;
                    if (bm2 != null) w += bm2Width;

                    temp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

                } catch (OutOfMemoryError e3) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Não foi possível carregar. Tente Novamente", Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.d("TESTE", "OutOfMemory");
                    e.printStackTrace();
                }
            }
        }
        Canvas canvas = new Canvas(temp);
        int left;
        Bitmap newBm1 = null;
        Bitmap newBm2 = null;
        if (bm1 != null) {
            left = 0;
            try {
                // Each page is drawn as a scaled copy at the chosen size. If the copy fails even
                // after a garbage collection, a toast is shown and that side stays blank.
                newBm1 = Bitmap.createScaledBitmap(bm1, bm1Width, bm1Height, false);
                canvas.drawBitmap(newBm1, left, 0, null);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    newBm1 = Bitmap.createScaledBitmap(bm1, bm1Width, bm1Height, false);
                    canvas.drawBitmap(newBm1, left, 0, null);
                } catch (OutOfMemoryError e2) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Não foi possível carregar. Tente Novamente", Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.d("TESTE", "OutOfMemory");
                    e.printStackTrace();
                }
            }
            // The scaled copy is recycled right after drawing because only the canvas pixels are
            // kept.
            if (newBm1 != null) newBm1.recycle();
        }
        if (bm2 != null) {
            // The second page starts right after the first one
            left = 0 + bm1Width;
            try {
                newBm2 = Bitmap.createScaledBitmap(bm2, bm2Width, bm2Height, false);
                canvas.drawBitmap(newBm2, left, 0, null);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    newBm2 = Bitmap.createScaledBitmap(bm2, bm2Width, bm2Height, false);
                    canvas.drawBitmap(newBm2, left, 0, null);
                } catch (OutOfMemoryError e2) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Não foi possível carregar. Tente Novamente", Toast.LENGTH_LONG).show();
                        }
                    });
                    Log.d("TESTE", "OutOfMemory");
                    e.printStackTrace();
                }
            }
            if (newBm2 != null) newBm2.recycle();
        }
        return temp;
    }

    /**
     * Note the argument order: height comes before width. A single factor, the smaller of the two
     * ratios, keeps the aspect ratio. Example: 2000×1000 into width 600 and height 800 gives
     * ratios 0.3 and 0.8, so the scale is 0.3 and the result is 600×300.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        float scale = Math.min(scaleHeight, scaleWidth);
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scale, scale);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Applies the shared WebView settings and clients. In popupMode it first shows a cancelable
     * loading dialog, which is handed to the WebViewClient so it can be closed when loading
     * finishes or handled on errors. The page is passed on so load errors can re-check and
     * re-queue its download.
     */
    private void applyChromeWebView(WebView browser, boolean popupMode, final Page page) {

        ProgressDialog progressDialog = popupMode ? ProgressDialog
                .show(mContext,
                        mContext.getResources().getString(R.string.loading),
                        mContext.getResources().getString(R.string.loading))
                : null;
        if (progressDialog != null) progressDialog.setCancelable(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setDatabaseEnabled(true);
        browser.getSettings().setSupportMultipleWindows(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        browser.getSettings().setAllowFileAccess(true);

        browser.getSettings().setBuiltInZoomControls(true);
        // Cached content is used whenever available, even if stale, and the network is used only
        // when nothing is cached, which helps offline reading.
        browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        browser.getSettings().setUseWideViewPort(true);

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setAppCacheEnabled(true);
        browser.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The second call replaces the first, so ON_DEMAND is the setting in effect.
        browser.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Together with the wide viewport, a 1% initial scale is raised to the smallest allowed
        // scale, so wide content starts fully zoomed out.
        browser.setInitialScale(1);

        // These two settings exist from API 16; pages loaded from file URLs are kept from reading
        // other files or cross-origin content through JavaScript.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            browser.getSettings().setAllowFileAccessFromFileURLs(false);
            browser.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        browser.setWebViewClient(new SSLTolerentWebViewClient(progressDialog, popupMode, page));

        // JavaScript alerts become native dialogs. Returning true tells the WebView the alert is
        // handled, and the page's script stays blocked until result.confirm() is called. The
        // dialog cannot be cancelled, so OK is the only way out and confirm is always reached.
        browser.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                new AlertDialog.Builder(mContext).setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();
                return true;
            }
        });

    }

    /**
     * Removing any pending callback before posting makes this a debounce: any number of calls
     * within 300 ms produce one notifyDataSetChanged, 300 ms after the last call.
     */
    public void updateThumb() {
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * Runs on a Timer thread every 500 ms after a page re-download starts. When the Repository
     * reports the page downloaded (2) and the device is online, it reloads the WebView and closes
     * the progress dialog on the UI thread. When offline, it closes the dialog and shows a toast.
     * In both cases it sets webviewSuccess and cancels itself; otherwise it keeps polling.
     */
    class CheckDownloadTask extends TimerTask {
        private Page page;
        private WebView view;
        private ProgressDialog progressDialog;

        CheckDownloadTask(Page page, WebView view, ProgressDialog progressDialog) {
            this.page = page;
            this.view = view;
            this.progressDialog = progressDialog;
        }

        public void run() {

            // The page is re-read on each tick because the download state changes in the
            // Repository, not in the Page object the task holds.
            Page pg = datasource.getPage(page.getDbId());

            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (pg.getDownload() == 2 && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.reload();
                        if (progressDialog != null) progressDialog.dismiss();
                    }
                });
                webviewSuccess = true;
                this.cancel();
            } else if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) progressDialog.dismiss();
                        Toast.makeText(mContext, "Sem conexão com a internet", Toast.LENGTH_SHORT).show();
                    }
                });
                webviewSuccess = true;
                this.cancel();
            }
        }
    }

    // Asks the user whether to continue when an SSL certificate error occurs
    private class SSLTolerentWebViewClient extends WebViewClient {

        /**
         * Optional loading dialog; it is null unless the WebView was set up in popupMode.
         */
        private ProgressDialog progressBar;
        /**
         * Tracks whether this client has shown the adapter-wide reload prompt, so repeated errors
         * from the same load do not open it again.
         */
        private boolean reloadDialogShowing = false;
        private boolean popupMode = false;
        private Page page;

        public SSLTolerentWebViewClient(ProgressDialog progressBar, boolean popupMode, Page page) {
            this.progressBar = progressBar;
            this.popupMode = popupMode;
            this.page = page;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            if (webviewSuccess && progressBar != null) {

                if (progressBar.isShowing()) progressBar.dismiss();

            }
            if (popupMode && !url.contains("iframe")) {
                if (view.getHeight() <= 0) {
                    int height =(view.getWidth()*mCurrentView.getHeight())/mCurrentView.getWidth();
                    view.getLayoutParams().height = height;
                } else if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                    int w1 = view.getLayoutParams().width;
                    int h1 = view.getLayoutParams().height;
                    int w = mCurrentView.getWidth();
                    if (w1 <= 0) {
                        w1 = w;
                    }
                    if(w1 > 0){
                        int nh = (h1*w)/w1;
                        view.getLayoutParams().width = w;
                        view.getLayoutParams().height = nh;
                    }
                } else {
                    view.getLayoutParams().height = view.getHeight();
                    view.getLayoutParams().width = view.getWidth();
                }
            }

            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder((MavenFlipBaseActivity) mContext);
            final AlertDialog alertDialog = builder.create();
            String message = "Erro de certificado SSL.";
            // The message is picked by the primary error type, with a generic text for other
            // codes. The choice is left to the user: "Sim" calls proceed and "Não" calls cancel.
            // The dialog can be dismissed without choosing.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    message = "O certificado deste site expirou";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "O certificado deste site não confere com o seu endereço.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "O certificado do site não é mais válido.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Este certificado não é confiável.";
                    break;
            }
            message += " Você gostaria de continuar?";
            alertDialog.setTitle("Erro de certificado SSL");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            alertDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("TESTE", "errorcode=" + errorCode);
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || errorCode == WebViewClient.ERROR_UNKNOWN) { //file could not be found || unkown error
                Page pg = datasource.getPage(page.getDbId());
                if (pg.getDownload() == 2 && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) { //ja baixou - reload
                    // The prompt is built once for the whole adapter; its buttons capture the
                    // page, view and progress bar of the client that created it.
                    if (!reloadDialogShowing && reloadDialog == null) {
                        reloadDialog = new AlertDialog.Builder((MavenFlipBaseActivity) mContext).create();
                        String message = "Baixar novamente?";
                        reloadDialog.setTitle("A página foi baixada com erros");
                        reloadDialog.setMessage(message);
                        reloadDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Marks the page as not downloaded (download 0), queues its issue
                                // and starts polling 1 s later every 500 ms. With no progress bar,
                                // or with one already showing, the handler returns here. Otherwise
                                // it closes the prompt and shows the progress bar while polling.
                                downloadingPage = true;
                                webviewSuccess = false;
                                datasource = App.getDatasourcereadonly();
                                page.setDownload(0);
                                datasource.updatePage(page);
                                Issue actualIssue = datasource.getIssue(page.getIdIssue());
                                App.getDownloaderController()
                                        .addIssueforDownload(actualIssue.getDbId());
                                Timer timer = new Timer();
                                timer.scheduleAtFixedRate(new CheckDownloadTask(page, view, progressBar), 1000, 500);
                                if (progressBar == null || progressBar.isShowing()) return;
                                reloadDialog.dismiss();
                                reloadDialogShowing = false;
                                progressBar.show();
                            }
                        });
                        reloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reloadDialog.dismiss();
                                reloadDialogShowing = false;
                                if (progressBar != null) progressBar.dismiss();
                            }
                        });
                        reloadDialog.setCancelable(false);
                    }
                    if (!reloadDialog.isShowing() && !reloadDialogShowing) {
                        reloadDialog.show();
                        reloadDialogShowing = true;
                    }

                } else if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                    // webviewSuccess stays false until CheckDownloadTask sees the download
                    // complete, so onPageFinished will not close the progress bar before then.
                    webviewSuccess = false;
                    Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new CheckDownloadTask(page, view, progressBar), 500, 500);
                    if (progressBar != null && !progressBar.isShowing()) {
                        progressBar.show();
                    }
                } else {
                    if (progressBar != null) progressBar.dismiss();
                    Toast.makeText(mContext, "Página não baixada. Sem conexão com a internet", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Produces the merged image for a two-image spread, or reuses the cached file. The cache path,
     * left file path and right file path arrive as params[0..2], and the result is always shown
     * through the image view on the UI thread. doInBackground always returns null, so all output
     * goes through the cache file.
     */
    private class CreatePage extends AsyncTask<String, Void, Bitmap> {

        TouchImageViewSubsampling imageView;

        CreatePage(TouchImageViewSubsampling temp) {
            imageView = temp;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            String pathRed = params[0];
            String path = params[1];
            String path2 = params[2];

            File Redu = new File(pathRed);
            // The cached merged file is used directly, so after the first build of a spread no
            // decoding or merging happens.
            if (Redu.exists()) {

                if (imageView != null) {

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageFile(pathRed);
                        }
                    });

                }
            } else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 halves memory compared with ARGB_8888; the merged output is JPEG, which
                // has no alpha to keep.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;

                Bitmap bm1 = null;
                Bitmap bm2 = null;

                try{
                    bm1 = BitmapFactory.decodeFile(path, options);
                    bm2 = BitmapFactory.decodeFile(path2, options);

                }catch (OutOfMemoryError e){
                    System.gc();
                    Log.d("TESTE","SystemGC1");
                    try {
                        // inSampleSize 2 halves each dimension (a quarter of the memory) and 4
                        // quarters them (a sixteenth), giving two retries before giving up with a
                        // toast.
                        options.inSampleSize=2;
                        bm1 = BitmapFactory.decodeFile(path, options);
                        bm2 = BitmapFactory.decodeFile(path2, options);
                    } catch (OutOfMemoryError e2) {
                        System.gc();
                        Log.d("TESTE","SystemGC2");

                       try {
                           options.inSampleSize = 4;
                           bm1 = BitmapFactory.decodeFile(path, options);
                           bm2 = BitmapFactory.decodeFile(path2, options);
                       } catch (OutOfMemoryError e3) {
                           Log.d("TESTE", "OutOfMemory");

                           ((Activity) mContext).runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   Toast.makeText(mContext, "Não foi possível carregar. Tente Novamente", Toast.LENGTH_LONG).show();
                               }
                           });

                       }

                    }
                }

                FileOutputStream tempF = null;
                try {

                    // The two source bitmaps are recycled as soon as the merged one exists, to
                    // free memory before compressing.
                    Bitmap temp = combineImageIntoOne(bm1, bm2);

                    if (bm1 != null) {
                        bm1.recycle();
                    }

                    if (bm2 != null) {
                        bm2.recycle();
                    }

                    tempF = new FileOutputStream(Redu);
                    // JPEG quality 70 writes the merged spread to the cache path, which later
                    // builds of this spread reuse.
                    temp.compress(Bitmap.CompressFormat.JPEG, 70, tempF);
                    tempF.flush();
                    tempF.close();

                    if (temp != null) temp.recycle();
                    if (imageView != null) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageFile(pathRed);
                            }
                        });

                    }

                    return null;

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                    e3.printStackTrace();
                } finally {
                    // The stream is already closed on the normal path; this repeat close only
                    // matters when an exception skipped that line, and its own errors are ignored.
                    if (tempF != null) {
                        try {
                            tempF.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs makePage on a background thread; the UI updates inside makePage go through
     * runOnUiThread for this reason. The returned value is always null.
     */
    private class ViewPageTask extends AsyncTask<PageToPaint, Integer, PageToPaint> {

        @Override
        protected PageToPaint doInBackground(PageToPaint... params) {
            PageToPaint temp = params[0];

            makePage(temp);

            return null;

        }
    }

    /**
     * Holds the pager position and the inflated root view that makePage fills for that position.
     */
    private class PageToPaint {
        public Integer position;
        public View view;

    }

}
