/*
 * Exercises the search screen as a user would: builds it from a search intent, reads the titles in
 * its grid, switches the type spinner, and opens and closes the category filter screen through the
 * menu. A changed filter takes effect when the search controller is paused and resumed, which runs
 * the search again. One test moves every category id of the backend data above 127 and refreshes,
 * so the ids fall outside the range Integer.valueOf caches; another follows a download's progress
 * while the screen is left and closed. After the class the backend goes back to its own sample
 * data.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.maven.mavenflip.model.Issue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue search of the list screens (SearchableActivity), its type spinner and the category filter. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSearchTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    // The Facebook SDK is set up once per process and keeps the first test's application in a static field, which
    // the filter's adapter reads as the app: as on a device, let it be this test's application
    @Before
    public void oneApplicationPerProcess() throws Exception {
        Field context = FacebookSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
    }

    @AfterClass
    public static void restoreBackend() {
        AppDriver.restartBackend(null);
    }

    // What the newsstand's search box sends (its SearchView, through the SearchManager, to the default searchable)
    private static ActivityController<SearchableActivity> search(String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class)
                .putExtra(SearchManager.QUERY, query);
        // setup runs create, start and resume, and the settle after it lets the search fill the
        // grid before the caller reads it.
        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class, search).setup();
        AppDriver.settle(300);
        return controller;
    }

    private static Set<String> found(ActivityController<SearchableActivity> search) {
        GridView grid = (GridView) search.get().findViewById(R.id.gridview1);
        Set<String> titles = new HashSet<String>();
        // getCount covers every item of the adapter, not only the laid-out cells, and the set
        // drops order and repeated titles.
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((Issue) grid.getItemAtPosition(i)).getTitulo());
        }
        return titles;
    }

    private static Set<String> set(String... titles) {
        return new HashSet<String>(Arrays.asList(titles));
    }

    // The filter screen, from the search screen's menu
    private static FilterCategoryActivity openFilter(ActivityController<SearchableActivity> search) {
        // The menu item is built from the activity's own menu, so onOptionsItemSelected gets the
        // item a tap would; the intent it starts is then opened by hand.
        search.get().onOptionsItemSelected(AppDriver.menuItem(search.get(), R.id.filter));
        return (FilterCategoryActivity) AppDriver.open(shadowOf(search.get()).getNextStartedActivity());
    }

    private static CheckBox box(FilterCategoryActivity filter, String category) {
        RecyclerView rows = (RecyclerView) filter.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are searched; a category out of view ends in the
        // AssertionError below, which lists the visible texts.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.itemName)).getText().toString().equals(category)) {
                return (CheckBox) row.findViewById(R.id.checkbox);
            }
        }
        throw new AssertionError("no category " + category + " in " + AppDriver.visibleTexts(filter));
    }

    // Back from the filter: the search screen comes to the front again and searches anew
    private static void close(FilterCategoryActivity filter, ActivityController<SearchableActivity> search) {
        filter.onBackPressed();
        // Pausing and resuming brings the search screen back to the front, and the search runs
        // again with the filter's choice.
        search.pause().resume();
        AppDriver.settle(300);
    }

    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by equals on the shown value; if none matches, the selection stays
            // as it was and the settle still runs.
            if (spinner.getItemAtPosition(i).equals(value)) {
                spinner.setSelection(i);
            }
        }
        AppDriver.settle(300);
    }

    // The sample data with the category menu's ids moved above 127 (they stay Integer objects in the app)
    private static void largeCategoryIds(String name, List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            // The limit of -1 keeps trailing empty fields, so the line is joined back with the
            // same number of columns.
            String[] fields = lines.get(i).split(";", -1);
            if (lines.get(i).startsWith("#") || lines.get(i).startsWith("cd;")) {
                continue;
            } else if (name.equals("menu.csv")) {
                // In menu.csv the second and third columns hold ids; in issues.csv the eleventh
                // column holds an issue's category list.
                fields[1] = plus300(fields[1]);
                fields[2] = plus300(fields[2]);
            } else if (name.equals("issues.csv") && fields.length > 10) {
                fields[10] = plus300(fields[10]);
            }
            lines.set(i, String.join(";", fields));
        }
    }

    /**
     * Adds 300 to each id of a comma-separated list, e.g. "10, 11" becomes "310, 311"; blank items
     * are dropped, so an empty list stays empty, and a non-number throws NumberFormatException.
     */
    private static String plus300(String ids) {
        StringBuilder moved = new StringBuilder();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                moved.append(moved.length() > 0 ? ", " : "").append(Integer.parseInt(id.trim()) + 300);
            }
        }
        return moved.toString();
    }

    @Test
    public void searchFindsAnIssueByTitleAndByNumber_andTheTypeAndCategoryNarrowIt() {
        AppDriver.launch();
        assertEquals(set("Revista do TJRS nº 1"), found(search("Revista do TJRS nº 1")));

        ActivityController<SearchableActivity> byNumber = search("1");
        // The query "1" returns issues of both publications: one Revista issue and all three
        // Boletim issues.
        assertEquals(set("Revista do TJRS nº 1", "Boletim nº 1", "Boletim nº 2", "Boletim nº 3"), found(byNumber));
        Spinner type = (Spinner) byNumber.get().findViewById(R.id.spinnerSearch);
        select(type, "Revista");
        // Choosing "Revista" in the spinner drops the Boletim issues from the same result.
        assertEquals(set("Revista do TJRS nº 1"), found(byNumber));

        select(type, "Todos");
        FilterCategoryActivity filter = openFilter(byNumber);
        box(filter, "Cível").performClick();
        close(filter, byNumber);
        // With Cível ticked, only the Revista issue of the query remains.
        assertEquals(set("Revista do TJRS nº 1"), found(byNumber));
    }

    @Test
    public void theFilterKeepsAndDropsCategoriesWhoseIdsAreAbove127() throws Exception {
        MavenFlipApp app = AppDriver.app();
        AppDriver.awaitRefresh(app);
        // The edited data only reaches the app through a new refresh, started by hand and awaited
        // before the app is launched.
        AppDriver.restartBackendOnEditedData(CatalogueSearchTest::largeCategoryIds);
        app.refreshIssues();
        AppDriver.awaitRefresh(app);
        AppDriver.launch();

        ActivityController<SearchableActivity> search = search("1");
        FilterCategoryActivity filter = openFilter(search);
        box(filter, "Cível").performClick();
        close(filter, search);
        assertEquals(set("Revista do TJRS nº 1"), found(search));

        // The filter screen reads the menu again: the chosen category is still ticked, and unticking it drops it
        filter = openFilter(search);
        CheckBox civel = box(filter, "Cível");
        // The tick must survive reopening the filter, and unticking it brings back the whole
        // result of the query.
        assertTrue(civel.isChecked());
        civel.performClick();
        close(filter, search);
        assertEquals(set("Revista do TJRS nº 1", "Boletim nº 1", "Boletim nº 2", "Boletim nº 3"), found(search));
    }

    @Test
    public void aSearchWithAYearFindsTheIssuesOfThatYear() {
        MavenFlipApp app = AppDriver.app();
        AppDriver.awaitRefresh(app);
        Set<String> titles = new HashSet<String>();
        // With 2024 and zero for the last two arguments all three Boletim issues are found; with
        // 2023 none is.
        for (Issue issue : app.getDatasourcereadonly().searchInIssues("boletim", 2024, 0, 0)) {
            titles.add(issue.getTitulo());
        }
        assertEquals(set("Boletim nº 1", "Boletim nº 2", "Boletim nº 3"), titles);
        assertTrue(app.getDatasourcereadonly().searchInIssues("boletim", 2023, 0, 0).isEmpty());
    }

    @Test
    public void everyWordMustMatchThePublicationOrTheIssue_accentsAside() {
        AppDriver.launch();
        // "marco" must match although the title's month is written with ç, and the upper-case
        // "ABRIL" must match too; each word of the query has to match.
        assertEquals(set("Revista do TJRS nº 1"), found(search("marco revista")));
        assertEquals(set("Boletim nº 2"), found(search("ABRIL boletim")));
    }

    @Test
    public void openedWithoutASearchTheScreenListsTheDownloads() {
        AppDriver.launch();
        AppDriver.download(AppDriver.app(), "revista", "101");
        // Built with no intent, the screen lists the downloaded issues, so only the issue
        // downloaded just before is shown.
        ActivityController<SearchableActivity> downloads = Robolectric.buildActivity(SearchableActivity.class).setup();
        AppDriver.settle(300);
        assertEquals(set("Revista do TJRS nº 1"), found(downloads));
    }

    /** The position of the issue of that title in the grid. */
    private static int position(GridView grid, String title) {
        int position = 0;
        // The loop has no bound, so the title must be in the grid.
        while (!((Issue) grid.getItemAtPosition(position)).getTitulo().equals(title)) {
            position++;
        }
        return position;
    }

    /** A tap on the grid's cell of that issue; returns the issue as the grid holds it. */
    private static Issue tap(GridView grid, String title) {
        int position = position(grid, title);
        // The child at the same index as the position is the item's cell only while the grid is
        // not scrolled.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return (Issue) grid.getItemAtPosition(position);
    }

    @Test
    public void theGridFollowsADownloadAfterTheReaderAndStopsWhenTheScreenCloses() {
        MavenFlipApp app = AppDriver.app();
        AppDriver.launch();
        ActivityController<SearchableActivity> search = search("Revista do TJRS nº 1");
        // a second search from the screen's own search box: a tap on a free issue downloads it
        search.pause().newIntent(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchableActivity.class)
                .putExtra(SearchManager.QUERY, "1")).resume();
        // The second search, "1", also lists the Boletim issues tapped later in this test.
        AppDriver.settle(300);
        GridView grid = (GridView) search.get().findViewById(R.id.gridview1);
        Issue revista = tap(grid, "Revista do TJRS nº 1");
        // Polls every 50 ms for up to 30 s until more than 20 % has arrived, e.g. 3 of 10 is 0.3
        // and ends the wait; a maximum of 0 keeps waiting instead of being divided by.
        long end = System.currentTimeMillis() + 30000;
        Issue stored;
        do {
            assertTrue(System.currentTimeMillis() < end);
            AppDriver.settle(50);
            stored = app.getDatasourcereadonly().getIssue(revista.getDbId());
        } while (stored.getDownloadMax() == 0 || (float) stored.getDownloadActual() / stored.getDownloadMax() <= 0.2f);
        tap(grid, "Revista do TJRS nº 1");   // into the reader, and back
        // On an issue whose download has started, the second tap opens the reader.
        assertEquals(ViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Stop, restart and resume bring the screen back as after returning from the reader.
        search.pause().stop().restart().resume();
        // download queues the issue again and waits until its status is 30, the completed status.
        assertEquals(30, AppDriver.download(app, "revista", "101").getDownloadStatus());
        AppDriver.settle(4000);
        grid = (GridView) search.get().findViewById(R.id.gridview1);
        // The grid is read again after the wait, so its cell's issue must carry status 30.
        assertEquals(30, ((Issue) grid.getItemAtPosition(position(grid, "Revista do TJRS nº 1"))).getDownloadStatus());

        // The Issue object the grid held when tapped is kept, to check it after the screen is
        // destroyed.
        Issue boletim = tap(grid, "Boletim nº 1");
        search.pause().stop().destroy();   // Back
        assertEquals(30, AppDriver.download(app, "boletim", "201").getDownloadStatus());
        AppDriver.settle(4000);
        // Once the screen is destroyed that object is no longer updated, so it stays below 30 even
        // though the download has completed.
        assertNotEquals(30, boletim.getDownloadStatus());
    }
}
