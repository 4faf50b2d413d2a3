/*
 * Loads the store page URL from App.actualPublish into a full-screen WebView with JavaScript on,
 * handled by SSLTolerentWebViewClient, and shows the action bar Up arrow.
 */
package com.maven.mavenflip;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SSLTolerentWebViewClient;

public class WebStoreActivity extends MavenFlipBaseActivity {

    private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_store);

        webview = (WebView) findViewById(R.id.webView);
        WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);
        webview.setWebViewClient(new SSLTolerentWebViewClient(this));
        // App.actualPublish must already be set when this activity starts; if it is null, this
        // line throws.
        webview.loadUrl(App.actualPublish.getLojaProdutoUrl());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
