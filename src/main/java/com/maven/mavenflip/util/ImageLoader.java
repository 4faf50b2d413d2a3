/*
 * Loads bitmaps by URL through an in-memory LRU cache sized in kilobytes. A single background
 * worker drains a first-in, first-out queue of requests. loadImage returns a cached bitmap at
 * once; otherwise it returns null, queues the URL with its listener and starts a worker if none is
 * running. The worker downloads each missing image, caches it under the URL string and posts the
 * listener call to a Handler created with the loader, so callbacks run on that Handler's thread.
 * When the worker finds the queue empty it clears the shared thread field, so the next request
 * starts a new worker.
 */
package com.maven.mavenflip.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImageLoader {

    private static final String TAG = "ImageThreadLoader";

    // Max available VM memory, stored in kilobytes as LruCache takes an
    // int in its constructor.
    static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    static final int cacheSize = maxMemory / 8;

    private Bitmap mPlaceHolderBitmap;

    /**
     * A hit in loadImage needs src to equal the URL's toString(), which is the key the worker
     * stores under.
     */
    private LruCache<String,Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        // For example, a 1000x1000 ARGB_8888 bitmap counts as 4,000,000 / 1024 = 3906 KB against
        // cacheSize.
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap
                    .getByteCount() / 1024 : bitmap.getRowBytes()
                    * bitmap.getHeight() / 1024;
        }

    };

    /**
     * Called on the Handler's thread with the decoded bitmap. It is never called when a download
     * or decode yields null.
     */
    public interface ImageLoadedListener {
        public void imageLoaded(Bitmap imageBitmap);
    }


    /**
     * Pending requests in arrival order. Every access holds this list's lock.
     */
    private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
    private final Handler handler = new Handler();
    /**
     * One runner instance is shared by every worker thread that gets started.
     */
    private QueueRunner runner = new QueueRunner();

    // The worker while it runs, null once it has found the queue empty; set and read under the queue's lock.
    private Thread thread = null;

    private final class QueueItem {
        public URL url;
        public ImageLoadedListener listener;
    }

    private class QueueRunner implements Runnable {

        /**
         * Takes items from the head until the queue is empty. An item whose URL was cached after
         * it was queued, such as a second request for the same URL, is answered from the cache
         * without another download.
         */
        public void run() {

            synchronized (this) {
                while (true) {
                    final QueueItem item;
                    synchronized (Queue) {
                        // Clearing thread while holding the lock means a loadImage that adds an
                        // item after this check will start a new worker.
                        if (Queue.size() == 0) {
                            thread = null;
                            break;
                        }
                        item = Queue.remove(0);
                    }
                    final Bitmap cached = mMemoryCache.get(item.url.toString());
                    if (cached != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (item.listener != null)
                                    item.listener.imageLoaded(cached);
                            }
                        });
                    } else {
                        // Downloads synchronously on the worker thread. A null result is neither
                        // cached nor reported.
                        final Bitmap bmp = readBitmapFromNetwork(item.url);
                        if (bmp != null) {
                            mMemoryCache.put(item.url.toString(), bmp);
                            handler.post(new Runnable() {
                                public void run() {
                                    if (item.listener != null)
                                        item.listener.imageLoaded(bmp);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws MalformedURLException before queuing when src is not a valid URL. A null return means
     * the image will arrive later through the listener. With a null listener the image is only
     * cached.
     */
    public Bitmap loadImage(final String src, final ImageLoadedListener listener) throws java.net.MalformedURLException {
        Bitmap b = null;
        if (mMemoryCache.get(src) != null) {
            b = mMemoryCache.get(src);

        } else {

            QueueItem item = new QueueItem();
            item.url = new URL(src);
            item.listener = listener;
            synchronized (Queue) {
                Queue.add(item);
                if (thread == null) {
                    thread = new Thread(runner);
                    thread.start();
                }
            }
        }

        return b;
    }

    /**
     * Opens the connection, decodes the whole stream with BitmapFactory and closes the streams in
     * finally. I/O errors are logged and give null, and decodeStream also gives null for data it
     * cannot decode.
     */
    public static Bitmap readBitmapFromNetwork(URL url) {

        Bitmap bmp = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            URLConnection conn = url.openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is);
            bmp = BitmapFactory.decodeStream(bis);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad ad URL", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not get remote ad image", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error closing stream.");
            }
        }
        return bmp;
    }
}
