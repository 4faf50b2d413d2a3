package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses the pages of one edition with PageParserHandler; the Issue returned holds only the
 * pages and the index.
 */
public class PagesXmlParser {

    /**
     * The handler matches end tags on their local name, so the parse is namespace aware.
     */
    public Issue parseXml(InputStream is) throws Exception {
        PageParserHandler handler = new PageParserHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, handler);
        return handler.getIssueDetail();
    }
}
