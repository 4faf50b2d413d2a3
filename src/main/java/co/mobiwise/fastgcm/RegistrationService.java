/*
 * Fetches a cloud messaging token for the sender id held in the app resources and records it in
 * the default shared preferences. When the token differs from the REG_ID config row in the app's
 * writable repository, it saves the token there and passes it to
 * MavenFlipApp.sendRegistrationIdToBackend. Whether it succeeds or throws, it ends with a local
 * INTENT_REGISTRATION_COMPLETE broadcast, so receivers can read SHARED_KEY_HAS_TOKEN to learn the
 * outcome.
 */
package co.mobiwise.fastgcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.jus.tjrs.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

public class RegistrationService extends IntentService {
    private static final String tag = "RegistrationService.class.getSimpleName()";
    public RegistrationService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = null ;

        try
        {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            Log.d("maven gcm","RegistrationService onHandleIntent");
            InstanceID instanceID = InstanceID.getInstance(this);
            Log.d("maven gcm","RegistrationService onHandleIntent " + instanceID);
            String sender = getString(R.string.gcm_defaultSenderId);
            Log.d("maven gcm","RegistrationService sender " + sender);
            // Any exception thrown from here on skips the remaining steps and goes to the catch
            // block, which sets the has-token flag to false.
            String token = instanceID.getToken(sender, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d("maven gcm","RegistrationService token received - "+intent);
            // The flag is set to true and the token is stored before the null check, so a null
            // token still leaves HAS_TOKEN true; only the repository step below is guarded.
            sharedPreferences.edit().putBoolean(Constants.SHARED_KEY_HAS_TOKEN, true).apply();
            sharedPreferences.edit().putString(Constants.SHARED_KEY_TOKEN, token).apply();
            if (token != null) {
                MavenFlipApp App = (MavenFlipApp)getApplicationContext();
                Repository datasource = App.getDatasourceWrite();
                String currenttoken = datasource.getConfig("REG_ID");
                // If the stored REG_ID matches, the backend is not contacted again. For example, a
                // refresh that returns the same token only logs; a new token is stored and sent.
                if (currenttoken!=null && currenttoken.equals(token))
                {
                    Log.d("maven gcm","TOKEN ja existia");
                }
                else
                {
                    datasource.setConfig("REG_ID", token);
                    Log.d("maven gcm","Novo registro REG_ID");
                    App.sendRegistrationIdToBackend(token);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace(System.out);
            Log.d("maven gcm","ERRO RegistrationService onHandleIntent"+e.getMessage());
            sharedPreferences.edit().putBoolean(Constants.SHARED_KEY_HAS_TOKEN, false).apply();
        }

        // Sent after both the success and the failure path, so waiting receivers are always
        // released.
        Intent registrationComplete = new Intent(Constants.INTENT_REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
