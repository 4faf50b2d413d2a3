/*
 * Shows a splash screen and copies any push-notification extras ("ed", "cd", "url") into App's
 * static fields. After a delay taken from R.string.timeSplash, it opens either TutorialActivity or
 * PosSplashActivity, and both routes first pass the three-permission check in
 * SplashActivityPermissionsDispatcher. The flags openPosSplash and openTutorial record which route
 * was taken, so that onPermissionDenied can ask once more for the same route. A second denial
 * closes the activity. System permission results come in through onRequestPermissionsResult and
 * are handed back to the dispatcher.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.RuntimePermissionUtil;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends MavenFlipBaseActivity {

    /**
     * Set before the permission check starts, so that a denial can retry the same destination.
     */
    private boolean openPosSplash;
    private boolean openTutorial;
    /**
     * Number of denials already handled: at 0 the request is retried, and at any higher value the
     * activity finishes.
     */
    private int count = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onNewIntent is called by hand here because the system only calls it for later intents,
        // so without this the launch intent's extras would never be read.
        onNewIntent(getIntent());

        // This is an exact string match, so a value of "0" skips the layout and the timer and goes
        // straight to the permission check for PosSplashActivity.
        if (getString(R.string.timeSplash).equals("0")) {
            openPosSplash = true;
            SplashActivityPermissionsDispatcher.openPosSplashWithCheck(this);
            return;
        }

        setContentView(R.layout.activity_splash);

        // The tutorial shows only when the resource flag is "true" and the stored TUTORIAL_READ
        // config is not "true". Writing "true".equals means a null config value simply keeps the
        // tutorial on.
        boolean tutorial = "true".equals(getResources().getString(R.string.tutorial_slider_enabled));
        if (tutorial){
            if ("true".equals(App.getDatasourcereadonly().getConfig("TUTORIAL_READ"))){
                tutorial = false;
            }
        }

        if (tutorial) {
            // The resource must hold a decimal integer, used as milliseconds by postDelayed; any
            // other text makes Integer.valueOf throw NumberFormatException.
            int SPLASH_TIME_OUT = Integer.valueOf(getString(R.string.timeSplash));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    openTutorial = true;
                    SplashActivityPermissionsDispatcher.openTutorialWithCheck(SplashActivity.this);

                }
            }, SPLASH_TIME_OUT);
        }else {
            int SPLASH_TIME_OUT = Integer.valueOf(getString(R.string.timeSplash));
            // Set before the delay, unlike openTutorial, which is set inside its runnable. Either
            // way the flag is in place before any denial can arrive.
            openPosSplash = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    SplashActivityPermissionsDispatcher.openPosSplashWithCheck(SplashActivity.this);
                }
            }, SPLASH_TIME_OUT);
        }
    }



    @Override
    public void onNewIntent(Intent intent) {

        // With no extras at all, the App push fields keep their previous values and are not
        // cleared.
        Bundle bundle = intent.getExtras();

        if (bundle == null || bundle.isEmpty()) {
            return;
        }

        // Each missing key resets its field to "", so extras that carry only "url" still wipe any
        // stale "ed" and "cd".
        if (bundle.containsKey("ed")) {
            App.openEdFromPush = bundle.getString("ed");
        } else {
            App.openEdFromPush = "";
        }

        if (bundle.containsKey("cd")) {
            App.openCdFromPush = bundle.getString("cd");
        } else {
            App.openCdFromPush = "";
        }

        if (bundle.containsKey("url")) {
            App.openUrlFromPush = bundle.getString("url");
        } else {
            App.openUrlFromPush = "";
        }

    }

    /**
     * The dispatcher calls this only once all three permissions are held. finish() takes the
     * splash off the back stack.
     */
    @NeedsPermission({"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    void openPosSplash() {
        Log.d("Splash", "openPosSplash");
        Intent i = new Intent(this, PosSplashActivity.class);
        startActivity(i);
        finish();
    }

    @NeedsPermission({"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    void openTutorial() {
        Log.d("Splash", "openTutorial");
        Intent i = new Intent(this, TutorialActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to the dispatcher, which uses requestCode 0 or 1 to choose the
        // destination or the denial path.
        SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    void showRationale(final PermissionRequest request) {
        // The dialog receives the PermissionRequest, so its buttons can call proceed() to ask
        // again or cancel() to take the denial path.
        RuntimePermissionUtil.showRationaleDialog(this, R.string.permissions_rationale, request);
    }

    @OnPermissionDenied({"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"})
    void onPermissionDenied() {
        // First denial: show a toast and ask again for the remembered route, checking
        // openPosSplash first. On the tutorial route that flag is false. Any later denial finishes
        // the activity without navigating.
        if (count == 0){
            Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();

            count++;

            if (openPosSplash) {
                SplashActivityPermissionsDispatcher.openPosSplashWithCheck(SplashActivity.this);
            }else if (openTutorial) {
                SplashActivityPermissionsDispatcher.openTutorialWithCheck(SplashActivity.this);
            }

        }else{
            finish();
        }

    }

}
