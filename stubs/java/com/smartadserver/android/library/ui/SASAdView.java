// Stand-in for com.smartadserver.android.library.ui.SASAdView (the Smart AdServer SDK is not served).
// The ad service is not rebuilt: loadAd shows the loader view, then a plain placeholder "Ad <formatId>",
// and reports adLoadingCompleted(new SASAdElement()) to the handler on the UI thread.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;

public abstract class SASAdView extends FrameLayout {

    private static boolean logging = false;
    private static int defaultAdLoadingTimeout = 10000;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private View loaderView;

    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception exception);
    }

    public SASAdView(Context context) {
        super(context);
    }

    public SASAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void enableLogging() {
        logging = true;
    }

    /**
     * Here the timeout is only stored and printed by loadAd's log line; it limits nothing, whereas
     * in the SDK it bounds how long loading an ad may take.
     */
    public static void setDefaultAdLoadingTimeout(int timeout) {
        defaultAdLoadingTimeout = timeout;
    }

    public void setLoaderView(View loaderView) {
        this.loaderView = loaderView;
    }

    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target) {
        loadAd(siteId, pageId, formatId, master, target, null);
    }

    public void loadAd(int siteId, String pageId, final int formatId, boolean master, String target,
                       final AdResponseHandler handler) {
        if (logging) {
            Log.d("SASAdView", "loadAd site " + siteId + " page " + pageId + " format " + formatId
                    + " target " + target + " (timeout " + defaultAdLoadingTimeout + " ms, no ad server)");
        }
        executeOnUIThread(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                if (loaderView != null) {
                    addView(loaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
        });
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad " + formatId);
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.DKGRAY);
                placeholder.setBackgroundColor(Color.LTGRAY);
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // adLoadingFailed is never called in this stub, while the SDK calls it when no ad
                // can be loaded.
                if (handler != null) {
                    handler.adLoadingCompleted(new SASAdElement());
                }
            }
        });
    }

    /** Runs the task now when called on the UI thread, otherwise posts it there. */
    public void executeOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    /** No ad here takes keys. */
    public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }
}
