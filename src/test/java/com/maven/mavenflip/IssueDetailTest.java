/*
 * Tests the issue detail screen against the backend AppDriver starts. A free issue shows its texts
 * and previews and downloads into the reader. A cancelled download removes its pages and folder.
 * Pages the server cannot supply leave the issue incomplete while the download still ends. A paid
 * issue not bought opens the buy dialog, and a subscriber issue asks for login and then follows
 * the account's permission list. Each test gets the app and its read-only repository afresh in
 * host.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.PhotosActivity;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An issue's detail screen (IssueDetailActivity): its texts and previews, and its get/read button with the access rule. */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailTest {

    /**
     * Set in host before each test, together with db.
     */
    private MavenFlipApp app;
    private Repository db;

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    @AfterClass
    public static void restoreBackend() {
        // One test restarts the backend on edited data, so it is restarted again after the class
        // to keep that edit from reaching later classes.
        AppDriver.restartBackend(null);
    }

    @Before
    public void host() {
        app = AppDriver.app();
        db = app.getDatasourcereadonly();
        AppDriver.prepareHost(true);
    }

    private Activity detail(Issue issue) {
        // Opens the detail screen straight from its id_issue extra, without going through the
        // grid.
        return AppDriver.open(new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId()));
    }

    private TextView button(Activity detail) {
        return (TextView) detail.findViewById(R.id.button);
    }

    private int status(Issue issue) {
        // Re-reads the stored row on every call so changes made by the download are seen; the
        // passed Issue only supplies the id.
        return db.getIssue(issue.getDbId()).getDownloadStatus();
    }

    @Test
    public void freeIssueShowsItsDetailAndDownloadsWithProgressIntoTheReaderOnPage1() {
        Issue free = AppDriver.issue(app, "revista", "101");
        Activity grid = AppDriver.open(new Intent(app, IssueActivity.class).putExtra("cd", "revista")
                .putExtra("url", app.getString(R.string.urlWebservicePublish) + "?cd=revista"));
        GridView cells = (GridView) grid.findViewById(R.id.gridview1);
        int position = 0;
        // The grid's order is not fixed, so the adapter is walked until the item with the free
        // issue's db id is found.
        while (((Issue) cells.getItemAtPosition(position)).getDbId() != free.getDbId()) {
            position++;
        }
        cells.performItemClick(cells.getChildAt(position), position, cells.getItemIdAtPosition(position));
        // The grid starts the detail screen through the application context, so the intent is
        // taken from the app's shadow.
        Activity detail = AppDriver.open(shadowOf(app).getNextStartedActivity());

        // containsAll lets the screen show these texts in any order and alongside others.
        assertTrue(AppDriver.visibleTexts(detail).containsAll(Arrays.asList("Revista do TJRS nº 1", "Ed. 1 | Março 2024",
                "Primeira edição, aberta a todos.", "Revista do TJRS", "Grátis")));
        HorizontalListView previews = (HorizontalListView) detail.findViewById(R.id.gridView);
        assertEquals(3, previews.getAdapter().getCount());
        View second = previews.getChildAt(1);
        // Taps the centre of the second preview so the list's own touch handling selects index 1.
        // The gallery must then open on picture 1 of the same 3.
        AppDriver.tap(previews, second.getLeft() + second.getWidth() / 2f, second.getTop() + second.getHeight() / 2f);
        Intent photos = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
        ViewPager pictures = (ViewPager) AppDriver.open(photos).findViewById(R.id.pagerGal);
        assertEquals(3, pictures.getAdapter().getCount());
        assertEquals(1, pictures.getCurrentItem());

        button(detail).performClick();
        // Right after the tap, the button text switches to the downloading string and the download
        // panel is shown.
        assertEquals(app.getString(R.string.downloading), button(detail).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llDownload).getVisibility());
        // the screen follows the download and opens the reader once a third of it is in
        Activity reader = detail;
        long end = System.currentTimeMillis() + 30000;
        // follow waits 500 ms at a time and returns another activity once one starts. The loop
        // gives up after 30 s, and if no reader opened the check further down fails.
        while (reader == detail && System.currentTimeMillis() < end) {
            reader = AppDriver.follow(detail, 500);
        }
        ProgressBar progress = (ProgressBar) detail.findViewById(R.id.progressBar);
        // The progress bar's maximum is the download maximum stored for the issue, and some
        // progress must be shown.
        assertEquals(db.getIssue(free.getDbId()).getDownloadMax(), progress.getMax());
        assertTrue(progress.getProgress() > 0);

        assertTrue(reader instanceof ViewActivity);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        // The reader starts at position 0, its first loaded page is number 1, and that page's
        // image has finished loading.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, app.pages.get(0).getPageNumber());
        assertTrue(((TouchImageViewSubsampling) app.pages.get(0).getView().findViewById(R.id.imageView)).isReady());
    }

    @Test
    public void cancelledDownloadLeavesNoPagesAndNoFiles() throws InterruptedException {
        Issue free = AppDriver.issue(app, "revista", "101");
        Activity detail = detail(free);
        button(detail).performClick();
        // cancelled while the big images are coming: the first one is in, the others on their way
        long end = System.currentTimeMillis() + 20000;
        // Polls the stored download counter every 5 ms, for at most 20 s, so the cancel lands
        // mid-download.
        while (db.getIssue(free.getDbId()).getDownloadActual() < 9 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(20, status(free));

        detail.findViewById(R.id.btCancel).performClick();
        // the cancelled download ends once the work it had started has stopped
        end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the controller to leave its download state, then one more second
        // for queued UI work.
        while (app.getDownloaderController().inDownload && System.currentTimeMillis() < end) {
            AppDriver.settle(100);
        }
        AppDriver.settle(1000);

        // After the cancel, the status is back to 0, no page rows or folder remain, and the button
        // shows the free price again.
        assertEquals(0, status(free));
        assertTrue(db.getAllPage(free.getDbId(), false).isEmpty());
        assertFalse(new File(app.getFilesDir(), "revista/101").exists());
        assertEquals(app.getString(R.string.priceFree), button(detail).getText().toString());
    }

    @Test
    public void pagesTheServerCannotGiveLeaveTheIssueIncompleteAndTheDownloadEnds() throws Exception {
        // Looked up before the backend restart, from the data the app already holds.
        Issue boletim = AppDriver.issue(app, "boletim", "201");
        // the image of page 1 and the zip of page 2 are gone from the server
        AppDriver.restartBackendOnEditedData((name, lines) -> {
            if (name.equals("pages.csv")) {
                // In pages.csv, the boletim 201 line of page 1 gets one more field, and p2.zip
                // becomes p9.zip in every other line.
                lines.replaceAll(line -> line.startsWith("boletim;201;1;") ? line + ";p1.gif" : line.replace("p2.zip", "p9.zip"));
            }
        });
        // Queued directly on the controller, with no screen involved.
        app.getDownloaderController().addIssueforDownload(boletim.getDbId());
        long end = System.currentTimeMillis() + 90000;
        // Polls for up to 90 s, 200 ms at a time. The assert after the loop tells a hang apart
        // from a wrong result.
        while (app.getDownloaderController().inDownload && System.currentTimeMillis() < end) {
            AppDriver.settle(200);
        }

        assertFalse("the download never ended", app.getDownloaderController().inDownload);
        // still downloading, to go on at the next start
        assertEquals(20, status(boletim));
        // page 3 alone is in
        for (Page page : db.getAllPage(boletim.getDbId(), false)) {
            // For each stored page, download equals 2 exactly when it is page 3, and the message
            // names the failing page.
            assertEquals("page " + page.getPageNumber(), page.getPageNumber() == 3, page.getDownload() == 2);
        }
    }

    @Test
    public void paidIssueNotBoughtDoesNotDownload() {
        Issue paid = AppDriver.issue(app, "revista", "102");
        Activity detail = detail(paid);
        assertEquals(app.getString(R.string.pricePago), button(detail).getText().toString());
        button(detail).performClick();
        AppDriver.settle(1000);
        // Tapping the button shows a BuyDialog under the "loginbuy" tag. Nothing is stored and no
        // folder is made.
        assertTrue(detail.getFragmentManager().findFragmentByTag("loginbuy") instanceof BuyDialog);
        assertEquals(0, status(paid));
        assertFalse(new File(app.getFilesDir(), "revista/102").exists());
    }

    @Test
    public void subscriberIssueAsksForLoginAndTheLoggedInUserGetsTheEditionsOfThePermissionList() {
        Issue subscriber = AppDriver.issue(app, "revista", "103");
        Activity detail = detail(subscriber);
        button(detail).performClick();
        AppDriver.settle(500);
        // The login dialog is found by its fragment tag, then filled in through its window's
        // views.
        LoginDialogNew login = (LoginDialogNew) detail.getFragmentManager().findFragmentByTag("login");
        assertNotNull(login);
        assertEquals(0, status(subscriber));

        // joao may read 103 only
        View form = login.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.editLogin)).setText("joao");
        ((EditText) form.findViewById(R.id.editPassword)).setText("joao123");
        form.findViewById(R.id.login).performClick();
        long end = System.currentTimeMillis() + 20000;
        // Both the login flag and the button's download text must appear. The deadline is checked
        // on each pass, so a hang fails after 20 s.
        while (!app.isLogin || !app.getString(R.string.download).equals(button(detail).getText().toString())) {
            assertTrue(System.currentTimeMillis() < end);
            AppDriver.settle(200);
        }
        button(detail).performClick();
        AppDriver.settle(500);
        // With the account logged in, the same tap now starts a download.
        assertNotEquals(0, status(subscriber));

        Issue paid = AppDriver.issue(app, "revista", "102");
        button(detail(paid)).performClick();
        AppDriver.settle(500);
        // The same account opening edition 102 gets an alert with the permission error message,
        // and that issue stays at status 0.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals(app.getString(R.string.loginPermissionErrorMsg), shadowOf(refusal).getMessage().toString());
        assertEquals(0, status(paid));
    }
}
