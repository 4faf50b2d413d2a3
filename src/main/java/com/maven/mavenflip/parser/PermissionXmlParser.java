/*
 * Reads a permission XML stream into a list of Permission objects, one for each permission element
 * in document order. It uses a new handler on each parseXml call, on top of the shared
 * namespace-aware SAX setup.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Permission;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the editions the user may read:
 * &lt;permissions&gt;&lt;permission ed="101"/&gt;...&lt;/permissions&gt;
 */
public class PermissionXmlParser {

    public ArrayList<Permission> parseXml(InputStream is) throws Exception {
        PermissionHandler handler = new PermissionHandler();
        NamespaceAwareSax.parse(is, handler);
        return handler.getPermissions();
    }

    private static class PermissionHandler extends DefaultHandler {
        private ArrayList<Permission> permissionList = new ArrayList<Permission>();

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if ("permission".equals(qName)) {
                Permission permission = new Permission();
                // ed is kept as the attribute's text; an element without ed gives a Permission
                // whose ed is null, and repeated values are kept as separate entries.
                permission.setEd(atts.getValue("ed"));
                permissionList.add(permission);
            }
        }

        public ArrayList<Permission> getPermissions() {
            return permissionList;
        }
    }
}
