/*
 * Sends one analytics click event for a page and labels it with the page's issue date, a page
 * offset and the caller's label. Any failure, such as a missing issue or tracker, is only logged,
 * so callers never see an exception.
 */
package com.maven.mavenflip.util;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

public class AnalyticsUtil {

    public static void registerAnalyticsEvent(Repository datasource,MavenFlipApp app,Page p, String action,String label){
        try {
            Issue actualIssue = datasource.getIssue(p.getIdIssue());
            Tracker t = app.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
            // The page part of the label is the page number minus app.actualIndex.getNumberPage().
            // For example, page 12 with index page 10 gives "pag 2".
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cliques " + app.getString(R.string.ga_costumer))
                    .setAction(action)
                    .setLabel(actualIssue.getDataFormatada() + " - pag " + ((p.getPageNumber() - app.actualIndex.getNumberPage())) + " - " + label)
                    .build());
        }catch (Exception ex){
            Log.e("Analytics","Erro ao atualizar analytics ",ex);
        }
    }

}
