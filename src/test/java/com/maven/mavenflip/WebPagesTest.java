/*
 * Opens the about, contact and news pages from the home screen's options menu and checks the
 * address each page's WebView last loaded, the about page's file-access settings, and its share
 * item. select picks a visible menu item and returns the intent the application saw started, and
 * loaded reads the WebView's last URL from its shadow.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages of the list screens' menu (MavenFlipBaseActivity.onOptionsItemSelected → GenericWebActivity). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    @Test
    public void aboutContactAndNewsOpenTheirPagesAndShareSendsThePageAddress() {
        Activity home = AppDriver.launch();
        // The refresh is awaited first so the home screen's menu items are in place.
        AppDriver.awaitRefresh((MavenFlipApp) home.getApplication());

        Activity about = AppDriver.open(select(home, R.id.menu_sobre));
        assertTrue(about instanceof AboutActivity);
        assertEquals("http://localhost:8765/about.html", loaded(about));
        WebSettings settings = ((WebView) about.findViewById(R.id.webView)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());   // a file page's scripts reach no other file or site
        Activity contact = AppDriver.open(select(home, R.id.action_contact));
        assertTrue(contact instanceof ContactActivity);
        assertEquals("http://localhost:8765/contact.html", loaded(contact));
        assertEquals("http://localhost:8765/news.html", loaded(AppDriver.open(select(home, R.id.menu_news))));

        // The share item starts an intent that carries the ACTION_SEND inside EXTRA_INTENT, with
        // the page address as its text.
        Intent share = select(about, R.id.share_button_webview).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://localhost:8765/about.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Picks a shown item of the screen's own options menu; returns the intent it starts. */
    private static Intent select(Activity screen, int itemId) {
        // The item is looked up on the screen's own options menu, and the title goes into the
        // failure message when it is hidden.
        MenuItem item = AppDriver.menuItem(screen, itemId);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        screen.onOptionsItemSelected(item);
        // Read from the application's shadow, so it returns the next activity started on any
        // screen, or null if none was.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String loaded(Activity web) {
        // The shadow records the URL last passed to the WebView, so the test does not depend on
        // the page rendering.
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
