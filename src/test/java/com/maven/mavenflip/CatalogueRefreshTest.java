/*
 * Checks the refresh the app runs at start against the local backend: one test reads the filled
 * database and settings, the other removes an issue from the backend's data, refreshes again and
 * checks that it is gone. Both tests first wait through refreshed(), since the refresh runs in the
 * background and the database is incomplete until the app's loading flags clear. After the class
 * the backend goes back to its own sample data, as the second test leaves it serving an edited
 * copy.
 */
package com.maven.mavenflip;

import android.content.Context;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The catalogue refresh that runs when the app starts (MavenFlipApp.onCreate → UpdateDataDownloader). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRefreshTest {

    @BeforeClass
    public static void backend() {
        AppDriver.startBackend();
    }

    @AfterClass
    public static void restoreBackend() {
        AppDriver.restartBackend(null);
    }

    /**
     * awaitRefresh gives up after about 30 s; if the refresh is still running then, the assertions
     * read a partial database.
     */
    private static MavenFlipApp refreshed() {
        MavenFlipApp app = AppDriver.app();
        AppDriver.awaitRefresh(app);
        return app;
    }

    @Test
    public void startFillsTheDatabaseFromTheBackend() {
        MavenFlipApp app = refreshed();
        Repository db = app.getDatasourcereadonly();

        List<String> titles = new ArrayList<>();
        for (Publish p : db.getAllPublish()) {
            titles.add(p.getTitulo());
        }
        assertTrue(titles.contains("Revista do TJRS"));
        assertTrue(titles.contains("Boletim Informativo"));
        // Exactly two, so a publication stored twice by repeated refreshes also fails here.
        assertEquals(2, titles.size());

        Publish revista = db.getPublishByCd("revista");
        Issue free = db.getIssueByEd(revista.getDbId(), "101");
        Issue paid = db.getIssueByEd(revista.getDbId(), "102");
        Issue subscriber = db.getIssueByEd(revista.getDbId(), "103");
        assertEquals("gratuito", free.getAcesso());
        // The categories are kept as the backend's comma-separated text, with a space after each
        // comma.
        assertEquals("10, 11", free.getCategorias());
        assertEquals("pago", paid.getAcesso());
        assertEquals("R$ 9,90", paid.getPrice());
        assertEquals("assinante", subscriber.getAcesso());
        assertEquals(3, db.getAllIssue(db.getPublishByCd("boletim").getDbId()).size());

        assertFalse(db.getAllPublishBanner(revista.getDbId()).isEmpty());
        assertEquals(2, db.getAllCategory().size());
        // Theme values land in the "geral" shared preferences, not in the database, so they are
        // read from there.
        assertEquals("#333333", app.getSharedPreferences("geral", Context.MODE_PRIVATE).getString("themeFontColor", ""));
        assertEquals("http://localhost:8765/install", db.getConfig("installURL"));
        assertEquals("http://localhost:8765/postit", db.getConfig("postIt"));
        assertEquals("http://localhost:8765/permissions?client=tjrs", db.getConfig("permissionUrl"));
        assertEquals("http://localhost:8765/contact.html", db.getConfig("contactUrl"));
    }

    @Test
    public void nextRefreshUpdatesAndDropsWhatTheBackendRemoved() throws Exception {
        MavenFlipApp app = refreshed();
        Repository db = app.getDatasourcereadonly();
        int revista = db.getPublishByCd("revista").getDbId();
        // Counted before the edit, so the count after the second refresh can be compared against
        // it.
        int before = db.getAllIssue(revista).size();

        // Only the issues.csv lines of revista issue 103 are dropped; every other file is copied
        // unchanged.
        AppDriver.restartBackendOnEditedData((name, lines) -> {
            if (name.equals("issues.csv")) {
                lines.removeIf(line -> line.startsWith("revista;103;"));
            }
        });
        // The app's start refresh has already run against the old data, so a new one is started by
        // hand and awaited.
        app.refreshIssues();
        AppDriver.awaitRefresh(app);

        // The publications stay as they were; only the removed issue's row is dropped.
        assertEquals(2, db.getAllPublish().size());
        assertEquals(before - 1, db.getAllIssue(revista).size());
        assertNull(db.getIssueByEd(revista, "103"));
    }
}
