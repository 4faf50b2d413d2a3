package com.maven.mavenflip;

import android.os.Bundle;

/**
 * Registration page of the client (config cadastroUrl).
 */
public class WebViewActivity extends GenericWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.loadUrl(App.getDatasourcereadonly().getConfig("cadastroUrl"));
    }

}
