/*
 * Reads positioned text items from a SAX stream. Each item tag's attributes give its box, position
 * and page size, its text becomes the item's text, and finished items are added to textItemList in
 * the order their end tags arrive.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.TextItem;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextItemParserHandler extends DefaultHandler{
	private ArrayList textItemList = new ArrayList();
	/**
	 * Open tag names, innermost on top, used to find the element that text belongs to.
	 */
	private Stack elementStack = new Stack();
	/**
	 * Holds the TextItem being filled until its end tag.
	 */
	private Stack objectStack = new Stack();
	private StringBuilder text = new StringBuilder();

	public void startDocument() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
	}
	
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		elementStack.push(qName);
		text.setLength(0);
		
		if ("item".equals(qName)) {
			TextItem textItem = new TextItem();
			if (atts!=null && atts.getLength()>0) {
				// All eight attributes must be present and numeric; each is parsed as a float and
				// truncated, e.g. "10.8" gives 10.
				float temp = Float.valueOf(atts.getValue("x"));
				textItem.setX((int) temp);
				textItem.setY((int) Float.valueOf(atts.getValue("y")).floatValue());
				textItem.setWidth((int) Float.valueOf(atts.getValue("w")).floatValue());
				textItem.setHeight((int) Float.valueOf(atts.getValue("h")).floatValue());
				textItem.setPx((int) Float.valueOf(atts.getValue("px")).floatValue());
				textItem.setPy((int) Float.valueOf(atts.getValue("py")).floatValue());
				textItem.setPagew((int) Float.valueOf(atts.getValue("pagew")).floatValue());
				textItem.setPageh((int) Float.valueOf(atts.getValue("pageh")).floatValue());
			}
			// Pushed even without attributes, so the pop in endElement always finds a TextItem.
			objectStack.push(textItem);
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		elementStack.pop();
		// Clearing on an end tag means any item text after a nested child closes replaces the text
		// set before it.
		text.setLength(0);
		
		if ("item".equals(localName)) {
			TextItem object = (TextItem) objectStack.pop();
			textItemList.add(object);
		}
	}
	
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one text node in several calls (at entity references and line breaks),
		// so the text since the last tag is kept and each call hands on the whole of it.
		text.append(ch, start, length);
		String value = text.toString().trim();
		
		if (value.length()!=0) {
			// Only text whose innermost open element is the item itself is kept; text inside a
			// nested tag is ignored.
			if ("item".equals(currentElement())) {
				TextItem object = (TextItem) objectStack.peek();
				object.setText(value);
			}
		}
	}
	
	private String currentElement() {
		return (String) elementStack.peek();
	}
	
	/**
	 * Returns the parsed TextItem list.
	 */
	public ArrayList getTextItems() {
		return textItemList;
	}
}
