/*
 * Refreshes the app's locally stored catalogue from a web service on a background thread. It
 * downloads the publication list to publish.xml and parses it into publications, banners and a
 * theme. Configuration, publications and banners are written inside one repository transaction. It
 * then fetches each publication's issue list, the categories and the owned in-app purchases.
 * doInBackground picks one of two flows by the filtro_ano_inicial resource, and both share the
 * application object (whose loadingPublishs and loadingIssues flags they set to false at the end)
 * and the repository field. Theme and zip banner archives go to private storage and are unpacked
 * with Decompress.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.URLUtil;

import com.devsmart.android.IOUtils;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Takes no parameters, reports no progress and returns no result; all output goes to private
 * files, the repository and fields of the application object.
 */
public class UpdateDataDownloader extends AsyncTask<Void, Void, Void> {
	
	Context context;
	/**
	 * Starts as the writable repository from the application; DownloadCategories reassigns it to
	 * the read-only repository, so steps that run after categories in the same task use that
	 * instance.
	 */
	Repository datasource;
	/**
	 * Application object holding the state shared with the rest of the app: year, lastcd,
	 * openFromPush, the theme, login and permission flags.
	 */
	MavenFlipApp App;
	

	/**
	 * The context passed in must itself be the MavenFlipApp instance, because this constructor and
	 * later steps cast context directly rather than its application context.
	 */
	public UpdateDataDownloader(Context context){
		this.context=context;	
		App = (MavenFlipApp) context.getApplicationContext();
        this.datasource = ((MavenFlipApp)this.context).getDatasourceWrite();       
	}
	
