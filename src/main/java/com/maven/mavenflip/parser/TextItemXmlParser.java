package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.TextItem;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses the text items of one page with TextItemParserHandler.
 */
public class TextItemXmlParser {

    /**
     * The handler matches end tags on their local name, so the parse is namespace aware.
     */
    public ArrayList<TextItem> parseXml(InputStream is) throws Exception {
        TextItemParserHandler handler = new TextItemParserHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, handler);
        return handler.getCategories();
    }
}
