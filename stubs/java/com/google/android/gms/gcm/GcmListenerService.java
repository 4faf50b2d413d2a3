// Stand-in for com.google.android.gms.gcm.GcmListenerService (play-services-gcm is not served).
// Push is a service that can't be had here: nothing delivers messages, so onMessageReceived is only
// reached when something calls it directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Called with the sender id and the message's data; subclasses override it. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
