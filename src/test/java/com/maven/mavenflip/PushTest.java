/*
 * Tests push messages and backend registration under Robolectric. push() delivers one message both
 * as the receive broadcast and straight to the listener service, and returns the single
 * notification shown. tap() follows that notification from the splash screen through every
 * activity the app starts, until a round starts none, and returns the last screen opened. Two
 * tests check that a message naming an issue or a page ends on the matching screen. A third runs
 * the token request the app's start queued, then polls until registered() finds the install and
 * the token both at the backend and in the app.
 */
package com.maven.mavenflip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.mobiwise.fastgcm.RegistrationService;

import static com.maven.mavenflip.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (MyC2dmReceiver, GCMListenerService) and the install and push-token registration with the backend. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    /** Delivers a message as the push service does (the RECEIVE broadcast and the listener service); returns the notification shown. */
    private static Notification push(String... extras) {
        Bundle data = new Bundle();
        data.putString("title", "Novidade");
        data.putString("message", "Toque para abrir");
        // The extras are read in key and value pairs. For example, ("ed", "103", "cd", "revista")
        // adds ed=103 and cd=revista on top of the fixed title and message.
        for (int i = 0; i < extras.length; i += 2) {
            data.putString(extras[i], extras[i + 1]);
        }
        // The message goes out as the RECEIVE broadcast with the app's category, as the push
        // service would send it.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("br.jus.tjrs").putExtras(data));
        // The listener service is created directly and handed the same data.
        Robolectric.buildService(CustomGCMService.class).create().get().onMessageReceived("123456789012", data);
        AppDriver.settle(500);
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The two deliveries together must leave exactly one notification.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /**
     * The user taps the notification while the app is not open; the network comes up while the splash shows, and the
     * catalogue refresh it starts (or the start's own) ends before the splash is over. Returns the screen the app settles on.
     */
    private static Activity tap(Notification notification) throws InterruptedException {
        AppDriver.prepareHost(true);
        // The saved intent is the one inside the notification's pending intent; it must start at
        // the splash screen.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = AppDriver.open(intent);
        // The connectivity broadcast stands for the network coming up; idling the main looper runs
        // what that posts.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The loop waits, 50 ms at a time, while either loading flag is set. It gives up after 30
        // seconds without failing the test.
        for (long end = System.currentTimeMillis() + 30000; (app().loadingPublishs || app().loadingIssues) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // the splash's time (timeSplash, 1500 ms) passes; the screens started are opened in the order they were started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        while (true) {
            List<Intent> started = new ArrayList<>();
            // Each intent is put at the front of the list. This reverses the order they are read
            // in, so they are opened in the order they were started.
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            // The loop ends on the first round in which no screen was started. It then returns the
            // last screen opened, or the splash screen if nothing followed it.
            if (started.isEmpty()) {
                return screen;
            }
            for (Intent next : started) {
                screen = AppDriver.open(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void pushNamingAnIssueShowsANotificationWhoseTapOpensThatIssue() throws Exception {
        // The message names issue 103 of revista through its ed and cd extras.
        Notification notification = push("ed", "103", "cd", "revista");
        assertEquals("Novidade", shadowOf(notification).getContentTitle());
        assertEquals("Toque para abrir", shadowOf(notification).getContentText());

        Activity screen = tap(notification);
        assertTrue(screen instanceof IssueDetailActivity);
        // The issue's database id must arrive as the "id_issue" extra.
        assertEquals(AppDriver.issue(app(), "revista", "103").getDbId(), screen.getIntent().getIntExtra("id_issue", 0));
        assertTrue(AppDriver.visibleTexts(screen).contains("Revista do TJRS nº 3"));
    }

    @Test
    public void pushNamingAPageOpensThatPage() throws Exception {
        // The url extra alone must lead to the web screen.
        Activity screen = tap(push("url", "http://localhost:8765/news.html"));
        assertTrue(screen instanceof GenericWebActivity);
        assertEquals("http://localhost:8765/news.html", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void startRegistersTheInstallAndThePushTokenWithTheBackend() {
        MavenFlipApp app = app();
        shadowOf(AccountManager.get(app)).addAccount(new Account("maria.silva@gmail.com", "com.google"));
        // the system runs the token request the app's start asked for
        Intent asked = null;
        // Every started service is read, and the last RegistrationService intent among them is
        // kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(RegistrationService.class.getName())) {
                asked = started;
            }
        }
        assertNotNull("the start asks for a push token", asked);
        // The registration service is run on that intent, as the system would run it.
        Robolectric.buildIntentService(RegistrationService.class, asked).create().startCommand(0, 1);
        AppDriver.launch();
        AppDriver.awaitRefresh(app);

        long end = System.currentTimeMillis() + 15000;
        // Registration is polled in 200 ms steps, for up to 15 seconds.
        while (!registered(app) && System.currentTimeMillis() < end) {
            AppDriver.settle(200);
        }
        // The failure message includes what the backend recorded, to help when the check fails.
        assertTrue("install and push token recorded, " + AppDriver.backend.installs() + " " + AppDriver.backend.pushTokens(),
                registered(app));
    }

    /** The backend recorded this install (its key, the account's user) and the device's token under that key; the app noted it. */
    private static boolean registered(MavenFlipApp app) {
        String key = app.getDatasourcereadonly().getConfig("MAVEN_ID");
        // The token defaults to an empty string when the preference is unset.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("token", "");
        boolean install = false;
        for (Map<String, String> i : AppDriver.backend.installs()) {
            // Any one matching install record is enough: it needs the app's key, the user the
            // added account gives, and the expected ep value.
            install |= key.equals(i.get("key")) && "maria.silva".equals(i.get("user")) && "tjrs".equals(i.get("ep"));
        }
        boolean push = false;
        for (Map<String, String> p : AppDriver.backend.pushTokens()) {
            // Token records name the key in their "chave" field.
            push |= key.equals(p.get("chave")) && token.equals(p.get("token")) && "tjrs".equals(p.get("ep"));
        }
        // An empty key or token fails the check even if records match it. The token in preferences
        // must also equal the TOKEN_ID config value.
        return !key.isEmpty() && !token.isEmpty() && install && push && token.equals(app.getDatasourcereadonly().getConfig("TOKEN_ID"));
    }
}
