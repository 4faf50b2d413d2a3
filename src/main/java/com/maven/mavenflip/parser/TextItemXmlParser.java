package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.TextItem;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the text items of one page with TextItemParserHandler.
 */
public class TextItemXmlParser {

    /**
     * A new handler for every call. An error in the XML is thrown to the caller, not turned into
     * an empty list.
     */
    public ArrayList<TextItem> parseXml(InputStream is) throws Exception {
        TextItemParserHandler handler = new TextItemParserHandler();
        NamespaceAwareSax.parse(is, handler);
        return handler.getTextItems();
    }
}
