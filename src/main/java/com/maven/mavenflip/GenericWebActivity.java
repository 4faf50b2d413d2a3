/*
 * Hosts a WebView that shows a page, with a progress bar while it loads. onCreate sets up the view
 * and loads the "url" extra if there are extras, and subclasses such as ContactActivity can call
 * loadUrl themselves. currenturl tracks the latest page: loadUrl sets it, and so does the
 * GenericWebInterface callback onChangeUrl. isHomeUrl compares it with the url extra. A share item
 * sends the displayed URL through a chooser.
 */
package com.maven.mavenflip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.maven.mavenflip.util.GenericWebInterface;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SSLTolerentWebViewClient;

/**
 * Activity que exibe uma pagina web.
 * 
 */
public class GenericWebActivity extends MavenFlipBaseActivity implements GenericWebInterface
{
	private WebView browser; 						// Browser
	private ProgressBar progressBar;
	/**
	 * This holds only the "url" extra read in onCreate. loadUrl's parameter shadows it and never
	 * changes it, so it stays null when there are no extras.
	 */
	private String url;
	private String currenturl;
		
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_about);

		//build web
		this.browser = (WebView) this.findViewById(R.id.webView);
		this.browser.getSettings().setJavaScriptEnabled(true);

		// Add progressbar
		this.progressBar = (ProgressBar) this.findViewById(R.id.progBar);
		// The page stays invisible until load progress passes 80, which the chrome client below
		// checks.
		this.progressBar.setVisibility(View.VISIBLE);
		this.browser.setVisibility(View.INVISIBLE);		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
			
		// This must come before any loadUrl, so that the client, cache mode and scale already
		// apply to the first page.
		this.applyChromeWebView();

		if(super.getIntent().getExtras() != null)
		{
			url = super.getIntent().getExtras().getString("url");
			this.loadUrl(url);		
		}
	}		

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		// Only the share item is handled here. Any other item falls through to the parent's
		// handling.
		boolean retorno = false;

		switch (item.getItemId())
		{
		case R.id.share_button_webview:
			this.shareURL();
			retorno = true;
			break;
		}

		if (!retorno)
		{
			retorno = super.onOptionsItemSelected(item);
		}

		return retorno;
	} 		
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.webview, menu);
		
		if (menu != null) 
		{
			final MenuItem item = menu.findItem(R.id.share_button_webview);

			if (item != null)
			{
				// The resource is compared as literal text. Any value other than "false",
				// including a different case, shows the item.
				if("false".equals(getResources().getString(R.string.show_sharing_button_content))) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			}
		}		

		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The zoom transition is set right after super.onBackPressed has finished the activity.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void shareURL()
	{
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, this.browser.getUrl());
		startActivity(Intent.createChooser(shareIntent, "Compartilhar"));
	}
	
	/**
	 * Steps back through the WebView's own history. Nothing happens on the first page.
	 */
	public void backPage()
	{
		if( this.browser.canGoBack())
		{
			this.browser.goBack();
		}
	}
	
	@Override
	public boolean isHomeUrl()
	{
		// Returns true only when both values are non-null and equal. It is false after a page
		// reached through onChangeUrl differs from the url extra.
		if( url != null && currenturl != null && url.equals(currenturl))
		{
			return true;
		}

		return false;
	}

	/**
	 * A null URL is ignored. The title shows the URL until onReceivedTitle replaces it with the
	 * page's own title.
	 */
	protected void loadUrl(String url) {
		if(url!=null) {
			Log.d("maven url", "Loading " + url);
			this.browser.loadUrl(url);
			this.currenturl = url;
			super.setTitle(url);
		}
	}

	/**
	 * This GenericWebInterface callback keeps currenturl in step with navigation inside the page,
	 * not just with calls to loadUrl.
	 */
	@Override
	public void onChangeUrl(final String url)
	{
		this.currenturl = url;
	}
	

	/**
	 * Metodo que aplica configuracoes ao WebView para asssemelhar ao Google Chrome
	 */
	@SuppressWarnings("deprecation")
	private void applyChromeWebView() 
	{
		//Custom client que intercera o loading da web
		this.browser.setWebViewClient(new SSLTolerentWebViewClient(progressBar, this));
		//Habilita o Cache DOM Storage
		this.browser.getSettings().setDomStorageEnabled(true);
		//Habilita o Cache Database Storage
		this.browser.getSettings().setDatabaseEnabled(true);

		this.browser.getSettings().setAppCacheEnabled(true);
		//Permite que abra varias paginas em novas janelas
		this.browser.getSettings().setSupportMultipleWindows(true); 
		//Permite que o Javascript abra janelas
		this.browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// desabilita os controles de zoom
		this.browser.getSettings().setBuiltInZoomControls(false);
		
		//se tiver conexão nao usa cache, se nao usa o cache do webview
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network state is checked only once, at setup. When connected, pages are always
		// fetched fresh; when offline, the cached copy is used and the network only if nothing is
		// cached.
		if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()){
			this.browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			this.browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		//usa viewport largo
		browser.getSettings().setUseWideViewPort(true);

		//barras de rolagem sobrepostas ao conteudo
		this.browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// A scale of 1 percent, together with the wide viewport, makes the page start fully zoomed
		// out to fit the screen width.
		this.browser.setInitialScale(1);

		//paginas file nao acessam outros arquivos nem outras origens
		if (android.os.Build.VERSION.SDK_INT >= 16) {

			// These setters exist only from API 16, hence the version check.
			this.browser.getSettings().setAllowFileAccessFromFileURLs(false);
			this.browser.getSettings().setAllowUniversalAccessFromFileURLs(false);

		}

		//Controla o loading
		this.browser.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onProgressChanged(final WebView view, final int progress)
			{
				// Seta o progresso do progressbar
				GenericWebActivity.this.progressBar.setProgress(progress);
				// Progress runs from 0 to 100. The bar disappears at 100, and above 80 the WebView
				// is made visible so content shows before loading ends; nothing hides it again
				// afterwards.
				if(progress==100) 
				{
					GenericWebActivity.this.progressBar.setVisibility(View.GONE); 
				} else 
				{
					if(progress>80) 
					{
						view.setVisibility(View.VISIBLE);
					}
					GenericWebActivity.this.progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedTitle(final WebView view, final String title)
			{
				super.onReceivedTitle(view, title);
				// Empty titles are ignored, so the URL title set by loadUrl stays.
				if (!TextUtils.isEmpty(title))
				{
					GenericWebActivity.this.setTitle(title);
				}
			}
		});
	}
}
