/*
 * Tests the reader's index and its word search under Robolectric. reader() downloads revista 101
 * and opens the reader, which sets the static ViewActivity.mAdapter that is read later.
 * searchWord() opens the results screen with the intent a search box would send. The index test
 * hands the index screen's result back to the reader by hand, then checks the page reached. The
 * search test checks the single hit, that its word is drawn tinted on the page, and the message
 * shown when nothing is found.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.util.TouchImageViewSearch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's index and its word search, on a downloaded issue (revista 101: page 2 holds "jabuticaba"). */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    private static ViewActivity reader() {
        MavenFlipApp app = AppDriver.app();
        Issue issue = AppDriver.download(app, "revista", "101");
        return (ViewActivity) AppDriver.open(new Intent(app, ViewActivity.class).putExtra("id", issue.getDbId()));
    }

    // What the reader's search box sends (its SearchView, through the SearchManager)
    private static SearchableWordActivity searchWord(String word) {
        // The intent is aimed straight at the results screen, with the word in the QUERY extra.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchableWordActivity.class)
                .putExtra(SearchManager.QUERY, word);
        SearchableWordActivity screen = (SearchableWordActivity) AppDriver.open(search);
        // The search gets 1.5 seconds to finish before its results are read.
        AppDriver.settle(1500);
        return screen;
    }

    @Test
    public void indexListsTheEntriesAndATapOpensThatPage() {
        ViewActivity reader = reader();
        reader.onOptionsItemSelected(AppDriver.menuItem(reader, R.id.readerIndex));
        // The index is started for a result, so its intent is taken from the reader's shadow as a
        // result request.
        ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
        IndexActivity index = (IndexActivity) AppDriver.open(asked.intent);
        assertTrue(AppDriver.visibleTexts(index).containsAll(
                Arrays.asList("Capa", "Jurisprudência cível", "Jurisprudência criminal", "Notícias")));

        ListView entries = (ListView) index.findViewById(R.id.listView);
        // Row 2, the third entry, is clicked with its own row id, as a tap would deliver it.
        entries.performItemClick(entries.getChildAt(2), 2, entries.getItemIdAtPosition(2));
        // Choosing an entry makes the index screen finish itself.
        assertTrue(index.isFinishing());
        // The index's result code and intent are handed back to the reader, because no real
        // activity stack delivers them.
        shadowOf(reader).receiveResult(asked.intent, shadowOf(index).getResultCode(), shadowOf(index).getResultIntent());

        // page 3 follows an ad page, so its pager position (3) is neither its number nor its id
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        assertEquals(10103, ViewActivity.mAdapter.PageOfPositionReal(pager.getCurrentItem()).getPageId());
    }

    @Test
    public void wordSearchFindsPageTwoAndMarksTheWordThere_andAWordThatIsNowhereFindsNothing() {
        reader();
        SearchableWordActivity found = searchWord("jabuticaba");
        ListView hits = (ListView) found.findViewById(R.id.listView);
        assertEquals(1, hits.getCount());
        TextItemSearch hit = (TextItemSearch) hits.getItemAtPosition(0);
        assertEquals(10102, hit.getPageid());

        // The page beside the list shows the hit, its word's rectangle tinted where the word is on the page
        TouchImageViewSearch page = (TouchImageViewSearch) ((ViewGroup) found.findViewById(R.id.linearLayout)).getChildAt(1);
        assertSame(hit, page.getTextItemSearch());
        // The drawable's bounds, mapped through the image matrix, give where the page is drawn
        // inside the view.
        RectF shown = new RectF(page.getDrawable().getBounds());
        page.getImageMatrix().mapRect(shown);
        // The word's centre is scaled from page units to the view. For a page 1000 wide drawn 500
        // wide from x 0, a word at x 400 that is 200 wide gives 0 + 500 × 500 / 1000 = 250.
        float x = shown.left + shown.width() * (hit.getX() + hit.getWidth() / 2f) / hit.getPagew();
        float y = shown.top + shown.height() * (hit.getY() + hit.getHeight() / 2f) / hit.getPageh();
        Bitmap screen = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(screen));
        // The pixel a tenth of the page's height below the word is compared with the pixel on the
        // word; the two must differ, which shows the tint.
        int belowTheWord = screen.getPixel((int) x, (int) (y + shown.height() / 10));
        assertNotEquals(belowTheWord, screen.getPixel((int) x, (int) y));

        SearchableWordActivity nothing = searchWord("abacaxi");
        assertEquals(0, ((ListView) nothing.findViewById(R.id.listView)).getCount());
        // When nothing is found, the results screen shows the empty-pages text.
        assertTrue(AppDriver.visibleTexts(nothing).contains(nothing.getString(R.string.emptypages)));
    }
}
