package co.mobiwise.fastgcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Single entry point of the GCM helpers: starts the first token request (RegistrationService) when
 * the default preferences hold no token yet, tells the registered listener about the token, and hands
 * it the messages GCMListenerService receives.
 */
public class GCMManager implements IGCMManager {

  private static GCMManager instance;

  private Context context;
  private GCMListener listener;

  private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      notifyRegistration();
    }
  };

  private GCMManager(Context context) {
    this.context = context;
    LocalBroadcastManager.getInstance(context).registerReceiver(registrationReceiver,
        new IntentFilter(Constants.INTENT_REGISTRATION_COMPLETE));
    if (!getPreferences().getBoolean(Constants.SHARED_KEY_HAS_TOKEN, false)) {
      context.startService(new Intent(context, RegistrationService.class));
    }
  }

  /** One per application (a host may create the application again in the same process). */
  public static synchronized GCMManager getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new GCMManager(context.getApplicationContext());
    }
    return instance;
  }

  private SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /** The registration is over: the listener gets the token, or an error when there is none. */
  private void notifyRegistration() {
    if (listener == null) {
      return;
    }
    SharedPreferences preferences = getPreferences();
    String token = preferences.getString(Constants.SHARED_KEY_TOKEN, null);
    if (preferences.getBoolean(Constants.SHARED_KEY_HAS_TOKEN, false) && token != null) {
      listener.onDeviceRegisted(token);
    } else {
      listener.onPlayServiceError();
    }
  }

  public void onMessage(String from, Bundle data) {
    if (listener != null) {
      listener.onMessage(from, data);
    }
  }

  @Override
  public void registerListener(GCMListener listener) {
    this.listener = listener;
    SharedPreferences preferences = getPreferences();
    if (preferences.getBoolean(Constants.SHARED_KEY_HAS_TOKEN, false)) {
      listener.onDeviceRegisted(preferences.getString(Constants.SHARED_KEY_TOKEN, null));
    }
  }

  @Override
  public void unRegisterListener() {
    this.listener = null;
  }

  /** Topic messaging (GcmPubSub) is not available here: nothing is subscribed. */
  @Override
  public void subscribeTopic(String topic) {
    Log.w("GCMManager", "subscribeTopic " + topic + ": topic messaging is not available, not subscribed");
  }

  /** Topic messaging (GcmPubSub) is not available here: nothing to unsubscribe. */
  @Override
  public void unSubscribeTopic(String topic) {
    Log.w("GCMManager", "unSubscribeTopic " + topic + ": topic messaging is not available");
  }
}
