package com.maven.mavenflip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part for the start runner and the tests: backend, launcher intent, permissions, started activities. */
public final class AppDriver {

    public static final int BACKEND_PORT = 8765;
    public static BackendServer backend;
    public static final InAppBillingStandIn billing = new InAppBillingStandIn();

    private AppDriver() {
    }

    /** The backend replacement on this machine; RegisterDialog's fixed field host is reached through the JVM's proxy setting. */
    public static BackendServer startBackend() {
        // One server per JVM; later calls reuse it and only set the proxy again.
        if (backend == null) {
            backend = BackendServer.start(BACKEND_PORT);
        }
        // Set on every call so a restart reapplies it; only plain http is routed, https would
        // bypass the local server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(BACKEND_PORT));
        return backend;
    }

    /** Restarts the backend replacement on another data folder (null: its own sample data). */
    public static void restartBackend(File data) {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        if (data == null) {
            System.clearProperty("backend.data");
        } else {
            System.setProperty("backend.data", data.getPath());
        }
        startBackend();
    }

    /** Restarts the backend replacement on a copy of its sample data, each file's lines changed by edit (file name, lines). */
    public static void restartBackendOnEditedData(BiConsumer<String, List<String>> edit) throws IOException {
        File data = Files.createTempDirectory("backend").toFile();
        // Relative path: tests must run with the project root as working directory; listFiles
        // gives null when the folder is absent and this loop then throws.
        for (File f : new File("stubs/backend/data").listFiles()) {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            // edit changes the list in place; whatever it removes or rewrites is what gets
            // written.
            edit.accept(f.getName(), lines);
            Files.write(new File(data, f.getName()).toPath(), lines, StandardCharsets.UTF_8);
        }
        restartBackend(data);
    }

    public static MavenFlipApp app() {
        return (MavenFlipApp) RuntimeEnvironment.getApplication();
    }

    /** Waits until the app's catalogue refresh (UpdateDataDownloader) has finished. */
    public static void awaitRefresh(MavenFlipApp app) {
        // 30 s cap. On timeout this returns with loading still set and does not fail; the caller's
        // assertions then do.
        long end = System.currentTimeMillis() + 30000;
        // do-while settles at least once, so a refresh started just before the call gets time to
        // raise its flags.
        do {
            settle(200);
        } while ((app.loadingPublishs || app.loadingIssues) && System.currentTimeMillis() < end);
    }

    /** The local row of an issue of the catalogue, after the start's refresh. */
    public static Issue issue(MavenFlipApp app, String cd, String ed) {
        awaitRefresh(app);
        Repository db = app.getDatasourcereadonly();
        return db.getIssueByEd(db.getPublishByCd(cd).getDbId(), ed);
    }

    /** Queues an issue's download as the app does and waits until it is complete (status 30); returns the issue. */
    public static Issue download(MavenFlipApp app, String cd, String ed) {
        Issue issue = issue(app, cd, ed);
        app.getDownloaderController().addIssueforDownload(issue.getDbId());
        // 60 s cap; on timeout the issue comes back with a status other than 30 and the caller's
        // check fails.
        long end = System.currentTimeMillis() + 60000;
        do {
            settle(200);
            // The row is read again each round; status 30 is only ever checked on the fresh copy.
            issue = app.getDatasourcereadonly().getIssue(issue.getDbId());
        } while (issue.getDownloadStatus() != 30 && System.currentTimeMillis() < end);
        return issue;
    }

    /** As Android does at a user's first start: the permissions granted when asked, the store's billing service bound. */
    public static void prepareHost(boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE);
        }
        // Robolectric hands the billing object to any bindService call whose intent has this
        // action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a2c1b0e9d8a76");   // a device always has one
    }

    /** Starts the app from its launcher intent and follows the screens it opens until it settles. */
    public static Activity launch() {
        startBackend();
        prepareHost(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // 8 s covers the splash and the screens it opens until the home screen settles.
        return follow(splash, 8000);
    }

    /** Runs the main looper (and lets background work run) for about the given real time, opening each started activity. */
    public static Activity follow(Activity current, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs the full duration even after an activity opens, so chains of screens are followed;
        // the last one opened is returned.
        while (System.currentTimeMillis() < end) {
            settle(200);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents without a component (implicit ones, such as a link to a browser) cannot be
            // built here and are skipped.
            if (next != null && next.getComponent() != null) {
                current = open(next);
            }
        }
        return current;
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper's clock and real background threads advance together for about the given real time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper's clock moves 50 ms for each 25 ms of real sleep, so posted delays fire
            // while background threads get real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops settling early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The texts a person sees on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a person sees in a view (a screen's or a dialog's window). */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Both INVISIBLE and GONE subtrees are skipped, as a person would not see them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A PNG of the activity's window, drawn as the screen shows it. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap throws on a zero width or height before the window is
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A finger's tap at a point of a view (view coordinates): down, then up. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Recycled only after both dispatches have returned.
        down.recycle();
        up.recycle();
    }

    /** The real item of an activity's options menu, as the activity builds and prepares the menu. */
    public static android.view.MenuItem menuItem(Activity activity, int id) {
        // A real MenuBuilder, so the activity's inflate and prepare code runs; findItem gives null
        // when the id is not in the menu.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }
}
