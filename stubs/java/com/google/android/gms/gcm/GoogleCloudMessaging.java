// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm is not served).
// Only the scope constant RegistrationService passes to InstanceID.getToken.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
