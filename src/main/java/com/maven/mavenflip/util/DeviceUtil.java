package com.maven.mavenflip.util;

import android.content.Context;
import android.provider.Settings;

import com.maven.mavenflip.MavenFlipApp;

/**
 * Device identification sent with the login requests.
 */
public class DeviceUtil {

    /**
     * The system's ANDROID_ID setting for this device.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The name MavenFlipApp sends with the install request. */
    public static String getDeviceName() {
        // Needs the application object to be a MavenFlipApp; otherwise the cast throws
        // ClassCastException.
        return ((MavenFlipApp) MavenFlipApp.getAppContext()).getDeviceName();
    }
}
