package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an issue list (the Edicao elements of a publication) with IssueParserHandler.
 */
public class IssuesXmlParser {

    /**
     * The handler matches end tags on their local name, so the parse is namespace aware.
     */
    public ArrayList<Issue> parseXml(InputStream is) throws Exception {
        IssueParserHandler handler = new IssueParserHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, handler);
        return handler.getIssues();
    }
}
