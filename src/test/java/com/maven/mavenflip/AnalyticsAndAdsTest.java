/*
 * Drives the app under Robolectric against the local backend and checks what it records and shows:
 * the analytics hits collected in Tracker.SENT, which each test starts empty, and the pages the
 * reader's adapter builds. Each test reaches its screen through AppDriver's helpers, which run the
 * main looper and open each activity the app starts, so the assertions run only after those waits.
 * The hits helper filters the recorded hits by action and also asserts the property id of each hit
 * it keeps.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.adapter.PagesAdapter;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Analytics events (util/AnalyticsUtil, MavenFlipApp.getTracker) and SmartAdServer ad pages in the reader (issue 101). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAdsTest {

    @BeforeClass
    public static void backend() {
        // Each test fetches the catalogue and issue 101 from this server, so it must be running
        // before any app code starts its refresh.
        AppDriver.startBackend();
    }

    @Before
    public void noHitsYet() {
        // The list is static and outlives each test, so without this hits() would also count the
        // events of earlier tests.
        Tracker.SENT.clear();
    }

    /** The hits of one action, as "category|label" sent to the app's own property. */
    private static List<String> hits(String action) {
        List<String> found = new ArrayList<>();
        // The loop runs under the list's own lock, so a hit added while the test reads the list
        // cannot break the iteration.
        synchronized (Tracker.SENT) {
            for (Map<String, String> hit : Tracker.SENT) {
                if (action.equals(hit.get("&ea"))) {
                    // A hit of the asked action sent with another property id fails the test here
                    // rather than being left out of the result.
                    assertEquals("UA-00000000-1", hit.get("&tid"));
                    // Category and label are joined by a bar, e.g. "Cliques TJRS|Revista do TJRS
                    // nº 1", so one string compare checks both.
                    found.add(hit.get("&ec") + "|" + hit.get("&el"));
                }
            }
        }
        return found;
    }

    /** Issue 101 downloaded, opened in the reader from its detail screen. */
    private static ViewActivity reader(MavenFlipApp app) {
        Issue issue = AppDriver.download(app, "revista", "101");
        // The detail screen is opened directly by the issue's local row id rather than by tapping
        // through the grids.
        Activity detail = AppDriver.open(new Intent(app, IssueDetailActivity.class).putExtra("id_issue", issue.getDbId()));
        detail.findViewById(R.id.button).performClick();
        // The button starts the reader; follow runs the looper for about 1.5 s and returns the
        // last activity it opened, which is cast to the reader.
        return (ViewActivity) AppDriver.follow(detail, 1500);
    }

    @Test
    public void openingAnIssueFromTheGridSendsItsEvent() {
        Activity home = AppDriver.launch();
        MavenFlipApp app = (MavenFlipApp) home.getApplication();
        // The grid is filled from the refreshed database, so before the refresh ends the loop
        // below could find no row to click.
        AppDriver.awaitRefresh(app);
        GridView publishs = (GridView) home.findViewById(R.id.gridview1);
        for (int i = 0; i < publishs.getCount(); i++) {
            if ("revista".equals(((Publish) publishs.getItemAtPosition(i)).getCd())) {
                publishs.performItemClick(publishs.getChildAt(i), i, i);
            }
        }
        Activity issues = AppDriver.follow(home, 2000);
        GridView grid = (GridView) issues.findViewById(R.id.gridview1);
        // Cells carry the issue's local id as their tag, and only cells already laid out are
        // searched, so issue 101's cell must be on screen.
        int free = AppDriver.issue(app, "revista", "101").getDbId();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Integer.valueOf(free).equals(grid.getChildAt(i).getTag())) {
                grid.getChildAt(i).findViewById(R.id.thumbnail).performClick();
            }
        }

        assertTrue(AppDriver.follow(issues, 1000) instanceof IssueDetailActivity);
        // Exactly one hit of this action is expected, so a second send of the same event also
        // fails the comparison.
        assertEquals(List.of("Cliques TJRS|Revista do TJRS nº 1"), hits("Selecionou Edicao"));
    }

    @Test
    public void tappingAPageLinkInTheReaderSendsItsEvent() {
        ViewActivity reader = reader(AppDriver.app());
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        TouchImageViewSubsampling page1 = (TouchImageViewSubsampling) pager.getChildAt(0).findViewById(R.id.imageView);
        // the link of page 1 (hotspots.csv: 100,1100 350x120 in the page's 1000x1400)
        PointF at = page1.sourceToViewCoord(page1.getSWidth() * 0.275f, page1.getSHeight() * 1160f / 1400f);
        // The point above is the link's centre in source pixels: x = 100 + 350/2 = 275 of 1000,
        // i.e. 0.275 of the width, and y = 1100 + 120/2 = 1160 of 1400, mapped from the bitmap's
        // size to view coordinates.
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap rather than a drag.
        page1.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        page1.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Lets the looper run, so that work posted by the tap completes before the hits are read.
        AppDriver.settle(300);

        List<String> links = hits("Abriu Link");
        // The list itself is the failure message, so a wrong count shows every hit found.
        assertEquals(links.toString(), 1, links.size());
        // The page number between the prefix and the suffix is left open; only the issue's title
        // and the link's address are checked.
        assertTrue(links.get(0), links.get(0).startsWith("Cliques TJRS|Março 2024 - pag "));
        assertTrue(links.get(0), links.get(0).endsWith(" - http://localhost:8765/article.html"));
    }

    @Test
    public void issueWithAdPagesShowsTheAdPageInTheReader() {
        ViewActivity reader = reader(AppDriver.app());
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        PagesAdapter pages = (PagesAdapter) pager.getAdapter();
        // adMagSmart 104808|12167|663262|2: an ad page at position 2, between pages 2 and 3 of the four
        assertEquals(5, pages.getCount());
        assertEquals(2, pages.PageOfPositionReal(1).getPageNumber());
        assertTrue(pages.PageOfPositionReal(2).isAdVirtualPage());
        assertEquals(3, pages.PageOfPositionReal(3).getPageNumber());

        pager.setCurrentItem(2);
        AppDriver.settle(500);
        View ad = null;
        // The pager keeps neighbouring pages as children too, so each child is searched for the
        // banner view and the last one found is kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.bannerAd) != null) {
                ad = pager.getChildAt(i).findViewById(R.id.bannerAd);
            }
        }
        assertNotNull(ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // visibleTexts skips any view that is hidden or has a hidden ancestor, so this also checks
        // that the ad's text is shown.
        assertTrue(AppDriver.visibleTexts(reader).contains("Ad 12167"));
    }
}
