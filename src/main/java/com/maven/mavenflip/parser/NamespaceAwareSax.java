package com.maven.mavenflip.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX setup of the XML parsers. The handlers match end tags on their local name, so the parse
 * is namespace aware.
 */
final class NamespaceAwareSax {

    private NamespaceAwareSax() {
    }

    static void parse(InputStream is, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // With namespace awareness on, SAX may leave qName empty. This feature keeps it filled,
        // which the handlers' qName checks depend on.
        factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        factory.newSAXParser().parse(is, handler);
    }
}
