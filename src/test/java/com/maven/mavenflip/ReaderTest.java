/*
 * Tests the page reader under Robolectric. openReader() downloads an issue and builds ViewActivity
 * through a controller kept in a field, so turn() can rotate that same activity. image() and tap()
 * turn page pixels into view coordinates, and swipeToNextPage() drags a finger across the pager.
 * find() and webPages() search the view trees. The tests cover turning pages, links, an anchor, a
 * mail link, sound, a gallery, videos, zip and HTML pages, reloading a failed page, and two-page
 * landscape spreads.
 */
package com.maven.mavenflip;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page reader (ViewActivity) on the downloaded free issue 101: pages 1-4, an ad page after page 2; page 1 has a
 * link and an anchor to page 3, page 2 a sound and a gallery, page 3 a video, page 4 a web link, a mail link and an
 * online video (stubs/backend/data/hotspots.csv, in the page's 1000x1400 pixels). The free issue 201 has a zip page 2
 * and an HTML page 3.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Set by openReader(); turn() replaces reader and pager after each rotation.
     */
    private MavenFlipApp app;
    private ActivityController<ViewActivity> controller;
    private ViewActivity reader;
    private ViewPager pager;

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    private void openReader() {
        // The no-argument form always opens revista 101 and first checks its download finished
        // with status 30.
        assertEquals(30, openReader("revista", "101").getDownloadStatus());
    }

    private Issue openReader(String cd, String ed) {
        app = AppDriver.app();
        AppDriver.prepareHost(true);
        Issue issue = AppDriver.download(app, cd, ed);
        controller = Robolectric.buildActivity(ViewActivity.class,
                new Intent(app, ViewActivity.class).putExtra("id", issue.getDbId())).setup();
        reader = controller.get();
        AppDriver.settle(500);
        pager = (ViewPager) reader.findViewById(R.id.pager);
        return issue;
    }

    private Page shown() {
        // The page is looked up in app.pages by the pager's current position.
        return app.pages.get(pager.getCurrentItem());
    }

    /** The image view of a shown page: in two-page landscape, the one showing that page on either side. */
    private TouchImageViewSubsampling image(int pageNumber) {
        // Only the pager's children are searched, that is, the pages it has laid out; any other
        // page fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TouchImageViewSubsampling view = (TouchImageViewSubsampling) pager.getChildAt(i).findViewById(R.id.imageView);
            if (view == null) {
                continue; // an ad page
            }
            // Either page of a view may be null; in landscape the cover's view returns null from
            // getPage().
            for (Page page : new Page[]{view.getPage(), view.getPage2()}) {
                if (page != null && page.getPageNumber() == pageNumber) {
                    return view;
                }
            }
        }
        throw new AssertionError("page " + pageNumber + " is not shown");
    }

    /** A tap at a point of a page, in the page's pixels. */
    private void tap(int pageNumber, float x, float y) {
        TouchImageViewSubsampling view = image(pageNumber);
        // sourceToViewCoord maps a point in the page image's pixels to the view's coordinates,
        // allowing for the image's current scale and offset.
        PointF point = view.sourceToViewCoord(x, y);
        AppDriver.tap(view, point.x, point.y);
    }

    /** A finger drawn from right to left across the pager. */
    private void swipeToNextPage() {
        long t = SystemClock.uptimeMillis();
        // For a pager 1000 wide, the finger runs from x 900 to x 100, a third of the way down.
        float y = pager.getHeight() / 3f;
        float from = pager.getWidth() * 0.9f;
        float to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            // There are five moves, 10 ms apart, each a fifth of the way. For the 900 to 100 case,
            // move 1 is at 900 + (100 - 900) × 1/5 = 740, and move 5 is at 100.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        AppDriver.settle(500);
    }

    /**
     * Searches depth-first, the root included, and returns the first view of the type, or null if
     * there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void swipingAndTheThumbnailStripTurnPages() {
        openReader();
        assertEquals(1, shown().getPageNumber());

        swipeToNextPage();
        assertEquals(2, shown().getPageNumber());

        RecyclerView strip = (RecyclerView) reader.findViewById(R.id.thumbs);
        // Strip position 4 lands on page 4 because the strip counts the ad page after page 2.
        strip.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.thumbnail).performClick();
        AppDriver.settle(300);
        assertEquals(4, shown().getPageNumber());
    }

    @Test
    public void linkHotspotsOpenAPopupTheWebScreenOrTheMailAndAnchorHotspotGoesToItsPage() {
        openReader();
        // The point (275, 1160) is page 1's link; it shows a popup holding a web view.
        tap(1, 275, 1160);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        WebView web = find(popup.getWindow().getDecorView(), WebView.class);
        assertEquals("http://localhost:8765/article.html", shadowOf(web).getLastLoadedUrl());
        // The popup is closed before the next tap.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The point (725, 1160) on the same page is the anchor.
        tap(1, 725, 1160);
        assertEquals(3, shown().getPageNumber());

        swipeToNextPage();
        tap(4, 275, 1160);
        // The shadow records each started activity, and each hotspot is checked through the intent
        // it started.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(GenericWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8765/news.html", page.getStringExtra("url"));
        tap(4, 725, 1160);
        Intent mail = shadowOf(app).getNextStartedActivity();
        // The mail link goes out as a VIEW intent carrying a mailto URI with a subject.
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:publicacoes@tjrs.example?subject=Sobre página 4", mail.getDataString());
    }

    @Test
    public void soundGalleryAndVideoHotspots() {
        // the device's decoder: the sample sound plays for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        openReader();
        swipeToNextPage();
        tap(2, 870, 130);
        // A sound hotspot both starts the reader's player and shows its play button.
        assertTrue(reader.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, reader.btPlaySound.getVisibility());

        tap(2, 300, 1050);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        ViewPager pictures = (ViewPager) AppDriver.open(gallery).findViewById(R.id.pagerGal);
        // The gallery screen's pager holds two pictures.
        assertEquals(2, pictures.getAdapter().getCount());

        swipeToNextPage();
        // From page 2, two swipes reach page 3, the first passing the ad page.
        swipeToNextPage();
        tap(3, 700, 1050);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoView player = (VideoView) AppDriver.open(video).findViewById(R.id.videoView);
        // A downloaded video is stored under files/revista/101/v/ and named by its id_video extra;
        // a missing extra gives 0.
        File file = new File(app.getFilesDir(), "revista/101/v/" + video.getIntExtra("id_video", 0));
        assertTrue(file.length() > 0);
        // The player must be handed the local file's URI, so a downloaded video plays from the
        // device.
        assertEquals(Uri.fromFile(file).toString(), shadowOf(player).getVideoURIString());

        swipeToNextPage();
        tap(4, 700, 850);
        player = (VideoView) AppDriver.open(shadowOf(app).getNextStartedActivity()).findViewById(R.id.videoView);
        // The online video is played from its remote address.
        assertEquals("http://localhost:8765/files/videos/sessao.mp4", shadowOf(player).getVideoURIString());
    }

    /** The addresses the shown web views load: a page's own (portrait) or a spread's side (landscape). */
    private List<String> webPages(int webViewId) {
        // Only visible web views with the given id are read, in the pager's child order.
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = (WebView) pager.getChildAt(i).findViewById(webViewId);
            if (web != null && web.getVisibility() == View.VISIBLE) {
                urls.add(shadowOf(web).getLastLoadedUrl());
            }
        }
        return urls;
    }

    @Test
    public void htmlAndZipPagesDownloadAndShowTheirOwnContent() throws Exception {
        openReader("boletim", "201");
        File folder = new File(app.getFilesDir(), "boletim/201");
        // The download must have written both the HTML page's content and the unpacked zip's
        // index.html before either page is shown.
        assertTrue(new String(Files.readAllBytes(new File(folder, "20103BIG").toPath()), "UTF-8")
                .contains("Escala de plantão"));
        File index = new File(folder, "Zip/20102/index.html");
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("Avisos de expediente"));

        swipeToNextPage();
        swipeToNextPage();
        assertEquals(3, shown().getPageNumber());
        assertEquals(Arrays.asList("file:///" + index.getPath(), "http://localhost:8765/files/boletim/201/p3.html"),
                webPages(R.id.webView));
    }

    @Test
    public void anHtmlPageThatFailsToLoadIsDownloadedAgainAndReloaded() {
        openReader("boletim", "201");
        swipeToNextPage();
        swipeToNextPage();
        WebView web = (WebView) shown().getView().findViewById(R.id.webView);
        // what the web view reports when the page it shows can't be read
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "", shadowOf(web).getLastLoadedUrl());
        // The dialog's positive button accepts the new download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 20000;
        // The reload is polled in 200 ms steps for up to 20 seconds, then exactly one reload is
        // required.
        while (shadowOf(web).getReloadInvocations() == 0 && System.currentTimeMillis() < end) {
            AppDriver.settle(200);
        }
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void turningTheReaderShowsAZipPageBesideAnHtmlPage() {
        openReader("boletim", "201");
        swipeToNextPage();
        swipeToNextPage();
        turn("+land");
        // the spreads are page 1 alone, then pages 2 and 3
        assertEquals(1, pager.getCurrentItem());
        // In the spread, the zip page shows in webViewPair and the HTML page in webViewOdd.
        assertEquals(Collections.singletonList("file:///" + new File(app.getFilesDir(), "boletim/201/Zip/20102/index.html")),
                webPages(R.id.webViewPair));
        assertEquals(Collections.singletonList("http://localhost:8765/files/boletim/201/p3.html"), webPages(R.id.webViewOdd));
        turn("+port");
        // Rotating back to portrait keeps the reader on page 3.
        assertEquals(3, shown().getPageNumber());
    }

    private void turn(String orientation) {
        // The "+" prefix adds the qualifier to the current ones.
        RuntimeEnvironment.setQualifiers(orientation);
        // The configuration change may recreate the activity, so the reader and its pager are
        // fetched again afterwards.
        reader = controller.configurationChange().visible().get();
        AppDriver.settle(500);
        pager = (ViewPager) reader.findViewById(R.id.pager);
    }

    /**
     * The whole test runs in landscape from the start.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPagesSideBySide() {
        openReader();
        // the cover alone; its anchor, on its right half, leads to the spread of pages 3 and 4
        assertNull(image(1).getPage());
        tap(1, 725, 1160);
        long end = System.currentTimeMillis() + 10000;
        // The spread's image is polled every 100 ms for up to 10 seconds. image(3) fails right
        // away if page 3 is not yet shown.
        while (!image(3).isReady() && System.currentTimeMillis() < end) {
            AppDriver.settle(100);
        }
        TouchImageViewSubsampling spread = image(3);
        assertEquals(3, spread.getPage().getPageNumber());
        assertEquals(4, spread.getPage2().getPageNumber());
        // one image of the two pages, 1000 pixels wide each
        assertEquals(2000, spread.getSWidth());
        // The spread keeps the height of a single page.
        assertEquals(1400, spread.getSHeight());
    }
}
