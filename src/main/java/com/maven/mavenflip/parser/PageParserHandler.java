/*
 * Turns a SAX stream of an edition's page XML into Page and Index objects. startElement builds a
 * Page from each Pagina tag and attaches link, snd, gal, vid and Banner children to the Page on
 * top of objectStack; each Item becomes an Index. endElement moves finished pages and index items
 * into their lists. The cd and ed taken from the Revista and Edicao tags are stamped onto each
 * later page, and getIssueDetail wraps both lists in a new Issue after parsing.
 */
package com.maven.mavenflip.parser;

import android.util.Log;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageParserHandler extends DefaultHandler{
	
	/**
	 * Pages in the order their Pagina end tags arrive.
	 */
	private ArrayList pagesList = new ArrayList();
	private ArrayList indexesList = new ArrayList();
	/**
	 * Open tag names, innermost on top; the size is the depth, with the root counting as 1.
	 */
	private Stack elementStack = new Stack();
	/**
	 * The top is the Page or Index being filled; child tags such as link expect a Page there.
	 */
	private Stack objectStack = new Stack();
	private String cd;
	private String ed;
	private StringBuilder text = new StringBuilder();

	public void startDocument() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		elementStack.push(qName);
		text.setLength(0);
		
		if ("Revista".equals(qName)) {
			// Kept for every later Pagina until another Revista replaces it.
			cd = atts.getValue("cd");
		}
		
		if ("Edicao".equals(qName)) {
			// Like cd, this is stamped on each following page until the next Edicao.
			ed = atts.getValue("ed");
		}
		
		if ("Pagina".equals(qName)) {
			Page page = new Page();
			if (atts!=null && atts.getLength()>0) {
				// The img attribute must be present, because its value is used to choose the type
				// just below.
				page.setImage(atts.getValue("img"));
				// Classify the page as zip, html or image by its image path
				Log.d("debug", "Page type = " + page.getImage());
				// Zip is tested first and without regard to case, so "p.html.zip" and "p.ZIP" are
				// Zip; the other tests are case-sensitive, so "p.HTML" falls through to Image.
				if (page.getImage().toLowerCase().contains(".zip")) {
					page.setType("Zip");
				}
				else if (page.getImage().contains("HTML5")||page.getImage().contains(".html")||
						page.getImage().contains(".htm")||page.getImage().contains(".php")||
						page.getImage().contains(".jhtml")||page.getImage().contains("shtml")){
					page.setType("Html");
				}
				else {
					page.setType("Image");
				}
				page.setThumb(atts.getValue("thumb"));
				// width, height, id and nr must be integers, or Integer.valueOf throws
				// NumberFormatException.
				page.setWidth(Integer.valueOf(atts.getValue("width")));
				page.setHeight(Integer.valueOf(atts.getValue("height")));
				page.setPageId(Integer.valueOf(atts.getValue("id")));
				page.setCd(cd);
				page.setEd(ed);
				page.setPageNumber(Integer.valueOf(atts.getValue("nr")));
				page.setXmlURL(atts.getValue("xml"));
				page.setTextURL(atts.getValue("texto"));
				page.setPdf(atts.getValue("pdf"));
				page.setSvg(atts.getValue("svg"));
				
			}
			// Pushed even without attributes, so the children and endElement always find a Page.
			objectStack.push(page);
		}
		
		if ("link".equals(qName)) {
			Link link = new Link();
			if (atts!=null && atts.getLength()>0) {
				// Coordinates are parsed as floats and truncated toward zero, e.g. "12.9" gives 12
				// and "-3.7" gives -3.
				float temp = Float.valueOf(atts.getValue("x"));
				link.setX((int) temp);
				link.setY((int) Float.valueOf(atts.getValue("y")).floatValue());
				link.setWidth((int) Float.valueOf(atts.getValue("width")).floatValue());
				link.setHeight((int) Float.valueOf(atts.getValue("height")).floatValue());
				link.setHref(atts.getValue("href"));
				link.setType(atts.getValue("tipo"));
				link.setIcon(atts.getValue("icone"));
			}
			// Pop and push leave the same Page on top; a link outside a Pagina finds an empty
			// stack or an Index there and throws.
			Page temp = (Page) objectStack.pop();
			temp.addLinks(link);
			objectStack.push(temp);
		}
		
		if ("snd".equals(qName)) {
			Sound sound = new Sound();
			if (atts!=null && atts.getLength()>0) {
				float temp = Float.valueOf(atts.getValue("x"));
				sound.setX((int) temp);
				sound.setY((int) Float.valueOf(atts.getValue("y")).floatValue());
				sound.setWidth((int) Float.valueOf(atts.getValue("width")).floatValue());
				sound.setHeight((int) Float.valueOf(atts.getValue("height")).floatValue());
				sound.setHref(atts.getValue("src"));
				sound.setIcon(atts.getValue("icone"));

			}
			Page temp = (Page) objectStack.pop();
			temp.addSounds(sound);
			objectStack.push(temp);
		}
		
		if ("gal".equals(qName)) {
			Gallery gallery = new Gallery();
			if (atts!=null && atts.getLength()>0) {
				gallery.setTitle(atts.getValue("name"));
				float temp = Float.valueOf(atts.getValue("x"));
				gallery.setX((int) temp);
				gallery.setY((int) Float.valueOf(atts.getValue("y")).floatValue());
				gallery.setWidth((int) Float.valueOf(atts.getValue("width")).floatValue());
				gallery.setHeight((int) Float.valueOf(atts.getValue("height")).floatValue());
				gallery.setIcon(atts.getValue("icone"));
			}
			Page temp = (Page) objectStack.pop();
			temp.addGalleries(gallery);
			objectStack.push(temp);
		}
		
		if ("pic".equals(qName)) {
			Pic pic = new Pic();
			if (atts!=null && atts.getLength()>0) {
				pic.setHref(atts.getValue("src"));
				pic.setTitle(atts.getValue("caption"));
			}
			Page temp = (Page) objectStack.pop();
			// A pic joins the most recently added gallery of the page; a pic with no gallery
			// before it is dropped.
			if (temp.getGalleries().size()>0) {
				((Gallery) temp.getGalleries().get(temp.getGalleries().size()-1)).addPics(pic);
			}
			objectStack.push(temp);
		}
		
		if ("Item".equals(qName)) {
			Index index = new Index();
			if (atts!=null && atts.getLength()>0) {
				index.setPageId(Integer.valueOf(atts.getValue("pagina")));
			}
			// The title is filled in later by characters from the Item's text.
			objectStack.push(index);
		}
		
		if ("vid".equals(qName)) {
			Video video = new Video();
			if (atts!=null && atts.getLength()>0) {
				float temp = Float.valueOf(atts.getValue("x"));
				video.setX((int) temp);
				video.setY((int) Float.valueOf(atts.getValue("y")).floatValue());
				video.setWidth((int) Float.valueOf(atts.getValue("width")).floatValue());
				video.setHeight((int) Float.valueOf(atts.getValue("height")).floatValue());
				video.setHref(atts.getValue("url"));
				// A vid without an online attribute is stored on the device, as online="false".
				if ("true".equalsIgnoreCase(atts.getValue("online"))) {
					video.setOnline(1);
				} else {
					video.setOnline(0);
				}
				video.setLabel(atts.getValue("label"));
				video.setIcon(atts.getValue("icone"));
			}
			Page temp = (Page) objectStack.pop();
			temp.addVideos(video);
			objectStack.push(temp);
		}
		
		// Only a Banner at depth 8 is read and attached to the page on top of the stack.
		if ("Banner".equals(qName) && elementStack.size()==8) {
			Banner banner = new Banner();
			if (atts!=null && atts.getLength()>0) {
				float temp = Float.valueOf(atts.getValue("width"));
				banner.setWidth((int) temp);
				banner.setHeight((int) Float.valueOf(atts.getValue("height")).floatValue());
				banner.setLink(atts.getValue("link"));
				banner.setSrc(atts.getValue("src")); 
				banner.setMedia(atts.getValue("midia")); 
				banner.setType(atts.getValue("tipo")); 
				
			}
			Page temp = (Page) objectStack.pop();
			temp.addBanners(banner);
			objectStack.push(temp);
		}
		
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		elementStack.pop();
		text.setLength(0);
		
		// The pops here pair with the pushes for Pagina and Item, keeping the children's pop and
		// push working on the right object.
		if ("Pagina".equals(localName)) {
			Page object = (Page) objectStack.pop();
			pagesList.add(object);
		} else if ("Item".equals(localName)) {
			Index object = (Index) objectStack.pop();
			indexesList.add(object);
		}
	}
	
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one text node in several calls (at entity references and line breaks),
		// so the text since the last tag is kept and each call hands on the whole of it.
		text.append(ch, start, length);
		String value = text.toString().trim();
		
		if (value.length()!=0) {
			// Text inside a link tag is ignored.
			if ("link".equals(currentElement())) {

			}
			
			if ("Item".equals(currentElement())) {
				Index temp = (Index) objectStack.pop();
				temp.setTitle(value);
				objectStack.push(temp);
			}
			
			// Text directly inside a Pagina stores it as HTML and forces the type to Html,
			// overriding the type chosen from img.
			if ("Pagina".equals(currentElement())) {
				Page temp = (Page) objectStack.pop();
				temp.setHtml(value);
				temp.setType("Html");
				objectStack.push(temp);
			}

		}
	}
	
	private String currentElement() {
		return (String) elementStack.peek();
	}
	
	/**
	 * Each call makes a new Issue that holds only the pages and index and shares the handler's
	 * lists.
	 */
	public Issue getIssueDetail(){
		Issue temp = new Issue();
		temp.setPages(pagesList);
		temp.setIndexes(indexesList);
		return temp;
	}

}
