package com.maven.mavenflip.parser;

import android.content.Context;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the client's publication list (publish.xml) with PublishParserHandler. After parseXml,
 * getBanners gives the app banners and getTheme the client's theme (null without a Cliente).
 */
public class PublishsXmlParser {
    /**
     * One handler for the parser's life. getBanners and getTheme read what the latest parseXml
     * left in it, so call them only after parsing.
     */
    private PublishParserHandler handler;

    /**
     * The context goes to the handler, which builds the theme from it.
     */
    public PublishsXmlParser(Context context) {
        handler = new PublishParserHandler(context);
    }

    public ArrayList<Publish> parseXml(InputStream is) throws Exception {
        NamespaceAwareSax.parse(is, handler);
        return handler.getPublishs();
    }

    public ArrayList<Banner> getBanners() {
        return handler.getBanners();
    }

    public Theme getTheme() {
        return handler.getTheme();
    }
}
