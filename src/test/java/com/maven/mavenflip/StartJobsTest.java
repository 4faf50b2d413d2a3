/*
 * Drives the app's opening screens under Robolectric against the backend replacement that
 * AppDriver starts once for the class, and asserts on the grid adapters, the drawer's
 * RecyclerView, the toolbar menu and the shadow application's queue of started intents. Most grid
 * tests share one path: gridIntent prepares the host and awaits the refresh, an IssueActivity is
 * opened for the publication code "revista", and tapCategory drives its drawer. Tests that need
 * two grids at once keep ActivityController handles and move them through pause, stop, restart and
 * resume themselves, as a back stack would. The one test that edits backend data restores it in a
 * finally block.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static com.maven.mavenflip.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app: splash to home, the issue grid, the category drawer, refresh, permissions, menu. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Extra keys of the permission-request intent: NAMES holds the permissions asked and RESULTS
     * the per-name grant codes, and deny answers with both.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Runs once before any test of the class, so every test opens its screens against a running
     * backend replacement.
     */
    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    /** The intent that opens a publication's issue grid, with the extras the publication list gives it. */
    private static Intent gridIntent(String cd) {
        // Host preparation comes first; every test here passes true except the permission test,
        // which passes false and then expects the splash to start a permission request.
        AppDriver.prepareHost(true);
        // Waits before building the intent, so the screen does not start while the app's own load
        // is still running.
        AppDriver.awaitRefresh(app());
        // For cd "revista" the url extra becomes the urlWebservicePublish string followed by
        // "?cd=revista", the same pair of extras the publication list sends.
        return new Intent(app(), IssueActivity.class).putExtra("cd", cd)
                .putExtra("url", app().getString(R.string.urlWebservicePublish) + "?cd=" + cd);
    }

    /**
     * Opens the grid intent and returns whatever screen follow reports from it, so callers get the
     * screen that is actually in front.
     */
    private static Activity issueGrid(String cd) {
        return AppDriver.follow(AppDriver.open(gridIntent(cd)), 1000);
    }

    /**
     * Reads edition numbers from the adapter, not from child views, so issues that are not laid
     * out still count; the result keeps adapter order, which the refresh test compares as ["102",
     * "101"].
     */
    private static List<String> eds(Activity grid) {
        GridView view = (GridView) grid.findViewById(R.id.gridview1);
        List<String> eds = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            eds.add(((Issue) view.getAdapter().getItem(i)).getEd());
        }
        return eds;
    }

    /** The image a view shows once Picasso has loaded it (null if it never comes). */
    private static Drawable loaded(ImageView view) {
        // Polls for up to 10 s, settling 200 ms each turn, and leaves as soon as a drawable is
        // set; when the deadline passes first it returns null and the caller's assertNotNull
        // fails.
        for (long end = System.currentTimeMillis() + 10000; view.getDrawable() == null && System.currentTimeMillis() < end; ) {
            AppDriver.settle(200);
        }
        return view.getDrawable();
    }

    @Test
    public void startWaitsThenShowsThePublicationsOnTheHomeScreen() {
        AppDriver.prepareHost(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        // Built with the real launcher intent and set up at once; the idle after it runs every
        // posted task that is due, and the empty started-activity queue shows the splash opens
        // nothing immediately.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();   // the splash shows, and nothing is opened before its time
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The home screen is only checked after the refresh and a further settle, so its
        // publication titles are on screen when the texts are read.
        Activity home = AppDriver.follow(splash, 3000);
        AppDriver.awaitRefresh(app());
        AppDriver.settle(300);
        assertTrue(home instanceof NewsStandActivity);
        assertTrue(AppDriver.visibleTexts(home).containsAll(Arrays.asList("Revista do TJRS", "Boletim Informativo")));
    }

    @Test
    public void aPublicationOpensItsIssueGridOnItsPortraitBackground() throws Exception {
        AppDriver.prepareHost(true);
        AppDriver.awaitRefresh(app());
        Activity home = AppDriver.follow(AppDriver.open(new Intent(app(), NewsStandActivity.class)), 300);
        GridView publications = (GridView) home.findViewById(R.id.gridview1);
        // Finds the adapter position whose publication code is "revista"; the loop has no bound,
        // so a catalogue without it ends the test with an index error.
        int revista = 0;
        while (!"revista".equals(((Publish) publications.getAdapter().getItem(revista)).getCd())) {
            revista++;
        }
        // The child view, position and id are all the same index, matching what a tap on the grid
        // cell hands the click listener.
        publications.performItemClick(publications.getChildAt(revista), revista, revista);
        Activity grid = AppDriver.follow(home, 1500);

        assertTrue(grid instanceof IssueActivity);
        List<String> texts = AppDriver.visibleTexts(grid);
        assertTrue(texts.containsAll(Arrays.asList("Ed. 1 | Março 2024", "Ed. 2 | Abril 2024", "Ed. 3 | Maio 2024")));
        // Each of the three issues shows the detalhesRevista label exactly once.
        assertEquals(3, Collections.frequency(texts, app().getString(R.string.detalhesRevista)));
        GridView issues = (GridView) grid.findViewById(R.id.gridview1);
        // Only laid-out children are checked, and loaded waits up to 10 s for each thumbnail.
        for (int i = 0; i < issues.getChildCount(); i++) {
            assertNotNull(loaded((ImageView) issues.getChildAt(i).findViewById(R.id.thumbnail)));
        }

        Bitmap background = ((BitmapDrawable) loaded((ImageView) grid.findViewById(R.id.imgFundo))).getBitmap();
        // Samples the middle pixel of the bitmap the background ImageView ended up with.
        int shown = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        // the backend replacement's Revista@background-portrait of revista
        int portrait = ImageIO.read(new URL("http://localhost:" + AppDriver.BACKEND_PORT + "/files/revista/fundo-retrato.jpg"))
                .getRGB(10, 10);
        // Shifts 0, 8 and 16 compare blue, green and red, leaving alpha out; each channel may
        // differ by at most 7, so 0x80 against 0x86 passes and 0x80 against 0x88 fails.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((shown >> shift & 0xff) - (portrait >> shift & 0xff)) < 8);
        }
    }

    @Test
    public void aDrawerCategoryFiltersTheGridAndASecondTapClearsIt() {
        Activity grid = issueGrid("revista");
        RecyclerView menu = (RecyclerView) grid.findViewById(R.id.recycler);
        ((DrawerLayout) grid.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer rows are read only after settling, so the RecyclerView has laid out its
        // children.
        AppDriver.settle(300);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            names.add(((TextView) menu.getChildAt(i).findViewById(R.id.itemName)).getText().toString());
        }
        assertEquals(Arrays.asList("Jurisprudência", "Cível", "Criminal", "Institucional"), names);

        // Position 2 is "Criminal"; it leaves only edition 102, and tapping the same row again
        // restores all three issues.
        tapCategory(grid, 2);
        assertEquals(Collections.singletonList("102"), eds(grid));
        tapCategory(grid, 2);
        assertEquals(3, eds(grid).size());
    }

    @Test
    public void aDrawerRowTappedAsTheSearchTakesItAwayIsIgnored() {
        Activity grid = issueGrid("revista");
        ((DrawerLayout) grid.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        AppDriver.settle(300);
        // The row is captured before the query changes, so the click below lands on a row that is
        // leaving the screen.
        View criminal = ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(2);
        ((SearchView) grid.findViewById(R.id.searchView)).setQuery("cív", false);
        // setQuery with false changes the text without submitting; the category tap is still
        // expected to leave the grid unfiltered.
        criminal.performClick();   // still on the screen as it goes
        AppDriver.settle(300);
        assertEquals(3, eds(grid).size());
    }

    /** Opens the grid's drawer and taps the menu item at a position. */
    private static void tapCategory(Activity grid, int position) {
        ((DrawerLayout) grid.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer is opened again on every call, so consecutive taps work whether or not the
        // previous tap closed it.
        AppDriver.settle(300);
        ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(position).performClick();
        AppDriver.settle(300);
    }

    @Test
    public void onlyTheGridInFrontTakesADrawerTap() {
        // A controller instead of AppDriver.open keeps a handle on this grid so the test can later
        // stop and restart it by hand.
        ActivityController<IssueActivity> first = Robolectric.buildActivity(IssueActivity.class, gridIntent("revista")).setup();
        AppDriver.settle(1000);
        // The categories screen is reached through the first grid's "tree" menu item and opened as
        // a separate screen.
        Activity categories = AppDriver.open(select(first.get(), ((Toolbar) first.get().findViewById(R.id.toolbar_dark)).getMenu(), R.id.tree));
        first.pause().stop();   // the screen underneath, as Android leaves it
        GridView list = (GridView) categories.findViewById(R.id.gridview1);
        list.performItemClick(list.getChildAt(0), 0, 0);   // Magazines
        Activity category = AppDriver.follow(categories, 1000);
        list = (GridView) category.findViewById(R.id.gridview1);
        list.performItemClick(list.getChildAt(0), 0, 0);   // Revista do TJRS
        // The intent the category screen started is built into a second controller, so both grids
        // exist at once and this one is the one in front.
        ActivityController<IssueActivity> second = Robolectric.buildActivity(IssueActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        AppDriver.settle(1000);

        // The same filter-and-clear sequence as the drawer test, now on the grid in front.
        tapCategory(second.get(), 2);
        assertEquals(Collections.singletonList("102"), eds(second.get()));
        tapCategory(second.get(), 2);
        assertEquals(3, eds(second.get()).size());

        second.pause().stop().destroy();   // Back
        first.restart().resume();
        AppDriver.settle(500);
        // The first grid comes back unfiltered with all four drawer rows, so the taps on the
        // second grid did not reach it.
        assertEquals(3, eds(first.get()).size());
        assertEquals(4, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());   // its menu
    }

    @Test
    public void aGridBackAfterADownloadShowsTheCategoryChosenMeanwhile() {
        Intent intent = gridIntent("revista");
        // Edition 101 is queued before the first grid exists.
        app().getDownloaderController().addIssueforDownload(AppDriver.issue(app(), "revista", "101").getDbId());
        ActivityController<IssueActivity> first = Robolectric.buildActivity(IssueActivity.class, intent).setup();
        // The download record is expected at status 30 by the time setup returns.
        assertEquals(30, AppDriver.download(app(), "revista", "101").getDownloadStatus());
        first.pause().stop();
        ActivityController<IssueActivity> second = Robolectric.buildActivity(IssueActivity.class, gridIntent("revista")).setup();
        AppDriver.settle(1000);
        tapCategory(second.get(), 2);
        second.pause().stop().destroy();   // Back
        first.restart().resume();
        AppDriver.settle(500);
        // Unlike the previous test, the first grid returns showing only edition 102, the category
        // chosen on the second grid while the download had run.
        assertEquals(Collections.singletonList("102"), eds(first.get()));
    }

    @Test
    public void aScrollStartedOnAStarLeavesTheIssuesOpening() {
        Activity grid = issueGrid("revista");
        GridView issues = (GridView) grid.findViewById(R.id.gridview1);
        View star = issues.getChildAt(0).findViewById(R.id.fav);
        Rect at = new Rect();
        star.getDrawingRect(at);
        // Converts the star's own drawing rectangle into grid coordinates, so the touch events
        // below land on the star's centre.
        issues.offsetDescendantRectToMyCoords(star, at);
        // the finger lands on the star and is drawn up the grid, which takes the gesture over as a scroll
        long t = SystemClock.uptimeMillis();
        // Down, a 200 px upward move 50 ms later and up at 100 ms, all through the grid, so the
        // grid itself sees the drag.
        issues.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        issues.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at.centerX(), at.centerY() - 200, 0));
        issues.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at.centerX(), at.centerY() - 200, 0));
        // After the drag, a plain tap on the thumbnail must still start IssueDetailActivity.
        issues.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(IssueDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void theRowOfAnIssueWaitingForItsDownloadKeepsOneTimerAsTheGridRedraws() {
        AppDriver.prepareHost(true);
        Issue waiting = AppDriver.issue(app(), "revista", "101");
        // queued while offline, the issue stays "downloading" (status 10), and the grid redraws every 3 s
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be restored right after the issue is queued offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        app().getDownloaderController().addIssueforDownload(waiting.getDbId());
        shadowOf(network).setActiveNetworkInfo(online);
        ActivityController<IssueActivity> grid = Robolectric.buildActivity(IssueActivity.class, gridIntent("revista")).setup();
        AppDriver.settle(1000);
        // The baseline is taken after one settled second; the next 6500 ms cover at least two of
        // the 3 s redraws.
        long timers = timerThreads();
        AppDriver.settle(6500);
        long now = timerThreads();
        grid.pause().stop().destroy();   // Back, so that its redraws end with this test
        assertTrue(timers + " timer threads became " + now, now <= timers);   // none piles up
    }

    /** The live threads of java.util.Timer objects (named "Timer-n"). */
    private static long timerThreads() {
        // Counts across the whole JVM, so Timer threads of other objects are included; ones that
        // end between the two counts only lower the second count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void swipeToRefreshReloadsTheGridFromTheBackend() throws Exception {
        Activity grid = issueGrid("revista");
        assertEquals(3, eds(grid).size());
        // Drops every issues.csv line starting with "revista;103;", so the reloaded grid should
        // lack edition 103.
        AppDriver.restartBackendOnEditedData((name, lines) -> {
            if (name.equals("issues.csv")) {
                lines.removeIf(line -> line.startsWith("revista;103;"));
            }
        });
        try {
            ((IssueActivity) grid).onRefresh();
            // Spins on the app's two loading flags with no timeout, so a load that never finishes
            // hangs the test.
            while (app().loadingPublishs || app().loadingIssues) {
                Thread.sleep(50);
            }
            // Advances the main looper by 6 s so the results posted by the load are applied to the
            // grid.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Two issues remain, newest first, and the refresh indicator is off again.
            assertEquals(Arrays.asList("102", "101"), eds(grid));
            assertFalse(((SwipeRefreshLayout) grid.findViewById(R.id.swipeRefresh)).isRefreshing());
        } finally {
            // In a finally block so the other tests, which expect three revista issues, never run
            // on the edited data, whether the assertions pass or not.
            AppDriver.restartBackend(null);
        }
    }

    /** Answers the splash's permission request as a user who denies them, as Android delivers it. */
    private static void deny(SplashActivity splash) {
        // Takes the request the splash started for a result; it throws if none was started.
        Intent ask = shadowOf(splash).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(NAMES);
        // One PERMISSION_DENIED code per asked name, in the same order as the names.
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // after a denial Android asks the app to explain the permission before asking again
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(names[0], true);
        // RESULT_OK together with all-denied codes, the form a refused request comes back in.
        shadowOf(splash).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, denied));
        AppDriver.settle(300);
    }

    @Test
    public void deniedPermissionsShowTheToastAndAskAgainThenTheSplashCloses() {
        AppDriver.prepareHost(false);
        // prepareHost(false) leaves the splash permissions to ask for, and the 2000 ms settle lets
        // it make the request.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.settle(2000);

        // After the first denial the splash stays open, shows the permissions_denied toast and the
        // rationale dialog.
        deny(splash);
        assertEquals(app().getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.permissions_rationale), shadowOf(rationale).getMessage().toString());
        // The positive button makes the splash ask again, and the second denial finishes it.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(200);

        deny(splash);
        assertTrue(splash.isFinishing());
    }

    /**
     * Fails when the item is hidden; returns null when the item starts no activity, which is how
     * the login and language items, showing dialogs instead, are told apart.
     */
    private static Intent select(Activity screen, Menu menu, int id) {
        assertTrue(menu.findItem(id).isVisible());
        screen.onOptionsItemSelected(menu.findItem(id));
        AppDriver.settle(200);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void optionsMenuItemsOpenTheirScreensAndDialogs() {
        Activity grid = issueGrid("revista");
        Menu menu = ((Toolbar) grid.findViewById(R.id.toolbar_dark)).getMenu();

        assertEquals(CategoriesActivity.class.getName(), select(grid, menu, R.id.tree).getComponent().getClassName());
        Intent downloads = select(grid, menu, R.id.myDownloads);
        assertEquals(MyDownloadsActivity.class.getName(), downloads.getComponent().getClassName());
        Intent news = select(grid, menu, R.id.menu_news);
        assertEquals(GenericWebActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(app().getString(R.string.urlNews), news.getStringExtra("url"));
        assertEquals(AboutActivity.class.getName(), select(grid, menu, R.id.menu_sobre).getComponent().getClassName());
        assertEquals(ContactActivity.class.getName(), select(grid, menu, R.id.action_contact).getComponent().getClassName());
        assertNull(select(grid, menu, R.id.menuLogin));
        // The login item shows a LoginDialogNew under the fragment tag "login" instead of starting
        // a screen.
        assertTrue(grid.getFragmentManager().findFragmentByTag("login") instanceof LoginDialogNew);
        assertNull(select(grid, menu, R.id.menu_language));
        assertTrue(grid.getFragmentManager().findFragmentByTag("language") instanceof LanguageDialog);
    }

    @Test
    public void closingTheSearchBoxBringsBackOnlyTheItemsTheMenuShows() {
        Activity grid = issueGrid("revista");
        Menu menu = ((Toolbar) grid.findViewById(R.id.toolbar_dark)).getMenu();
        // Expanding the search action view hides the other items, and collapsing it shows them
        // again.
        menu.findItem(R.id.search).expandActionView();
        assertFalse(menu.findItem(R.id.myDownloads).isVisible());
        menu.findItem(R.id.search).collapseActionView();
        AppDriver.settle(200);
        assertTrue(menu.findItem(R.id.myDownloads).isVisible());
        // no one is logged in, and the filter belongs to the search screen
        assertFalse(menu.findItem(R.id.menuLogout).isVisible());
        assertFalse(menu.findItem(R.id.filter).isVisible());
    }

    @Test
    public void tutorialShowsItsPagesAndATapGoesOnToTheHome() {
        AppDriver.prepareHost(true);
        // Opened directly rather than through the splash, and checked for the first title of
        // tutorial_titles.
        Activity tutorial = AppDriver.follow(AppDriver.open(new Intent(app(), TutorialActivity.class)), 300);
        assertTrue(AppDriver.visibleTexts(tutorial).contains(app().getResources().getStringArray(R.array.tutorial_titles)[0]));

        ((ViewPager) tutorial.findViewById(R.id.pager)).getChildAt(0).performClick();
        // A tap on the first page marks the tutorial read in the app's config, then starts
        // PosSplashActivity.
        assertEquals("true", app().getDatasourcereadonly().getConfig("TUTORIAL_READ"));
        assertEquals(PosSplashActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
