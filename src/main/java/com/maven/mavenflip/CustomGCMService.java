/*
 * Logs the sender and data bundle of each incoming GCM message under "maven gcm c2d", then passes
 * the message on to the library's own handling.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.util.Log;

import co.mobiwise.fastgcm.GCMListenerService;

public class CustomGCMService extends GCMListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("maven gcm c2d", "received " + from + "/" + data);
        super.onMessageReceived(from, data);
    }
}