	@Override	
	protected Void doInBackground(Void... params) {
		
		// An empty filtro_ano_inicial string selects the flow keyed by a stored timestamp; any
		// other value selects the flow that adds App.year to every request. The no-argument call
		// below resolves to the private overload, not back to this method.
		if(context.getResources().getString(R.string.filtro_ano_inicial).equals("")){
			this.doInBackground();
		}else{
			this.doInBackgroundByYear();
		}
		return null;
	}
	/**
	 * Year-filtered flow: fetch and store publications, banners and theme, then categories, then
	 * one issue list per publication for App.year, then purchases and permissions.
	 */
	private void doInBackgroundByYear(){
		ArrayList<Publish> publishs = null;
		try 
		{						
			String urlString = null;
			// The query is chosen in order of precedence: a non-empty cd resource gives
			// "?cd=<cd>&ano=<year>", otherwise a non-empty ep gives "?ep=<ep>&ano=<year>" plus
			// "&cd=<lastcd>" when the app remembers one, otherwise only "?ano=<year>".
			if(!context.getResources().getString(R.string.cd).equals("")){
				urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?cd="
				+context.getResources().getString(R.string.cd) + "&ano="+this.App.year;
			}else if(!context.getResources().getString(R.string.ep).equals("")){
				urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?ep="
				+context.getResources().getString(R.string.ep) + "&ano="+this.App.year;
				String lastcd = this.App.lastcd;
				if (lastcd != null && ! lastcd.isEmpty()){
					urlString += "&cd="+lastcd;
				}
			}else{
				urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?ano="+this.App.year;
			}
			
			// Each branch above already opened the query with "?", so the optional parameters can
			// always be appended with "&".
			String testMode = context.getResources().getString(R.string.enable_test_mode);
			if("true".equals(testMode)){
				urlString+="&test=yes";
			}
			
			String send_username_to_service = context.getResources().getString(R.string.send_username_to_service);
			if("true".equals(send_username_to_service)){
				String user = this.App.getDatasourcereadonly().getConfig("USER");
				if (user != null && ! user.isEmpty()){
					// The user name is URL-encoded as UTF-8 so spaces or symbols in it cannot
					// break the query string.
					urlString+="&username="+URLEncoder.encode(user, "UTF-8");
				}
			}
			
			URL url = new URL(urlString);
			
			Log.i("URLFLIP by year",url.toString());
		      
			
			//open a connection to that source
			HttpURLConnection conn=null;
			OutputStream output=null;
			InputStream in = null;
			
			try{
				conn = (HttpURLConnection) url.openConnection();
				if(conn!=null){
					conn.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
					conn.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
					
					//Connect        
					conn.connect();
					
					 in = new BufferedInputStream(conn.getInputStream());
					 int contentLength = conn.getContentLength();
					 output = this.context.openFileOutput("publish.xml",Context.MODE_PRIVATE);
					
					//read the data from the InputStream
					byte[] data = new byte[51200];
					long total = 0;
					int count;
		            while ((count = in.read(data)) != -1) {
		                total += count;
		                output.write(data, 0, count);
		            }			
				}
				
			}finally{	
				if (output!=null){
					//only close the stream if it was created, in case an exception occured
					output.flush();
					output.close();
				}
				if (in!=null){
					//only close the stream if it was created, in case an exception occured
					in.close();
				}
				if (conn!=null){
					//only disconnect if the connection was opened, in case an exception occured
					conn.disconnect();
				}
			}
			// The list is parsed from the saved file, which is complete by now because the finally
			// above has flushed and closed the output stream.
			InputStream is  = context.openFileInput("publish.xml");
			PublishsXmlParser parser = new PublishsXmlParser(context);
			publishs = parser.parseXml(is);
			
			
			
			ArrayList<Banner> banners = parser.getBanners();
			
			// The parsed theme replaces App.mavenTheme even when it is null; only a non-null theme
			// is saved and has its archive downloaded.
			this.App.mavenTheme = parser.getTheme();
			// salva o tema
			if (this.App.mavenTheme!=null){
				this.App.mavenTheme.saveTheme(context.getApplicationContext());
				this.DownloadZipTheme(parser.getTheme());
			}
			
			
			
			try{
				// endTrans sits in a finally so the transaction is closed even when a config
				// write, publication update or banner step throws.
				datasource.beginTran();	
			
				// Only the first publication carries the app-wide settings; an empty list leaves
				// the stored config and App fields as they were.
				if(publishs.size()>0){
					datasource.setConfig("installURL", publishs.get(0).getInstallUrl());
					datasource.setConfig("postIt", publishs.get(0).getPostItUrl());
					datasource.setConfig("pushURL", publishs.get(0).getPushUrl());
					datasource.setConfig("registerUrl",publishs.get(0).getRegisterUrl());
					datasource.setConfig("cadastroUrl",publishs.get(0).getCadastroUrl());
					
					datasource.setConfig("permissionUrl",publishs.get(0).getPermissionUrl());
					// isPermission is only ever set to true here, never reset, so a later empty
					// permission URL does not clear it.
					if(!publishs.get(0).getPermissionUrl().equals("")){
						App.isPermission=true;
					}
					
					datasource.setConfig("forgetUrl",publishs.get(0).getForgetUrl());
					datasource.setConfig("urlForgetUsername",publishs.get(0).getUrlForgetUsername());
					datasource.setConfig("allowRegister",publishs.get(0).getAllowRegister()? "true" : "false");
					datasource.setConfig("allowForget",publishs.get(0).getAllowForget()? "true" : "false");
					datasource.setConfig("contactUrl", publishs.get(0).getContactUrl());
					App.allowRegister = publishs.get(0).getAllowRegister();
					App.allowForget = publishs.get(0).getAllowForget();
					App.contactUrl = publishs.get(0).getContactUrl();


					//INICIANDO PROCESSO DE CONFIGURACAO DO LOGIN
					String userIDMavenFlip = datasource.getConfig("MAVEN_ID");
					// Without a stored MAVEN_ID, and with cd or ep configured, the app registers
					// itself; otherwise, if there is no TOKEN_ID yet, the stored REG_ID is sent to
					// the backend.
					if(userIDMavenFlip.equals("") && (!context.getResources().getString(R.string.cd).equals("") || !context.getResources().getString(R.string.ep).equals(""))){
						((MavenFlipApp)context).registerInMavenFlip();
					} else {
						String tokenID = datasource.getConfig("TOKEN_ID");
						if(tokenID==null || tokenID.length()==0){

							if(!datasource.getConfig("REG_ID").isEmpty()){
								String regID = datasource.getConfig("REG_ID");
								((MavenFlipApp) context).sendRegistrationIdToBackend(regID);
							} else Log.d("Maven","Nao consegui pegar o REG_ID do MyC2DM");
						} else Log.d("Maven","Token ID presente");
					}
				}
				for(int r=0; r<publishs.size(); r++){
					// Each parsed publication is replaced by what updatePublish returns, so the
					// getDbId calls made later for issue storage use that returned object.
					publishs.set(r, datasource.updatePublish(publishs.get(r)));
					
				}
				
				//Banners
				datasource.deleteAllAppBanners();
				for (Banner b: banners){
					b.setPlace("App");
					b = datasource.createBanner(b);
					if(b.getType().equals("Zip")){
						this.DownloadZipBanner(b);
					}
					
				}
				
			}finally{
				datasource.endTrans();
			}
			
			
			
		}catch (Exception e)
		{
			try{
				// Errors are only printed. If the failure came before parsing, publishs stays null
				// and selects the short branch below; if it came later, the issue download still
				// runs.
				e.printStackTrace();
			}catch (Exception e2){
				
				e2.printStackTrace();
			}
		}
		
		// Null means the publication list never parsed; clearing both loading flags keeps the rest
		// of the app from waiting for data that will not arrive.
		if(publishs==null){
			((MavenFlipApp)context).loadingPublishs=false;
			((MavenFlipApp)context).loadingIssues=false;
		}else{
		
			// Order matters: categories first, then loadingPublishs is cleared and the install id
			// registered, and only after every issue list is stored is loadingIssues cleared.
			this.DownloadCategories();
			((MavenFlipApp)context).loadingPublishs=false;
			
			((MavenFlipApp)context).registerInstallMavenId();
			if(publishs != null){
				for (Publish p: publishs){
					try {
						
						// Per-publication requests use that publication's cd and App.year; ep and
						// lastcd play no part here.
						String urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?cd="
						+p.getCd() + "&ano="+this.App.year;
						
						String testMode = context.getResources().getString(R.string.enable_test_mode);
						if("true".equals(testMode)){
							urlString+="&test=yes";
						}
						
						String send_username_to_service = context.getResources().getString(R.string.send_username_to_service);
						if("true".equals(send_username_to_service)){
							String user = this.App.getDatasourcereadonly().getConfig("USER");
							if (user != null && ! user.isEmpty()){
								urlString+="&username="+URLEncoder.encode(user, "UTF-8");
							}
						}
						
						
						URL url = new URL(urlString);
						
						
						URLConnection ucon = url.openConnection();
						ucon.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
						ucon.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
						
						//Connect        
						ucon.connect();
						
						 InputStream in = new BufferedInputStream(ucon.getInputStream());
						 int contentLength = ucon.getContentLength();

						 OutputStream output = this.context.openFileOutput("issue-" + p.getCd() + ".xml",Context.MODE_PRIVATE);
						
						//read the data from the InputStream
						byte[] data = new byte[51200];
						long total = 0;
						int count;
			            while ((count = in.read(data)) != -1) {
			                total += count;
			                output.write(data, 0, count);
			            }			
			         
			            output.flush();
			            output.close();
			            in.close();
			            
			            
			            
			            // An empty body means the publication has no editions for the year; only a
			            // non-empty file is parsed and stored under the publication's database id.
			            if( total > 0 )
			            {
			            
				            InputStream is  = context.openFileInput("issue-" + p.getCd() + ".xml");
				            
				            
				            IssuesXmlParser parser = new IssuesXmlParser();
		
				            ArrayList<Issue> issues = parser.parseXml(is);
				            datasource.updateIssueFromXMLissues(p.getDbId(),issues);
			            
			            }
			            else
			            {
			            	Log.d("maven", "Publicacao " + p.getCd() + " nao possui edicoes para o ano " + this.App.year);
			            }
			            
			            
			        
		   
				    }catch (Exception e)
	    			{
				    	// A failure for one publication is logged and the loop moves on to the
				    	// next.
				    	Log.e("maven", "erro ao atualizar ", e);
						e.printStackTrace();
	    			}
				}
				//Trata o push pendente na activity atual
				try{
					// With issue lists stored, the current activity is asked to handle any pending
					// push; a non-MavenFlipBaseActivity fails the cast and is only logged.
					MavenFlipBaseActivity base = (MavenFlipBaseActivity) App.getCurrentActivity();
					if(base!=null)
					{
						base.tratarOpenPush();
					}
				}catch(Exception e){
					Log.e("maven",e.getMessage(), e);
				}
			}
			((MavenFlipApp)context).loadingIssues=false;
			
			if (((MavenFlipApp)context).mService != null) {
				
			try {
			
				// Google Play In-app Billing v3 call: API version 3, this package, product type
				// "inapp" and no continuation token, so only the first page of owned items is
				// read.
				Bundle ownedItems = ((MavenFlipApp)context).mService.getPurchases(3, ((MavenFlipApp)context).getPackageName(), "inapp", null);
				
				  int response = ownedItems.getInt("RESPONSE_CODE");
				   // RESPONSE_CODE 0 is the billing OK result. The item and data lists are
				   // parallel, so index i of each refers to the same purchase.
				   if ( response== 0) {
				       ArrayList<String> ownedSkus =
				          ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				       ArrayList<String>  purchaseDataList =
				          ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				       ArrayList<String>  signatureList =
				          ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				       String continuationToken =
				          ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				        
				       for (int i = 0; i < purchaseDataList.size(); ++i) {
				          String purchaseData = purchaseDataList.get(i);
				          String sku = ownedSkus.get(i);
				          
				          Issue temp =  ((MavenFlipApp)context).getDatasourcereadonly().getIssueBySku(sku);
				          
				          // Each owned SKU that matches a stored issue gets buy set to 1 and is
				          // saved; SKUs with no matching issue are skipped.
				          if (temp != null){
				        	  temp.setBuy(1);
				        	  ((MavenFlipApp)context).getDatasourcereadonly().updateIssuePricePlayBySku(temp);
				          }
				          
				       }
				    }
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			}
			
			
			// Permissions are fetched only when the user is logged in.
			if(this.App.isLogin){
				this.App.DownloadPermission(context);
			}
		}
		
	}
	/**
	 * Timestamp-keyed flow: like the year flow, but the query carries a timestamp that changes on
	 * a push or at most every ten minutes, and a single publication reuses publish.xml as its
	 * issue list.
	 */
	private void doInBackground(){
		ArrayList<Publish> publishs = null;
		long timestamp =0l ;
		// Read once: the finally below clears the push flag before the issue lists are fetched.
		boolean fromPush = "yes".equals(this.App.openFromPush);
		try 
		{
			
			
			String lastTimeStamp = "LASTIMESTAMP";
			long lastStamp = 0l;
			
			String lastTime = this.App.getDatasourcereadonly().getConfig("LASTIMESTAMP");
			// A missing or empty stored value leaves lastStamp at 0, so the first run always takes
			// a fresh timestamp.
			if (lastTime != null && ! lastTime.isEmpty()){
				lastStamp = Long.parseLong(lastTime);
			}
			
			String urlString  = null;
			if(!context.getResources().getString(R.string.cd).equals("")){
				urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?cd="
				+context.getResources().getString(R.string.cd);
			}else if(!context.getResources().getString(R.string.ep).equals("")){
				urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?ep="
				+context.getResources().getString(R.string.ep);
				String lastcd = this.App.lastcd;
				if (lastcd != null && ! lastcd.isEmpty()){
					urlString += "&cd="+lastcd;
				}
			}else{
				// With neither cd nor ep configured the request asks for service=banca.
				urlString = context.getResources().getString(R.string.urlWebservicePublish)+"?service=banca";
			}
			
			String testMode = context.getResources().getString(R.string.enable_test_mode);
			if("true".equals(testMode)){
				urlString+="&test=yes";
			}
			
			String send_username_to_service = context.getResources().getString(R.string.send_username_to_service);
			if("true".equals(send_username_to_service)){
				String user = this.App.getDatasourcereadonly().getConfig("USER");
				if (user != null && ! user.isEmpty()){
					urlString+="&username="+URLEncoder.encode(user, "UTF-8");
				}
			}
			
			// A push always gets a fresh timestamp. Otherwise the old one is reused until 600000
			// ms (10 minutes) have passed: last stamp 1,000,000 and now 1,400,000 gives 400,000
			// and the old value is sent; now 1,700,000 gives 700,000, so a new stamp is sent and
			// stored.
			if("yes".equals(this.App.openFromPush)){
				timestamp = System.currentTimeMillis();
				urlString+="&timestamp="+timestamp;
				this.App.getDatasourceWrite().setConfig(lastTimeStamp, String.valueOf(timestamp));
			}else{
				if(System.currentTimeMillis() - lastStamp > 10*60*1000 ){
					//Coloca o TimeStamp atual, e faz com que se atualize somtente de 10 em 10 minutos
					timestamp = System.currentTimeMillis();
					urlString+="&timestamp="+timestamp;
					
					this.App.getDatasourceWrite().setConfig(lastTimeStamp, String.valueOf(timestamp));
				}else{
					//Pega o TimeStamp antigo
					timestamp = lastStamp;
					urlString+="&timestamp="+timestamp;
				}
			}
			
			
			
			URL url = new URL(urlString);
			
			
			Log.i("URLFLIP",url.toString());
			HttpURLConnection conn;
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
			conn.setUseCaches(false);
			conn.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
			conn.setRequestProperty("Connection", "keep-alive");
			if("yes".equals(this.App.openFromPush)){
				// This header is sent only when the app was opened from a push.
				conn.setRequestProperty("Purge-Page-Flip", "1");
			}
			//Connect        
			conn.connect();
			
			 InputStream in = new BufferedInputStream(conn.getInputStream());
			 int contentLength = conn.getContentLength();

			 OutputStream output = this.context.openFileOutput("publish.xml",Context.MODE_PRIVATE);
			
			//read the data from the InputStream
			byte[] data = new byte[51200];
			long total = 0;
			int count;
			// The finally closes the file, the stream and the connection even if copying fails;
			// flush runs only after a complete copy.
			try {
				while ((count = in.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				output.close();
				in.close();
				conn.disconnect();
			}
        
            
            InputStream is  = context.openFileInput("publish.xml");
            
            
            PublishsXmlParser parser = new PublishsXmlParser(context);
         
            
            publishs = parser.parseXml(is);
            
			Log.d("maven","DEBUG ACHEI " + publishs.size());
            
            ArrayList<Banner> banners = parser.getBanners();
            
            // Theme errors are caught here so a bad theme does not stop the publication and banner
            // update below.
            try{
	            this.App.mavenTheme = parser.getTheme();
	            // salva o tema
	            if (this.App.mavenTheme!=null){
	            	this.App.mavenTheme.saveTheme(context.getApplicationContext());
	            	this.DownloadZipTheme(parser.getTheme());
	            }
            }catch(Exception e){
            	e.printStackTrace();
            }
			
            
            
            try{
	            datasource.beginTran();	
	            
				if(publishs.size()>0){
					datasource.setConfig("installURL", publishs.get(0).getInstallUrl());
					datasource.setConfig("postIt", publishs.get(0).getPostItUrl());
					datasource.setConfig("pushURL", publishs.get(0).getPushUrl());
					datasource.setConfig("registerUrl",publishs.get(0).getRegisterUrl());
					datasource.setConfig("cadastroUrl",publishs.get(0).getCadastroUrl());
					
					datasource.setConfig("permissionUrl",publishs.get(0).getPermissionUrl());
					if(!publishs.get(0).getPermissionUrl().equals("")){
						App.isPermission=true;
					}
					
					datasource.setConfig("forgetUrl",publishs.get(0).getForgetUrl());
					datasource.setConfig("urlForgetUsername",publishs.get(0).getUrlForgetUsername());
					datasource.setConfig("allowRegister",publishs.get(0).getAllowRegister()? "true" : "false");
					datasource.setConfig("allowForget",publishs.get(0).getAllowForget()? "true" : "false");
					datasource.setConfig("contactUrl", publishs.get(0).getContactUrl());
					App.allowRegister = publishs.get(0).getAllowRegister();
					App.allowForget = publishs.get(0).getAllowForget();
					App.contactUrl = publishs.get(0).getContactUrl();

					//INICIANDO PROCESSO DE CONFIGURACAO DO LOGIN
					String userIDMavenFlip = datasource.getConfig("MAVEN_ID");
					if(userIDMavenFlip.equals("") && (!context.getResources().getString(R.string.cd).equals("") || !context.getResources().getString(R.string.ep).equals(""))){
						((MavenFlipApp)context).registerInMavenFlip();
					} else {
						String tokenID = datasource.getConfig("TOKEN_ID");
						if(tokenID==null || tokenID.length()==0){

							if(!datasource.getConfig("REG_ID").isEmpty()){
								String regID = datasource.getConfig("REG_ID");
								((MavenFlipApp) context).sendRegistrationIdToBackend(regID);
							} else Log.d("Maven","Nao consegui pegar o REG_ID do MyC2DM");
						} else Log.d("Maven","Token ID presente");
					}
				}
				for(int r=0; r<publishs.size(); r++){
					Log.d("maven d","DEBUG PUBLISH " + r);
					publishs.set(r, datasource.updatePublish(publishs.get(r)));
				}
				
				//Banners
				datasource.deleteAllAppBanners();
				for (Banner b: banners){
					b.setPlace("App");
					b = datasource.createBanner(b);
					if(b.getType().equals("Zip")){
						this.DownloadZipBanner(b);
					}
				}
				
            }finally{
            	datasource.endTrans();
            }
            
            
            
		}catch (Exception e)
		{
			try{
				e.printStackTrace();
			}catch (Exception e2){
				
				Log.e("Downloader", e2.getLocalizedMessage());
				e2.printStackTrace(System.out);
			}
		}
		finally{
			//Finalmente limpa o Push caso tenha chegado aqui
			this.App.openFromPush = "";
		}
		
		if(publishs==null){
			Log.d("maven debug","Publish e nulo!");
			((MavenFlipApp)context).loadingPublishs=false;
			((MavenFlipApp)context).loadingIssues=false;
		}else{
		
			this.DownloadCategories();
			((MavenFlipApp)context).loadingPublishs=false;
			
			((MavenFlipApp)context).registerInstallMavenId();
			if(publishs != null){
				// More than one publication means each issue list is fetched separately; one
				// publication reuses the data already downloaded. An empty list also takes the
				// single branch, where get(0) throws and the catch below logs it.
				boolean multiProdutos = false;
				if (publishs.size() > 1){
					multiProdutos = true;
				}
				if (false==multiProdutos){
					InputStream is = null;
					try{
					
						Publish p = publishs.get(0);
						
						// publish.xml is copied to issue-<cd>.xml and parsed with the issue
						// parser, so no second request is made for a single publication.
						File publishXml = new File(this.context.getFilesDir(), "publish.xml");
						
						File issueXml = new File(this.context.getFilesDir(), "issue-" + p.getCd() + ".xml");
						
						IOUtils.copyFile(publishXml, issueXml);
						
						Log.d("maven", "Abrindo xml " + issueXml.getAbsolutePath() + " existe "+ issueXml.exists() );
		    			
		    			if(issueXml.exists())
				        {
		    			
		    				is  = context.openFileInput("issue-" + p.getCd() + ".xml");
					            
					            
				            IssuesXmlParser parser = new IssuesXmlParser();
			
				            ArrayList<Issue> issues = parser.parseXml(is);
				            datasource.updateIssueFromXMLissues(p.getDbId(),issues);
		    			
		    			}
					}catch (Exception e){
						Log.e("maven", e.getMessage(), e);
					}finally{
						// Wrapped in its own try so a stream that was never opened, or a failing
						// close, is ignored.
						try{is.close();}catch(Exception e){}
					}
				}else{
					for (Publish p: publishs){
						try {
							String urlString = context.getResources().getString(R.string.urlWebservicePublish) +"?cd="
							+p.getCd();
									
							
							String testMode = context.getResources().getString(R.string.enable_test_mode);
							if("true".equals(testMode)){
								urlString+="&test=yes";
							}
							
							String send_username_to_service = context.getResources().getString(R.string.send_username_to_service);
							if("true".equals(send_username_to_service)){
								String user = this.App.getDatasourcereadonly().getConfig("USER");
								if (user != null && ! user.isEmpty()){
									urlString+="&username="+URLEncoder.encode(user, "UTF-8");
								}
							}
							
							// Uses the flag captured at the start, since openFromPush has already
							// been cleared; without a push, timestamp keeps the value chosen for
							// the publication request.
							if(fromPush){
								timestamp = System.currentTimeMillis();
								urlString+="&timestamp="+timestamp;
								this.App.getDatasourceWrite().setConfig("LASTIMESTAMP", String.valueOf(timestamp));
							}
							
							urlString+="&timestamp="+timestamp;
							
							
							URL url = new URL(urlString);
							
							
							
							URLConnection ucon = url.openConnection();
							ucon.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
							ucon.setUseCaches(false);
							ucon.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
							ucon.setRequestProperty("Connection", "Keep-Alive");
							if(fromPush){
								ucon.setRequestProperty("Purge-Page-Flip", "1");
							}
							//Connect        
							ucon.connect();
							
							 InputStream in = new BufferedInputStream(ucon.getInputStream());
							 int contentLength = ucon.getContentLength();

							 // Each response is saved under issue-<cd>.xml, overwriting the
							 // previous run's file for that publication.
							 OutputStream output = this.context.openFileOutput("issue-" + p.getCd() + ".xml",Context.MODE_PRIVATE);
							
							//read the data from the InputStream
							byte[] data = new byte[51200];
							long total = 0;
							int count;
				            while ((count = in.read(data)) != -1) {
				                total += count;
				                output.write(data, 0, count);
				            }			
				         
				            output.flush();
				            output.close();
				            in.close();
				            
				            
				            InputStream is  = context.openFileInput("issue-" + p.getCd() + ".xml");
				            
				            
				            IssuesXmlParser parser = new IssuesXmlParser();
		
				            ArrayList<Issue> issues = parser.parseXml(is);
				            datasource.updateIssueFromXMLissues(p.getDbId(),issues);
				            
			   
					    }catch (Exception e)
		    			{
							// A failure for one publication is printed and the loop continues with
							// the next.
							e.printStackTrace();
		    			}
					}
				}
				//Trata o push pendente na activity atual
				try{
					MavenFlipBaseActivity base = (MavenFlipBaseActivity) App.getCurrentActivity();
					if(base!=null)
					{
						base.tratarOpenPush();
					}
				}catch(Exception e){
					Log.e("maven",e.getMessage(), e);
				}
			}
			((MavenFlipApp)context).loadingIssues=false;
			
			if (((MavenFlipApp)context).mService != null) {
				
			try {
				
				// Same first-page purchase query as the year flow; the finally below registers the
				// install id again however the query ends.
				Bundle ownedItems = ((MavenFlipApp)context).mService.getPurchases(3, ((MavenFlipApp)context).getPackageName(), "inapp", null);
				
				  int response = ownedItems.getInt("RESPONSE_CODE");
				   if ( response== 0) {
				       ArrayList<String> ownedSkus =
				          ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				       ArrayList<String>  purchaseDataList =
				          ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				       ArrayList<String>  signatureList =
				          ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				       String continuationToken =
				          ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				        
				       for (int i = 0; i < purchaseDataList.size(); ++i) {
				          String purchaseData = purchaseDataList.get(i);
				          String sku = ownedSkus.get(i);
				          
				          Issue temp =  ((MavenFlipApp)context).getDatasourcereadonly().getIssueBySku(sku);
				          
				          if (temp != null){
				        	  temp.setBuy(1);
				        	  ((MavenFlipApp)context).getDatasourcereadonly().updateIssuePricePlayBySku(temp);
				          }
				          
				       }
				    }
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}catch(Throwable e){
				throw e;
			}finally{
				((MavenFlipApp)context).registerInstallMavenId();
			}
			
			}
			
				
			if(this.App.isLogin){
				this.App.DownloadPermission(context);
			}
	
		}
	}
	
	/**
	 * Downloads a banner archive to files/Zip/<dbId>/<dbId> and unzips it into files/Zip/<dbId>/;
	 * for dbId 7 the archive is files/Zip/7/7 and the contents land under files/Zip/7/.
	 */
	private void DownloadZipBanner(Banner b){
		try {
			URL url = null;
			if(b.getType().equals("Zip")){
				url = new URL(b.getSrc());
			}
			
			URLConnection ucon = url.openConnection();
			ucon.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
			ucon.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
			
			//Connect        
			ucon.connect();
			
			 InputStream in = new BufferedInputStream(ucon.getInputStream());
			 int contentLength = ucon.getContentLength();

			 
			 
			 String output = this.context.getFilesDir()+"/Zip/"+ b.getDbId()+"/";
			 File dir = new File(output);
			 // The per-banner directory must exist before FileOutputStream can create the archive
			 // file inside it.
			 dir.mkdirs();
			 
			 output = output + b.getDbId();
			
			// Append is false, so a re-download overwrites the previous archive instead of growing
			// it.
			OutputStream myOutput = new BufferedOutputStream (new FileOutputStream(output,false));
			
			//read the data from the InputStream
			byte[] data = new byte[65536];
			long total = 0;
			int count;
            while ((count = in.read(data)) != -1) {
                total += count;
                myOutput.write(data, 0, count);
            }
			
            myOutput.flush();
            myOutput.close();
	        in.close();
	        
	        //Cria o diretorio
			File extractedZipDir = new File(this.context.getFilesDir()+"/Zip/"+b.getDbId()+"/"+b.getDbId() + "/");
			extractedZipDir.mkdirs();
		
	        new Decompress(output, this.context.getFilesDir()+"/Zip/"+b.getDbId()+"/").unzip();
			
			} catch (MalformedURLException e) {
			e.printStackTrace();
			
			
			} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			} catch (IOException e) {
			e.printStackTrace();
			}
	}
	
	
	/**
	 * Replaces all stored categories with the list from the category service; an empty service URL
	 * resource skips the whole step.
	 */
	private void DownloadCategories(){
		try
		{
			String urlAddress = this.context.getResources().getString(R.string.urlWebserviceCategory);
			if( urlAddress== null  || urlAddress.isEmpty() )
			{
				//If empty bye
				return;
			}
				URL url = new URL(this.context.getResources().getString(R.string.urlWebserviceCategory));
		
				//open a connection to that source
				URLConnection ucon = url.openConnection();
				ucon.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
				ucon.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
				
				//Connect        
				ucon.connect();
		
				 InputStream in = new BufferedInputStream(ucon.getInputStream());
				 int contentLength = ucon.getContentLength();
		
				 OutputStream output = this.context.openFileOutput("category.xml",Context.MODE_PRIVATE);
				
				//read the data from the InputStream
				byte[] data = new byte[51200];
				long total = 0;
				int count;
		        while ((count = in.read(data)) != -1) {
		            total += count;
		            output.write(data, 0, count);
		        }			
		     
		        output.flush();
		        output.close();
		        in.close();
		        
		        InputStream is  = context.openFileInput("category.xml");
		        
		        CategoriesXmlParser parser = new CategoriesXmlParser();
		 
		        
		        ArrayList<Category> categories = parser.parseXml(is);
		        
		        // A null parse result leaves the existing categories untouched; otherwise every
		        // stored category is deleted before the new ones are inserted.
		        if(categories!= null){
		        	datasource = ((MavenFlipApp)this.context).getDatasourcereadonly();
		        	datasource.deleteAllCategories();
		        	for (Category c: categories){
		        		datasource.createCategory(c);
		        		
		        	}
		        	
		        }
	    
	
			}catch (Exception e)
			{
				// Any failure is printed and the publication flow continues.
				e.printStackTrace();
			}
	}
	
	/**
	 * Downloads the theme archive to files/theme, empties files/Theme and unzips into it, then has
	 * the app reload theme images.
	 */
	private void DownloadZipTheme(Theme theme){
		try {
			
			
			// URLs that URLUtil rejects skip the whole method silently, leaving the current theme
			// files in place.
			if(URLUtil.isValidUrl(theme.getUrlTheme())){
				
					URL url = new URL(theme.getUrlTheme());
					
					URLConnection ucon = url.openConnection();
					ucon.setReadTimeout(this.context.getResources().getInteger(R.integer.readtimeout));
					ucon.setConnectTimeout(this.context.getResources().getInteger(R.integer.conntimeout));
					
					//Connect        
					ucon.connect();
					
					 InputStream in = new BufferedInputStream(ucon.getInputStream());
					 int contentLength = ucon.getContentLength();
					
					 String output = this.context.getFilesDir()+"/";
					 
					 output = output + "theme";
					 File fileTheme = new File(output);
					 // The old file is deleted first, so opening it in append mode below still
					 // starts from an empty file.
					 fileTheme.delete();
					
					OutputStream myOutput = new BufferedOutputStream (new FileOutputStream(output,true));
					
					//read the data from the InputStream
					byte[] data = new byte[65536];
					long total = 0;
					int count;
		            while ((count = in.read(data)) != -1) {
		                total += count;
		                myOutput.write(data, 0, count);
		            }
					
		            myOutput.flush();
		            myOutput.close();
			        in.close();
			        
			      //Cria o diretorio
					File extractedZipDir = new File(this.context.getFilesDir()+"/Theme/");
					extractedZipDir.mkdirs();
					
					// Only entries directly inside files/Theme are deleted; File.delete does not
					// remove a subdirectory that still has contents.
					File[] filestoDelete = extractedZipDir.listFiles();
					for(File f: filestoDelete){
						f.delete();
					}
					

					
			        new Decompress(output, this.context.getFilesDir()+"/Theme/").unzip();
			        
			        // Images are reloaded only after the unzip finishes, so they are read from the
			        // new theme files.
			        this.App.loadThemeImages();
					
			}
			
			} catch (MalformedURLException e) {
				// The theme URL is logged to identify which theme failed to load.
				Log.e("THEME","Error on loading: " + theme.getUrlTheme());
			e.printStackTrace();
			
			
			} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			} catch (IOException e) {
			e.printStackTrace();
			}
	}
	

	
}
