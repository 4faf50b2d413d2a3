/*
 * Opens the configured contact page, App.contactUrl, in the shared web screen.
 */
package com.maven.mavenflip;

import android.os.Bundle;

public class ContactActivity extends GenericWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.loadUrl(App.contactUrl);
    }

}
