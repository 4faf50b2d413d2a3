/*
 * Parses the publisher catalogue XML into Publish objects, app-level banners and a Theme, fetching
 * a category menu over HTTP during the parse. The Cliente tag's attributes are held in fields and
 * copied into each later Revista's Publish, so Cliente must come first. Each Revista is pushed on
 * objectStack and, on its end tag, receives the banners collected since the previous one. nivel
 * tracks depth to decide whether a banner belongs to the app or to the current publication. A
 * fetched menu is saved in the default SharedPreferences and posted on the EventBus.
 */
package com.maven.mavenflip.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublishParserHandler extends DefaultHandler{
	private ArrayList publishList = new ArrayList();
	private Theme theme;
	/**
	 * Banners found at depth 3; returned by getBanners.
	 */
	private ArrayList bannerAppList = new ArrayList();
	/**
	 * Banners at depth 5 for the Revista being parsed; a new list starts after each Revista ends.
	 */
	private ArrayList bannerPublishList = new ArrayList();
	private Stack elementStack = new Stack();
	private Stack objectStack = new Stack();
	private StringBuilder text = new StringBuilder();
	/**
	 * The Cliente attributes from here down stay null until a Cliente tag with attributes is read.
	 */
	private String cliente;
	private String ep;
	private String installUrl;
	private String pushUrl;
	private String postItUrl;
	private String urlForgetUsername;
	private String registerUrl;
	private String cadastroUrl;
	private String forgetUrl;
	private String allowForget;
	private String allowRegister;
	private String contactUrl;
	private String permissionsUrl;
	boolean firstBanners=false;
	/**
	 * Current element depth: 0 outside the document and 1 at the root.
	 */
	private int nivel=0;
	private Context mContext;

	/**
	 * The context is used only to open the default SharedPreferences when a menu is fetched.
	 */
	public PublishParserHandler(Context context){
		mContext = context;
	}

	
	public void startDocument() throws SAXException {
	}
	
	public void endDocument() throws SAXException {
	}
	
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Banners at depth 3 belong to the app, at depth 5 to the current publication
		nivel++;
		elementStack.push(qName);
		text.setLength(0);
		if ("Banner".equals(qName)) {
			Banner banner = new Banner();
			if (atts!=null && atts.getLength()>0) {
				// height and width must be integers; a banner at any depth other than 3 or 5 is
				// parsed and then dropped.
				banner.setHeight(Integer.valueOf(atts.getValue("height")));
				banner.setWidth(Integer.valueOf(atts.getValue("width")));
				banner.setLink(atts.getValue("link"));	
				banner.setType(atts.getValue("tipo")); 
				banner.setSrc(atts.getValue("src"));
				banner.setMedia(atts.getValue("midia"));
				if (nivel==3) bannerAppList.add(banner);
				else if (nivel==5) bannerPublishList.add(banner);
			}
		} 
		 
		if ("Cliente".equals(qName)) {
			if (atts!=null && atts.getLength()>0) {
				cliente = atts.getValue("nome");
				ep = atts.getValue("ep");
				installUrl = atts.getValue("installUrl");
				pushUrl = atts.getValue("pushUrl");
				postItUrl = atts.getValue("postItUrl");
				registerUrl = atts.getValue("registerUrl");
				cadastroUrl = atts.getValue("cadastroUrl");
				forgetUrl = atts.getValue("forgetUrl");
				urlForgetUsername = atts.getValue("urlForgetUsername");
				allowRegister = atts.getValue("allowRegister");
				allowForget = atts.getValue("allowForget");
				permissionsUrl = atts.getValue("permissionsUrl");
				contactUrl = atts.getValue("contactUrl");
				Theme clientTheme = new Theme();
				clientTheme.setUrlTheme (atts.getValue("urltheme"));
				clientTheme.setFontColor (atts.getValue("fontcolor"));
				clientTheme.setLineColor (atts.getValue("linecolor"));
				// SystemBarWhite must be present, or equalsIgnoreCase is called on null; any case
				// of "true" sets it.
				clientTheme.setSystemBarWhite(atts.getValue("SystemBarWhite").equalsIgnoreCase("true"));
				theme = clientTheme;
			}
		}
 
		
		if ("Revista".equals(qName)) {
			Publish publish = new Publish();
			if (atts!=null && atts.getLength()>0) {
				publish.setTitulo(atts.getValue("titulo"));
				publish.setCapa(atts.getValue("capaThumb")); 
				publish.setCd(atts.getValue("cd"));
				publish.setType(atts.getValue("tipo"));
				publish.setPeriodicidade(atts.getValue("periodicidade")); 
				// categoria must be an integer, and allowForget and allowRegister must already
				// hold values from an earlier Cliente tag.
				publish.setCategoria(Integer.valueOf(atts.getValue("categoria")));
				publish.setCliente(cliente);
				publish.setEp(ep);
				publish.setInstallUrl(installUrl);
				publish.setPushUrl(pushUrl);
				publish.setPostItUrl(postItUrl);
				publish.setAllowForget(allowForget.equalsIgnoreCase("true"));
				publish.setAllowRegister(allowRegister.equalsIgnoreCase("true"));
				publish.setForgetUrl(forgetUrl);
				publish.setRegisterUrl(registerUrl);
				publish.setCadastroUrl(cadastroUrl);
				publish.setUrlForgetUsername(urlForgetUsername);
				publish.setPermissionUrl(permissionsUrl);
				publish.setContactUrl(contactUrl);
				publish.setPrefix(atts.getValue("prefixo"));
				publish.setSobre(atts.getValue("sobre"));
				publish.setBackgroundlandscape(atts.getValue("background-landscape"));
				publish.setBackgroundportrait(atts.getValue("background-portrait"));
				publish.setLojaProdutoUrl(atts.getValue("lojaProdutoUrl"));
				publish.setCategoryIssueUrl(atts.getValue("categoryIssueUrl"));

				if (publish.getCategoryIssueUrl()!= null && !publish.getCategoryIssueUrl().isEmpty()){
					// The request runs on the thread doing the parse, which waits until it ends;
					// each Revista with a URL fetches again, so the last good response is the one
					// left stored.
					String menuJson = getCategoryIssueJson(publish.getCategoryIssueUrl());
					// A failed fetch (null) keeps the menu stored before.
					if (menuJson != null) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
						// apply writes the preference in the background; the event gives listeners
						// the same JSON at once.
						sp.edit().putString("menuJson",menuJson).apply();
						EventBus.getDefault().post(new EventMenuJson(menuJson));
					}
				}
			}
			// Pushed even without attributes, so the pop in endElement always finds a Publish.
			objectStack.push(publish);
		}
	}

	/**
	 * Reads the URL's body as one string with line breaks removed; on any error, an HTTP error
	 * status included, it returns null.
	 */
	public String getCategoryIssueJson(String urlString) {
		HttpURLConnection urlConnection = null;
		StringBuilder result = new StringBuilder();
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;

			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so lines are joined with no separator, e.g.
				// "{\n}" becomes "{}".
				result.append(line);
			}
		} catch( Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (urlConnection != null) {
				// Runs on success and on failure, so the connection is released before returning
				// null.
				urlConnection.disconnect();
			}
		}
		return result.toString();
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Decrementing here keeps nivel equal to the depth of the next start tag minus one.
		nivel--;
		elementStack.pop();
		text.setLength(0);
		
		if ("Revista".equals(localName)) {
			Publish object = (Publish) objectStack.pop();
			if (bannerPublishList.size()>0) System.out.println("BANNER: tam "+bannerPublishList.size());
			// The Publish keeps this list object, so a fresh list is made below instead of
			// clearing it.
			object.setBanners(bannerPublishList);
			publishList.add(object);
			bannerPublishList = new ArrayList();
		}
	}
	
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may deliver one text node in several calls (at entity references and line breaks),
		// so the text since the last tag is kept and each call hands on the whole of it.
		text.append(ch, start, length);
		String value = text.toString().trim();
		
		if (value.length()!=0) {
			if ("Banner".equals(currentElement())) {
				// nivel still equals the Banner's own depth, because its end tag has not arrived
				// yet.
				if (bannerAppList.size()>0 && nivel==3) {
					Banner temp = (Banner) bannerAppList.get(bannerAppList.size()-1);
					temp.setHtml(value);
					bannerAppList.set(bannerAppList.size()-1, temp);
				}
				else if (bannerPublishList.size()>0 && nivel==5) {
					Banner temp = (Banner) bannerPublishList.get(bannerPublishList.size()-1);
					temp.setHtml(value);
					bannerPublishList.set(bannerPublishList.size()-1, temp);
				}
			} 
		}
	}
	
	private String currentElement() {
		return (String) elementStack.peek();
	}
	
	public ArrayList getPublishs() {
		return publishList;
	}
	
	public ArrayList getBanners() {
		// Only depth-3 banners; publication banners are reached through each Publish.
		return bannerAppList;
	}
	
	public Theme getTheme(){
		// Null if no Cliente tag with attributes was parsed.
		return theme;
	}
 
}
