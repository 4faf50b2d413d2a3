/*
 * Checks the media screen of a downloaded issue, with its sound, photo and video strips and the
 * gallery and video screens they open. It also checks the category path from home to a
 * publication's issue grid. The class restarts the backend on edited sample data and restores the
 * plain data afterwards. Helpers pick options-menu items and follow the screen they start, and
 * find list items by the text shown anywhere in their view tree. Taps and swipes go to the list as
 * touch events, so its own item handling runs.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media screen of a downloaded issue with its gallery and video screens; browsing by category. */
@RunWith(RobolectricTestRunner.class)
public class MediaAndCategoriesTest {

    /** The sample data with one more category, which no publication has, and the video in issue 101 only. */
    @BeforeClass
    public static void backend() throws Exception {
        // Adds one line to categories.csv and rewrites the hotspots.csv lines that start with
        // "*;3;vid;" to start with "101;3;vid;". Other files and lines pass through unchanged.
        AppDriver.restartBackendOnEditedData((name, lines) -> {
            if (name.equals("categories.csv")) {
                lines.add("3;Vazia;Empty;Vacía");
            }
            if (name.equals("hotspots.csv")) {
                lines.replaceAll(line -> line.startsWith("*;3;vid;") ? line.replace("*;3;vid;", "101;3;vid;") : line);
            }
        });
    }

    @AfterClass
    public static void restoreBackend() {
        // Restarts the backend after the class so the edited data does not reach later classes.
        AppDriver.restartBackend(null);
    }

    @Test
    public void mediaScreenPlaysTheSoundAndOpensTheGalleryAndTheVideo() throws Exception {
        MavenFlipBaseActivity home = (MavenFlipBaseActivity) AppDriver.launch();
        MavenFlipApp app = AppDriver.app();
        Issue issue = AppDriver.download(app, "revista", "101");
        File folder = new File(app.getFilesDir(), "revista/101");
        // Takes the first entry of the downloaded issue's s folder as the sound file.
        File sound = new File(folder, "s").listFiles()[0];
        // the device's player can play the downloaded sound file (Robolectric's player plays only what it is told of)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The reader is opened the way the app opens it, and the media screen is then reached
        // through the reader's menu.
        home.openViewIssue(issue.getDbId());
        Activity reader = AppDriver.follow(home, 1000);
        MediaActivity media = (MediaActivity) choose(reader, R.id.readerMedia);
        List<String> texts = AppDriver.visibleTexts(media);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Vídeos", "Áudios", "Fotos", "Foto 1", "Foto 2")));

        // The same sound item tapped twice starts and then stops playback.
        tap(media.findViewById(R.id.gridSounds), "Página 2");
        assertTrue(media.mp.isPlaying());
        tap(media.findViewById(R.id.gridSounds), "Página 2");
        assertFalse(media.mp.isPlaying());

        tap(media.findViewById(R.id.gridPics), "Foto 2");
        Activity gallery = AppDriver.follow(media, 1000);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pagerGal);
        assertEquals(1, pager.getCurrentItem());
        // Drags from 10% to 90% of the width, left to right, which must move the gallery back from
        // picture 1 to 0.
        swipe(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f);
        AppDriver.settle(500);
        assertEquals(0, pager.getCurrentItem());
        ViewGroup thumbs = (ViewGroup) gallery.findViewById(R.id.gridViewGal);
        tap(thumbs, thumbs.getChildAt(1));
        assertEquals(1, pager.getCurrentItem());

        tap(media.findViewById(R.id.gridVideos), "Página 3");
        Activity video = AppDriver.follow(media, 1000);
        String played = shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString();
        File videoFile = new File(folder, "v").listFiles()[0];
        // The local video plays from the file URI of the first entry in the v folder.
        assertEquals(android.net.Uri.fromFile(videoFile).toString(), played);

