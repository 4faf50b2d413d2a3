// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (play-services-iid is not served).
// No token server exists here, so nothing triggers onTokenRefresh except a direct call.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /** Called when the token must be fetched again; subclasses override it. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
