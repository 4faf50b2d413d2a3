package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses an issue list (the Edicao elements of a publication) with IssueParserHandler.
 */
public class IssuesXmlParser {

    public ArrayList<Issue> parseXml(InputStream is) throws Exception {
        // A new handler per call. A parse error throws, and no partial list is returned.
        IssueParserHandler handler = new IssueParserHandler();
        NamespaceAwareSax.parse(is, handler);
        return handler.getIssues();
    }
}
