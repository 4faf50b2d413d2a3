/*
 * Downloads one issue's page files for offline reading as a background task. doInBackground takes
 * the issue from the DownloaderController and, if the database holds no pages for it, fetches and
 * stores the page-list XML. It then downloads every pending thumb and then every pending large
 * image: the first pending page of each pass runs on the task's own thread and the rest go to a
 * static thread pool. One more pool job fetches each page's text and text-item XML, while the task
 * polls the shared Page objects until every large image is stored or has failed. Progress lives in
 * the Repository and is mirrored in a notification whose builder the pool threads share.
 */
package com.maven.mavenflip.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.SplashActivity;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.TextItem;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.parser.PagesXmlParser;
import com.maven.mavenflip.parser.TextItemXmlParser;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImagePagesDownloader extends AsyncTask<Void, Void, ArrayList<Page>> {
    /**
     * Publication code, set in doInBackground from publish.getCd(); used as the first folder under
     * the app's files directory and in the page-list URL and XML file name.
     */
    String cd;
    /**
     * Issue edition, set in doInBackground from issue.getEd(); the second folder level under cd.
     */
    String ed;
    /**
     * filesDir/cd/ed/ with a trailing slash, so DownloadPageFile appends the page id and size
     * straight to it; set before any page file is fetched.
     */
    private String path;
    /**
     * Read once from a boolean resource; when true, and foto_size is not "normal", large images
     * come from the page's SVG address.
     */
    private boolean svgMode;
    /**
     * Read once from a boolean resource; consulted only when svgMode is false, to take the large
     * image from the page's PDF address.
     */
    private boolean pdfMode;
    Context context;
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    Resources res;
    /**
     * Set to the issue's database id, so each issue keeps one notification that later notify calls
     * replace.
     */
    public int id_notification;
    private MavenFlipApp App;
    private DownloaderController mDownloaderController;
    Repository datasource;
    Publish publish;
    /**
     * Null until doInBackground reads it from the controller; onCancelled, onPostExecute and the
     * inner tasks pass this same value to finishDownload.
     */
    private Issue issue;
    /**
     * Pages whose large image failed to download in this run, so the wait in doInBackground ends.
     */
    private final CopyOnWriteArrayList<Page> failedPages = new CopyOnWriteArrayList<Page>();

    static {
        // Runs once when the class loads and sets the JVM-wide property that lets
        // HttpURLConnection reuse connections between the many page requests.
        System.setProperty("http.keepAlive", "true");
    }

    /**
     * Because sWorkQueue is unbounded, the executor adds threads beyond this core count only when
     * the queue refuses a job, which it never does, so at most five jobs run at once.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;

    /**
     * Number of alive seconds for an idle thread.
     */
    private static final int KEEP_ALIVE = 1;

    /**
     * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on, counting across the whole
     * process.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Static, so queued jobs from every downloader instance share one FIFO queue; jobs start in
     * the order they were queued.
     */
    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>();

    /**
     * An {@link ThreadPoolExecutor} that can be used to execute tasks in parallel.
     */
    private static final ThreadPoolExecutor mThreadPool =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

    /**
     * The context must be the MavenFlipApp application object, because it is cast to that class
     * twice here; any other context throws ClassCastException.
     */
    public ImagePagesDownloader(Context con, DownloaderController downloaderController) {
        this.context = con;
        this.res = context.getResources();
        this.App = (MavenFlipApp) con;
        this.svgMode = context.getResources().getBoolean(R.bool.svgMode);
        this.pdfMode = context.getResources().getBoolean(R.bool.pdfMode);
        // The write datasource is used by this task and by every pool job it queues.
        this.datasource = ((MavenFlipApp) con).getDatasourceWrite();
        this.mNotifyManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mBuilder = new NotificationCompat.Builder(this.context);
        this.mDownloaderController = downloaderController;
    }

    /**
     * A null issue from the controller skips all work and returns null, so onPostExecute calls
     * finishDownload with null.
     */
    @Override
    protected ArrayList<Page> doInBackground(Void... params) {
        Log.i(this.mDownloaderController.TagDownload, "mavenflip INICIANDO DOWNLOAD: ");
        // Stored in the field so the callbacks and pool jobs can reach the same Issue.
        issue = this.mDownloaderController.getIssueToDownload();
        if (issue != null) {
            long startTime = System.currentTimeMillis();
            ed = issue.getEd();
            publish = datasource.getPublish(issue.getIdPublish());
            cd = publish.getCd();
            // Creates the issue folder up front so every page file can be written directly into
            // it.
            path = context.getFilesDir() + "/" + cd + "/" + ed + "/";
            File pasta = new File(path);
            if (!pasta.exists()) {
                pasta.mkdirs();
            }
            // An empty list means the page list for this issue has never been stored.
            ArrayList<Page> pages = this.datasource.getAllPage(issue.getDbId(), true);
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            startTime = System.currentTimeMillis();
            Log.i(this.mDownloaderController.TagDownload, "mavenflip - DebugDownload - Calculando em : " + elapsedTime);
            // Fetching the list only when nothing is stored lets a resumed download reuse the
            // pages and their download flags already in the database.
            if (pages.isEmpty() && !this.isCancelled()) {
                // not downloaded cd and ed
                try {
                    // downloadAllpages stores the parsed pages through insertIssueDetail, so
                    // reading them back gives Page objects with database ids and flags.
                    downloadAllpages(cd, ed);
                    pages = this.datasource.getAllPage(issue.getDbId(), true);
                } catch (Exception e) {
                    try {
                        // On any failure the issue goes back to status 0 and its data is deleted;
                        // pages stays empty, so the check below runs too.
                        issue.setDownloadStatus(0);
                        datasource.updateIssueDownload(issue);
                        App.deleteIssue(issue.getDbId());
                    } catch (Exception e2) {
                        android.util.Log.e("maven", "maven - Erro ao cancelar download errado:" + e2.getMessage(), e2);
                        e2.printStackTrace(System.out);
                    }

                }
            }
            stopTime = System.currentTimeMillis();
            elapsedTime = stopTime - startTime;
            startTime = System.currentTimeMillis();
            // Zero pages after the fetch, for example an empty XML, also resets and deletes the
            // issue; the notification is still posted below, but no file is downloaded since the
            // later block needs pages.
            if (pages.size() <= 0) {
                //Error down
                android.util.Log.e("maven d", "maven - Erro ao baixar paginas ");

                try {
                    issue.setDownloadStatus(0);
                    datasource.updateIssueDownload(issue);
                    App.deleteIssue(issue.getDbId());

                } catch (Exception e) {
                    android.util.Log.e("maven", "maven - Erro ao cancelar download errado:" + e.getMessage(), e);
                    e.printStackTrace(System.out);
                }

            }
            // The title combines app name, issue number and title; the text shows the page count,
            // which is 0 when the list failed.
            mBuilder.setContentTitle(res.getText(R.string.app_name) + " - " + issue.getNumero() + " - " + issue.getTitulo())
                    .setContentText(res.getText(R.string.download_in_progress) + " - " + pages.size() + " " + res.getText(R.string.paginas))
                    .setSmallIcon(android.R.drawable.stat_sys_download);

            this.id_notification = issue.getDbId();
            //Intent para abrir o retorno da notificacao
            try {
                Intent notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping the notification opens SplashActivity in a new task.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                mBuilder.setContentIntent(contentIntent);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            mNotifyManager.notify(id_notification, mBuilder.build());

            Log.i(this.mDownloaderController.TagDownload, "maven - DebugDownload - Iniciando em : " + elapsedTime);
            if (!pages.isEmpty()) {
                // Each page is worth totalPageProgress (10) units, so a 24-page issue gives a bar
                // maximum of 240.
                mTotalMaxProgress = pages.size() * totalPageProgress;
                issue.setDownloadMax(mTotalMaxProgress);
                // Status 20 is written before the first file, so an interrupted run leaves the
                // issue marked as in progress.
                issue.setDownloadStatus(20);
                // getDownloadActual keeps the count reached in an earlier run, so a resumed
                // download starts the bar where it stopped.
                mBuilder.setProgress(mTotalMaxProgress, issue.getDownloadActual(), false);
                mNotifyManager.notify(id_notification, mBuilder.build());
                datasource.updateIssueDownload(issue);

                //Baixar thumbs primeiro
                download(pages, "THUMB");
                stopTime = System.currentTimeMillis();
                elapsedTime = stopTime - startTime;
                startTime = System.currentTimeMillis();
                Log.i(this.mDownloaderController.TagDownload, "maven - DebugDownload - Baixou thumbs em : " + elapsedTime);
                // download returns after queuing its jobs, so the large-image jobs go into the
                // FIFO queue behind the thumb jobs and no large image starts before every thumb
                // job has.
                download(pages, "BIG");
                stopTime = System.currentTimeMillis();
                elapsedTime = stopTime - startTime;
                startTime = System.currentTimeMillis();
                Log.i(this.mDownloaderController.TagDownload, "maven - DebugDownload - Baixou maiores em : " + elapsedTime);

                // The text job walks its own list copy; the Page objects inside are the same ones
                // the page jobs update.
                final ArrayList<Page> pagesfinal = new ArrayList<Page>();
                pagesfinal.addAll(pages);
                // Queued after every large-image job, so the text of the first page is fetched
                // only once a pool thread frees up.
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!ImagePagesDownloader.this.isCancelled()) {
                            downloadText(pagesfinal);
                            Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Baixou textos em outra thread");
                        }
                    }
                });

                // Aguarda ate todas as paginas grandes estarem baixadas
                Boolean doneDownloding = false;
                // Polls every 5 seconds until every page has download flag 2 or is in failedPages.
                // The flag is set on the Page objects by DownloadPageFile, which shares these same
                // instances. Once cancelled, the next pass stops the wait without checking pages.
                while (!doneDownloding) {
                    try {
                        // Interruptions are ignored, so the wait always lasts the full five
                        // seconds before the next check.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                    doneDownloding = true;
                    if (!this.isCancelled()) {
                        for (Page pageLoop : pages) {
                            if (pageLoop.getDownload() != 2 && !failedPages.contains(pageLoop)) {
                                doneDownloding = false;
                            }
                        }
                    }
                }
                // A large image that failed leaves the issue downloading (status 20), so it is
                // resumed on the next start or from the reader's retry.
                if (!failedPages.isEmpty() && !this.isCancelled()) {
                    doneDownloding = false;
                }

                // doneDownloding stays true when the task was cancelled or every large image is
                // in, and the branch taken depends on whether the task was cancelled.
                if (doneDownloding) {
                    if (!this.isCancelled()) {
                        // Status 30 and the download date are stored only here, when no large
                        // image failed and the task was not cancelled.
                        issue.setDownloadStatus(30);
                        issue.setDataDownload(System.currentTimeMillis());

                        Log.d("DOWNLOAD_DATA", issue.getDataDownload() + "");

                        datasource.updateIssueDownload(issue);

                        // Swaps the progress bar for the completion text and the app's own
                        // notification icon.
                        mBuilder.setContentText(res.getText(R.string.download_complete))
                                // Removes the progress bar
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_notification);
                        mNotifyManager.notify(id_notification, mBuilder.build());

                        // Re-reads the stored issue to log the dates that were written.
                        Issue temp = datasource.getIssueByEd(issue.getIdPublish(), issue.getEd());
                        Log.d("DOWNLOAD_DATA", "Data: "+temp.getData()+"DataUpdate: " + temp.getDataUpdate()+ "D: " + temp.getDataDownload());
                    } else {
                        //Cancelar download
                        // The page jobs still running would store their page and file again after
                        // the removal, so it waits for them.
                        while (mThreadPool.getActiveCount() > 0) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                        // Runs after the pool is idle, so no page job can store a page after the
                        // issue has been deleted.
                        issue.setDownloadStatus(0);
                        datasource.updateIssueDownload(issue);
                        App.deleteIssue(issue.getDbId());
                    }
                }
            }
        }
        // The result is ignored by onPostExecute; the outcome is carried by the issue status in
        // the database.
        return null;
    }

    /**
     * Runs on the main thread after doInBackground returns, in place of onPostExecute, once the
     * task has been cancelled; the data removal happened in the background part.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        mBuilder.setContentText(res.getText(R.string.download_canceled))
                // Removes the progress bar
                .setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
        // Reuses the builder, so the title stays and only the text, bar and icon change.
        mNotifyManager.notify(id_notification, mBuilder.build());
        this.mDownloaderController.finishDownload(issue);
    }

    /**
     * Runs only for a task that was not cancelled, so exactly one of the two callbacks calls
     * finishDownload.
     */
    @Override
    protected void onPostExecute(ArrayList<Page> result) {
        this.mDownloaderController.finishDownload(issue);
    }

    /**
     * Set in doInBackground before any page job is queued, and read by pool threads for the bar
     * maximum.
     */
    private int mTotalMaxProgress;
    /**
     * The three weights below add up to this per-page total: 2 for the thumb, 1 for the text and 7
     * for the large image.
     */
    private int totalPageProgress = 10;
    private int totalThumbProgress = 2;
    private int totalTextProgress = 1;
    private int totalBigProgress = 7;

    //Baixar paginas
    private void download(ArrayList<Page> pages, String Size) {
        // Callers pass the literal "BIG" or "THUMB"; anything else runs the thumb pass.
        Log.i(mDownloaderController.TagDownload, "mavenflip Inicio download " + Size + ":");
        Boolean big = (Size == "BIG") ? true : false;

        int p = 0;
        for (final Page page : pages) {
            if (!this.isCancelled()) {
                // Pages whose flag for this size is already 2 are skipped, so a resumed run
                // fetches only what is missing; for example, with page 1's thumb stored, page 2
                // runs here and page 3 is queued.
                if ((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big)) {
                    Log.d(mDownloaderController.TagDownload, "mavenflip Page: " + page.getPageNumber()); //nr da pagina
                    p++;
                    // The first pending page runs on the calling thread, and every later one is
                    // queued; cancellation is checked again when the queued job starts.
                    if (p == 1) {
                        if (!this.isCancelled())
                            DownloadPageFile(page, Size);
                    } else {
                        mThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!ImagePagesDownloader.this.isCancelled())
                                    DownloadPageFile(page, Size);
                            }
                        });
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Runs on one pool thread and handles pages in list order, stopping at the first page that
     * finds the task cancelled.
     */
    private void downloadText(ArrayList<Page> pages) {
        for (Page page : pages) {
            if (!this.isCancelled()) {
                DownloadText(page);
            } else {
                break;
            }
        }
    }

    /**
     * Returns the parsed issue details, or null when insertIssueDetail returns null; any failure
     * to fetch, parse or store is logged and rethrown, and doInBackground then resets the issue.
     */
    private Issue downloadAllpages(String cd, String ed) throws Exception {
        Issue issueDetail = null;
        InputStream is = null;
        try {
            try {
                // The query always carries cd and ed; the test and username parameters are added
                // only when their string resources equal "true", compared case-sensitively.
                String urlWS = context.getResources().getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed;

                String testMode = context.getResources().getString(R.string.enable_test_mode);
                if ("true".equals(testMode)) {
                    urlWS += "&test=yes";
                }

                String send_username_to_service = context.getResources().getString(R.string.send_username_to_service);
                if ("true".equals(send_username_to_service)) {
                    // The user name comes from the read-only config under "USER" and is
                    // URL-encoded as UTF-8; a missing or empty name adds nothing.
                    String username = App.getDatasourcereadonly().getConfig("USER");
                    if (username != null && !username.isEmpty()) {
                        urlWS += "&username=" + URLEncoder.encode(username, "UTF-8");
                    }
                }

                // Written at the root of the files directory, so openFileInput below can open it
                // by the same bare name.
                String localFile = context.getFilesDir() + "/pages-" + cd + "-" + ed + ".xml";
                Log.i(mDownloaderController.TagDownload, "mavenflip Buscando XML de paginas URL: " + urlWS + " page: " + localFile);
                // downloadFile retorna true quando houve erro
                if (downloadFile(urlWS, localFile)) {
                    throw new Exception("Download do XML nao concluiu com sucesso");
                }
            } catch (Exception e) {
                Log.d("mavenflip", "Erro ao baixar xml no ImagePagesDownloader: " + e.getMessage());
                e.printStackTrace(System.out);
                // Rethrowing sends the error through the outer catch, which logs it again and
                // passes it on to doInBackground.
                throw e;
            }
            is = context.openFileInput("pages-" + cd + "-" + ed + ".xml");
            // Parsing reads the file just saved; a parse error is caught by the outer catch and
            // rethrown.
            PagesXmlParser parser = new PagesXmlParser();
            issueDetail = parser.parseXml(is);
        } catch (Exception e) {
            Log.d("mavenflip", "Erro no parse do xml " + e.getMessage());
            e.printStackTrace(System.out);
            throw e;
        } finally {
            // The stream is closed whether parsing worked or not, and a close error is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }

        try {
            // Storing happens only after the XML was parsed, so a bad file leaves the database
            // untouched.
            Issue r = datasource.insertIssueDetail(cd, ed, issueDetail);
            return (r == null ? null : issueDetail);
        } catch (Exception e) {
            Log.e("DOWNLOAD", "No download do XML");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * For a page whose large image is stored, starts one background task per extra file: sounds to
     * s/, gallery pictures to p/ and offline videos to v/, each named by database id, plus icons
     * named by the URL's hashCode. It returns without waiting, so the page is marked downloaded
     * before these files arrive, and none of them count in progress or failedPages.
     */
    private void downloadOthersMedias(Page page) {

        for (Sound s : page.getSounds()) {
            if (!this.isCancelled()) {
                File PastaSound = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/s/");
                PastaSound.mkdirs();
                // Unlike the icons, the sound file has no exists check and is fetched on every
                // pass.
                new DownloadAFileOLD(s.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/s/" + s.getDbId()).execute();

                // An empty icon is skipped; since the file name is the hashCode of the icon URL,
                // two sounds with the same icon share one file and the second finds it already
                // present.
                if (!s.getIcon().isEmpty()) {
                    File image = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icons/" + s.getIcon().hashCode());
                    if (!image.exists()) {
                        File Pasta1 = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icons/");
                        if (!Pasta1.exists()) {
                            Pasta1.mkdirs();
                        }
                        new DownloadAFileOLD(s.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/icons/" + s.getIcon().hashCode()).execute();
                    }
                }
            } else {
                break;
            }
        }

        for (Gallery g : page.getGalleries()) {
            if (!this.isCancelled()) {
                // Pictures are read from the database by gallery id rather than from the Page
                // object.
                ArrayList<Pic> Pics = this.datasource.getAllPic(g.getDbId());
                for (Pic p : Pics) {
                    File foto = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/p/");
                    if (!foto.exists()) {
                        foto.mkdirs();
                    }
                    new DownloadAFileOLD(p.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/p/" + p.getDbId()).execute();
                }

                if (!g.getIcon().isEmpty()) {
                    File image = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icong/" + g.getIcon().hashCode());
                    if (!image.exists()) {
                        File Pasta1 = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icong/");
                        if (!Pasta1.exists()) {
                            Pasta1.mkdirs();
                        }
                        new DownloadAFileOLD(g.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/icong/" + g.getIcon().hashCode()).execute();
                    }
                }
            } else {
                break;
            }
        }

        for (Video v : page.getVideos()) {
            if (!this.isCancelled()) {
                // Only videos with online 0 are stored; others get just their icon.
                if (v.getOnline() == 0) {
                    File PastaVideo = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/v/");
                    PastaVideo.mkdirs();
                    new DownloadAFileOLD(v.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/v/" + v.getDbId()).execute();
                }

                if (!v.getIcon().isEmpty()) {
                    File image = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/" + v.getIcon().hashCode());
                    if (!image.exists()) {
                        File Pasta1 = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/");
                        if (!Pasta1.exists()) {
                            Pasta1.mkdirs();
                        }
                        new DownloadAFileOLD(v.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/" + v.getIcon().hashCode()).execute();
                    }
                }
            } else {
                break;
            }
        }

        // Links have no file of their own, only an optional icon.
        for (Link l : page.getLinks()) {
            if (!this.isCancelled()) {
                if (!l.getIcon().isEmpty()) {
                    File image = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/" + l.getIcon().hashCode());
                    if (!image.exists()) {
                        File Pasta1 = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/");
                        if (!Pasta1.exists()) {
                            Pasta1.mkdirs();
                        }
                        new DownloadAFileOLD(l.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/" + l.getIcon().hashCode()).execute();
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Copies the URL's body to the file, trying up to three times and stopping once an attempt
     * finishes or the task is cancelled; the file is opened in append mode.
     */
    private void downloadFile2(String from, String to) {
        Boolean erro = true;
        for (int r = 0; (erro && r < 3 && !this.isCancelled()); r++) //tenta baixar o arquivo 3 vezes se inpossibilitado
        {
            try {
                URL url = new URL(from);
                URLConnection conection = url.openConnection();
                conection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conection.connect();

                // download the file
                InputStream input = new BufferedInputStream(conection.getInputStream());

                OutputStream output = new BufferedOutputStream(new FileOutputStream(to, true));

                byte data[] = new byte[65536];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                erro = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns true on failure: up to ten attempts with a two-second pause before each retry, so a
     * URL that always answers 404 takes ten requests and about 18 seconds of pauses before
     * returning true. A task already cancelled returns true without any request.
     */
    private boolean downloadFile(String from, String to) {
        Boolean erro = true;
        for (int r = 0; (erro && r < 10 && !this.isCancelled()); r++) //tenta baixar o arquivo 10 vezes se inpossibilitado
        {
            if (r > 0) {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
            InputStream is = null;
            OutputStream output = null;
            HttpURLConnection c = null;
            try {
                File fileDest = new File(to);

                URL url = new URL(from);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("Connection", "Keep-Alive");
                // Asking for the identity encoding keeps the server from compressing the body, so
                // the bytes saved are the file itself.
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setUseCaches(false);
                c.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                c.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));

                // Any code other than 200 leaves erro true and causes another attempt; folders are
                // created only after a 200 response.
                if (c.getResponseCode() == 200) {
                    if (!fileDest.getParentFile().exists()) {
                        fileDest.getParentFile().mkdirs();
                    }

                    is = new BufferedInputStream(c.getInputStream());

                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;

                    // Opened without append, so each attempt overwrites whatever an earlier failed
                    // attempt left.
                    output = new BufferedOutputStream(new FileOutputStream(fileDest, false));
                    while ((count = is.read(data)) != -1) {

                        total += count;
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    is.close();
                    erro = false;
                }

            } catch (Exception e) {
                e.printStackTrace(System.out);
                Log.e("DOWNLOAD", "mavenflip TRY " + r + " ERRO AO TENTAR BAIXAR: " + from + " - " + e.getMessage());
            } finally {
                // Each close is wrapped so a stream that is already closed or was never opened
                // does not break out of the retry loop.
                if (c != null) {
                    c.disconnect();
                }
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

        }
        return (erro);
    }

    /**
     * Downloads one page's thumb or large file to path + pageId + size, then marks the page,
     * updates the issue's progress total and refreshes the notification. Errors are only logged,
     * and the page stays not downloaded; a large image then goes to failedPages.
     */
    private void DownloadPageFile(Page page, String size) {

        long startTime = System.currentTimeMillis();

        Boolean big;
        try {
            big = (size == "BIG") ? true : false;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        // Pages already stored for this size return at once and are never added to failedPages.
        if ((page.getDownload() == 2 && big) || (page.getDownloadThumb() == 2 && !big)) {
            return;
        }
        try {
            String url;
            // Zip pages use the image URL for both sizes; other thumbs use the thumb URL. For
            // large images foto_size "normal" wins over svgMode and pdfMode, then SVG, then PDF,
            // then the image's BIG variant.
            if (page.getType().equals("Zip")) {
                url = page.getImage();
            } else if (!big) {
                url = page.getThumb();
            } else if ((this.context.getResources().getString(R.string.foto_size).equalsIgnoreCase("normal")) & big) {
                url = ImageFileName.getFileNameMavenFlip(page.getImage(), "NORMAL");
            } else if (svgMode) {
                url = ImageFileName.getFileNameMavenFlip(page.getSvg(), "BIG");
            } else if (pdfMode) {
                url = ImageFileName.getFileNameMavenFlip(page.getPdf(), "BIG");
            } else {
                url = ImageFileName.getFileNameMavenFlip(page.getImage(), "BIG");
            }
            // For example page id 17 in the large pass is saved as filesDir/cd/ed/17BIG.
            String strPath = path + page.getPageId() + size;
            // downloadFile returns true when all 10 attempts failed (or the task was cancelled).
            if (this.downloadFile(url, strPath)) {
                throw new IOException("Download da pagina nao concluiu com sucesso: " + url);
            }
            long stopTime1 = System.currentTimeMillis();
            // A Zip page's archive is stored under the same name and then unpacked into
            // Zip/<pageId>/.
            if (size == "BIG") {
                if (page.getType().equals("Zip")) {
                    File pastaZip = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/Zip/" + page.getPageId() + "/");
                    if (!pastaZip.exists()) {
                        pastaZip.mkdirs();
                    }
                    Decompress zip = new Decompress(context.getFilesDir() + "/" + cd + "/" + ed + "/" + page.getPageId() + size,
                            pastaZip.getPath() + "/");
                    zip.unzip();
                }

                downloadOthersMedias(page);
                // The flag is set on the shared Page object, which the wait loop in doInBackground
                // reads.
                page.setDownload(2);
            } else {
                page.setDownloadThumb(2);
            }
            this.datasource.updatePage(page);
            // The Repository returns the new progress total for the issue, which drives the bar.
            int total = this.datasource.updateIssueDownloadActual(page.getIdIssue());
            // Several pool threads may finish pages at once, and they share the builder.
            synchronized (mBuilder) {
                mBuilder.setProgress(mTotalMaxProgress, total, false);
                mNotifyManager.notify(id_notification, mBuilder.build());
            }
            long stopTime2 = System.currentTimeMillis();
            long elapsedTime1 = stopTime1 - startTime;
            long elapsedTime2 = stopTime2 - stopTime1;
            Log.d(mDownloaderController.TagDownload, "Maven Download time : " + elapsedTime1 + " ms " + "Update time : " + elapsedTime2 + " Page :" + url + " /n"
                    + "Local path: " + strPath);
        } catch (Exception e) {
            // Only large-image failures are recorded, so a missing thumb never holds up the wait
            // in doInBackground.
            e.printStackTrace();
            if (big) {
                failedPages.add(page);
            }
        }
    }

    /**
     * Does nothing once the text flag is 2. It sets the flag to 1, fetches the plain text and then
     * the text-item XML, each only when its URL is present, sets the flag to 2, updates the
     * progress total and stores the parsed items. Errors are logged and the flow continues.
     */
    public void DownloadText(Page page) {
        if (page.getDownloadText() < 2) {
            long startTime = System.currentTimeMillis();
            InputStream is = null;
            // Baixar versao em texto
            try {
                page.setDownloadText(1);
                // Storing 1 first marks the page's text as started.
                this.datasource.updatePage(page);

                if (page.getTextURL() != null && !page.getTextURL().isEmpty()) {
                    URL url = new URL(page.getTextURL());
                    URLConnection conn = url.openConnection();
                    conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    conn.connect();

                    is = conn.getInputStream();
                    // The body is decoded as ISO-8859-1 whatever the server declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            // Each line gets a newline, so a body "a\nb" is stored as "a\nb\n".
                            sb.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    String response = sb.toString();
                    page.setTextContent(response);
                    this.datasource.updatePageText(page);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            long stopTime1 = System.currentTimeMillis();
            InputStream in = null;
            OutputStream outputx = null;
            ArrayList<TextItem> tis = new ArrayList<TextItem>();
            try {
                if (page.getXmlURL() != null && !page.getXmlURL().isEmpty()) {
                    URL url = new URL(page.getXmlURL());
                    URLConnection conection = url.openConnection();
                    conection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    conection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    conection.connect();


                    in = new BufferedInputStream(conection.getInputStream());
                    // Saved in the files directory under the page id; MODE_PRIVATE replaces any
                    // file with that name.
                    outputx = new BufferedOutputStream(context.openFileOutput("tempxmlpages-" + page.getPageId() + ".xml", Context.MODE_PRIVATE));

                    byte data2[] = new byte[51200];
                    long total = 0;
                    int count;
                    while ((count = in.read(data2)) != -1) {
                        total += count;
                        outputx.write(data2, 0, count);
                    }
                    outputx.flush();
                    outputx.close();
                    // Cleared after closing so the finally block does not close the streams again.
                    outputx = null;

                    in.close();
                    in = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (outputx != null) {
                        outputx.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {

                // Parsing happens only when the temp file exists, so a page with no XML URL
                // reaches flag 2 with no items.
                if (new File(context.getFilesDir() + "/tempxmlpages-" + page.getPageId() + ".xml").exists()) {

                    try {
                        in = context.openFileInput("tempxmlpages-" + page.getPageId() + ".xml");
                        TextItemXmlParser parser = new TextItemXmlParser();
                        tis = parser.parseXml(in);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Reached whether or not the plain text was fetched, since those errors were
                // caught above; a parse error skips the flag and the progress update.
                page.setDownloadText(2);
                this.datasource.updatePage(page);
                // The returned total is not pushed to the notification here; the next page job's
                // update shows it.
                this.datasource.updateIssueDownloadActual(page.getIdIssue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            long stopTime2 = System.currentTimeMillis();
            // Items are stored only when parsing produced some.
            if (tis.size() > 0) {
                this.datasource.createTextItensS(tis, page.getDbId());
            }
            long stopTime3 = System.currentTimeMillis();
            long elapsedTime1 = stopTime1 - startTime;
            long elapsedTime2 = stopTime2 - stopTime1;
            long elapsedTime3 = stopTime3 - stopTime2;
            Log.d(mDownloaderController.TagDownload, "Download XML time : " + elapsedTime1 + " ms " + "Parse time : " + elapsedTime2
                    + " Update time : " + elapsedTime3 + " Page :" + page.getPageNumber());
        }
    }

    /**
     * Places the bitmaps side by side: width is the sum of the non-null widths and height is the
     * taller of each neighbouring pair, the last pair deciding. Widths 600 and 640 with heights
     * 900 and 880 give 1240 by 900. With no non-null bitmap, width and height stay 0 and
     * createBitmap throws.
     */
    private Bitmap combineImageIntoOne(ArrayList<Bitmap> bitmap) {

        int w = 0, h = 0;

        // sum the widths and take the taller height of neighbouring images

        for (int i = 0; i < bitmap.size(); i++) {
            if (i < bitmap.size() - 1) {
                if (bitmap.get(i) != null && bitmap.get(i + 1) != null) {
                    if (bitmap.get(i).getHeight() > bitmap.get(i + 1).getHeight()) {
                        h = bitmap.get(i).getHeight();
                    } else {
                        h = bitmap.get(i + 1).getHeight();
                    }
                }
            }
            if (bitmap.get(i) != null) {
                w += bitmap.get(i).getWidth();
            }
        }

        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(temp);

        // top stays 0, so every bitmap is drawn from the upper edge.
        int top = 0, left = 0;

        for (int i = 0; i < bitmap.size(); i++) {
            if (bitmap.get(i) != null) {
                Log.d("HTML", "Combine: " + i + "/" + bitmap.size() + 1 + "");
                if (i == 0) {
                    left = 0;
                } else {
                    // The offset advances by the width of the previous bitmap.
                    left = left + bitmap.get(i - 1).getWidth();
                }
                canvas.drawBitmap(bitmap.get(i), left, top, null);
            }
        }
        return temp;
    }

    /**
     * Joins two page images into one JPEG; params are the output path, then the left and right
     * page files. Nothing happens when the output file already exists.
     */
    private class CreatePage extends AsyncTask<String, Void, Bitmap> {
        TouchImageViewSubsampling imageView;

        CreatePage(TouchImageViewSubsampling imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String pathRed = params[0];
            String path = params[1];
            String path2 = params[2];
            File reduced = new File(pathRed);
            // junta as duas paginas numa imagem so, se ainda nao existir
            if (!reduced.exists()) {
                // Either file may fail to decode and give null, which combineImageIntoOne skips
                // when adding widths.
                Bitmap bm1 = BitmapFactory.decodeFile(path);
                Bitmap bm2 = BitmapFactory.decodeFile(path2);
                ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                bitmaps.add(bm1);
                bitmaps.add(bm2);
                try {
                    Bitmap temp = combineImageIntoOne(bitmaps);
                    FileOutputStream out = new FileOutputStream(reduced);
                    // Saved as JPEG at quality 70; any error is logged and the output may be left
                    // missing.
                    temp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Performs the same two fetches as DownloadText as its own task, but without the empty-URL
     * checks, sets flag 2 only when parsing succeeds, refreshes the notification itself, stores
     * items with createTextItens and calls finishDownload when done.
     */
    private class DownloadAText extends AsyncTask<Void, Void, String> {


        Page page;
        String local;

        public DownloadAText(Page page) {
            this.page = page;
        }

        @Override
        protected String doInBackground(Void... params) {
            InputStream is = null;
            // Baixar versao em texto
            try {
                page.setDownloadText(1);
                datasource.updatePage(page);
                // A null or malformed text URL throws MalformedURLException, which is caught, and
                // the XML step still runs.
                URL url = new URL(page.getTextURL());
                URLConnection connection = url.openConnection();
                connection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                connection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                connection.connect();

                is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String response = sb.toString();
                page.setTextContent(response);
                datasource.updatePageText(page);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            InputStream in = null;
            OutputStream outputx = null;
            ArrayList<TextItem> tis = new ArrayList<TextItem>();
            try {
                URL url = new URL(page.getXmlURL());
                URLConnection conection = url.openConnection();
                conection.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conection.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conection.connect();


                in = new BufferedInputStream(conection.getInputStream());
                // The temp file is written straight to the stream without extra buffering and
                // closed in the finally block.
                outputx = context.openFileOutput("tempxmlpages-" + page.getPageId() + ".xml", Context.MODE_PRIVATE);

                byte data2[] = new byte[51200];
                long total = 0;
                int count;
                while ((count = in.read(data2)) != -1) {
                    total += count;
                    outputx.write(data2, 0, count);
                }
                outputx.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputx != null) {
                        outputx.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                }
            }
            try {

                try {
                    in = context.openFileInput("tempxmlpages-" + page.getPageId() + ".xml");
                    TextItemXmlParser parser = new TextItemXmlParser();
                    tis = parser.parseXml(in);

                    page.setDownloadText(2);
                    datasource.updatePage(page);
                    int total = datasource.updateIssueDownloadActual(page.getIdIssue());
                    mBuilder.setProgress(mTotalMaxProgress, total, false);
                    mNotifyManager.notify(id_notification, mBuilder.build());

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tis.size() > 0) {
                // Items are stored after the flag, and only when parsing produced some.
                datasource.createTextItens(tis, page.getDbId());
            }
            return null;
        }

        /**
         * Calls the controller with the outer task's issue once this page's text is done.
         */
        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            mDownloaderController.finishDownload(issue);
        }
    }

    /**
     * Runs downloadFile for one URL and target path in its own task; the success flag is dropped,
     * so a failed file leaves no trace beyond the log.
     */
    private class DownloadAFileOLD extends AsyncTask<Void, Void, String> {
        String local;
        String href;

        public DownloadAFileOLD(String from, String to) {
            this.href = from;
            this.local = to;
        }

        @Override
        protected String doInBackground(Void... params) {

            downloadFile(href, local);

            return null;
        }
    }

    /**
     * Fetches one page file in its own task with the same URL rules and file names as
     * DownloadPageFile, minus the thumb URL branch; it creates the issue folder itself, does not
     * add failures to failedPages and calls finishDownload when done.
     */
    private class DownloadAPageFile extends AsyncTask<Void, Void, String> {


        Boolean big;
        Page page;
        String size;

        public DownloadAPageFile(Page page, String size) {
            this.page = page;
            this.big = (size == "BIG") ? true : false;
            this.size = size;
        }


        @Override
        protected String doInBackground(Void... params) {

            long startTime = System.currentTimeMillis();

            // A page already stored for this size returns null at once; onPostExecute still calls
            // finishDownload.
            if ((page.getDownload() == 2 && big) || (page.getDownloadThumb() == 2 && !big)) {
                return null;
            }
            try {
                String url;
                if (page.getType().equals("Zip")) {
                    url = page.getImage();
                } else if ((context.getResources().getString(R.string.foto_size).equalsIgnoreCase("normal")) & big) {
                    url = ImageFileName.getFileNameMavenFlip(page.getImage(), "NORMAL");
                } else if (svgMode) {
                    url = ImageFileName.getFileNameMavenFlip(page.getSvg(), "BIG");
                } else if (pdfMode) {
                    url = ImageFileName.getFileNameMavenFlip(page.getPdf(), "BIG");
                } else {
                    url = ImageFileName.getFileNameMavenFlip(page.getImage(), "BIG");
                }

                File pasta = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/");
                pasta.mkdirs();

                // Uses the same filesDir/cd/ed/<pageId><size> name as DownloadPageFile, so either
                // one finds the other's files.
                if (downloadFile(url, context.getFilesDir() + "/" + cd + "/" + ed + "/" + page.getPageId() + size)) {
                    throw new IOException("Download da pagina nao concluiu com sucesso: " + url);
                }

                long stopTime1 = System.currentTimeMillis();

                if (size == "BIG") {

                    if (page.getType().equals("Zip")) {
                        File pastaZip = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/Zip/" + page.getPageId() + "/");
                        pastaZip.mkdirs();
                        Decompress zip = new Decompress(context.getFilesDir() + "/" + cd + "/" + ed + "/" + page.getPageId() + size,
                                pastaZip.getPath() + "/");
                        zip.unzip();
                    }
                    // As in DownloadPageFile, the page's extra media are only started here and the
                    // flag is set before they finish.
                    downloadOthersMedias(page);
                    page.setDownload(2);
                } else {
                    page.setDownloadThumb(2);
                }
                datasource.updatePage(page);
                int total = datasource.updateIssueDownloadActual(page.getIdIssue());
                // Updated without the lock that DownloadPageFile takes on the builder.
                mBuilder.setProgress(mTotalMaxProgress, total, false);
                mNotifyManager.notify(id_notification, mBuilder.build());
                long stopTime2 = System.currentTimeMillis();
                long elapsedTime1 = stopTime1 - startTime;
                long elapsedTime2 = stopTime2 - stopTime1;
                Log.i(mDownloaderController.TagDownload, "mavenflip Download time : " + elapsedTime1 + " ms " + "Update time : " + elapsedTime2 + " Page :" + url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);
            mDownloaderController.finishDownload(issue);
        }
    }
}
