/*
 * Drives the My downloads screen under Robolectric, against a backend that AppDriver starts once
 * for the class. The first test downloads an issue and reaches the screen from the issue grid's
 * menu. There it cancels a delete, opens the issue, then confirms the delete, and checks the
 * strip, the database and the issue's folder. The second checks that the favourites strip is
 * refilled when the screen returns from being stopped. The third checks that an issue object the
 * list held stops changing once the screen is destroyed.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "My downloads" (MyDownloadsActivity), reached from the issue grid's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {

    @BeforeClass
    public static void backend() {
        // Runs once, before any test of the class, so every test talks to the same backend.
        AppDriver.startBackend();
    }

    @Test
    public void listsOpensAndDeletesTheDownloadedIssue_aCancelledDeleteLeavesItOpening() {
        MavenFlipApp app = AppDriver.app();
        Repository db = app.getDatasourcereadonly();
        AppDriver.prepareHost(true);
        Issue issue = AppDriver.download(app, "revista", "101");
        // 30 is the status every test here expects of a finished download; the rest of the test
        // relies on it.
        assertEquals(30, issue.getDownloadStatus());

        Activity grid = AppDriver.open(new Intent(app, IssueActivity.class).putExtra("cd", "revista")
                .putExtra("url", app.getString(R.string.urlWebservicePublish) + "?cd=revista"));
        AppDriver.settle(300);
        Toolbar toolbar = (Toolbar) grid.findViewById(R.id.toolbar_dark);
        // The menu item comes from the toolbar's real menu and is passed straight to the handler,
        // which is the same path a tap takes; the screen this starts is then read back from the
        // application's shadow.
        grid.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.myDownloads));
        Activity downloads = AppDriver.open(shadowOf(app).getNextStartedActivity());
        HorizontalListView strip = (HorizontalListView) downloads.findViewById(R.id.gridMyDownloads);
        assertEquals(1, strip.getAdapter().getCount());
        // Items are compared by database id, so this holds even if the adapter builds its own
        // Issue object.
        assertEquals(issue.getDbId(), ((Issue) strip.getAdapter().getItem(0)).getDbId());

        // The same cell and remove button are used for the cancelled delete and the confirmed one,
        // so both act on the one strip item.
        View cell = strip.getChildAt(0);
        // asked to delete it, the user thinks better of it: the issue still opens
        View remove = cell.findViewById(R.id.removeissue);
        // The tap lands at the centre of the button, half its width and half its height in.
        AppDriver.tap(remove, remove.getWidth() / 2f, remove.getHeight() / 2f);
        // The negative button is the cancel, so the issue must keep its files.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        cell.findViewById(R.id.thumbnail).performClick();
        Activity detail = AppDriver.open(shadowOf(app).getNextStartedActivity());
        TextView read = (TextView) detail.findViewById(R.id.button);
        // The detail screen's button shows the "view" text only for an issue that can be read,
        // which shows the cancel left it downloaded.
        assertEquals(app.getString(R.string.view), read.getText().toString());
        read.performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), reader.getComponent().getClassName());
        // The default of 0 makes a missing "id" extra fail the comparison.
        assertEquals(issue.getDbId(), reader.getIntExtra("id", 0));

        AppDriver.tap(remove, remove.getWidth() / 2f, remove.getHeight() / 2f);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion is given time to finish before its three effects are checked.
        AppDriver.settle(300);

        assertEquals(0, strip.getAdapter().getCount());
        // A deleted issue goes back to status 0, its pages are gone from the database, and its
        // folder files/revista/101 no longer exists.
        assertEquals(0, db.getIssue(issue.getDbId()).getDownloadStatus());
        assertTrue(db.getAllPage(issue.getDbId(), false).isEmpty());
        assertFalse(new File(app.getFilesDir(), "revista/101").exists());
    }

    @Test
    public void anIssueStarredWhileAwayShowsInTheFavouritesOnReturn() {
        MavenFlipApp app = AppDriver.app();
        AppDriver.prepareHost(true);
        Issue issue = AppDriver.issue(app, "revista", "101");
        ActivityController<MyDownloadsActivity> downloads = Robolectric.buildActivity(MyDownloadsActivity.class,
                new Intent(app, MyDownloadsActivity.class)).setup();
        HorizontalListView favourites = (HorizontalListView) downloads.get().findViewById(R.id.gridFavorities);
        // With nothing starred yet, the favourites strip is hidden.
        assertEquals(View.GONE, favourites.getVisibility());

        // Pausing and stopping stand for another screen covering this one. Starring then happens
        // on a separate detail screen, so the strip can only change on the way back through
        // restart and resume.
        downloads.pause().stop();
        Activity detail = AppDriver.open(new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId()));
        detail.findViewById(R.id.fav).performClick();
        downloads.restart().resume();
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(1, favourites.getAdapter().getCount());
        // Once there is a favourite, the empty-favourites text is hidden.
        assertEquals(View.GONE, downloads.get().findViewById(R.id.textFavorities).getVisibility());
    }

    @Test
    public void theClosedScreenNoLongerFollowsTheDownload() {
        MavenFlipApp app = AppDriver.app();
        AppDriver.prepareHost(true);
        // The issue is queued with the downloader before the screen exists, so the screen finds it
        // in the list at position 0.
        app.getDownloaderController().addIssueforDownload(AppDriver.issue(app, "revista", "101").getDbId());
        ActivityController<MyDownloadsActivity> downloads = Robolectric.buildActivity(MyDownloadsActivity.class,
                new Intent(app, MyDownloadsActivity.class)).setup();
        // This keeps the adapter's own Issue object, the one the screen would update while it
        // follows the download.
        Issue shown = (Issue) ((HorizontalListView) downloads.get().findViewById(R.id.gridMyDownloads)).getAdapter().getItem(0);
        downloads.pause().stop().destroy();   // Back
        // The download is finished only after the screen has been destroyed.
        assertEquals(30, AppDriver.download(app, "revista", "101").getDownloadStatus());
        AppDriver.settle(4000);
        // Four seconds give any late update the time to arrive; the held object must still not
        // show the finished status.
        assertNotEquals(30, shown.getDownloadStatus());
    }
}
