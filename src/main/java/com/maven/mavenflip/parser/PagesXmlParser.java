package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import java.io.InputStream;

/**
 * Parses the pages of one edition with PageParserHandler; the Issue returned holds only the
 * pages and the index.
 */
public class PagesXmlParser {

    /**
     * A new handler for every call, so two parses never share pages or index; any parse error
     * reaches the caller.
     */
    public Issue parseXml(InputStream is) throws Exception {
        PageParserHandler handler = new PageParserHandler();
        NamespaceAwareSax.parse(is, handler);
        return handler.getIssueDetail();
    }
}
