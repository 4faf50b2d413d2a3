package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Field;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the options of a register form combo:
 * &lt;fields&gt;&lt;field id="1" name="Brasil" name_en="Brazil" name_es="Brasil"/&gt;...&lt;/fields&gt;
 */
public class FieldXmlParser {

    public ArrayList<Field> parseXml(InputStream is) throws Exception {
        // A new handler per call, so repeated parses do not accumulate fields.
        FieldHandler handler = new FieldHandler();
        NamespaceAwareSax.parse(is, handler);
        return handler.getFields();
    }

    /**
     * Each field element becomes a Field; a missing or non-numeric id throws and aborts the parse.
     */
    private static class FieldHandler extends DefaultHandler {
        private ArrayList<Field> fieldList = new ArrayList<Field>();

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // A field element is taken at any depth and in document order. A prefixed field tag
            // does not match.
            if ("field".equals(qName)) {
                Field field = new Field();
                field.setId(Integer.valueOf(atts.getValue("id")));
                // Absent name attributes leave null, so a missing translation reads as null rather
                // than empty.
                field.setName(atts.getValue("name"));
                field.setNameEn(atts.getValue("name_en"));
                field.setNameEs(atts.getValue("name_es"));
                fieldList.add(field);
            }
        }

        public ArrayList<Field> getFields() {
            return fieldList;
        }
    }
}
