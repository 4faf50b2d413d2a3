/*
 * When the instance ID token is refreshed, starts RegistrationService so that a new token is
 * fetched and stored again.
 */
package co.mobiwise.fastgcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IDListenerService extends InstanceIDListenerService {

  @Override public void onTokenRefresh() {
    Intent registerIntent = new Intent(this, RegistrationService.class);
    startService(registerIntent);
  }
}
