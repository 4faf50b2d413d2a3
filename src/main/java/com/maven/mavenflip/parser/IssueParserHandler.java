/*
 * Collects issues and banners from a SAX stream of magazine XML. startElement builds a Banner or
 * an Issue from a tag's attributes, characters writes element text into the newest of them, and
 * endElement moves a finished Issue from objectStack into issueList. elementStack holds the open
 * tag names, so depth and the innermost tag can be checked. The cd of the latest Revista tag is
 * copied into each later Edicao, and the results are read through getIssues and getBanners once
 * parsing ends.
 */
package com.maven.mavenflip.parser;

import android.util.Log;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IssueParserHandler extends DefaultHandler{
	
	/**
	 * Issues in the order their Edicao end tags arrive.
	 */
	private ArrayList issueList = new ArrayList();
	private ArrayList<Banner> bannerList = new ArrayList<Banner>();
	/**
	 * Names of the open elements, innermost on top; its size is the current depth, with the root
	 * counting as 1.
	 */
	private Stack elementStack = new Stack();
	/**
	 * Holds the Edicao being built so that nested Acesso, CapaEdicao, ID and linkBrowser tags can
	 * reach it with peek.
	 */
	private Stack objectStack = new Stack();
	/**
	 * Set by each Revista with attributes and kept until the next one overwrites it.
	 */
	private String cd;
	private StringBuilder text = new StringBuilder();

	public void startDocument() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		elementStack.push(qName);
		// Clearing here keeps text from a previous element from being prefixed to this one's.
		text.setLength(0);
		
		if ("Revista".equals(qName)) {
			if (atts!=null && atts.getLength()>0) {
				cd = atts.getValue("cd");
			}
		} else if ("Banner".equals(qName) && elementStack.size()==5) {
			// Only a Banner at depth 5 is built, and it is listed only when it has attributes; a
			// missing or non-integer height or width throws NumberFormatException out of the
			// parse.
			Banner banner = new Banner();
			if (atts!=null && atts.getLength()>0) {
				banner.setHeight(Integer.valueOf(atts.getValue("height")));
				banner.setWidth(Integer.valueOf(atts.getValue("width")));
				banner.setLink(atts.getValue("link"));	
				banner.setType(atts.getValue("tipo")); 
				banner.setSrc(atts.getValue("src"));
				banner.setMedia(atts.getValue("midia"));
				bannerList.add(banner);
			}
		} else if ("Edicao".equals(qName)) {
			Issue issue = new Issue();
			if (atts!=null && atts.getLength()>0) {
				issue.setNumero(atts.getValue("numero"));
				issue.setTitulo(atts.getValue("titulo"));
				issue.setEd(atts.getValue("ed"));
				issue.setPeriodicidade(atts.getValue("periodicidade")); 
				issue.setDataDesc(atts.getValue("dataDescricao"));
				issue.setMetatags(atts.getValue("metatags"));
				issue.setDataText(atts.getValue("data")); 
				issue.setDescription(atts.getValue("descricao"));
				issue.setSku(atts.getValue("cp")); 
				// A missing or non-numeric dataEpoch or dataUpdate sets that value alone to 0.
				try {
					issue.setData(Long.valueOf(atts.getValue("dataEpoch")));
				} catch (Exception ex) {
					issue.setData(Long.valueOf("0"));
				}
				try {
					issue.setDataUpdate(Long.valueOf(atts.getValue("dataUpdate")));
					Log.d("ISSUE", "Titulo: "+ issue.getTitulo() + " dataUpdate: " + issue.getDataUpdate());
				} catch (Exception ex) {
					issue.setDataUpdate(Long.valueOf("0"));
				}
				try {
					issue.setAdMagSmart(atts.getValue("adMagSmart"));
				}
				catch (Exception ex) {

				}

				issue.setPreview(atts.getValue("preview"));
				issue.setCategorias(atts.getValue("categorias"));
				issue.setCd(cd);

			}
			// The Issue is pushed even without attributes, so the pop in endElement always finds
			// it.
			objectStack.push(issue);
		} else if ("Acesso".equals(qName)) {
			// An Acesso must sit inside an Edicao, or peek throws EmptyStackException.
			Issue issue = (Issue) objectStack.peek();
			if (atts!=null && atts.getLength()>0) {
				if (atts.getValue("valor")!=null)
					issue.setPrice(atts.getValue("valor"));
			}
		}
		
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Mirrors the push in startElement so that the stack size keeps matching the depth.
		elementStack.pop();
		text.setLength(0);
		
		if ("Edicao".equals(localName)) {
			Issue object = (Issue) objectStack.pop();
			issueList.add(object);
		}
	}
	
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one text node in several calls (at entity references and line breaks),
		// so the text since the last tag is kept and each call hands on the whole of it.
		text.append(ch, start, length);
		String value = text.toString().trim();
		
		if (value.length()!=0) {
			if ("Banner".equals(currentElement())) {
				if (bannerList.size()>0) {
					// The last banner in the list is the one whose tag opened most recently.
					Banner temp = bannerList.get(bannerList.size()-1);
					temp.setHtml(value);
					bannerList.set(bannerList.size()-1, temp);
				}
			} else if ("CapaEdicao".equals(currentElement())) {
				// These tags must be inside an Edicao, because the Issue is taken from the top of
				// objectStack.
				Issue issue = (Issue) objectStack.peek();
				issue.setCapaedicao(value);
			} else if ("ID".equals(currentElement())) {
				Issue issue = (Issue) objectStack.peek();
				issue.setId(value);
			} else if ("Acesso".equals(currentElement())) {
				Issue issue = (Issue) objectStack.peek();
				issue.setAcesso(value);
			} else if ("linkBrowser".equals(currentElement())) {
				Issue issue = (Issue) objectStack.peek();
				// Every occurrence of "app" is removed, so "x/app/y" becomes "x//y".
				if (value.contains("app")){
					value = value.replace("app", "");
				}
				issue.setLinkshare(value);
			}
		}
	}
	
	private String currentElement() {
		return (String) elementStack.peek();
	}
	
	/**
	 * Returns the list itself, which later parses with this handler would keep extending.
	 */
	public ArrayList getIssues() {
		return issueList;
	}
	public ArrayList getBanners() {
		return bannerList;
	}
}
