/*
 * Turns a category XML stream into a list of Category objects in document order. parseXml builds a
 * new handler on each call, runs the shared namespace-aware SAX setup with it and returns that
 * handler's list, so results from different calls never mix.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Category;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the category list:
 * &lt;categories&gt;&lt;category id="1" title="..." image="URL" thumb="URL" title_en="..." title_es="..."/&gt;...&lt;/categories&gt;
 */
public class CategoriesXmlParser {

    public ArrayList<Category> parseXml(InputStream is) throws Exception {
        CategoryHandler handler = new CategoryHandler();
        NamespaceAwareSax.parse(is, handler);
        return handler.getCategories();
    }

    /**
     * Each category element becomes a Category; a missing or non-numeric id throws and aborts the
     * parse.
     */
    private static class CategoryHandler extends DefaultHandler {
        private ArrayList<Category> categoryList = new ArrayList<Category>();

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // Matches on qName, the name as written with any prefix, so a prefixed element such as
            // x:category is skipped. A missing attribute other than id is stored as null, because
            // Attributes.getValue returns null for an absent name.
            if ("category".equals(qName)) {
                Category category = new Category();
                category.setCategoryId(Integer.valueOf(atts.getValue("id")));
                category.setTitle(atts.getValue("title"));
                category.setImage(atts.getValue("image"));
                category.setThumb(atts.getValue("thumb"));
                category.setTitleEn(atts.getValue("title_en"));
                category.setTitleEs(atts.getValue("title_es"));
                // Duplicates are kept, so two elements with the same id give two entries.
                categoryList.add(category);
            }
        }

        public ArrayList<Category> getCategories() {
            return categoryList;
        }
    }
}
