/*
 * Tests post-it notes in the reader under Robolectric. Helpers open the reader on an issue, add a
 * note on page 2 from the reader's menu, find the note's view over that page, finish a screen, and
 * read page 2's stored notes. The first test writes a note, reopens the reader, checks the single
 * upload and the id kept from it, lists the note in My downloads and deletes it. The second drags
 * a note and checks its position survives reopening. note() and stored() read the static
 * ViewActivity.mAdapter, so they see whichever reader was opened most recently.
 */
package com.maven.mavenflip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.PostIt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static com.maven.mavenflip.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Post-it notes on a page of the reader (revista 101, page 2), in My downloads and sent to the backend. */
@RunWith(RobolectricTestRunner.class)
public class PostItTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    // The reader on the issue, where it was left (else on page 1)
    private static ViewActivity reader(Issue issue) {
        ViewActivity reader = (ViewActivity) AppDriver.open(new Intent(app(), ViewActivity.class).putExtra("id", issue.getDbId()));
        AppDriver.settle(1000);
        return reader;
    }

    // The note shown over page 2
    private static View note() {
        // Pager position 1 is page 2. The note is a sibling of the page's image view, so the
        // search runs over that image view's parent.
        ViewGroup page = (ViewGroup) ViewActivity.mAdapter.PageOfPositionReal(1).getView().findViewById(R.id.imageView).getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            // A child counts as a note when an R.id.edit view sits somewhere inside it; the first
            // one found is returned.
            if (page.getChildAt(i).findViewById(R.id.edit) != null) {
                return page.getChildAt(i);
            }
        }
        throw new AssertionError("no post-it on the page");
    }

    // A new note on page 2, from the reader's menu
    private static View newNote(ViewActivity reader) {
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager is allowed to settle on page 2 before the menu is used, so the new note lands
        // on that page.
        AppDriver.settle(500);
        reader.onOptionsItemSelected(AppDriver.menuItem(reader, R.id.readerPostIt));
        AppDriver.settle(500);
        return note();
    }

    private static void leave(Activity screen) {
        // The settle after finish lets the closing reader do its work before the next reader is
        // opened.
        screen.finish();
        AppDriver.settle(300);
    }

    private static List<PostIt> stored() {
        // The notes are looked up by the database id of page 2 in the current adapter.
        return app().getDatasourcereadonly().getAllPostIts(ViewActivity.mAdapter.PageOfPositionReal(1).getDbId());
    }

    private static MyDownloadsActivity myDownloads(Activity home) {
        home.onOptionsItemSelected(AppDriver.menuItem(home, R.id.myDownloads));
        // The My downloads screen is read back from the home screen's shadow, which recorded the
        // start the menu item caused.
        MyDownloadsActivity mine = (MyDownloadsActivity) AppDriver.open(shadowOf(home).getNextStartedActivity());
        AppDriver.settle(500);
        return mine;
    }

    @Test
    public void postItIsCreatedEditedKeptListedSentWithTheBackendsIdAndDeleted() {
        // The device's Google account gives the install its key, which the upload of a post-it needs
        shadowOf(AccountManager.get(app())).addAccount(new Account("maria.silva@gmail.com", "com.google"));
        // The home screen is kept so that My downloads can be opened from its menu later in the
        // test.
        Activity home = AppDriver.launch();
        Issue issue = AppDriver.download(app(), "revista", "101");

        ViewActivity reader = reader(issue);
        View note = newNote(reader);
        ((EditText) note.findViewById(R.id.edit)).setText("Rever a decisão");
        // The position is recorded before the reader closes, so it can be compared with the note
        // shown after reopening.
        float x = note.getX();
        float y = note.getY();
        leave(reader);

        // Reopening replaces the static adapter, so note() now searches the new reader's views.
        reader(issue);
        View kept = note();
        assertEquals("Rever a decisão", ((EditText) kept.findViewById(R.id.edit)).getText().toString());
        // A difference of up to 1 pixel is allowed.
        assertEquals(x, kept.getX(), 1);
        assertEquals(y, kept.getY(), 1);

        List<Map<String, String>> sent = AppDriver.backend.postIts();
        // Exactly one upload is expected, even though the text was typed after the note was
        // created.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).get("data").contains("\"pg\":\"10102\""));
        // The id the backend recorded must be the one stored with the local note, so the app kept
        // the id it got back.
        assertEquals(sent.get(0).get("id"), stored().get(0).getPostid());

        MyDownloadsActivity mine = myDownloads(home);
        assertTrue(AppDriver.visibleTexts(mine).contains("Rever a decisão"));
        leave(mine);

        // The delete button belongs to the second reader, which is still open because it was never
        // left.
        kept.findViewById(R.id.buttonPostit).performClick();
        assertTrue(stored().isEmpty());
        // After the delete, My downloads shows the empty-notes text instead of the note.
        assertTrue(AppDriver.visibleTexts(myDownloads(home)).contains(home.getString(R.string.empty_postits)));
    }

    @Test
    public void aMovedPostItComesBackWhereItWasLeft() {
        Issue issue = AppDriver.download(app(), "revista", "101");
        ViewActivity reader = reader(issue);
        View note = newNote(reader);
        float createdX = note.getX();

        // dragged by its top bar, 50 px left and 30 px up
        long now = SystemClock.uptimeMillis();
        // Event coordinates are relative to the note. The finger goes down at (20, 10) and moves
        // to (-30, -20): 20 - 50 = -30 and 10 - 30 = -20.
        note.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        note.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, -30, -20, 0));
        // The settle falls between the move and the lift.
        AppDriver.settle(300);
        note.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, -30, -20, 0));
        float x = note.getX();
        float y = note.getY();
        // The new x must differ from where the note was created, so the drag really moved it.
        assertNotEquals(createdX, x, 1);
        leave(reader);

        reader(issue);
        // note() is called again for each coordinate, so each read comes from the reopened
        // reader's views.
        assertEquals(x, note().getX(), 1);
        assertEquals(y, note().getY(), 1);
    }
}
