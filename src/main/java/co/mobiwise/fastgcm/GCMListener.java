/*
 * Callbacks for an incoming message, a finished device registration and a Play services error.
 */
package co.mobiwise.fastgcm;

import android.os.Bundle;

public interface GCMListener {
  void onMessage(String from,Bundle data);
  void onDeviceRegisted(String registrationId);
  void onPlayServiceError();
}
