/*
 * Drives the app end to end under Robolectric to check favourites. It downloads issue 101, stars
 * issue 1 from the publication's issue grid and issue 2 from its detail screen, and marks the
 * reader's page at pager position 1 as a favourite. It then opens My downloads and checks both
 * favourite lists and where a tap on each entry leads. Helpers find rows by title, tap with
 * synthetic touch events, and open whatever activity the previous step started.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.maven.mavenflip.model.Issue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite issues (the star of the issue list and of the detail screen) and favourite pages, in My downloads. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Started once for the whole class, before any test; every step below talks to this backend.
     */
    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    // The row of a list (grid or strip) that shows this title
    private static View row(ViewGroup list, String title) {
        // Only the children currently attached to the list are scanned, so a row that is not laid
        // out cannot be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails with the missing title rather than a NullPointerException further on.
        throw new AssertionError("no row " + title);
    }

    private static void tap(View view) {
        // Down and up share one downTime and land at (5,5) inside the view, 50 ms apart, so the
        // view sees them as one short press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static Activity next(Activity from) {
        // Robolectric queues each started intent, and this consumes the next one. Each call must
        // therefore follow the step that started the wanted screen. The activity is then built and
        // its pending work runs for a second.
        Activity next = AppDriver.open(shadowOf(from).getNextStartedActivity());
        AppDriver.settle(1000);
        return next;
    }

    @Test
    public void starredIssuesAndAStarredPageShowInMyDownloadsAndOpenFromThere() {
        Activity home = AppDriver.launch();
        MavenFlipApp app = AppDriver.app();
        Issue first = AppDriver.download(app, "revista", "101");

        AdapterView<?> publications = (AdapterView<?>) home.findViewById(R.id.gridview1);
        View revista = row(publications, "Revista do TJRS");
        publications.performItemClick(revista, publications.indexOfChild(revista), 0);
        Activity issues = next(home);
        ViewGroup grid = (ViewGroup) issues.findViewById(R.id.gridview1);
        // Stars issue 1 through a touch on its row's fav view.
        tap(row(grid, "Revista do TJRS nº 1").findViewById(R.id.fav));
        row(grid, "Revista do TJRS nº 2").findViewById(R.id.button).performClick();
        Activity detail = next(issues);
        detail.findViewById(R.id.fav).performClick();

        // The reader is opened straight from its "id" extra. It goes to pager position 1, so that
        // page becomes the favourite.
        ViewActivity reader = (ViewActivity) AppDriver.open(new Intent(app, ViewActivity.class).putExtra("id", first.getDbId()));
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
        reader.onOptionsItemSelected(AppDriver.menuItem(reader, R.id.readerFavorite));
        reader.finish();

        home.onOptionsItemSelected(AppDriver.menuItem(home, R.id.myDownloads));
        MyDownloadsActivity mine = (MyDownloadsActivity) next(home);
        ViewGroup favourites = (ViewGroup) mine.findViewById(R.id.gridFavorities);
        ViewGroup pages = (ViewGroup) mine.findViewById(R.id.gridFavoritiesPages);
        assertTrue(favourites.isShown() && pages.isShown());
        assertEquals(2, favourites.getChildCount());
        assertEquals(1, pages.getChildCount());

        // The thumbnail of issue 2's entry must start the detail screen. Its id_issue is the db id
        // of edition "102", looked up through the publish id of issue 101.
        row(favourites, "Revista do TJRS nº 2").findViewById(R.id.thumbnail).performClick();
        Intent opened = shadowOf(mine).getNextStartedActivity();
        assertEquals(IssueDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(app.getDatasourcereadonly().getIssueByEd(first.getIdPublish(), "102").getDbId(), opened.getIntExtra("id_issue", 0));

        row(pages, "Revista do TJRS nº 1").findViewById(R.id.button).performClick();
        ViewActivity atPage = (ViewActivity) next(mine);
        ViewPager pager = (ViewPager) atPage.findViewById(R.id.pager);
        // The pager's current position is mapped back to its Page. The reader must reopen on the
        // favourited page, which is identified by its page id.
        assertEquals(10102, ViewActivity.mAdapter.PageOfPositionReal(pager.getCurrentItem()).getPageId());
    }
}
