/*
 * Maps the app's model objects to rows of a local SQLite database and back: publications, their
 * issues and category links, and pages with their links, galleries, pictures, videos, sounds,
 * banners, post-its and text items, plus a key/value config table. A caller constructs the
 * repository, calls open() to get a readable or writable handle from DatabaseHelper, and the other
 * methods then work on that one shared handle, with beginTran and endTrans wrapping groups of
 * calls in a transaction. Most writes follow an update-or-create pattern: update by a natural key,
 * insert when no row changed, then reread the row and convert it with a private cursorTo mapper
 * whose column indexes follow the matching allColumns array. Issue sync from XML, download
 * progress, purchase flags and the search screens all go through this class, and the searches
 * build SQL from space-separated terms matched against accent-free searchtxt columns.
 */
package com.maven.mavenflip.db;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.IssueCategory;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Media;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Permission;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.RecursiveCategories;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.TextItem;
import com.maven.mavenflip.model.TextItemSearch;
import com.maven.mavenflip.model.Video;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Repository {

    /**
     * Handle stored by open() and used by nearly every method below, including nested calls such
     * as createPage calling createLink or createBanner. It stays null until open() runs, so a
     * query method called before open() fails.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Used for more than the helper: the application object supplies the year and month filter,
     * resources supply strings, the days_news integer and the device locale, and updatePageText
     * shows an alert dialog with it.
     */
    private Context context;
    /**
     * The order of these names sets the cursor indexes that cursorToPublish reads: index 0 is id,
     * 1 is cd, and so on up to 13. Index 5, searchtxt, is fetched but never mapped. Adding or
     * reordering a name means shifting those indexes too.
     */
    private String[] allColumnsPublish = { "id", "cd", "title", "cover", "customer", "searchtxt", "type", "category", "periodicity", "prefix", "about", "backgroundportrait", "backgroundlandscape", "lojaprodutourl" };
    /**
     * Same positional contract for cursorToIssue, which skips index 16 (searchtxt). The
     * hand-written select lists in the search queries repeat this exact column order, which is
     * what lets cursorToIssue map their rows as well.
     */
    private String[] allColumnsIssue = { "id", "ed", "number", "title",
            "periodicity", "date", "preview", "cover", "idMaven", "acesso",
            "id_publish", "download_status", "download_max", "download_actual", "datadesc", "datatxt", "searchtxt", "linkshare", "metatags", "description", "categorias", "price", "priceplay", "buy", "favority", "lastreadpage", "dataUpdate", "dataDownload", "sku", "adMagSmart" };
    /**
     * textContent is not in this list, so cursorToPage never reads it. That column is written by
     * updatePageText and read only through the join in searchWordInIssue.
     */
    private String[] allColumnsPage = { "id", "ed", "image", "thumb", "width", "height", "pageid", "download", "download_thumb", "id_issue", "number", "texturl", "xmlurl", "html", "type", "favority", "download_text", "pdf", "svg" };
    private String[] allColumnsLink = { "id", "x", "y", "width", "height", "href", "id_page", "type", "icon" };
    private String[] allColumnsIndex = { "id", "title", "pageid", "number_page", "id_issue" };
    private String[] allColumnsGallery = { "id", "title", "x", "y", "width", "height", "id_page", "icon" };
    private String[] allColumnsPic = { "id", "title", "href", "id_gallery" };
    private String[] allColumnsVideo = { "id", "x", "y", "width", "height", "href", "id_page", "label", "online", "icon" };
    private String[] allColumnsSound = { "id", "x", "y", "width", "height", "href", "id_page", "icon" };
    /**
     * getConfig reads the value at index 2, the third name here.
     */
    private String[] allColumnsConfig = { "id", "key", "value" };
    /**
     * cursorToPostIt reads x and y (indexes 2 and 3) as floats, while width and height are read as
     * ints.
     */
    private String[] allColumnsPostIts = { "id", "text", "x", "y", "width", "height", "id_page", "postid" };
    /**
     * The last three columns tie a banner to a page, a publish or an issue. Different methods
     * filter banners by id_page, by id_publish or by place and type.
     */
    private String[] allColumnsBanners = { "id", "width", "height", "link", "type", "src", "media", "place", "html", "id_page", "id_publish", "id_issue" };
    /**
     * Indexes 5 and 6 hold the English and Spanish titles. cursorToCategory picks one of them or
     * the base title by device language.
     */
    private String[] allColumnsCategory = { "id", "id_cat", "title", "image", "thumb", "title_en", "title_es" };
    private String[] allColumnsItemText = { "id", "x", "y", "width", "height", "px", "py", "pagew", "pageh", "id_page", "text" };
    /**
     * One column is enough both for the existence check in createRecursiveCategories and for
     * mapping the reread row.
     */
    private String[] allColumnsCategoryRecursive = { "id_cat" };
    /**
     * id_issue here holds an issue's idMaven value, not its local row id. The searches join
     * c.id_issue = i.idMaven.
     */
    private String[] allColumnsIssueCategory = { "id_cat", "id_issue" };
    /**
     * Fixed at construction and read only by open() to choose the kind of handle. Writes through a
     * read-only handle fail, so a repository built with true suits only the query methods.
     */
    private final Boolean readOnly;

    public Repository(Context context, Boolean readOnly) {
        // Building the repository does not open the database; open() must be called before any
        // query or write.
        dbHelper = new DatabaseHelper(context);
        this.context = context;
        this.readOnly = readOnly;
    }

    public void open() throws SQLException {
        // readOnly is a Boolean object, so it must not be null when open() unboxes it here.
        if (readOnly)
            database = dbHelper.getReadableDatabase();
        else
            database = dbHelper.getWritableDatabase();
    }

    public void closeCursor(Cursor c) {
        // Every reader in this class closes its cursor through here inside a finally block, so the
        // cursor is released even when a mapping step throws.
        c.close();
    }

    public boolean isOpen() {
        // Asks the helper for its readable database rather than checking the stored field, and
        // reports that handle's state.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.isOpen();
    }

    public void closeDB() {
        // SQLiteOpenHelper hands back its cached database when one is open, so this normally
        // closes the same handle that open() stored. Call open() again before using the repository
        // afterwards.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    public void beginTran() {
        // Must be paired with endTrans. Android transactions nest, and the outermost end commits
        // only if every nested level was marked successful.
        database.beginTransaction();
    }

    public void endTrans() {
        // Marks the transaction successful before ending it, so everything done since beginTran is
        // committed. This pair offers no way to roll back; insertIssueDetail calls
        // database.endTransaction directly when it needs to drop changes.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // ################ PUBLISH ################//

    public Publish createPublish(Publish p) {
        // Inserts the publish row first, because its new row id is the foreign key the banners
        // need. It then inserts each banner and rereads the row, so the returned object carries
        // the stored database id.
        ContentValues values = new ContentValues();
        values.put("cd", p.getCd());
        values.put("title", p.getTitulo());
        values.put("cover", p.getCapa());
        values.put("customer", p.getCliente());
        // searchtxt is an accent-free copy of the customer and title text that the issue searches
        // match against. For example "Revista Época" is stored as "Revista Epoca", so a search
        // typed without accents still finds it.
        values.put("searchtxt", deAccent(p.getCliente() + " " + p.getTitulo() + " " + p.getCliente()));
        values.put("type", p.getType());
        values.put("category", p.getCategoria());
        values.put("periodicity", p.getPeriodicidade());
        values.put("prefix", p.getPrefix());
        values.put("about", p.getSobre());
        values.put("backgroundportrait", p.getBackgroundportrait());
        values.put("backgroundlandscape", p.getBackgroundlandscape());
        values.put("lojaprodutourl", p.getLojaProdutoUrl());
        // insert returns the new row id, or -1 when the row could not be written. In that case the
        // banners are stored with -1, and the reread below finds no row.
        long insertId = database.insert("publishs", null, values);
        for (Banner b : p.getBanners()) {
            b.setIdPublish((int) insertId);
            createBanner(b);
        }
        // Rereads by row id so the result reflects what SQLite stored, including the generated id.
        // Banners are not attached to the returned object.
        Cursor cursor = database.query("publishs", allColumnsPublish, " id = "  + insertId, null, null, null, null);
        Publish newPublish;
        try {
            cursor.moveToFirst();
            newPublish = cursorToPublish(cursor);
        } finally {
            closeCursor(cursor);
        }
        return newPublish;
    }

    public void deletePublish(Publish p) {
        // Removes only the publishs row. Its banners, issues and pages are left in their tables.
        long id = p.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("publishs", " id = " + id, null);
    }

    public void deleteAllPublishs() {
        // No where clause, so every publish row is removed.
        database.delete("publishs", null, null);
    }

    /**
     * Finds the row by the publisher code cd, not by database id, so an object freshly parsed from
     * a feed (with no db id) can still update its existing row.
     */
    public Publish updatePublish(Publish p) {
        ContentValues values = new ContentValues();
        values.put("cd", p.getCd());
        values.put("title", p.getTitulo());
        values.put("cover", p.getCapa());
        values.put("customer", p.getCliente());
        values.put("searchtxt", deAccent(p.getCliente() + " " + p.getTitulo() + " " + p.getCliente()));
        values.put("type", p.getType());
        values.put("category", p.getCategoria());
        values.put("periodicity", p.getPeriodicidade());
        values.put("prefix", p.getPrefix());
        values.put("about", p.getSobre());
        values.put("backgroundportrait", p.getBackgroundportrait());
        values.put("backgroundlandscape", p.getBackgroundlandscape());
        values.put("lojaprodutourl", p.getLojaProdutoUrl());
        // update returns the number of rows changed. Zero means no row had this cd.
        int rows = database.update("publishs", values, "cd = ?",
                new String[]{p.getCd()});

        Log.d("maven pubsli", "Atualizando ? " + p.getCd() + " - " + p.getTitulo() + " - " + rows);

        if (rows < 1) {
            // Falls back to a full insert, which also inserts the object's banners.
            return createPublish(p);
        } else {
            // Rereads by cd to learn the local row id, which the banner rewrite below needs.
            Cursor cursor = database.query("publishs", allColumnsPublish,
                    "cd = ?", new String[]{p.getCd()}, null, null, null);
            Publish newPublish;
            try {
                cursor.moveToFirst();
                newPublish = cursorToPublish(cursor);
            } finally {
                closeCursor(cursor);
            }

            if (newPublish != null) {
                // Banners are replaced wholesale: all rows for this publish are deleted, then the
                // object's list is inserted again. The list on p is therefore authoritative, and
                // an empty list leaves the publish with no banners.
                deleteAllBannersPublish(newPublish.getDbId());
                for (Banner b : p.getBanners()) {
                    b.setIdPublish(newPublish.getDbId());
                    createBanner(b);
                }
            }

            return newPublish;
        }
    }

    /**
     * Returns every publish in table order. Unlike getPublishByCd and getPublish, it does not
     * attach banners.
     */
    public ArrayList<Publish> getAllPublish() {
        ArrayList<Publish> publishs = new ArrayList<Publish>();

        Cursor cursor = database.query("publishs", allColumnsPublish, null, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Publish publish = cursorToPublish(cursor);
                publishs.add(publish);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return publishs;
    }

    public ArrayList<Publish> getAllPublishByCategory(int id_category) {
        ArrayList<Publish> publishs = new ArrayList<Publish>();

        // Filters on the numeric category column; id_category is concatenated into the SQL as an
        // integer.
        Cursor cursor = database.query("publishs", allColumnsPublish, "category = " + id_category, null, null, null, null);

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Publish publish = cursorToPublish(cursor);
                publishs.add(publish);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return publishs;
    }

    public ArrayList<Publish> getPublishsLimit(int limit, String type) {
        ArrayList<Publish> publishs = new ArrayList<Publish>();
        Cursor cursor;
        // An empty type means no filter. The limit is passed as text, so a limit of 5 becomes the
        // string "5" for SQLite's LIMIT clause.
        if (type.isEmpty()) {
            cursor = database.query("publishs", allColumnsPublish, null, null, null, null, null, "" + limit);
        } else {
            cursor = database.query("publishs", allColumnsPublish, " type = ?", new String[]{type}, null, null, null, "" + limit);
        }

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Publish publish = cursorToPublish(cursor);
                publishs.add(publish);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return publishs;
    }

    public ArrayList<Publish> getPublishsLimit(int limit) {
        return getPublishsLimit(limit, "");
    }

    public Publish getPublishByCd(String cd) {
        Publish tmp = null;
        // Returns null when no row has this cd. If several did, the loop keeps the last one
        // mapped.
        Cursor cursor = database.query("publishs", allColumnsPublish, "cd = ?", new String[]{cd}, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmp = cursorToPublish(cursor);
                // Each mapped publish gets its banners through a second query keyed by its
                // database id.
                tmp.setBanners(getAllPublishBanner(tmp.getDbId()));
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    public Publish getPublish(int id) {
        Publish tmp = null;
        // Returns null when the id matches no row; otherwise the last matching row, with its
        // banners attached.
        Cursor cursor = database.query("publishs", allColumnsPublish, "id = '" + id + "'", null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmp = cursorToPublish(cursor);
                tmp.setBanners(getAllPublishBanner(id));
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    private Publish cursorToPublish(Cursor cursor) {
        // Reads by position, so the cursor must come from a query that uses allColumnsPublish.
        // Index 5 (searchtxt) is skipped because it is derived data.
        Publish publish = new Publish();
        publish.setDbId(cursor.getInt(0));
        publish.setCd(cursor.getString(1));
        publish.setTitulo(cursor.getString(2));
        publish.setCapa(cursor.getString(3));
        publish.setCliente(cursor.getString(4));
        publish.setType(cursor.getString(6));
        publish.setCategoria(cursor.getInt(7));
        publish.setPeriodicidade(cursor.getString(8));
        publish.setPrefix(cursor.getString(9));
        publish.setSobre(cursor.getString(10));
        publish.setBackgroundportrait(cursor.getString(11));
        publish.setBackgroundlandscape(cursor.getString(12));
        publish.setLojaProdutoUrl(cursor.getString(13));
        return publish;
    }

    // ################ RECURSIVE CATEGORIES ################

    public RecursiveCategories createRecursiveCategories(RecursiveCategories categoryRecursive){

        // Keeps at most one row per id_cat by querying before inserting. It returns null when the
        // category already exists, and the freshly reread row when it inserts one.
        ContentValues values = new ContentValues();

        values.put("id_cat", categoryRecursive.getId_cat());

        Cursor cursor = database.query("recursivecategories", allColumnsCategoryRecursive, " id_cat = " + categoryRecursive.getId_cat(), null, null, null, null);

        RecursiveCategories newCategory = null;
        // A nonzero count means the id is present, so nothing is inserted and null is returned.
        if(cursor.getCount() > 0){
            Log.d("CATEGORIES", "already exist id_cat =" + categoryRecursive.getId_cat());
        }else{

            database.insert("recursivecategories", null, values);
            // Reread after the insert so the result reflects the stored row.
            cursor = database.query("recursivecategories", allColumnsCategoryRecursive, " id_cat = " + categoryRecursive.getId_cat(), null, null, null, null);

            try {
                cursor.moveToFirst();
                newCategory = cursorToRecursiveCategories(cursor);
                if(newCategory != null){
                    Log.d("CATEGORIES", "insert category id_cat = " + newCategory.getId_cat());
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return newCategory;
    }

    // ################ ISSUE_CATEGORY ################

    public IssueCategory createIssueCategory(IssueCategory issueCategory){

        // Same insert-if-absent rule as createRecursiveCategories, but on the pair (id_cat,
        // id_issue): the same category can link to many issues, yet each pair is stored once. It
        // returns null when the pair already exists.
        ContentValues values = new ContentValues();

        values.put("id_cat", issueCategory.getId_cat());
        values.put("id_issue", issueCategory.getId_issue());

        Cursor cursor = database.query("issue_category", allColumnsIssueCategory, " id_cat = " + issueCategory.getId_cat() + " AND id_issue = " + issueCategory.getId_issue(), null, null, null, null);

        IssueCategory newIssueCategory = null;
        if(cursor.getCount() > 0){
            Log.d("ISSUECATEGORY", "already exists id_cat = " + issueCategory.getId_cat() + " id_issue = " + issueCategory.getId_issue());
        }else{

            database.insert("issue_category", null, values);
            cursor = database.query("issue_category", allColumnsIssueCategory, " id_cat = " + issueCategory.getId_cat() + " AND id_issue = " + issueCategory.getId_issue(), null, null, null, null);

            try {
                cursor.moveToFirst();
                newIssueCategory = cursorToIssueCategory(cursor);
            } finally {
                closeCursor(cursor);
            }

            if(newIssueCategory != null){
                Log.d("ISSUECATEGORY", "insert id_cat = " + newIssueCategory.getId_cat() + " id_issue = " + newIssueCategory.getId_issue());
            }

        }
        return newIssueCategory;
    }

    /**
     * Turns the issue's comma-separated categorias text into link rows. For categorias "3, 7" and
     * an issue whose getId() is "105", it ensures recursivecategories rows 3 and 7 and
     * issue_category rows (3, 105) and (7, 105).
     */
    private void createCategoriesAndIssueCategories(Issue issue) {

        try {
            // A null or empty categorias string creates nothing.
            if (issue.getCategorias() != null && !issue.getCategorias().isEmpty()) {
                String categoriasString = issue.getCategorias();
                // Each entry is trimmed before parsing, so "3, 7" and "3,7" behave the same. An
                // entry that is not a number, such as the empty one in "3,,7", throws inside the
                // catch below, which stops the remaining entries while keeping the rows already
                // written.
                ArrayList<String> categorias = new ArrayList<String>(Arrays.asList(categoriasString.split(",")));
                for (String categoria :
                        categorias) {

                    createRecursiveCategories(new RecursiveCategories(Integer.valueOf(categoria.trim())));

                    IssueCategory i = new IssueCategory();
                    // The link stores getId() (the idMaven value), not the local row id. The
                    // category searches depend on this when they join on i.idMaven.
                    i.setId_issue(Integer.valueOf(issue.getId()));
                    i.setId_cat(Integer.valueOf(categoria.trim()));
                    createIssueCategory(i);

                }
            }

        } catch (Exception e) {
            // Any failure is only printed, so the caller continues as if linking succeeded.
            e.printStackTrace();
        }
    }

    // ################ ISSUE ################

    public Issue createIssue(Issue issue) {
        // Inserts a complete issue row, including download progress, favorite flag and category
        // text. It does not create category links itself; updateIssueDownload and
        // updateIssueFromXML call createCategoriesAndIssueCategories for that.
        ContentValues values = new ContentValues();
        values.put("ed", issue.getEd());
        values.put("number", issue.getNumero());
        values.put("title", issue.getTitulo());
        values.put("periodicity", issue.getPeriodicidade());
        values.put("date", issue.getData());
        values.put("preview", issue.getPreview());
        values.put("cover", issue.getCapaedicao());
        values.put("idMaven", issue.getId());
        values.put("acesso", issue.getAcesso());
        values.put("id_publish", issue.getIdPublish());
        values.put("download_status", issue.getDownloadStatus());
        values.put("download_max", issue.getDownloadMax());
        values.put("download_actual", issue.getDownloadActual());
        values.put("datadesc", issue.getDataDesc());
        values.put("datatxt", issue.getDataText());
        // Precomputed accent-free search text built from number, title, datadesc and datatxt.
        // String concatenation turns a null part into the text "null", which then becomes part of
        // the searchable text.
        values.put("searchtxt", deAccent(issue.getNumero() + " " + issue.getTitulo() + " " + issue.getDataDesc() + " " + issue.getDataText()));
        values.put("linkshare", issue.getLinkshare());
        values.put("metatags", issue.getMetatags());
        values.put("description", issue.getDescription());
        values.put("price", issue.getPrice());
        values.put("priceplay", issue.getPricePlay());
        values.put("buy", issue.getBuy());
        values.put("favority", issue.getFavority());
        values.put("dataUpdate", issue.getDataUpdate());
        values.put("dataDownload", issue.getDataDownload());
        values.put("sku", issue.getSku());
        values.put("adMagSmart", issue.getAdMagSmart());
        values.put("categorias", issue.getCategorias());

        long insertId = database.insert("issues", null, values);
        // Rereads by the new row id so the returned Issue carries its generated database id.
        Cursor cursor = database.query("issues", allColumnsIssue, " id = "
                + insertId, null, null, null, null);
        Issue newIssue;
        try {
            cursor.moveToFirst();

            newIssue = cursorToIssue(cursor);
        } finally {
            closeCursor(cursor);
        }
        return newIssue;
    }

    public void deleteIssue(Issue issue) {
        // Removes only the issue row. Its pages, indexes and category links are left in place.
        long id = issue.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("issues", " id = " + id, null);
    }

    public void deleteAllIssues(int id_publish) {
        // Removes every issue of the publish, whatever its download state.
        database.delete("issues", " id_publish = " + id_publish, null);
    }

    /**
     * Refreshes catalogue fields of the issue identified by publish id plus ed. download_status,
     * download_max, download_actual, favority, lastreadpage and categorias are not written, so a
     * metadata refresh keeps the user's local download and reading state.
     */
    public Issue updateIssue(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("ed", issue.getEd());
        values.put("number", issue.getNumero());
        values.put("title", issue.getTitulo());
        values.put("periodicity", issue.getPeriodicidade());
        values.put("date", issue.getData());
        values.put("preview", issue.getPreview());
        values.put("cover", issue.getCapaedicao());
        values.put("idMaven", issue.getId());
        values.put("acesso", issue.getAcesso());
        values.put("id_publish", issue.getIdPublish());
        values.put("datadesc", issue.getDataDesc());
        values.put("datatxt", issue.getDataText());
        values.put("searchtxt",
                deAccent(issue.getNumero() + " " + issue.getTitulo() + " " + issue.getDataDesc() + " " + issue.getDataText()));
        values.put("linkshare", issue.getLinkshare());
        values.put("metatags", issue.getMetatags());
        values.put("description", issue.getDescription());
        values.put("price", issue.getPrice());
        values.put("priceplay", issue.getPricePlay());
        values.put("buy", issue.getBuy());
        values.put("dataUpdate", issue.getDataUpdate());
        values.put("dataDownload", issue.getDataDownload());
        values.put("sku", issue.getSku());
        values.put("adMagSmart", issue.getAdMagSmart());
        int rows = database.update("issues", values,
                "id_publish = " + issue.getIdPublish() + " and ed = ?",
                new String[]{issue.getEd()});
        if (rows < 1) {
            // With no matching row it inserts a full row from the object. On this path no category
            // links are created, unlike the update path below.
            return createIssue(issue);
        } else {

            // Category links are rebuilt from categorias even though the column itself is not
            // updated here.
            createCategoriesAndIssueCategories(issue);

            // The reread filters by ed alone and maps the first row the cursor returns.
            Cursor cursor = database.query("issues", allColumnsIssue,
                    "ed = ?", new String[]{issue.getEd()}, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Writes only the download progress fields and dataDownload for the issue with this publish id
     * and ed, inside a non-exclusive transaction of its own. The update, a possible insert and the
     * category linking then commit together.
     */
    public Issue updateIssueDownload(Issue issue) {

        ContentValues values = new ContentValues();

        values.put("download_status", issue.getDownloadStatus());
        values.put("download_max", issue.getDownloadMax());
        values.put("download_actual", issue.getDownloadActual());
        values.put("dataDownload", issue.getDataDownload());

        database.beginTransactionNonExclusive();

        try {

            int rows = database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = ?", new String[]{issue.getEd()});
            if (rows < 1) {
                // When no row matched, a full row is inserted and categories are linked from the
                // returned issue, whose getId() was read back from idMaven.
                Issue i = createIssue(issue);
                createCategoriesAndIssueCategories(i);
                database.setTransactionSuccessful();
                // Returning inside the try still runs the finally block, so the transaction is
                // ended and committed before the caller gets the issue.
                return i;
            } else {
                createCategoriesAndIssueCategories(issue);
                database.setTransactionSuccessful();
            }

        } finally {
            database.endTransaction();
        }

        // The reread runs after the transaction has ended and filters by ed only.
        Cursor cursor = database.query("issues", allColumnsIssue,
                "ed = ?", new String[]{issue.getEd()}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToIssue(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Synchronized on this repository instance, so concurrent callers sharing the instance do not
     * interleave the read-sum-write sequence. Callers holding a different Repository are not
     * blocked.
     */
    public synchronized int updateIssueDownloadActual(int id_issue) {

        // Sums page counters of one issue into one figure: sum(download/2)*7 + sum(download_thumb)
        // + sum(download_text/2), with integer division when the stored values are integers. For
        // one page with download=2, download_thumb=1 and download_text=2 this gives 1*7 + 1 + 1 =
        // 9.
        String query = "select sum(download/2)*7, sum(download_thumb), sum(download_text/2) from pages p where p.id_issue = " + id_issue + " group by id_issue ";
        Cursor cursor = null;
        int size = 0;
        try {
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Grouping by id_issue under a filter on one id yields at most one row. With no
                // pages the loop never runs and size stays 0.
                size = cursor.getInt(0) + cursor.getInt(1) + cursor.getInt(2);
                cursor.moveToNext();
            }

        } finally {
            closeCursor(cursor);
        }

        // Only a positive total is written. Otherwise the stored download_actual keeps its earlier
        // value, and the method returns 0.
        if (size > 0) {
            ContentValues values = new ContentValues();
            values.put("download_actual", size);
            database.update("issues", values, "id = " + id_issue, null);
        } else
            size = 0;

        return size;
    }


    /**
     * Writes only the favority flag. With no matching row it inserts a whole new row built from
     * the object, favority included.
     */
    public Issue updateFavIssue(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("favority", issue.getFavority());
        int rows = database.update("issues", values,
                "id_publish = " + issue.getIdPublish() + " and ed = ?",
                new String[]{issue.getEd()});
        if (rows < 1) {
            return createIssue(issue);
        } else {
            Cursor cursor = database.query("issues", allColumnsIssue,
                    "ed = ?", new String[]{issue.getEd()}, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Writes only lastreadpage, keyed by publish id and ed, and falls back to a full insert when
     * nothing matched.
     */
    public Issue updateLastPageReadIssue(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("lastreadpage", issue.getLastreadpage());
        int rows = database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = ?", new String[]{issue.getEd()});
        if (rows < 1) {
            return createIssue(issue);
        } else {
            Cursor cursor = database.query("issues", allColumnsIssue,
                    "ed = ?", new String[]{issue.getEd()}, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Keyed by sku instead of ed, so every issue row sharing this sku gets the new priceplay and
     * buy values. The reread then maps the first of them.
     */
    public Issue updateIssuePricePlayBySku(Issue issue) {

        ContentValues values = new ContentValues();

        values.put("priceplay", issue.getPricePlay());
        values.put("buy", issue.getBuy());

        int rows = database.update("issues", values, " sku = ?", new String[]{issue.getSku()});

        if (rows < 1) {
            return createIssue(issue);
        } else {
            Cursor cursor = database.query("issues", allColumnsIssue,
                    "sku = ?", new String[]{issue.getSku()}, null, null,
                    null);
            try {

                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Sync path for catalogue data. Unlike updateIssue it writes categorias, and it leaves
     * priceplay and buy untouched along with the download fields, favority and lastreadpage, so
     * prices from the store and purchase state survive a feed refresh.
     */
    public Issue updateIssueFromXML(Issue issue) {
        ContentValues values = new ContentValues();
        values.put("ed", issue.getEd());
        values.put("number", issue.getNumero());
        values.put("title", issue.getTitulo());
        values.put("periodicity", issue.getPeriodicidade());
        values.put("date", issue.getData());
        values.put("preview", issue.getPreview());
        values.put("cover", issue.getCapaedicao());
        values.put("idMaven", issue.getId());
        values.put("acesso", issue.getAcesso());
        values.put("id_publish", issue.getIdPublish());
        values.put("datadesc", issue.getDataDesc());
        values.put("datatxt", issue.getDataText());
        values.put("searchtxt", deAccent(issue.getNumero() + " " + issue.getTitulo() + " " + issue.getDataDesc() + " " + issue.getDataText()));
        values.put("linkshare", issue.getLinkshare());
        values.put("metatags", issue.getMetatags());
        values.put("description", issue.getDescription());
        values.put("price", issue.getPrice());
        values.put("dataUpdate", issue.getDataUpdate());
        values.put("sku", issue.getSku());
        values.put("adMagSmart", issue.getAdMagSmart());
        values.put("categorias", issue.getCategorias());
        int rows = database.update("issues", values, "id_publish = " + issue.getIdPublish() + " and ed = ?", new String[]{issue.getEd()});

        if (rows < 1) {
            Log.d("maven", "Nao encontrei issue, criando nova " + issue.getTitulo());
            // Linking categories before the insert works because the links use the issue's idMaven
            // value, not the row id that createIssue will generate.
            createCategoriesAndIssueCategories(issue);
            return createIssue(issue);

        } else {

            createCategoriesAndIssueCategories(issue);

            Cursor cursor = database.query("issues", allColumnsIssue,
                    "ed = ?", new String[]{issue.getEd()}, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToIssue(cursor);
            } finally {
                closeCursor(cursor);
            }
        }

    }

    public ArrayList<Issue> getAllIssue(int publish) {
        // The publish is fetched only to stamp its cd on each returned issue. Rows come back in
        // table order.
        Publish p = getPublish(publish);
        ArrayList<Issue> issues = new ArrayList<Issue>();

        Cursor cursor = database.query("issues", allColumnsIssue,
                "id_publish = " + publish, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                issue.setCd(p.getCd());
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    /**
     * Returns the issues of one publish dated inside the app-wide year/month window held on
     * MavenFlipApp (year and month fields). The result is empty when the publish row does not
     * exist.
     */
    public ArrayList<Issue> getAllIssueByDate(int id_publish) {

        Publish p = getPublish(id_publish);

        ArrayList<Issue> issues = new ArrayList<Issue>();

        MavenFlipApp App = (MavenFlipApp) context.getApplicationContext();

        String strInicial;
        String strFinal;

        // month 0 selects the whole year. For year 2021 the window runs from "2021-01-01
        // 00:00-0300" to "2022-01-01 00:00-0300".
        if (App.month == 0) {
            strInicial = App.year + "-" + "01-" + "01 00:00-0300";
            strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
        } else {
            // Months below 10 are zero-padded to match the MM in the parse pattern. For month 3 of
            // 2021 the start is "2021-03-01 00:00-0300".
            if (App.month < 10) {
                strInicial = App.year + "-" + "0" + App.month + "-" + "01 00:00-0300";
            } else {
                strInicial = App.year + "-" + App.month + "-" + "01 00:00-0300";
            }

            // December wraps to January of the next year. Other months end on the first day of the
            // following month, so month 9 ends at "2021-10-01" and month 10 at "2021-11-01".
            if (App.month == 12) {
                strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
            } else if (App.month < 10) {
                strFinal = App.year + "-" + "0" + (App.month + 1) + "-" + "01 00:00-0300";
            } else {
                strFinal = App.year + "-" + (App.month + 1) + "-" + "01 00:00-0300";
            }
        }

        // The Z in the pattern reads the trailing -0300 as a fixed UTC offset of minus three
        // hours, so both bounds are fixed instants whatever the device's time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");

        Date dataInicial = null;
        Date dataFinal = null;
        try {
            dataInicial = df.parse(strInicial);
            dataFinal = df.parse(strFinal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // getTime gives milliseconds since the epoch, the same unit as the date column, which
        // cursorToIssue reads with getLong.
        long epochInicial = dataInicial.getTime();
        long epochFinal = dataFinal.getTime();

        if (p != null && p.getDbId() > 0) {

            // Both bounds are strict, so an issue dated exactly at the window start is excluded
            // here. searchIssueByDate() without arguments uses >= for the start instead. Results
            // are newest first.
            Cursor cursor = database.query("issues",
                    allColumnsIssue, "date > " + epochInicial + " AND  date < " + epochFinal + " AND id_publish = " + id_publish, null,
                    null, null, " date desc");
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue issue = cursorToIssue(cursor);
                    issue.setCd(p.getCd());
                    issues.add(issue);
                    cursor.moveToNext();
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return issues;
    }

    /**
     * Returns at most 20 issues dated after a cutoff of now minus the days_news resource in days,
     * newest first, optionally limited to publishes of one type.
     */
    public ArrayList<Issue> getAllNewsIssues(String type) {

        ArrayList<Issue> issues = new ArrayList<Issue>();

        Cursor cursor;

        Calendar c = Calendar.getInstance();

        long max_days = context.getResources().getInteger(
                R.integer.days_news);
        // Calendar.add moves the date back across month and year boundaries. With days_news 30 on
        // March 10 the cutoff falls in early February.
        c.add(Calendar.DAY_OF_MONTH, -(int) max_days);

        String start = c.getTimeInMillis() + "";

        if (type.isEmpty()) {
            cursor = database.query("issues", allColumnsIssue,
                    "date > " + start, null, null, null, "date desc",
                    "20");
        } else {
            // The type filter goes through a subselect on publishs, because issues carry only
            // id_publish and no type.
            cursor = database.query("issues", allColumnsIssue,
                    "date > " + start + " and id_publish in ( select id from publishs where type = ? )", new String[]{type}, null, null, "date desc",
                    "20");
        }

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    public ArrayList<Issue> getAllNewsIssues() {
        return getAllNewsIssues("");
    }

    public ArrayList<Issue> getAllFavIssues() {

        ArrayList<Issue> issues = new ArrayList<Issue>();

        Cursor cursor;

        // Favorites are rows whose favority equals 1 exactly, newest first. The publish cd is not
        // stamped on these results.
        cursor = database.query("issues", allColumnsIssue,
                "favority = 1", null, null, null, "date desc");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    public ArrayList<Issue> getAllIssue() {
        ArrayList<Issue> issues = new ArrayList<Issue>();

        // Every issue across all publishes, newest first, without cd.
        Cursor cursor = database.query("issues", allColumnsIssue, null, null, null, null, " date desc");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    public ArrayList<Issue> getAllIssue(String cd) {
        // Looks the publish up by code. If it is missing or has no positive id, an empty list is
        // returned without querying issues.
        Publish p = getPublishByCd(cd);
        ArrayList<Issue> issues = new ArrayList<Issue>();

        if (p != null && p.getDbId() > 0) {
            Cursor cursor = database.query("issues", allColumnsIssue, "id_publish = " + p.getDbId(), null, null, null, " date desc");
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Issue issue = cursorToIssue(cursor);
                    issue.setCd(cd);
                    issues.add(issue);
                    cursor.moveToNext();
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return issues;
    }

    public ArrayList<Issue> searchInIssues(String query, String type) {

        // Passing an empty cd disables the publish filter in the three-argument overload.
        return searchInIssues(query, type, "");

    }

    public ArrayList<Issue> searchInIssues(String query, String type, String cd) {

        ArrayList<Issue> issues = new ArrayList<Issue>();

        // The selected columns repeat allColumnsIssue in the same order under the i alias, so
        // cursorToIssue can read these rows by position.
        String sql = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, publishs p where p.id = i.id_publish and (";

        // The query is accent-stripped like the stored searchtxt and split on single spaces. For
        // "epoca 2020" the where gains two clauses, each requiring the word in either the
        // publish's or the issue's searchtxt, and four arguments "%epoca%", "%epoca%", "%2020%",
        // "%2020%". Two spaces in a row make an empty word whose pattern "%%" matches any non-null
        // text.
        String[] separated = deAccent(query).split(" ");
        // Starting with the always-true "1 = 1" lets every later clause begin with "and".
        String where = "1 = 1 ";
        ArrayList<String> args = new ArrayList<String>();
        for (String r : separated) {
            where = where + " and ( p.searchtxt like ? or i.searchtxt like ? ) ";
            args.add("%" + r + "%");
            args.add("%" + r + "%");
        }

        if(!type.equals("Todos")){
            where += " and Type = ? ";
            args.add(type);
        }

        if (!cd.isEmpty()) {
            where += " and p.cd = ? ";
            args.add(cd);
        }

        // The closing parenthesis matches the "(" that ends the select string.
        sql += where + " ) ";

        // Arguments are appended in the same order as their ? placeholders, which is what binds
        // each value to the right clause.
        Cursor cursor = database.rawQuery(sql,
                args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    /**
     * Procura todas as edições com o termo passado nas categorias selecionadas;
     * cd é um filtro opcional
     */
    public ArrayList<Issue> searchInIssuesByCategory(String query, String type, String cd, int id_cat, ArrayList<Integer> selectedCategoriesFilter)
    {
        // The selected category ids are joined into a comma list such as "3,7" for [3, 7]. Each
        // element is an Integer's toString, so the list holds only numeric text.
        String sCategories = "";

        for(int i = 0; i < selectedCategoriesFilter.size(); i++)
        {
            sCategories += selectedCategoriesFilter.get(i).toString();

            if(i < selectedCategoriesFilter.size() - 1)
            {
                sCategories += ",";
            }

        }

        Log.d("CATEGORIESSTRING", sCategories);

        ArrayList<Issue> issues = new ArrayList<Issue>();

        // distinct is needed because the join with issue_category yields one row per matching
        // link, and an issue linked to two selected categories would otherwise be returned twice.
        // Links join on i.idMaven.
        String sql = "select distinct i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, publishs p, issue_category c where c.id_issue = i.idMaven and c.id_cat in (" + sCategories + ") and p.id = i.id_publish and (";

        String[] separated = deAccent(query).split(" ");
        String where = "1 = 1 ";
        ArrayList<String> args = new ArrayList<String>();

        for (String r : separated)
        {
            where = where + " and ( p.searchtxt like ? or i.searchtxt like ? ) ";
            args.add("%" + r + "%");
            args.add("%" + r + "%");
        }

        if (!type.equals("Todos"))
        {
            where += " and Type = ? ";
            args.add(type);
        }

        if (!cd.isEmpty())
        {
            where += " and p.cd = ? ";
            args.add(cd);
        }

        // The closing parenthesis completes the group opened after the category and publish joins.
        sql += where + " ) ";

        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));

        try
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                Issue issue = cursorToIssue(cursor);
                issues.add(issue);
                cursor.moveToNext();
            }
        }
        finally
        {
            closeCursor(cursor);
        }
        return issues;
    }

    /**
     * Same year/month window as getAllIssueByDate but across all publishes. Here the start bound
     * is inclusive (>=) and the end exclusive.
     */
    public ArrayList<Issue> searchIssueByDate()
    {
        MavenFlipApp App = (MavenFlipApp) this.context.getApplicationContext();

        String strInicial;
        String strFinal;

        if (App.month == 0)
        {
            strInicial =  App.year + "-" + "01-" + "01 00:00-0300";
            strFinal =  (App.year+1) + "-" + "01-" +  "01 00:00-0300";
        }
        else
        {
            if (App.month < 10)
            {
                strInicial =   App.year + "-" + "0" + App.month + "-" + "01 00:00-0300";
            }
            else
            {
                strInicial =  App.year + "-" + App.month + "-" + "01 00:00-0300";
            }

            if (App.month == 12)
            {
                strFinal =   (App.year+1) + "-" + "01-" +  "01 00:00-0300";
            }
            else if (App.month < 10)
            {
                strFinal =  App.year + "-" + "0" + (App.month + 1) + "-" + "01 00:00-0300";
            }
            else
            {
                strFinal =  App.year + "-" + (App.month + 1) + "-" + "01 00:00-0300";
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");

        Date dataInicial = null;
        Date dataFinal = null;

        try
        {
            dataInicial =  df.parse(strInicial);
            dataFinal =  df.parse(strFinal);
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }

        long epochInicial = dataInicial.getTime();
        long epochFinal = dataFinal.getTime();

        ArrayList<Issue> issues = new ArrayList<Issue>();

        Cursor cursor = database.query("issues",
                allColumnsIssue, "date >= " + epochInicial + " AND  date < " + epochFinal, null,
                null, null, " date desc");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Issue issue = cursorToIssue(cursor);

                issues.add(issue);

                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    /**
     * Returns every issue linked to one category through issue_category, matching links by
     * idMaven. Because createIssueCategory stores each pair once, each issue appears at most once.
     */
    public ArrayList<Issue> searchIssueByCategory(int id_cat) {

        ArrayList<Issue> issues = new ArrayList<Issue>();

        String sql = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, issue_category p where p.id_issue = i.idMaven and p.id_cat = " + id_cat;

        Cursor cursor = database.rawQuery(sql, null);

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Issue issue = cursorToIssue(cursor);

                issues.add(issue);

                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }


    /**
     * Função para filtrar os assuntos de uma publicação
     */
    public ArrayList<Issue> searchIssueByCategory(int id_cat, String cd) {
        // Restricts the category search to one publish, found by code.
        Publish p = getPublishByCd(cd);

        ArrayList<Issue> issues = new ArrayList<Issue>();

        // getTableAsString only writes the whole issue_category table to the log. Its return value
        // is discarded, so the query below is unaffected.
        getTableAsString(database, "issue_category");

        getTableAsString(database, "issue_category");

        String sql = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, issue_category p where p.id_issue = i.idMaven and p.id_cat = " + id_cat + " and i.id_publish = " + p.getDbId();

        Cursor cursor = database.rawQuery(sql, null);

        try {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Issue issue = cursorToIssue(cursor);

                issues.add(issue);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("FINALLY", "");
            closeCursor(cursor);
        }
        return issues;
    }

    public ArrayList<Issue> searchIssueByDateAndCategory(int id_cat, String cd) {

        // Combines the category join, the publish restriction and the app year/month window with
        // strict bounds at both ends.
        Publish p = getPublishByCd(cd);

        MavenFlipApp App = (MavenFlipApp) this.context.getApplicationContext();

        String strInicial;
        String strFinal;

        if (App.month == 0) {
            strInicial = App.year + "-" + "01-" + "01 00:00-0300";
            strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
        } else {
            if (App.month < 10) {
                strInicial = App.year + "-" + "0" + App.month + "-" + "01 00:00-0300";
            } else {
                strInicial = App.year + "-" + App.month + "-" + "01 00:00-0300";
            }

            if (App.month == 12) {
                strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
            } else {

                if (App.month < 10) {
                    strFinal = App.year + "-" + "0" + (App.month + 1) + "-" + "01 00:00-0300";
                } else {
                    strFinal = App.year + "-" + (App.month + 1) + "-" + "01 00:00-0300";
                }
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");

        Date dataInicial = null;
        Date dataFinal = null;

        try {
            dataInicial = df.parse(strInicial);
            dataFinal = df.parse(strFinal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long epochInicial = dataInicial.getTime();
        long epochFinal = dataFinal.getTime();

        ArrayList<Issue> issues = new ArrayList<Issue>();

        getTableAsString(database, "issue_category");

        // The category id, publish id and epoch bounds are all numbers concatenated into the SQL,
        // so no binding arguments are passed.
        String sql = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, issue_category p where p.id_issue = i.idMaven and p.id_cat = " + id_cat + " and i.id_publish = " + p.getDbId() + " and " + "date > " + epochInicial + " AND  date < " + epochFinal;

        Cursor cursor = database.rawQuery(sql, null);

        try {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Issue issue = cursorToIssue(cursor);

                issues.add(issue);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("FINALLY", "");
            closeCursor(cursor);
        }
        return issues;
    }

    public ArrayList<Issue> searchIssueByDateAndCategory(int id_cat) {

        // Same as the overload above without the publish restriction, so matching issues of every
        // publish are returned.
        MavenFlipApp App = (MavenFlipApp) this.context.getApplicationContext();

        String strInicial;
        String strFinal;

        if (App.month == 0) {
            strInicial = App.year + "-" + "01-" + "01 00:00-0300";
            strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
        } else {
            if (App.month < 10) {
                strInicial = App.year + "-" + "0" + App.month + "-" + "01 00:00-0300";
            } else {
                strInicial = App.year + "-" + App.month + "-" + "01 00:00-0300";
            }

            if (App.month == 12) {
                strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
            } else {

                if (App.month < 10) {
                    strFinal = App.year + "-" + "0" + (App.month + 1) + "-" + "01 00:00-0300";
                } else {
                    strFinal = App.year + "-" + (App.month + 1) + "-" + "01 00:00-0300";
                }
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");

        Date dataInicial = null;
        Date dataFinal = null;

        try {
            dataInicial = df.parse(strInicial);
            dataFinal = df.parse(strFinal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long epochInicial = dataInicial.getTime();
        long epochFinal = dataFinal.getTime();

        ArrayList<Issue> issues = new ArrayList<Issue>();

        getTableAsString(database, "issue_category");

        String sql = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, issue_category p where p.id_issue = i.idMaven and p.id_cat = " + id_cat + " and " +  "date > " + epochInicial + " AND  date < " + epochFinal;

        Cursor cursor = database.rawQuery(sql, null);

        try {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Issue issue = cursorToIssue(cursor);

                issues.add(issue);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("FINALLY", "");
            closeCursor(cursor);
        }
        return issues;
    }

    /**
     * Builds a readable dump of a table, one "column: value" line per column with a blank line
     * after each row, and logs it at error level under the table name as tag. For two rows in
     * issue_category this gives "Table issue_category:" followed by two blocks of id_cat and
     * id_issue lines. The whole table is read, so the string grows with the table.
     */
    public String getTableAsString(SQLiteDatabase db, String tableName)
    {
        Log.d("alldata", "getTableAsString called");
        String tableString = String.format("Table %s:\n", tableName);
        Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
        if (allRows.moveToFirst() )
        {
            String[] columnNames = allRows.getColumnNames();

            do {
                for (String name: columnNames)
                {
                    tableString += String.format("%s: %s\n", name,
                            allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";
            } while (allRows.moveToNext());
        }

        Log.e(tableName, tableString);

        return tableString;
    }


    /**
     * Issues of one publish inside the app year/month window, with strict bounds. The result is
     * empty when the code matches no publish, and unlike getAllIssueByDate the cd is not stamped
     * on the results.
     */
    public ArrayList<Issue> searchIssueByDate(String cd) {

        Publish p = getPublishByCd(cd);

        MavenFlipApp App = (MavenFlipApp) this.context.getApplicationContext();

        String strInicial;
        String strFinal;

        if (App.month == 0) {
            strInicial = App.year + "-" + "01-" + "01 00:00-0300";
            strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
        } else {
            if (App.month < 10) {
                strInicial = App.year + "-" + "0" + App.month + "-" + "01 00:00-0300";
            } else {
                strInicial = App.year + "-" + App.month + "-" + "01 00:00-0300";
            }

            if (App.month == 12) {
                strFinal = (App.year + 1) + "-" + "01-" + "01 00:00-0300";
            } else {

                if (App.month < 10) {
                    strFinal = App.year + "-" + "0" + (App.month + 1) + "-" + "01 00:00-0300";
                } else {
                    strFinal = App.year + "-" + (App.month + 1) + "-" + "01 00:00-0300";
                }
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");

        Date dataInicial = null;
        Date dataFinal = null;

        try {
            dataInicial = df.parse(strInicial);
            dataFinal = df.parse(strFinal);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long epochInicial = dataInicial.getTime();
        long epochFinal = dataFinal.getTime();

        ArrayList<Issue> issues = new ArrayList<Issue>();

        if (p != null && p.getDbId() > 0) {

            Cursor cursor = database.query("issues", allColumnsIssue, "date > " + epochInicial + " AND  date < " + epochFinal + " AND id_publish = " + p.getDbId(), null,
                    null, null, " date desc");

            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    Issue issue = cursorToIssue(cursor);

                    issues.add(issue);

                    cursor.moveToNext();
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return issues;
    }

    public ArrayList<Issue> searchInIssues(String query) {
        return searchInIssues(query, "Todos");

    }

    public ArrayList<String> getSearchType() {
        ArrayList<String> type = new ArrayList<String>();

        String sql = "select type from publishs p group by type";
        Cursor cursor = database.rawQuery(sql,
                null);
        try {
            cursor.moveToFirst();

            type.add("Todos");

            while (!cursor.isAfterLast()) {
                type.add(cursor.getString(0));
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return type;
    }

    /**
     * Word search like searchInIssues, optionally narrowed to one calendar year and one issue
     * number. A year or number of zero or less applies no filter of that kind.
     */
    public ArrayList<Issue> searchInIssues(String query, int year, int month,
                                           int number) {
        ArrayList<Issue> issues = new ArrayList<Issue>();

        String sql = "select i.id, i.ed, i.number, i.title, i.periodicity, i.date, i.preview, i.cover, i.idMaven, i.acesso, i.id_publish, i.download_status, i.download_max, i.download_actual, i.datadesc, i.datatxt, i.searchtxt, i.linkshare, i.metatags, i.description, i.categorias, i.price, i.priceplay, i.buy, i.favority, i.lastreadpage, i.dataUpdate, i.dataDownload, i.sku, i.adMagSmart from issues i, publishs p where p.id = i.id_publish and (";

        String[] separated = deAccent(query).split(" ");
        String where = "1 = 1 ";
        ArrayList<String> args = new ArrayList<String>();
        for (String r : separated) {
            where += " and ( p.searchtxt like ? or i.searchtxt like ? ) ";
            args.add("%" + r + "%");
            args.add("%" + r + "%");
        }

        // The year and number filters are appended after the closing parenthesis, so they apply to
        // the whole match rather than to a single word.
        sql += where + " ) ";

        if (year > 0) {
            // The deprecated Date(int,int,int) constructor treats year as an offset from 1900 and
            // month as zero-based, so this is January 1 of year and of the year after.
            java.util.Date iDate = new java.util.Date(year - 1900, 0, 1);
            java.util.Date fDate = new java.util.Date(year + 1 - 1900, 0, 1);
            // The bounds come from local-time dates, so the window runs from January 1 of year up
            // to but not including January 1 of the next year in the device's time zone, in epoch
            // milliseconds.
            sql += " and ( date >= " + iDate.getTime() + " and date < "
                    + fDate.getTime() + " ) ";
        }

        if (number > 0) {
            // number is inlined as an integer and compared with the issue's number column.
            sql += " and number = " + number;
        }

        Cursor cursor = database.rawQuery(sql,
                args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    private Issue cursorToIssue(Cursor cursor) {
        // Maps by position in allColumnsIssue order. Index 16 (searchtxt) is skipped, and the
        // three date columns (5, 26, 27) are read as long epoch milliseconds.
        Issue issue = new Issue();
        issue.setDbId(cursor.getInt(0));
        issue.setEd(cursor.getString(1));
        issue.setNumero(cursor.getString(2));
        issue.setTitulo(cursor.getString(3));
        issue.setPeriodicidade(cursor.getString(4));
        issue.setData(cursor.getLong(5));
        issue.setPreview(cursor.getString(6));
        issue.setCapaedicao(cursor.getString(7));
        issue.setId(cursor.getString(8));
        issue.setAcesso(cursor.getString(9));
        issue.setIdPublish(cursor.getInt(10));
        issue.setDownloadStatus(cursor.getInt(11));
        issue.setDownloadMax(cursor.getInt(12));
        issue.setDownloadActual(cursor.getInt(13));
        issue.setDataDesc(cursor.getString(14));
        issue.setDataText(cursor.getString(15));
        issue.setLinkshare(cursor.getString(17));
        issue.setMetatags(cursor.getString(18));
        issue.setDescription(cursor.getString(19));
        issue.setCategorias(cursor.getString(20));
        issue.setPrice(cursor.getString(21));
        issue.setPricePlay(cursor.getString(22));
        issue.setBuy(cursor.getInt(23));
        issue.setFavority(cursor.getInt(24));
        issue.setLastreadpage(cursor.getInt(25));
        issue.setDataUpdate(cursor.getLong(26));
        issue.setDataDownload(cursor.getLong(27));
        issue.setSku(cursor.getString(28));
        issue.setAdMagSmart(cursor.getString(29));
        return issue;
    }

    private RecursiveCategories cursorToRecursiveCategories(Cursor cursor) {
        RecursiveCategories category = new RecursiveCategories();
        category.setId_cat(cursor.getInt(0));
        return category;
    }

    private IssueCategory cursorToIssueCategory(Cursor cursor) {
        // Index 0 is id_cat and index 1 is id_issue, the order of allColumnsIssueCategory.
        IssueCategory issueCategory = new IssueCategory();
        issueCategory.setId_cat(cursor.getInt(0));
        issueCategory.setId_issue(cursor.getInt(1));
        return issueCategory;
    }

    public Issue getIssueByEd(int pubid, String ed) {
        // Returns null when no issue has this publish id and ed, otherwise the last matching row.
        Issue tmp = null;
        Cursor cursor = null;
        try {
            cursor = database.query("issues", allColumnsIssue, "id_publish = " + pubid + " and  ed = ?",
                    new String[]{ed}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmp = cursorToIssue(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    /**
     * Walks all category links and logs their category ids; nothing is returned.
     */
    public void getAllIssueCategories() {

        Cursor cursor = null;
        try {
            cursor = database.query("issue_category", allColumnsIssueCategory, null,
                    null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                IssueCategory is = cursorToIssueCategory(cursor);
                Log.d("ISSUECATEGORY", is.getId_cat() + "");
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
    }

    public Issue getIssueBySku(String sku) {
        // Returns null when no issue carries the sku, or the last matching row when several do.
        Issue tmp = null;
        Cursor cursor = null;
        try {
            cursor = database.query("issues", allColumnsIssue, " sku = ?",
                    new String[]{sku}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmp = cursorToIssue(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    public Issue getIssue(int id) {
        // Returns null when no row has this id.
        Issue tmp = null;
        Cursor cursor = null;
        try {
            cursor = database.query("issues", allColumnsIssue, "id = '" + id + "'",
                    null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tmp = cursorToIssue(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return tmp;
    }

    /**
     * Issues with any positive download_status, newest first. Each one costs an extra getPublish
     * query to stamp its publisher code.
     */
    public ArrayList<Issue> getAllIssueDownloads() {
        ArrayList<Issue> issues = new ArrayList<Issue>();
        Cursor cursor = null;
        try {
            cursor = database.query("issues", allColumnsIssue, "download_status > 0 ",
                    null, null, null, "date desc");

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                Publish p = getPublish(issue.getIdPublish());
                issue.setCd(p.getCd());
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    public ArrayList<Issue> getAllIssueInDownloads() {
        ArrayList<Issue> issues = new ArrayList<Issue>();

        // Only status values 10 and 20 are selected, with no ordering. cd is stamped through one
        // getPublish call per issue.
        Cursor cursor = database.query("issues", allColumnsIssue,
                "download_status = 10 or download_status = 20", null,
                null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Issue issue = cursorToIssue(cursor);
                Publish p = getPublish(issue.getIdPublish());
                issue.setCd(p.getCd());
                issues.add(issue);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return issues;
    }

    // ################ PAGE ################//

    public Page createPage(Page page) {
        // Inserts the page row first, because its new id is the foreign key for every child row.
        // Links, sounds, videos, galleries with their pictures, and banners follow. Post-its and
        // text items are not created here.
        ContentValues values = new ContentValues();
        values.put("ed", page.getEd());
        values.put("image", page.getImage());
        values.put("thumb", page.getThumb());
        values.put("width", page.getWidth());
        values.put("height", page.getHeight());
        values.put("pageid", page.getPageId());
        values.put("download", page.getDownload());
        values.put("download_thumb", page.getDownloadThumb());
        values.put("id_issue", page.getIdIssue());
        values.put("number", page.getPageNumber());
        values.put("texturl", page.getTextURL());
        values.put("xmlurl", page.getXmlURL());
        values.put("html", page.getHtml());
        values.put("type", page.getType());
        values.put("favority", page.getFavority());
        values.put("download_text", page.getDownloadText());
        values.put("pdf", page.getPdf());
        values.put("svg", page.getSvg());
        long insertId = database.insert("pages", null, values);

        for (Link l : page.getLinks()) {
            createLink(l, insertId);
        }

        for (Sound s : page.getSounds()) {
            createSound(s, insertId);
        }

        for (Video v : page.getVideos()) {
            createVideo(v, insertId);
        }

        for (Gallery g : page.getGalleries()) {
            Gallery tmp = createGallery(g, insertId);
            // A picture needs its gallery's row id, so each gallery is inserted and reread before
            // its pictures are stored.
            for (Pic p : g.getPics()) {
                createPic(p, tmp.getDbId());
            }
        }

        for (Banner b : page.getBanners()) {
            // The banner object itself is given the new page id before insertion.
            b.setIdPage((int) insertId);
            createBanner(b);
        }

        // Rereads the page row only; child lists are not attached to the returned Page.
        Cursor cursor = database.query("pages", allColumnsPage, " id = "
                + insertId, null, null, null, null);
        Page newPage;
        try {
            cursor.moveToFirst();
            newPage = cursorToPage(cursor);
        } finally {
            closeCursor(cursor);
        }
        return newPage;
    }

    public void deletePage(Page page) {
        // Removes only the page row; its links, media, banners, post-its and text items stay.
        long id = page.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("pages", " id = " + id, null);
    }

    public void deleteAllPages(int id_issue) {
        // Removes every page of the issue but none of their child rows.
        database.delete("pages", " id_issue = " + id_issue,
                null);
    }

    /**
     * Synchronized on this instance like updateIssueDownloadActual. It updates by database id and
     * falls back to createPage, which inserts a new row and stores the object's child lists again.
     */
    public synchronized Page updatePage(Page p) {
        ContentValues values = new ContentValues();
        values.put("ed", p.getEd());
        values.put("image", p.getImage());
        values.put("thumb", p.getThumb());
        values.put("width", p.getWidth());
        values.put("height", p.getHeight());
        values.put("pageid", p.getPageId());
        values.put("download", p.getDownload());
        values.put("download_thumb", p.getDownloadThumb());
        values.put("id_issue", p.getIdIssue());
        values.put("number", p.getPageNumber());
        values.put("texturl", p.getTextURL());
        values.put("xmlurl", p.getXmlURL());
        values.put("html", p.getHtml());
        values.put("type", p.getType());
        values.put("favority", p.getFavority());
        values.put("download_text", p.getDownloadText());
        values.put("pdf", p.getPdf());
        values.put("svg", p.getSvg());
        int rows = database.update("pages", values, "id = " + p.getDbId() + " ", null);
        if (rows < 1) {
            return createPage(p);
        } else {
            Cursor cursor = database.query("pages", allColumnsPage,
                    "id = '" + p.getDbId() + "'", null, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToPage(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Stores the page's extracted text in the textContent column, which cursorToPage never reads
     * back; searchWordInIssue uses it through a join.
     */
    public void updatePageText(Page p) {

        try {

            ContentValues values = new ContentValues();

            values.put("textContent", p.getTextContent());

            database.update("pages", values, "id = " + p.getDbId() + " ", null);

        } catch (SQLiteFullException err) {
            // When storage is full, the update is abandoned and the user is asked to free space.
            // Other exceptions propagate to the caller.
            err.printStackTrace();
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Espaço de armazenamento insuficiente");
            alertDialog.setMessage("Libere espaço em disco e tente novamente.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Pages of one issue ordered by page number. withDetail decides whether links, galleries,
     * videos and sounds are loaded, and the same flag is passed to setLazyload. Post-its and
     * banners are never loaded here, unlike in getPage.
     */
    public ArrayList<Page> getAllPage(int id_issue, boolean withDetail) {
        ArrayList<Page> pages = new ArrayList<Page>();
        Cursor cursor = database.query("pages", allColumnsPage,
                "id_issue = " + id_issue, null, null, null, "number");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Page page = cursorToPage(cursor);
                if (withDetail) {
                    page.setLinks(getAllLink(cursor.getInt(0)));
                    page.setGalleries(getAllGallery(cursor.getInt(0)));
                    page.setVideos(getAllVideo(cursor.getInt(0)));
                    page.setSounds(getAllSound(cursor.getInt(0)));
                }
                page.setLazyload(withDetail);
                pages.add(page);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return pages;
    }

    private Page cursorToPage(Cursor cursor) {
        Page page = new Page();
        page.setDbId(cursor.getInt(0));
        page.setEd(cursor.getString(1));
        page.setImage(cursor.getString(2));
        page.setThumb(cursor.getString(3));
        page.setWidth(cursor.getInt(4));
        page.setHeight(cursor.getInt(5));
        page.setPageId(cursor.getInt(6));
        page.setDownload(cursor.getInt(7));
        page.setDownloadThumb(cursor.getInt(8));
        page.setIdIssue(cursor.getInt(9));
        page.setPageNumber(cursor.getInt(10));
        page.setTextURL(cursor.getString(11));
        page.setXmlURL(cursor.getString(12));
        page.setHtml(cursor.getString(13));
        page.setType(cursor.getString(14));
        page.setFavority(cursor.getInt(15));
        page.setDownloadText(cursor.getInt(16));
        page.setPdf(cursor.getString(17));
        page.setSvg(cursor.getString(18));

        return page;
    }

    public Page getPage(int pageV) {
        // Returns an empty Page object rather than null when the id matches no row. A found page
        // gets all six child lists and a lazyload flag of true.
        Page pageR = new Page();
        Cursor cursor = database.query("pages", allColumnsPage, "id = "
                + pageV, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                pageR = cursorToPage(cursor);
                pageR.setLinks(getAllLink(cursor.getInt(0)));
                pageR.setGalleries(getAllGallery(cursor.getInt(0)));
                pageR.setVideos(getAllVideo(cursor.getInt(0)));
                pageR.setSounds(getAllSound(cursor.getInt(0)));
                pageR.setPostIt(getAllPostIts(cursor.getInt(0)));
                pageR.setBanners(getAllBanners(cursor.getInt(0)));
                pageR.setLazyload(true);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return pageR;
    }

    /**
     * Returns one Issue per favorite page of a downloaded issue (download_status > 0), each
     * holding a one-page list. Two favorite pages of the same issue therefore produce two Issue
     * objects.
     */
    public ArrayList<Issue> getAllFavPage() {

        ArrayList<Issue> issues = new ArrayList<Issue>();
        String sql = "select p.cd, i.id, i.ed, i.number, i.datatxt, pa.pageid, pa.number, pa.favority, pa.id,i.title from issues i, publishs p, pages pa where i.download_status > 0 and p.id = i.id_publish and pa.id_issue = i.id and pa.favority = 1 ";

        Cursor cursor = database.rawQuery(sql, null);

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Issue issue = new Issue();

                // Positions follow the select list: 0 is the publish cd, 1 to 4 come from the
                // issue, 5 to 8 from the page and 9 is the issue title.
                issue.setCd(cursor.getString(0));
                issue.setDbId(cursor.getInt(1));
                issue.setEd(cursor.getString(2));
                issue.setNumero(cursor.getString(3));
                issue.setDataText(cursor.getString(4));

                ArrayList<Page> pages = new ArrayList<Page>();
                Page p = new Page();
                p.setPageId(cursor.getInt(5));
                p.setPageNumber(cursor.getInt(6));
                p.setFavority(cursor.getInt(7));
                p.setDbId(cursor.getInt(8));

                issue.setTitulo(cursor.getString(9));

                pages.add(p);

                issue.setPages(pages);

                issues.add(issue);

                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return issues;
    }

    // ################ LINK ################//

    public void createLink(Link link, long id_page) {
        // Inserts the row under the given page id and returns nothing; the link's own page id is
        // ignored.
        ContentValues values = new ContentValues();
        values.put("x", link.getX());
        values.put("y", link.getY());
        values.put("width", link.getWidth());
        values.put("height", link.getHeight());
        values.put("href", link.getHref());
        values.put("id_page", id_page);
        values.put("type", link.getType());
        values.put("icon", link.getIcon());
        database.insert("links", null, values);
    }

    public void deleteAllLinks(int id_page) {
        // Removes every link of one page.
        database.delete("links", " id_page = " + id_page, null);
    }

    public Link updateLink(Link i) {
        // implements this
        return i;
    }

    public ArrayList<Link> getAllLink(int id_page) {
        // Links of one page in table order.
        ArrayList<Link> links = new ArrayList<Link>();

        Cursor cursor = database.query("links", allColumnsLink, "id_page = "
                + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Link link = cursorToLink(cursor);
                links.add(link);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return links;
    }

    private Link cursorToLink(Cursor cursor) {
        // Index order follows allColumnsLink.
        Link link = new Link();
        link.setDbId(cursor.getInt(0));
        link.setX(cursor.getInt(1));
        link.setY(cursor.getInt(2));
        link.setWidth(cursor.getInt(3));
        link.setHeight(cursor.getInt(4));
        link.setHref(cursor.getString(5));
        link.setIdPage(cursor.getInt(6));
        link.setType(cursor.getString(7));
        link.setIcon(cursor.getString(8));
        return link;
    }

    // ################ INDEX ################//

    public Index createIndex(Index index) {
        // Inserts the index entry and rereads it to return the stored id.
        ContentValues values = new ContentValues();

        values.put("title", index.getTitle());
        values.put("pageid", index.getPageId());
        values.put("number_page", index.getNumberPage());
        values.put("id_issue", index.getIdIssue());

        long insertId = database.insert("indexs", null, values);
        Cursor cursor = database.query("indexs", allColumnsIndex, " id = "
                + insertId, null, null, null, null);
        Index newIndex;
        try {
            cursor.moveToFirst();

            newIndex = cursorToIndex(cursor);

        } finally {
            closeCursor(cursor);

        }
        return newIndex;
    }

    public void deleteIndex(Index index) {
        // Removes a single index row by database id.
        long id = index.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("indexs", " id = " + id, null);
    }

    public void deleteAllIndexs(int id_issue) {
        // Removes every index entry of one issue; insertIssueDetail calls this before inserting
        // new entries.
        database.delete("indexs", " id_issue = " + id_issue, null);
    }

    /**
     * Updates by database id and falls back to an insert when no row had that id.
     */
    public Index updateIndex(Index index) {
        ContentValues values = new ContentValues();

        values.put("title", index.getTitle());
        values.put("pageid", index.getPageId());
        values.put("number_page", index.getNumberPage());
        values.put("id_issue", index.getIdIssue());
        int rows = database.update("indexs", values, "id = " + index.getDbId() + " ",
                null);
        if (rows < 1) {
            return createIndex(index);
        } else {
            Cursor cursor = database.query("indexs", allColumnsIndex,
                    "id = '" + index.getDbId() + "'", null, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToIndex(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    public ArrayList<Index> getAllIndex(int id_issue) {
        ArrayList<Index> indexs = new ArrayList<Index>();

        // Entries of one issue in table order, with no explicit sorting.
        Cursor cursor = database.query("indexs", allColumnsIndex,
                "id_issue = " + id_issue, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Index index = cursorToIndex(cursor);
                indexs.add(index);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return indexs;
    }

    private Index cursorToIndex(Cursor cursor) {
        Index index = new Index();
        index.setDbId(cursor.getInt(0));
        index.setTitle(cursor.getString(1));
        index.setPageId(cursor.getInt(2));
        index.setNumberPage(cursor.getInt(3));
        index.setIdIssue(cursor.getInt(4));
        return index;
    }

    // ################ GALERY ################//

    public Gallery createGallery(Gallery gallery, long id_page) {
        // Returns the reread gallery because callers need its generated id; createPage uses it as
        // the parent id of the pictures.
        ContentValues values = new ContentValues();
        values.put("title", gallery.getTitle());
        values.put("x", gallery.getX());
        values.put("y", gallery.getY());
        values.put("width", gallery.getWidth());
        values.put("height", gallery.getHeight());
        values.put("id_page", id_page);
        values.put("icon", gallery.getIcon());
        long insertId = database.insert("galleries", null, values);

        Cursor cursor = database.query("galleries", allColumnsGallery,
                " id = " + insertId, null, null, null, null);
        Gallery newGal;
        try {
            cursor.moveToFirst();

            newGal = cursorToGallery(cursor);

        } finally {
            closeCursor(cursor);

        }
        return newGal;
    }

    public Gallery getGallery(int gallery) {
        // Returns an empty Gallery object, not null, when no row has this id.
        Gallery galleryR = new Gallery();
        Cursor cursor = database.query("galleries", allColumnsGallery,
                "id = " + gallery, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                galleryR = cursorToGallery(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return galleryR;
    }

    public void deleteGallery(Gallery gallery) {
        long id = gallery.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("galleries", " id = " + id, null);
    }

    /**
     * Removes galleries of one page but not their pictures.
     */
    public void deleteAllGalleries(int id_page) {
        database.delete("galleries", " id_page = " + id_page, null);
    }

    /**
     * Updates by database id and falls back to createGallery under the object's own page id.
     */
    public Gallery updateGallery(Gallery i) {
        ContentValues values = new ContentValues();
        values.put("title", i.getTitle());
        values.put("x", i.getX());
        values.put("y", i.getY());
        values.put("width", i.getWidth());
        values.put("height", i.getHeight());
        values.put("id_page", i.getIdPage());
        values.put("icon", i.getIcon());
        int rows = database.update("galleries", values, "id = " + i.getDbId()
                + " ", null);
        if (rows < 1) {
            return createGallery(i, i.getIdPage());
        } else {
            Cursor cursor = database.query("galleries", allColumnsGallery,
                    "id = '" + i.getDbId() + "'", null, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToGallery(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    public ArrayList<Gallery> getAllGallery(int id_page) {
        ArrayList<Gallery> galleries = new ArrayList<Gallery>();

        // Galleries of one page without their pictures; getAllPic loads those separately.
        Cursor cursor = database.query("galleries", allColumnsGallery,
                "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Gallery gallery = cursorToGallery(cursor);
                galleries.add(gallery);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return galleries;
    }

    private Gallery cursorToGallery(Cursor cursor) {
        Gallery gallery = new Gallery();
        gallery.setDbId(cursor.getInt(0));
        gallery.setTitle(cursor.getString(1));
        gallery.setX(cursor.getInt(2));
        gallery.setY(cursor.getInt(3));
        gallery.setWidth(cursor.getInt(4));
        gallery.setHeight(cursor.getInt(5));
        gallery.setIdPage(cursor.getInt(6));
        gallery.setIcon(cursor.getString(7));
        return gallery;
    }

    // ################ PIC ################//

    public Pic createPic(Pic pic, long id_gallery) {
        // Inserts under the given gallery id and rereads the stored row.
        ContentValues values = new ContentValues();
        values.put("title", pic.getTitle());
        values.put("href", pic.getHref());
        values.put("id_gallery", id_gallery);

        long insertId = database.insert("pics", null, values);
        Cursor cursor = database.query("pics", allColumnsPic, " id = "
                + insertId, null, null, null, null);
        Pic newPic;
        try {
            cursor.moveToFirst();

            newPic = cursorToPic(cursor);

        } finally {
            closeCursor(cursor);

        }
        return newPic;
    }

    public void deletePic(Pic pic) {
        long id = pic.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("pics", " id = " + id, null);
    }

    public void deleteAllPics(int id_gallery) {
        // Removes every picture of one gallery.
        database.delete("pics", " id_gallery = " + id_gallery, null);
    }

    /**
     * Updates by database id and falls back to createPic under the object's own gallery id.
     */
    public Pic updatePic(Pic i) {
        ContentValues values = new ContentValues();
        values.put("title", i.getTitle());
        values.put("href", i.getHref());
        values.put("id_gallery", i.getIdGallery());
        int rows = database.update("pics", values, "id = " + i.getDbId() + " ",
                null);

        if (rows < 1) {
            return createPic(i, i.getIdGallery());
        } else {
            Cursor cursor = database.query("pics", allColumnsPic,
                    "id = " + i.getDbId(), null, null, null,
                    null);
            try {
                cursor.moveToFirst();

                return cursorToPic(cursor);
            } finally {
                closeCursor(cursor);

            }
        }

    }

    public ArrayList<Pic> getAllPic(int id_gallery) {
        ArrayList<Pic> pics = new ArrayList<Pic>();

        // Pictures of one gallery in table order.
        Cursor cursor = database.query("pics", allColumnsPic,
                "id_gallery = " + id_gallery, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Pic pic = cursorToPic(cursor);
                pics.add(pic);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return pics;
    }

    private Pic cursorToPic(Cursor cursor) {
        Pic pic = new Pic();
        pic.setDbId(cursor.getInt(0));
        pic.setTitle(cursor.getString(1));
        pic.setHref(cursor.getString(2));
        pic.setIdGallery(cursor.getInt(3));
        return pic;
    }

    // ################ VIDEO ################//

    public void createVideo(Video video, long id_page) {
        // Inserts under the given page id and returns nothing.
        ContentValues values = new ContentValues();
        values.put("x", video.getX());
        values.put("y", video.getY());
        values.put("width", video.getWidth());
        values.put("height", video.getHeight());
        values.put("href", video.getHref());
        values.put("id_page", id_page);
        values.put("label", video.getLabel());
        values.put("online", video.getOnline());
        values.put("icon", video.getIcon());
        database.insert("videos", null, values);
    }

    public void deleteAllVideos(int id_page) {
        database.delete("videos", " id_page = " + id_page, null);
    }

    public Video updateVideo(Video i) {
        // TODO implements this
        return i;
    }

    public ArrayList<Video> getAllVideo(int id_page) {
        ArrayList<Video> videos = new ArrayList<Video>();

        // Videos of one page in table order; index order in cursorToVideo follows allColumnsVideo.
        Cursor cursor = database.query("videos", allColumnsVideo, "id_page = "
                + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Video video = cursorToVideo(cursor);
                videos.add(video);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return videos;
    }

    private Video cursorToVideo(Cursor cursor) {
        Video video = new Video();
        video.setDbId(cursor.getInt(0));
        video.setX(cursor.getInt(1));
        video.setY(cursor.getInt(2));
        video.setWidth(cursor.getInt(3));
        video.setHeight(cursor.getInt(4));
        video.setHref(cursor.getString(5));
        video.setIdPage(cursor.getInt(6));
        video.setLabel(cursor.getString(7));
        video.setOnline(cursor.getInt(8));
        video.setIcon(cursor.getString(9));
        return video;
    }

    // ################ SOUND ################//

    public void createSound(Sound sound, long id_page) {
        // Inserts under the given page id and returns nothing.
        ContentValues values = new ContentValues();
        values.put("x", sound.getX());
        values.put("y", sound.getY());
        values.put("width", sound.getWidth());
        values.put("height", sound.getHeight());
        values.put("href", sound.getHref());
        values.put("id_page", id_page);
        values.put("icon", sound.getIcon());
        database.insert("sounds", null, values);
    }

    public void deleteAllSounds(int id_page) {
        database.delete("sounds", " id_page = " + id_page, null);
    }

    public Sound updateSound(Sound sound) {
        // implements this
        return sound;
    }

    public ArrayList<Sound> getAllSound(int id_page) {
        ArrayList<Sound> sounds = new ArrayList<Sound>();

        // Sounds of one page in table order.
        Cursor cursor = database.query("sounds", allColumnsSound, "id_page = "
                + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Sound sound = cursorToSound(cursor);
                sounds.add(sound);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return sounds;
    }

    private Sound cursorToSound(Cursor cursor) {
        Sound sound = new Sound();
        sound.setDbId(cursor.getInt(0));
        sound.setX(cursor.getInt(1));
        sound.setY(cursor.getInt(2));
        sound.setWidth(cursor.getInt(3));
        sound.setHeight(cursor.getInt(4));
        sound.setHref(cursor.getString(5));
        sound.setIdPage(cursor.getInt(6));
        sound.setIcon(cursor.getString(7));
        return sound;
    }

    // ################ CONFIG ################//

    public void setConfig(String key, String value) {
        // Upsert: the value is written to an existing key first, and only when no row changed is
        // the key added and a new row inserted. The first call for a key inserts, later calls
        // overwrite.
        ContentValues values = new ContentValues();
        values.put("value", value);
        int rows = database.update("configs", values, "key = ?",
                new String[]{key});
        if (rows < 1) {
            values.put("key", key);
            database.insert("configs", null, values);
        }
    }

    public String getConfig(String key) {
        Cursor cursor = database.query("configs", allColumnsConfig,
                "key = ?", new String[]{key}, null, null, null);
        // A missing key yields the empty string; a key whose stored value is null yields null.
        String value = "";
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                value = cursor.getString(2);
            }
        } finally {
            closeCursor(cursor);
        }
        return value;
    }

    /**
     * Decomposes accented letters (NFD) and deletes the separate combining marks, so "edição"
     * becomes "edicao". The same function builds the stored searchtxt and the search terms, which
     * is what lets accent-free typing match.
     */
    public String deAccent(String str) {
        String nfdNormalizedString = Normalizer.normalize(str,
                Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    // ################ POST IT ################//

    public PostIt createPostIt(PostIt postIt) {
        // Unlike links and sounds, the page id comes from the post-it object itself. The row is
        // reread so the caller gets the generated id.
        ContentValues values = new ContentValues();
        values.put("text", postIt.getText());
        values.put("x", postIt.getX());
        values.put("y", postIt.getY());
        values.put("width", postIt.getWidth());
        values.put("height", postIt.getHeight());
        values.put("id_page", postIt.getIdPage());
        values.put("postid", postIt.getPostid());
        long insertId = database.insert("postits", null, values);

        Cursor cursor = database.query("postits", allColumnsPostIts,
                " id = " + insertId, null, null, null, null);
        PostIt newPostIt;
        try {
            cursor.moveToFirst();

            newPostIt = cursorToPostIt(cursor);

        } finally {
            closeCursor(cursor);

        }
        return newPostIt;
    }

    public PostIt getPostIt(int postIt) {
        // Returns an empty PostIt object rather than null when no row has this id.
        PostIt postItR = new PostIt();
        Cursor cursor = database.query("postits", allColumnsPostIts,
                "id = " + postIt, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                postItR = cursorToPostIt(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return postItR;
    }

    public void deletePostIt(PostIt postIt) {
        long id = postIt.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("postits", " id = " + id, null);
    }

    public void deleteAllPostIts(int id_page) {
        // Removes every post-it of one page.
        database.delete("postits", " id_page = " + id_page, null);
    }

    /**
     * Changes only the text of an existing row; no row is created when the id is unknown.
     */
    public void updatePostItText(int id, String text) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        database.update("postits", values, "id = " + id + " ", null);
    }

    /**
     * Stores the post-it's postid on an existing row, without falling back to an insert.
     */
    public void updatePostItId(int id, String postid) {
        ContentValues values = new ContentValues();
        values.put("postid", postid);
        database.update("postits", values, "id = " + id + " ", null);
    }

    /**
     * Updates every field by database id and falls back to createPostIt when nothing matched.
     */
    public PostIt updatePostIt(PostIt i) {
        ContentValues values = new ContentValues();
        values.put("text", i.getText());
        values.put("x", i.getX());
        values.put("y", i.getY());
        values.put("width", i.getWidth());
        values.put("height", i.getHeight());
        values.put("id_page", i.getIdPage());
        values.put("postid", i.getPostid());
        int rows = database.update("postits", values, "id = " + i.getDbId()
                + " ", null);
        if (rows < 1) {
            return createPostIt(i);
        } else {
            Cursor cursor = database.query("postits", allColumnsPostIts,
                    "id = '" + i.getDbId() + "'", null, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToPostIt(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    public ArrayList<PostIt> getAllPostIts(int id_page) {
        ArrayList<PostIt> postIts = new ArrayList<PostIt>();

        // Post-its of one page in table order.
        Cursor cursor = database.query("postits", allColumnsPostIts,
                "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PostIt postIt = cursorToPostIt(cursor);
                postIts.add(postIt);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return postIts;
    }

    private PostIt cursorToPostIt(Cursor cursor) {
        PostIt postIt = new PostIt();
        postIt.setDbId(cursor.getInt(0));
        postIt.setText(cursor.getString(1));
        postIt.setX(cursor.getFloat(2));
        postIt.setY(cursor.getFloat(3));
        postIt.setWidth(cursor.getInt(4));
        postIt.setHeight(cursor.getInt(5));
        postIt.setIdPage(cursor.getInt(6));
        postIt.setPostid(cursor.getString(7));
        return postIt;
    }

    // ################ MY POST IT ################//

    public ArrayList<Issue> getAllPostIts() {
        // Lists every post-it in the database as its own Issue with one Page holding one PostIt,
        // joining publish, issue and page to give each note its context. Download status is not
        // checked, unlike getAllFavPage.
        ArrayList<Issue> issues = new ArrayList<Issue>();
        String sql = "select p.cd, i.id, i.ed, i.number, i.datatxt, pa.pageid, pa.number, po.text, pa.id  from issues i, publishs p, pages pa, postits po  where p.id = i.id_publish and pa.id_issue = i.id and po.id_page = pa.id ";
        Cursor cursor = database.rawQuery(sql, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Issue i = new Issue();

                // Index 7 is the note text and index 8 the page's database id; the order follows
                // the select list.
                i.setCd(cursor.getString(0));
                i.setDbId(cursor.getInt(1));
                i.setEd(cursor.getString(2));
                i.setNumero(cursor.getString(3));
                i.setDataText(cursor.getString(4));

                Page p = new Page();
                p.setPageId(cursor.getInt(5));
                p.setPageNumber(cursor.getInt(6));
                p.setDbId(cursor.getInt(8));

                PostIt postit = new PostIt();
                postit.setText(cursor.getString(7));

                ArrayList<PostIt> postits = new ArrayList<PostIt>();
                postits.add(postit);

                p.setPostIt(postits);

                ArrayList<Page> pages = new ArrayList<Page>();
                pages.add(p);

                i.setPages(pages);

                issues.add(i);

                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return issues;
    }

    // ################ BANNER ################//

    public Banner createBanner(Banner banner) {
        // Stores whichever owner ids the caller set on the banner (page, publish or issue) and
        // rereads the row to return it with its id.
        ContentValues values = new ContentValues();
        values.put("width", banner.getWidth());
        values.put("height", banner.getHeight());
        values.put("link", banner.getLink());
        values.put("type", banner.getType());
        values.put("src", banner.getSrc());
        values.put("media", banner.getMedia());
        values.put("place", banner.getPlace());
        values.put("html", banner.getHtml());
        values.put("id_page", banner.getIdPage());
        values.put("id_publish", banner.getIdPublish());
        values.put("id_issue", banner.getIdIssue());

        long insertId = database.insert("banners", null, values);

        Cursor cursor = database.query("banners", allColumnsBanners, " id = "
                + insertId, null, null, null, null);
        Banner newBanner;
        try {
            cursor.moveToFirst();

            newBanner = cursorToBanner(cursor);

        } finally {
            closeCursor(cursor);

        }
        return newBanner;
    }

    public Banner getBanner(int id) {
        // Returns an empty Banner object, not null, when no row has this id.
        Banner bannerR = new Banner();
        Cursor cursor = database.query("banners", allColumnsBanners,
                "id = " + id, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bannerR = cursorToBanner(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return bannerR;
    }

    public void deleteBanner(Banner banner) {
        long id = banner.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("banners", " id = " + id, null);
    }

    public void deleteAllAppBanners() {
        // Removes banners whose type is exactly 'App', whatever their owner.
        database.delete("banners", " type = 'App'", null);
    }

    public void deleteAllBanners(int id_page) {
        // Removes banners of one page.
        database.delete("banners", " id_page = " + id_page, null);
    }

    public void deleteAllBannersPublish(int id_publish) {
        // Removes banners owned by one publish; updatePublish calls this before reinserting the
        // publish's list.
        database.delete("banners", " id_publish = " + id_publish, null);
    }

    /**
     * Updates by database id without writing html, id_publish or id_issue. The fallback
     * createBanner writes all fields.
     */
    public Banner updateBanner(Banner i) {
        ContentValues values = new ContentValues();
        values.put("width", i.getWidth());
        values.put("height", i.getHeight());
        values.put("link", i.getLink());
        values.put("type", i.getType());
        values.put("src", i.getSrc());
        values.put("media", i.getMedia());
        values.put("place", i.getPlace());
        values.put("id_page", i.getIdPage());
        int rows = database.update("banners", values, "id = " + i.getDbId()
                + " ", null);
        if (rows < 1) {
            return createBanner(i);
        } else {
            Cursor cursor = database.query("banners", allColumnsBanners,
                    "id = '" + i.getDbId() + "'", null, null, null,
                    null);
            try {
                cursor.moveToFirst();
                return cursorToBanner(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    public ArrayList<Banner> getAllBanners(int id_page) {
        ArrayList<Banner> banners = new ArrayList<Banner>();

        Cursor cursor = database.query("banners", allColumnsBanners,
                "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Banner banner = cursorToBanner(cursor);
                banners.add(banner);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return banners;
    }

    public ArrayList<Banner> getAllAppBanner(String place, String type) {
        ArrayList<Banner> banners = new ArrayList<Banner>();

        // Banners for one screen position and type, matched by bound arguments.
        Cursor cursor = database
                .query("banners", allColumnsBanners, "place = ? and type = ?",
                        new String[]{place, type}, null, null,
                        null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Banner banner = cursorToBanner(cursor);
                banners.add(banner);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return banners;
    }

    public ArrayList<Banner> getAllPublishBanner(int id_publish) {
        ArrayList<Banner> banners = new ArrayList<Banner>();

        // Banners owned by one publish; getPublish and getPublishByCd attach this list.
        Cursor cursor = database.query("banners", allColumnsBanners,
                "id_publish = " + id_publish, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Banner banner = cursorToBanner(cursor);
                banners.add(banner);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return banners;
    }

    private Banner cursorToBanner(Cursor cursor) {
        // Index order follows allColumnsBanners.
        Banner banner = new Banner();
        banner.setDbId(cursor.getInt(0));
        banner.setWidth(cursor.getInt(1));
        banner.setHeight(cursor.getInt(2));
        banner.setLink(cursor.getString(3));
        banner.setType(cursor.getString(4));
        banner.setSrc(cursor.getString(5));
        banner.setMedia(cursor.getString(6));
        banner.setPlace(cursor.getString(7));
        banner.setHtml(cursor.getString(8));
        banner.setIdPage(cursor.getInt(9));
        banner.setIdPublish(cursor.getInt(10));
        banner.setIdIssue(cursor.getInt(11));
        return banner;
    }

    /**
     * Gathers an issue's sounds, videos and pictures, each tagged with its page number, through
     * three join queries. The pubid parameter is compared with pages.id_issue, so it takes an
     * issue's database id.
     */
    public Media getMedias(int pubid) {

        Media media = new Media();
        ArrayList<Sound> sounds = new ArrayList();
        // s.* expands in the sounds table's own column order, and cursorToSoundMedia expects that
        // order after the page number: id, x, y, width, height, href and id_page.
        String sql = "select p.number, s.* from pages p join sounds s ON ( p.id = s.id_page )  where p.id_issue = " + pubid;
        Cursor cursor = database.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Sound sound = cursorToSoundMedia(cursor);
                sounds.add(sound);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        media.setSounds(sounds);

        ArrayList<Video> videos = new ArrayList();
        sql = "select p.number, v.*  from pages p join videos v ON ( p.id = v.id_page )  where p.id_issue = " + pubid;
        cursor = database.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Video video = cursorToVideoMedia(cursor);
                videos.add(video);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        media.setVideos(videos);

        ArrayList<Pic> pics = new ArrayList();
        // Pictures reach pages through their galleries, so this query joins three tables and also
        // returns the gallery title for each picture.
        sql = "select g.title, p.number, pi.* from pages p join galleries g ON ( p.id = g.id_page )  join pics pi ON ( g.id = pi.id_gallery )  where p.id_issue = " + pubid;
        cursor = database.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Pic pic = cursorToPicMedia(cursor);
                pics.add(pic);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        media.setPics(pics);


        return media;
    }

    /**
     * Reports whether an issue has any videos, gallery pictures or sounds, checking them in that
     * order and stopping at the first nonzero count. count(*) always returns one row, so reading
     * column 0 after moveToFirst is valid.
     */
    public boolean haveMidias(int pubid) {
        String sql = "select count(*) from pages p join videos v ON ( p.id = v.id_page )  where p.id_issue = " + pubid;
        Cursor cursor = database.rawQuery(sql, null);
        try {

            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                return true;
            }

            sql = "select count(*) from pages p join galleries g ON ( p.id = g.id_page )  join pics pi ON ( g.id = pi.id_gallery )  where p.id_issue = " + pubid;
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                return true;
            }

            sql = "select count(*) from pages p join sounds s ON ( p.id = s.id_page )  where p.id_issue = " + pubid;
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                return true;
            }

        } finally {
            closeCursor(cursor);
        }

        return false;
    }

    /**
     * Index 0 is the gallery title and 1 the page number; the pics columns follow from index 2.
     */
    private Pic cursorToPicMedia(Cursor cursor) {
        Pic pic = new Pic();
        pic.setGalleryTitle(cursor.getString(0));
        pic.setNrPage(cursor.getInt(1));
        pic.setDbId(cursor.getInt(2));
        pic.setTitle(cursor.getString(3));
        pic.setHref(cursor.getString(4));
        pic.setIdGallery(cursor.getInt(5));
        return pic;
    }

    /**
     * Index 0 is the page number; the sound's own columns are shifted one place to the right
     * compared with cursorToSound.
     */
    private Sound cursorToSoundMedia(Cursor cursor) {
        Sound sound = new Sound();
        sound.setNrPage(cursor.getInt(0));
        sound.setDbId(cursor.getInt(1));
        sound.setX(cursor.getInt(2));
        sound.setY(cursor.getInt(3));
        sound.setWidth(cursor.getInt(4));
        sound.setHeight(cursor.getInt(5));
        sound.setHref(cursor.getString(6));
        sound.setIdPage(cursor.getInt(7));
        return sound;
    }

    /**
     * Same one-place shift for videos; the icon column is not read here.
     */
    private Video cursorToVideoMedia(Cursor cursor) {
        Video video = new Video();
        video.setNrPage(cursor.getInt(0));
        video.setDbId(cursor.getInt(1));
        video.setX(cursor.getInt(2));
        video.setY(cursor.getInt(3));
        video.setWidth(cursor.getInt(4));
        video.setHeight(cursor.getInt(5));
        video.setHref(cursor.getString(6));
        video.setIdPage(cursor.getInt(7));
        video.setLabel(cursor.getString(8));
        video.setOnline(cursor.getInt(9));
        return video;
    }

    // ################ CATEGORY ################//

    public Category createCategory(Category category) {
        // Stores both the remote category id (id_cat) and the three title variants, then rereads
        // the row.
        ContentValues values = new ContentValues();
        values.put("id_cat", category.getCategoryId());
        values.put("title", category.getTitle());
        values.put("image", category.getImage());
        values.put("thumb", category.getThumb());
        values.put("title_en", category.getTitleEn());
        values.put("title_es", category.getTitleEs());
        long insertId = database.insert("categories", null, values);
        Cursor cursor = database.query("categories", allColumnsCategory,
                " id = " + insertId, null, null, null, null);
        Category newCategory;
        try {
            cursor.moveToFirst();
            newCategory = cursorToCategory(cursor);
        } finally {
            closeCursor(cursor);
        }
        return newCategory;
    }

    public void deleteCategory(Category category) {
        // Removes one category by database id.
        long id = category.getDbId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("categories", " id = " + id, null);
    }

    public void deleteAllCategories() {
        // An empty where clause deletes every category row.
        database.delete("categories", "", null);
    }

    /**
     * Updates titles and images by database id but never writes id_cat. The fallback
     * createCategory inserts a full row.
     */
    public Category updateCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("title", category.getTitle());
        values.put("title", category.getTitle());
        values.put("image", category.getImage());
        values.put("thumb", category.getThumb());
        values.put("title_en", category.getTitleEn());
        values.put("title_es", category.getTitleEs());
        int rows = database.update("categories", values, "id = " + category.getDbId() + " ", null);
        if (rows < 1) {
            return createCategory(category);
        } else {
            Cursor cursor = database.query("categories", allColumnsCategory, "id = " + "'" + category.getDbId() + "'", null, null, null, null);
            try {
                cursor.moveToFirst();
                return cursorToCategory(cursor);
            } finally {
                closeCursor(cursor);
            }
        }
    }

    public ArrayList<Category> getAllCategory() {
        ArrayList<Category> categories = new ArrayList<Category>();
        // An empty selection string applies no filter, so every category is returned.
        Cursor cursor = database.query("categories", allColumnsCategory,
                "", null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = cursorToCategory(cursor);
                categories.add(category);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return categories;
    }

    /**
     * Builds a menu list: a header entry with id -2, at most div categories, then a "see more"
     * entry with id 0. With div 4 and ten stored categories the list has 6 entries.
     */
    public ArrayList<Category> getCategoryArray(int div) {
        ArrayList<Category> categories = new ArrayList<Category>();

        Category title = new Category();

        title.setTitle(context.getResources().getString(R.string.categories));
        title.setCategoryId(-2);

        categories.add(title);

        // div becomes the LIMIT clause as text.
        Cursor cursor = database.query("categories", allColumnsCategory,
                "", null, null, null, null, div + "");
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = cursorToCategory(cursor);
                categories.add(category);
                cursor.moveToNext();
            }

            title = new Category();

            title.setTitle(context.getResources().getString(R.string.seemore));
            title.setCategoryId(0);

            categories.add(title);

        } finally {
            closeCursor(cursor);
        }

        return categories;
    }

    /**
     * Categories that at least one publish uses, optionally only among publishes of one type.
     */
    public ArrayList<Category> getAllCategoryWithPublish(String type) {
        ArrayList<Category> categories = new ArrayList<Category>();
        Cursor cursor;
        if (type.isEmpty()) {
            cursor = database.query("categories", allColumnsCategory, " id_cat in ( select category from publishs )",
                    null, null, null, null);
        } else {
            cursor = database.query("categories", allColumnsCategory, " id_cat in ( select category from publishs where type = ? )",
                    new String[]{type}, null, null, null);
        }

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = cursorToCategory(cursor);
                categories.add(category);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return categories;
    }

    public ArrayList<Category> getAllCategoryWithPublish() {
        return getAllCategoryWithPublish("");
    }

    /**
     * Looks up by the remote id_cat, not the database id, and returns an empty Category object
     * when none matches.
     */
    public Category getCategory(int id_cat) {

        Category newCategory = new Category();

        Cursor cursor = database.query("categories", allColumnsCategory,
                "id_cat = " + id_cat, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                newCategory = cursorToCategory(cursor);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return newCategory;
    }

    private Category cursorToCategory(Cursor cursor) {

        Category category = new Category();

        category.setDbId(cursor.getInt(0));
        category.setCategoryId(cursor.getInt(1));

        // Picks the display title by device language: Spanish uses title_es (index 6), English
        // uses title_en (index 5), and any other language the base title (index 2). Both
        // translated titles are still stored on the object below.
        if (context.getResources().getConfiguration().locale.getLanguage()
                .equals("es")) {
            category.setTitle(cursor.getString(6));
        } else if (context.getResources().getConfiguration().locale
                .getLanguage().equals("en")) {
            category.setTitle(cursor.getString(5));
        } else {
            category.setTitle(cursor.getString(2));
        }

        category.setImage(cursor.getString(3));
        category.setThumb(cursor.getString(4));
        category.setTitleEn(cursor.getString(5));
        category.setTitleEs(cursor.getString(6));
        return category;
    }

    // ################ CREATE PAGE TEXT ITEM ################//

    public void createTextItens(ArrayList<TextItem> textItems, long page) {
        // One ContentValues is reused for every item; each pass writes the same ten keys, so no
        // value from a previous item remains. There is no transaction here, so unless the caller
        // opened one, each insert commits on its own.
        ContentValues values = new ContentValues();
        for (TextItem r : textItems) {
            values.put("x", r.getX());
            values.put("y", r.getY());
            values.put("width", r.getWidth());
            values.put("height", r.getHeight());
            values.put("px", r.getPx());
            values.put("py", r.getPy());
            values.put("pagew", r.getPagew());
            values.put("pageh", r.getPageh());
            values.put("id_page", page);
            values.put("text", r.getText());
            database.insert("textitens", null, values);
        }
    }

    /**
     * Uses DatabaseUtils.InsertHelper: column indexes are looked up once, then each item is bound
     * and executed as a prepared insert.
     */
    public void createTextItensH(ArrayList<TextItem> textItems, long page) {

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
                database, "textitens");

        final int x = ih.getColumnIndex("x");
        final int y = ih.getColumnIndex("y");
        final int width = ih.getColumnIndex("width");
        final int height = ih.getColumnIndex("height");
        final int px = ih.getColumnIndex("px");
        final int py = ih.getColumnIndex("py");
        final int pagew = ih.getColumnIndex("pagew");
        final int pageh = ih.getColumnIndex("pageh");
        final int id_page = ih.getColumnIndex("id_page");
        final int text = ih.getColumnIndex("text");

        Log.i("DOWNLOAD", "Inserindo : " + textItems.size() + " texts XML");

        // An exception stops the remaining items. It is logged, and the rows inserted before it
        // stay.
        try {
            for (TextItem r : textItems) {
                ih.prepareForInsert();
                ih.bind(x, r.getX());
                ih.bind(y, r.getY());
                ih.bind(width, r.getWidth());
                ih.bind(height, r.getHeight());
                ih.bind(px, r.getPx());
                ih.bind(py, r.getPy());
                ih.bind(pagew, r.getPagew());
                ih.bind(pageh, r.getPageh());
                ih.bind(id_page, page);
                ih.bind(text, r.getText());
                ih.execute();
            }
        } catch (Exception e) {
            Log.e("DOWNLOAD", "Erro ao criar texto : " + e.getStackTrace().toString());
        } finally {
            if (ih != null) {
                // The helper is closed in every case to release its prepared statement.
                ih.close();
            }
        }
    }

    /**
     * Inserts all items inside one transaction, each in its own try, so a failing item is logged
     * and skipped while the rest continue.
     */
    public void createTextItensS(ArrayList<TextItem> textItems, long page) {

        Log.i("DOWNLOAD", "Inserindo : " + textItems.size() + " texts XML");
        database.beginTransaction();
        try {
            for (TextItem r : textItems) {
                try {
                    // The numeric fields are concatenated into the statement and only the text is
                    // bound as a parameter, with single quotes replaced by double quotes first.
                    database.execSQL("Insert into textitens ( x, y, width, height, px, py, pagew, pageh, id_page, text ) values ("
                            + r.getX()
                            + ", "
                            + r.getY()
                            + ", "
                            + r.getWidth()
                            + ", "
                            + r.getHeight()
                            + ", "
                            + r.getPx()
                            + ", "
                            + r.getPy()
                            + ", "
                            + r.getPagew()
                            + ", "
                            + r.getPageh()
                            + ", "
                            + page
                            + ", ? )",
                            new Object[]{r.getText().replace('\'', '"')});
                } catch (Exception e) {
                    Log.e("DOWNLOAD", "Erro ao criar texto : " + r.getText());
                    e.printStackTrace();
                }
            }
        } finally {
            // The transaction is marked successful in the finally block, so every insert that
            // succeeded is committed even if an exception left the loop.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    // ################ GET PAGE TEXT ITEM ################//

    public void deleteAllItemText(int id_page) {
        // Removes every text item of one page.
        database.delete("textitens", " id_page = " + id_page,
                null);
    }

    public ArrayList<TextItem> getAllItemText(int id_page) {
        ArrayList<TextItem> textItems = new ArrayList<TextItem>();
        // Text items of one page in table order.
        Cursor cursor = database.query("textitens", allColumnsItemText,
                "id_page = " + id_page, null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TextItem textItem = cursorToTextItem(cursor);
                textItems.add(textItem);
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return textItems;
    }

    private TextItem cursorToTextItem(Cursor cursor) {
        // Index order follows allColumnsItemText.
        TextItem textItem = new TextItem();
        textItem.setDbId(cursor.getInt(0));
        textItem.setX(cursor.getInt(1));
        textItem.setY(cursor.getInt(2));
        textItem.setWidth(cursor.getInt(3));
        textItem.setHeight(cursor.getInt(4));
        textItem.setPx(cursor.getInt(5));
        textItem.setPy(cursor.getInt(6));
        textItem.setPagew(cursor.getInt(7));
        textItem.setPageh(cursor.getInt(8));
        textItem.setIdPage(cursor.getInt(9));
        textItem.setText(cursor.getString(10));
        return textItem;
    }

    // ################ PROCURA UMA STRING EM UMA EDIÇÃO ################//

    public ArrayList<TextItemSearch> searchWordInIssue(String query, int idIssue) {

        // Finds text items of one issue containing every word of the query, joining each item with
        // its page, issue and publish. Unlike the issue searches, the words are not
        // accent-stripped and are matched against ti.text directly.
        ArrayList<TextItemSearch> resultados = new ArrayList<TextItemSearch>();

        String sql = "select ti.*, pg.pageid, pg.number, pg.textContent, p.cd, i.ed from publishs p, issues i, pages pg, textitens ti where p.id = i.id_publish and i.id = pg.id_issue and pg.id = ti.id_page and i.id = "
                + idIssue + " and (";

        // For "brasil economia" the where gets two clauses with arguments "%brasil%" and
        // "%economia%", so both words must occur in the same text item.
        String[] separated = query.split(" ");
        String where = "1 = 1 ";
        ArrayList<String> args = new ArrayList<String>();
        for (String r : separated) {
            where += " and ( ti.text like ? ) ";
            args.add("%" + r + "%");
        }

        sql += where + " ) ";

        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TextItemSearch textItem = cursorToTextItemSearch(cursor);

                // Skips a hit whose page was already reported with the same page text, keeping the
                // first item found on each page.
                if (!alreadyContains(textItem, resultados)) {
                    resultados.add(textItem);

                }
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }
        return resultados;
    }

    /**
     * Two hits count as the same result when they share a pageid and their pages' textContent is
     * equal. Items on one page share that page's text, so three matching items on page 12 produce
     * a single result.
     */
    private boolean alreadyContains(TextItemSearch textItem, ArrayList<TextItemSearch> resultados) {
        boolean jaExiste = false;

        for (TextItemSearch texto : resultados
                ) {
            if (texto.getPageid() == textItem.getPageid()) {
                if (textItem.getTextContent().equals(texto.getTextContent())) {
                    jaExiste = true;
                    break;
                }
            }
        }

        return jaExiste;
    }

    private TextItemSearch cursorToTextItemSearch(Cursor cursor) {
        // ti.* supplies indexes 0 to 10 in the textitens column order; 11 to 15 are the page id,
        // page number, page text, publish cd and issue ed from the join.
        TextItemSearch textItem = new TextItemSearch();
        textItem.setDbId(cursor.getInt(0));
        textItem.setX(cursor.getInt(1));
        textItem.setY(cursor.getInt(2));
        textItem.setWidth(cursor.getInt(3));
        textItem.setHeight(cursor.getInt(4));
        textItem.setPx(cursor.getInt(5));
        textItem.setPy(cursor.getInt(6));
        textItem.setPagew(cursor.getInt(7));
        textItem.setPageh(cursor.getInt(8));
        textItem.setIdPage(cursor.getInt(9));
        textItem.setText(cursor.getString(10));
        textItem.setPageid(cursor.getInt(11));
        textItem.setNumber(cursor.getInt(12));
        textItem.setTextContent(cursor.getString(13));
        textItem.setCd(cursor.getString(14));
        textItem.setEd(cursor.getString(15));

        return textItem;
    }

    /**
     * Sets buy = 2 on every issue whose ed is in the permission list, in batched IN statements
     * inside one transaction. The list is read from its end backwards, so with 25 permissions the
     * statements cover the last 11, the next 11 and the first 3.
     */
    public void updatePermission(ArrayList<Permission> permissions){

        if(permissions != null && !permissions.isEmpty()){
            beginTran();
            try {

                int count = permissions.size();
                StringBuilder strSQL = new StringBuilder();
                ArrayList<String> args = new ArrayList<String>();
                while(count > 0){
                    // The leading '-1' entry lets every real ed be appended as ",?" without
                    // special-casing the first one.
                    strSQL.append("update issues set buy = 2 where issues.ed in('-1'");
                    int fluxo = 0;
                    for(int i = count; i > 0; i--){
                        Permission p = permissions.get(i - 1);
                        strSQL.append(",?");
                        args.add(p.getEd());
                        count--;
                        fluxo++;
                        // fluxo is checked after it has been increased, so a batch breaks after
                        // its eleventh entry.
                        if(fluxo > 10){
                            break;
                        }
                    }
                    strSQL.append(")");
                    // Each statement binds exactly the eds collected for its batch; the builder
                    // and the argument list are cleared before the next batch.
                    database.execSQL(strSQL.toString(), args.toArray());
                    strSQL.setLength(0);
                    args.clear();
                }

            }finally {
                endTrans();
            }
        }
    }

    public void updatePermissionLogout(){

        // Reverses the grant made by updatePermission: only buy values of 2 return to 0, so other
        // buy values are left as they were.
        String strSQL = "update issues set buy = 0 where buy = 2 ";

        if(!strSQL.isEmpty()) {
            database.execSQL(strSQL);
        }
    }

    /**
     * Replaces an issue's pages and indexes in one transaction. Returns null, changing nothing,
     * when the publish, the issue or the detail pages are missing; a failed insert changes nothing
     * either.
     */
    public Issue insertIssueDetail(String cdPublish, String edIssue, Issue detail) {
        // Runs inside one transaction, so the publish and issue lookups see the same state as the
        // page and index rewrites that follow them.
        Issue issue = detail;
        beginTran();
        try {
            Publish p = getPublishByCd(cdPublish);
            if (p == null) {
                issue = null;
            } else {
                Issue i = getIssueByEd(p.getDbId(), edIssue);
                if (i == null) {
                    issue = null;
                } else {
                    // Existing pages and index entries are removed first, so the detail replaces
                    // the issue's pages instead of adding to them.
                    deleteAllPages(i.getDbId());
                    deleteAllIndexs(i.getDbId());
                    if (detail != null && detail.getPages() != null) {
                        for (Page pg : detail.getPages()) {
                            pg.setIdIssue(i.getDbId());
                            // Every page is stored as not yet downloaded, whatever the detail
                            // object says.
                            pg.setDownload(0);
                            createPage(pg);
                        }
                        for (Index index : detail.getIndexes()) {
                            index.setIdIssue(i.getDbId());
                            for (Page pg : detail.getPages()) {
                                // Each index entry takes its page number from the page with the
                                // same pageId; if several match, the last wins, and with no match
                                // the entry keeps its own number.
                                if (pg.getPageId() == index.getPageId()) {
                                    index.setNumberPage(pg.getPageNumber());
                                }
                            }
                            createIndex(index);
                        }
                        database.setTransactionSuccessful();
                    } else {
                        issue = null;
                    }
                }
            }
        } finally {
            database.endTransaction();
        }
        return issue;
    }

    /**
     * Syncs one publish's issue list: updates or inserts each issue, commits, then deletes local
     * issues whose ed is missing from the incoming list, in a second transaction.
     */
    public void updateIssueFromXMLissues(int pubid, ArrayList<Issue> is) {
        beginTran();
        try {
            Log.d("maven", "Atalizando edicoes " + is.size());
            for (Issue i : is) {
                // Every incoming issue is tied to this publish before it is matched by publish id
                // and ed.
                i.setIdPublish(pubid);
                try {
                    updateIssueFromXML(i);
                } catch (Exception e) {
                    // A failing issue is logged and the loop goes on, so one bad entry does not
                    // stop the others.
                    Log.e("maven", "Erro ao atualizar issue " + i.getEd() + " : " + e.getMessage(),e);
                }
            }
            if (!is.isEmpty()) {
                // The first transaction is committed before the existing issues are read, so the
                // reread sees the issues just written.
                endTrans();
                ArrayList<Issue> allIssues;
                // With an empty filtro_ano_inicial resource every issue of the publish is a
                // deletion candidate; otherwise only those inside the app year/month window are.
                if (context.getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                    allIssues = getAllIssue(pubid);
                } else {
                    allIssues = getAllIssueByDate(pubid);
                }
                this.beginTran();
                for (Issue p : allIssues) {
                    boolean found = false;
                    for (Issue i : is) {
                        // Matching is by ed alone; any local issue whose ed does not appear in the
                        // incoming list is deleted.
                        if (i.getEd().equals(p.getEd())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.d("maven debug", "DELETE ISSUE " + p.getTitulo() + " = " + p.getEd());
                        deleteIssue(p);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d("TESTE", "FINALLY");
            // Ends whichever transaction is still open: the second one when the list was not
            // empty, the first when it was.
            endTrans();
        }

    }

}
