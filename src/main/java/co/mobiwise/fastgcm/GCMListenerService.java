/*
 * Receives each incoming cloud message on the Play services listener and logs it. It then hands
 * the sender and payload to the GCMManager obtained for the application context.
 */
package co.mobiwise.fastgcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

  @Override
  public void onMessageReceived(String from, Bundle data) {
    Log.d("maven c2d","onMessageReceived - " +from + "-"+data);
    GCMManager.getInstance(getApplicationContext()).onMessage(from,data);
  }
}