        // the online video: its row shows the video placeholder, and it plays from its address
        ViewGroup videos = (ViewGroup) media.findViewById(R.id.gridVideos);
        // The second video row's thumbnail loads asynchronously, so it is polled for up to 20 ×
        // 250 ms = 5 s.
        ImageView online = (ImageView) videos.getChildAt(1).findViewById(R.id.thumbnail);
        for (int i = 0; i < 20 && online.getDrawable() == null; i++) {
            AppDriver.settle(250);
        }
        assertNotNull(online.getDrawable());
        tap(videos, "Página 4");
        video = AppDriver.follow(media, 1000);
        played = shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString();
        assertEquals("http://localhost:8765/files/videos/sessao.mp4", played);

        // an issue without videos: its media screen hides that strip
        home.openViewIssue(AppDriver.download(app, "boletim", "201").getDbId());
        media = (MediaActivity) choose(AppDriver.follow(home, 1000), R.id.readerMedia);
        assertEquals(View.GONE, media.findViewById(R.id.viewVideos).getVisibility());
        assertEquals(View.VISIBLE, media.findViewById(R.id.viewSound).getVisibility());
        assertEquals(View.VISIBLE, media.findViewById(R.id.viewPics).getVisibility());
    }

    @Test
    public void categoriesLeadToThePublicationsAndTheirIssues() {
        Activity home = AppDriver.launch();
        // The category screen needs the refreshed data, so the refresh is awaited first.
        AppDriver.awaitRefresh(AppDriver.app());

        Activity categories = choose(home, R.id.tree);
        List<String> texts = AppDriver.visibleTexts(categories);
        assertTrue(texts.toString(), texts.contains("Magazines") && texts.contains("Newsletters"));
        // The category added in setup has no publication and must not be listed.
        assertFalse(texts.contains("Empty"));

        tap(categories.findViewById(R.id.gridview1), "Magazines");
        Activity category = AppDriver.follow(categories, 1000);
        assertEquals("Magazines", category.getTitle().toString());
        texts = AppDriver.visibleTexts(category);
        assertTrue(texts.contains("Revista do TJRS"));
        assertFalse(texts.contains("Boletim Informativo"));
        ImageView image = (ImageView) category.findViewById(R.id.imageView);
        // The category image also loads asynchronously and is polled for up to 5 s.
        for (int i = 0; i < 20 && image.getDrawable() == null; i++) {
            AppDriver.settle(250);
        }
        assertNotNull(image.getDrawable());

        tap(category.findViewById(R.id.gridview1), "Revista do TJRS");
        Activity issues = AppDriver.follow(category, 2000);
        assertTrue(issues instanceof IssueActivity);
        texts = AppDriver.visibleTexts(issues);
        assertTrue(texts.toString(), texts.contains("Revista do TJRS nº 1"));
        // Only the chosen publication's issues appear, not the other publication's.
        assertFalse(texts.contains("Boletim nº 1"));
    }

    /** Picks an item of the screen's options menu as the user does; returns the screen it opens. */
    private static Activity choose(Activity screen, int itemId) {
        MenuItem item = AppDriver.menuItem(screen, itemId);
        // A hidden menu item fails here instead of being selected anyway.
        assertTrue(item.isVisible());
        screen.onOptionsItemSelected(item);
        return AppDriver.follow(screen, 1000);
    }

    /** Taps the item of a list or grid that shows the given text. */
    private static void tap(View list, String text) {
        ViewGroup items = (ViewGroup) list;
        // Only direct children are matched as items, but shows searches each one's whole view
        // tree.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (shows(items.getChildAt(i), text)) {
                tap(list, items.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no item shows " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares characters, so a styled CharSequence still matches plain
            // text.
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void tap(View list, View item) {
        // getLeft and getTop are in the parent's coordinates, so x and y are the item's centre
        // within the list that receives the tap.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        AppDriver.tap(list, x, y);
        AppDriver.settle(200);
    }

    /** A finger put down at fromX, moved to toX and lifted, half-way down the view. */
    private static void swipe(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves evenly spaced 20 ms apart. For example, from 10 to 90 they land at 26, 42,
        // 58, 74 and 90, and the finger lifts at 120 ms.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        AppDriver.settle(200);
    }
}
