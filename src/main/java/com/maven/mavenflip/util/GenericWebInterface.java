package com.maven.mavenflip.util;

/**
 * A screen showing a web page; told by SSLTolerentWebViewClient when the page's url changes.
 */
public interface GenericWebInterface {

    /**
     * Receives each new url the page moves to.
     */
    void onChangeUrl(String url);
}
