package com.maven.mavenflip;

import android.os.Bundle;

/**
 * activity referente a tela Sobre do aplicativo (about).
 */
public class AboutActivity extends GenericWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page address comes from the urlAbout string resource, and the base activity loads
        // it.
        super.loadUrl(getString(R.string.urlAbout));

    }

}
