/*
 * Shows a grid of issues loaded from the local repository, either for one publication (`cd`) or
 * for all of them, and keeps that grid in step with downloads, prices and filters. onCreate picks
 * the layout and toolbar, runs the first query, asks the billing service for prices of paid
 * issues, reloads the list, and draws the background and banners. Filters live in shared `App`
 * state: `currentCategoryIdFilter` (set from the drawer, -1 for none) and `year`/`month` (set from
 * the spinners when a start year is configured). Every reload picks its query from those values
 * and from whether `cd` is empty. Two timers drive refreshes: `autoupdate` repeatedly asks the
 * adapter for download progress, and `timer` runs one-shot tasks that poll `App.loadingIssues`
 * before rebuilding the grid.
 */
package com.maven.mavenflip.util;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.maven.mavenflip.NavigationDrawerFragment;
import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the swipe-to-refresh listener and the navigation drawer callback, so pull-to-refresh
 * leads to onRefresh and drawer taps lead to onNavigationDrawerItemSelected.
 */
public class ListIssueActivity extends MavenFlipBaseActivity implements SwipeRefreshLayout.OnRefreshListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
	public boolean backPressed,closeApp;
	public GridView mGridview1;
	private View view;
	/**
	 * Set to true by startUpdate. onResume ANDs it with the downloader controller's flag to decide
	 * whether progress polling should resume.
	 */
	private boolean indownload = false;
	/**
	 * Runs UpdateTimeTask every 3 seconds after a 2-second delay. startUpdate creates it and
	 * stopUpdate cancels it and sets it to null.
	 */
	private Timer autoupdate;
	/**
	 * Carries the one-second one-shot tasks that wait for `App.loadingIssues` to clear. Those
	 * tasks reschedule only while this is non-null, so stopUpdate nulling it ends the chain.
	 */
	private Timer timer;
	private CharSequence mTitle;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private SwipeRefreshLayout mSwipeRefresh;
	/**
	 * Recomputed from the current configuration in onCreate and in Banner before it chooses a
	 * background or banner slot.
	 */
	private boolean landscape;
	/**
	 * Stays null when `cd` is empty. In that case onCreate skips the background image and the
	 * banners.
	 */
	private Publish actualPublish;
	private WebView mWebViewLateralI, mWebViewTopoI, mWebViewRodapeI;
	private ImageView mImgFundo;
	private Spinner spinnerYear, spinnerMonth;
	/**
	 * Publication code from the intent, or the `R.string.cd` resource when the extra is empty.
	 * Empty means "all publications", and each query chooses its overload on this test.
	 */
	private String cd;
	private Repository datasource;
	private MenuItem searchItem;
	MenuItem item;
	Toolbar toolbar;
	ActionBarDrawerToggle toggle;
	private DrawerLayout mDrawerLayout;
	private AppBarLayout appBarLayout;
	private LinearLayout llSpinners;

	/**
	 * Must run after setContentView, because the views come from whichever of the two layouts was
	 * inflated. Both layouts must contain every id looked up here.
	 */
	private void findViews() {
		this.mImgFundo = (ImageView) findViewById(R.id.imgFundo);
		this.mWebViewTopoI = (WebView)findViewById(R.id.webViewTopoI);		
		this.mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		this.mGridview1 =  (GridView) findViewById(R.id.gridview1);
		this.mWebViewLateralI = (WebView)findViewById(R.id.webViewLateralI);
		this.mWebViewRodapeI = (WebView)findViewById(R.id.webViewRodapeI);
		this.spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
		this.spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
		this.llSpinners = (LinearLayout) findViewById(R.id.llSpinners);
		this.view = findViewById(R.id.view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SPEED UP LOADING ISSUES", "Iniciando a IssueActivity");
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		
		// The resource is compared ignoring case, so "TRUE" or "True" also selects the big-preview
		// layout.
		if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")){
			setContentView(R.layout.activity_issue_big);
		} else {
			setContentView(R.layout.activity_issue);
		}

		// A white system bar uses the light app bar and toolbar ids, and any other case (including
		// no theme) uses the dark ones. The same test decides the icon tint in
		// onCreateOptionsMenu.
		if(App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
			appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
		} else {
			appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout_dark);
			toolbar = (Toolbar) findViewById(R.id.toolbar_dark);
		}

		appBarLayout.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);
		setProgressBarIndeterminateVisibility(true);

		// The launching intent must carry extras with a non-null "cd" string. Otherwise the
		// `cd.equals` calls below throw.
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		cd = extras.getString("cd");
		Log.d("maven","list issue "+url+"|"+cd);
		// The raw extra is recorded first and then overwritten if the resource fallback below
		// applies.
		App.lastcd  = cd;

		// Example: an empty extra and an `R.string.cd` of "abc" make `cd` and `App.lastcd` both
		// "abc". If both are empty, all publications are listed.
		if(cd.equals("") && !getResources().getString(R.string.cd).equals("")){
			cd = getResources().getString(R.string.cd);
			App.lastcd = cd;
		}


		
		
		findViews();


		mSwipeRefresh.setOnRefreshListener(this);

		Log.i("SPEED UP LOADING ISSUES", "mavenflip - Get database");
		// The read-only repository handle is stored in a field and reused by the reload methods
		// further down.
		datasource = App.getDatasourcereadonly();
		
		ArrayList<Issue> issues =null;
		// An empty start-year resource selects the plain listing queries; any other value selects
		// the date-based ones. `actualPublish` is fetched only when a publication code is set.
		if(getResources().getString(R.string.filtro_ano_inicial).equals("")){
			if ( cd.equals("") ) {
				issues = datasource.getAllIssue();
			} else {
				actualPublish = datasource.getPublishByCd(cd);
				issues = datasource.getAllIssue(cd);
			}
		} else {
			if ( cd.equals("") ) {
				issues = datasource.searchIssueByDate();
			} else {
				actualPublish = datasource.getPublishByCd(cd);
				issues = datasource.searchIssueByDate(cd);
			}
		}

		// The year/month spinners and the separator view appear only in date mode. The separator
		// takes the theme font colour, or `R.color.text_color` when the theme has none.
		if(!getResources().getString(R.string.filtro_ano_inicial).equals("")){
			initSpinners();
			this.llSpinners.setVisibility(View.VISIBLE);
			this.view.setVisibility(View.VISIBLE);
			if(App.mavenTheme != null && App.mavenTheme.hasColorFontColor()) {
				this.view.setBackgroundColor(App.mavenTheme.getColorFontColor());
			} else {
				this.view.setBackgroundColor(getResources().getColor(R.color.text_color));
			}
		}
		Log.i("SPEED UP LOADING ISSUES", "Get all issues");
		// Polling starts once if any issue has download status 20 or 10, and `break` avoids
		// starting it again for further matches. The first poll waits two seconds, and the adapter
		// it reads is set just below.
		for (Issue t : issues) {
			if (t.getDownloadStatus() == 20||t.getDownloadStatus() == 10) {
				startUpdate();
				break;
			}
		}		
		Log.i("SPEED UP LOADING ISSUES", "Verificou se tem alguma realizando download");
		// This first adapter may be replaced after prices arrive from the billing service further
		// down.
		mGridview1.setAdapter(new IssueAdapter(this, issues));
		

		// A tap on a cover passes the adapter, view, position and id straight to openIssue.
		mGridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View clickedView, int position, long id) 
			{

				openIssue(adapter, clickedView, position, id);
			}
		});

		// The Up button is enabled if either jump flag is "false" (ignoring case). initDrawer
		// later sets Up again from its own rules.
		if (getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("false") || getResources().getString(R.string.jumpPublish).equalsIgnoreCase("false")) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// While issues are still loading, UpdateTimePublishsTask checks once a second and rebuilds
		// the grid after loading ends. Otherwise the progress indicator is hidden now.
		if (App.loadingIssues) {
			if (timer == null)
				timer = new Timer();
			timer.schedule(new UpdateTimePublishsTask(), 1000);
		} else {
			setProgressBarIndeterminateVisibility(false);
		}

		Log.i("SPEED UP LOADING ISSUES", "Analisando pagos");
		// Collects the SKUs of paid issues, those whose access equals `R.string.type_access_buy`,
		// in list order and capped at 50. Example: with 70 paid issues only the first 50 SKUs are
		// queried, and the rest get no price here.
		ArrayList<String> skuList = new ArrayList<String> ();
		for (Issue issue : issues) {					
			if(issue.getAcesso().equalsIgnoreCase(getString(R.string.type_access_buy))){
				if(skuList.size()<50)
					skuList.add(issue.getSku());			
			}			
		}
		Log.i("SPEED UP LOADING ISSUES", "Chamando google play");
		// "ITEM_ID_LIST" is the key the billing service reads the SKU list from.
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);	
		try {
			// Fetch Play Store prices for the paid issues and store them
			Bundle skuDetails = App.mService.getSkuDetails(3,
					getPackageName(), "inapp", querySkus);
			Log.i("SPEED UP LOADING ISSUES", "mavenflip - Resposta da google play");

			// A code of 0 is the billing service's success value. Any other code skips the price
			// update and leaves the first list in the grid.
			int response = skuDetails.getInt("RESPONSE_CODE"); 

			if (response == 0) { 
				ArrayList<String> responseList  = skuDetails.getStringArrayList("DETAILS_LIST");  

				if(responseList != null){
					// Each entry is a JSON string. Its "productId" finds the issue by SKU and its
					// "price" is saved to the repository. An exception from any entry jumps to the
					// catch blocks, which skips the remaining entries and the reload.
					for (String thisResponse : responseList) { 
						JSONObject object = new JSONObject(thisResponse); 

						String sku = object.getString("productId"); 
						String price = object.getString("price");
						Issue issue=datasource.getIssueBySku(sku);
						issue.setPricePlay(price);
						datasource.updateIssuePricePlayBySku(issue);

					}
					// The list is queried again after the prices are saved, so the new adapter
					// shows them. The branching matches the first query, including the polling
					// check.
					datasource = App.getDatasourcereadonly();
					if (getResources().getString(R.string.filtro_ano_inicial).equals("")){
						if ( cd.equals("") ) {
							 issues = datasource.getAllIssue();
						} else {
							actualPublish = datasource.getPublishByCd(cd);
							issues = datasource.getAllIssue(cd);
						}
					} else {
						if ( cd.equals("") ) {
							 issues = datasource.searchIssueByDate();
						} else {
							actualPublish = datasource.getPublishByCd(cd);
							issues = datasource.searchIssueByDate(cd);
						}
					}
					for (Issue t : issues) {
						if (t.getDownloadStatus() == 10||t.getDownloadStatus() == 20) {
							startUpdate();
							break;
						}
					}

					mGridview1.setAdapter(new IssueAdapter(this, issues));
				}

			}


		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}




		Log.i("SPEED UP LOADING ISSUES", "mavenflip - Seleciona fundo");
		// Hidden again here because the billing call may have taken a while. If loading is still
		// in progress, UpdateTimePublishsTask hides it later.
		if (!App.loadingIssues)
			setProgressBarIndeterminateVisibility(false);
		// The background URL matches the current orientation, and an empty or null URL leaves the
		// image untouched. Picasso loads the image asynchronously into `mImgFundo`.
		if (actualPublish != null) {
			int orientation = getResources().getConfiguration().orientation;
			Configuration cfg = getResources().getConfiguration();
			landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

			if (landscape) {
				if (actualPublish.getBackgroundlandscape() != null && !actualPublish.getBackgroundlandscape().isEmpty())
					Picasso.with(this).load(actualPublish.getBackgroundlandscape()).into(mImgFundo);
			} else {
				if (actualPublish.getBackgroundportrait() != null && !actualPublish.getBackgroundportrait().isEmpty())
					Picasso.with(this).load(actualPublish.getBackgroundportrait()).into(mImgFundo);
			}
			Banner();
		}
		// initDrawer must run in onCreate, because it creates `toggle`, which onPostCreate and
		// onConfigurationChanged use without a null check.
		tratarOpenPush();
		initDrawer();
		App.registerInstallMavenId();
	}
	/**
	 * Wires the drawer fragment and the hamburger toggle to the toolbar chosen in onCreate, then
	 * locks the drawer closed when `R.bool.navigationDrawer` is false.
	 */
	public void initDrawer(){
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		this.mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// `setUp` receives the same drawer layout that the toggle is attached to below.
		mDrawerLayout.setFocusableInTouchMode(false);
		this.mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		toggle = new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
		mDrawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		// With the drawer disabled it is locked shut and the toggle icon is removed. Up stays
		// visible only when `R.string.ep` is non-empty.
		if (!getResources().getBoolean(R.bool.navigationDrawer)) {
			boolean showHomeUp = !getResources().getString(R.string.ep).equals("");

			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeUp);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			toggle.setDrawerIndicatorEnabled(false);
			toolbar.setNavigationIcon(null);
		}


	}
	public static void colouriseToolbar(AppBarLayout layout, @ColorInt int background, @ColorInt int foreground) {


	}

	/**
	 * Sorts the publication's banners into three slots by type string and shows one random banner
	 * per slot allowed by the orientation. Types other than the three listed are ignored.
	 */
	private void Banner(){	

		Log.i("SPEED UP LOADING ISSUES", "mavenflip - Chamando Banner");

		int orientation = getResources().getConfiguration().orientation;
		Configuration cfg = getResources().getConfiguration();
		landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);


		ArrayList<Banner> bTopo = new ArrayList<Banner>();
		ArrayList<Banner> bRodape = new ArrayList<Banner>();
		ArrayList<Banner> bLateral = new ArrayList<Banner>();


		for (Banner banner : actualPublish.getBanners()) {
			if (banner.getType().equals("LATERALAPP")){
				bLateral.add(banner);		
			} else if (banner.getType().equals("TOPOAPP")){
				bTopo.add(banner);
			} else if (banner.getType().equals("RODAPEAPP")){
				bRodape.add(banner);				
			}
		}

		Banner actual;
		Random random = new Random();
		// All three slots are hidden first, so only the slots rendered below become visible.
		mWebViewLateralI.setVisibility(View.GONE);
		mWebViewTopoI.setVisibility(View.GONE);
		mWebViewRodapeI.setVisibility(View.GONE);
		// Landscape shows one lateral banner, and if there is none it shows nothing. Portrait
		// shows a top and a footer banner chosen independently. Example: with 3 top banners,
		// `nextInt(3)` picks index 0, 1 or 2.
		if (landscape && bLateral.size() > 0) {
			actual = bLateral.get(random.nextInt(bLateral.size()));
			RenderBanner(actual,"lateral");
		} else if (!landscape) {
			if (bTopo.size() > 0) {
				actual = bTopo.get(random.nextInt(bTopo.size()));
				RenderBanner(actual,"topo");
			}
			if (bRodape.size() > 0){
				actual = bRodape.get(random.nextInt(bRodape.size()));
				RenderBanner(actual,"rodape");
			}
		}
		Log.i("SPEED UP LOADING ISSUES", "Fim Banner");

	}




	/**
	 * Builds the year list from the start-year resource up to the current year, inclusive.
	 * Example: a start year three years back gives four entries, and the last one (the current
	 * year) is selected. A non-numeric resource makes `Integer.valueOf` throw.
	 */
	private void initSpinners() {
		ArrayList<String> years = new ArrayList<String>();
		int anoAtual = Calendar.getInstance().get(Calendar.YEAR); 
		int anoInicial = Integer.valueOf( getResources().getString(R.string.filtro_ano_inicial) );
		for(  int ano = anoInicial; ano<= anoAtual ; ano++){
			years.add(""+ano);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.view_spinnerdate, years);
		spinnerYear.setAdapter(adapter);
		spinnerYear.setSelection(spinnerYear.getCount()-1);
		spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position , long id) {

				App.year = Integer.valueOf(spinnerYear.getSelectedItem().toString());
				spinnerMonth.setSelection(0);
				App.month = 0;
				setProgressBarIndeterminateVisibility(true);
				mSwipeRefresh.setRefreshing(true);
				datasource = App.getDatasourcereadonly();
				

				if ( App.currentCategoryIdFilter == -1){
					if(cd.equals("")){						
						datasource.searchIssueByDate();
					} else {						
						datasource.searchIssueByDate(cd);
					}
				} else {
					if(cd.equals("")){
						datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
					} else {
						actualPublish = datasource.getPublishByCd(cd);
						datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
					}
				}

				// Asks the app to refresh issues. If that leaves issues loading,
				// UpdateTimePublishsTaskByDate rebuilds the grid once loading ends.
				App.refreshIssues();

				if (App.loadingIssues) {
					if (timer == null)
						timer = new Timer();
					timer.schedule(new UpdateTimePublishsTaskByDate(), 1000);
				}

			}

			// Runs on the timer thread and hands its work to the UI thread. While loading
			// continues it reschedules itself one second later on `timer`. Otherwise it queries by
			// date and category, restarts polling if a download is active, and clears both
			// progress indicators.
			class UpdateTimePublishsTaskByDate extends TimerTask {
				@Override
				public void run() {

					runOnUiThread(new Runnable() {
						public void run() {
							Log.i("SPEED UP LOADING ISSUES", "onTask2 - inicio updateissues:"+ App.loadingIssues);
							if (!App.loadingIssues) {

								datasource = App.getDatasourcereadonly();
								ArrayList<Issue> issues =null;
								if ( App.currentCategoryIdFilter == -1){
									if(cd.equals("")){						
										 issues = datasource.searchIssueByDate();
									} else {						
										 issues = datasource.searchIssueByDate(cd);
									}
								} else {
									if(cd.equals("")){
										 issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
									} else {
										actualPublish = datasource.getPublishByCd(cd);
										 issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
									}
								}
								if (issues!=null){
									for (Issue t : issues) {
										if (t.getDownloadStatus() == 10||t.getDownloadStatus() == 20) {
											startUpdate();
											break;
										}
									}
								}
								mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, issues));
								setProgressBarIndeterminateVisibility(false);
								mSwipeRefresh.setRefreshing(false);
							} else {
								
								if(timer != null)
									timer.schedule(new UpdateTimePublishsTaskByDate(), 1000);
							
							}
							Log.i("SPEED UP LOADING ISSUES", "onTask2 - fim updateissues");
						}
					});
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayList<String> months = new ArrayList<String>();
		months.add("Todos");
		months.add("Janeiro");
		months.add("Fevereiro");
		months.add("Mar\u00e7o");
		months.add("Abril");
		months.add("Maio");
		months.add("Junho");
		months.add("Julho");
		months.add("Agosto");
		months.add("Setembro");
		months.add("Outubro");
		months.add("Novembro");
		months.add("Dezembro");

		ArrayAdapter<String> adapterMonths = new ArrayAdapter<String>(this, R.layout.view_spinnerdate, months);
		this.spinnerMonth.setAdapter(adapterMonths);
		this.spinnerMonth.setSelection(0);
		this.spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Unlike a year change, a month change does not call `App.refreshIssues`. It
				// queries the repository at once and rebuilds the grid in the same call.
				App.month = spinnerMonth.getSelectedItemPosition() ;
				mSwipeRefresh.setRefreshing(true);
				datasource = App.getDatasourcereadonly();
				ArrayList<Issue> issues =null;
				if ( App.currentCategoryIdFilter == -1){
					if(cd.equals("")){						
						 issues  = datasource.searchIssueByDate();
					} else {						
						 issues  = datasource.searchIssueByDate(cd);
					}
				} else {
					if(cd.equals("")){
						 issues  = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
					} else {
						actualPublish = datasource.getPublishByCd(cd);
						 issues  = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
					}
				}
				if (issues!=null){
					for (Issue t : issues) {
						if (t.getDownloadStatus() == 10
								|| t.getDownloadStatus() == 20) {
							startUpdate();
							break;
						}
					}
				}
				mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, issues ));

				mSwipeRefresh.setRefreshing(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


	}


	/**
	 * Renders one banner into the slot named by `where`. "Imagem" is wrapped by HtmlBanner, "Html"
	 * is loaded as given, and "Zip" loads a local index page. A one-shot layout listener then
	 * resizes the WebView so it keeps the banner's aspect ratio.
	 */
	private void RenderBanner(Banner banner,String where){
		if (where.equals("lateral")) {			
			mWebViewLateralI = (WebView)findViewById(R.id.webViewLateralI);
			mWebViewLateralI.setVisibility(View.VISIBLE);
			mWebViewLateralI.getSettings().setJavaScriptEnabled(true);
			ViewTreeObserver vto = mWebViewLateralI.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					WebView  mWebView = (WebView)findViewById(R.id.webViewLateralI);
					ViewGroup.LayoutParams layP = mWebView.getLayoutParams();
					// The width scales with the measured height. Example: a 160×600 banner in a
					// WebView 900 px tall gets a width of 900/600×160 = 240. The listener removes
					// itself, so this runs only on the first layout pass.
					layP.width = (int) (((float) mWebView.getHeight() / banner.getHeight()) * banner.getWidth());
					mWebView.setLayoutParams(layP);
					ViewTreeObserver obs = mWebView.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
			});
			if (banner.getMedia().equals("Imagem")) {
				String data = HtmlBanner(banner.getSrc(),banner.getLink(),true);
				mWebViewLateralI.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
				mWebViewLateralI.setMinimumWidth(100);
			} else if (banner.getMedia().equals("Html")) {
				String data = banner.getHtml();
				mWebViewLateralI.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
				mWebViewLateralI.setMinimumHeight(100);
			} else if (banner.getMedia().equals("Zip")) {
				// The unpacked banner is looked up as index.htm first and then index.html under
				// `Zip/<dbId>` in the app's files directory. If neither exists, nothing is loaded.
				String path = getFilesDir() + "/Zip/" + banner.getDbId() + "/index.htm";
				File file = new File(path);
				if (!file.exists())
					path = getFilesDir() + "/Zip/" + banner.getDbId() + "/index.html";
				File zip = new File(path);
				if (zip.exists()) {
					mWebViewLateralI.setVisibility(View.VISIBLE);
					mWebViewLateralI.getSettings().setJavaScriptEnabled(true);
					mWebViewLateralI.loadUrl("file:///"+path);
				}
			}
		} else if (where.equals("topo")) {
			mWebViewTopoI.setVisibility(View.VISIBLE);
			mWebViewTopoI.getSettings().setJavaScriptEnabled(true);
			ViewTreeObserver vto = mWebViewTopoI.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					WebView  mWebView = (WebView)findViewById(R.id.webViewTopoI);
					ViewGroup.LayoutParams layP = mWebView.getLayoutParams();
					// The height scales with the measured width. Example: a 728×90 banner in a
					// WebView 1080 px wide gets (int)(1080/728×90) = 133 px.
					layP.height = (int) (((float) mWebView.getWidth() / banner.getWidth()) * banner.getHeight());
					mWebView.setLayoutParams(layP);
					ViewTreeObserver obs = mWebView.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
			});
			if (banner.getMedia().equals("Imagem")) {
				String data = HtmlBanner(banner.getSrc(),banner.getLink(),false);
				mWebViewTopoI.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
				mWebViewTopoI.setMinimumHeight(100);
			} else if (banner.getMedia().equals("Html")) {
				String data = banner.getHtml();
				mWebViewTopoI.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
				mWebViewTopoI.setMinimumHeight(100);
			}			
		} else if (where.equals("rodape")) {
			mWebViewRodapeI=(WebView)findViewById(R.id.webViewRodapeI);
			mWebViewRodapeI.setVisibility(View.VISIBLE);
			mWebViewRodapeI.getSettings().setJavaScriptEnabled(true);
			ViewTreeObserver vto = mWebViewRodapeI.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					WebView  mWebView = (WebView)findViewById(R.id.webViewRodapeI);
					ViewGroup.LayoutParams layP = mWebView.getLayoutParams();
					// Uses the same width-based height as the top slot, so footer banners keep
					// their proportions across screen widths.
					layP.height = (int) (((float) mWebView.getWidth() / banner.getWidth()) * banner.getHeight());
					mWebView.setLayoutParams(layP);
					ViewTreeObserver obs = mWebView.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
				}
			});
			if (banner.getMedia().equals("Imagem")) {
				String data = HtmlBanner(banner.getSrc(),banner.getLink(),false);
				mWebViewRodapeI.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
				mWebViewRodapeI.setMinimumHeight(100);
			} else if (banner.getMedia().equals("Html")) {
				String data = banner.getHtml();
				mWebViewRodapeI.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
				mWebViewRodapeI.setMinimumHeight(100);
			} else if (banner.getMedia().equals("Zip")) {


			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Log.d("maven debug","menu create");

		getMenuInflater().inflate(R.menu.publish, menu);
		this.searchItem = menu.findItem(R.id.search);
		final MenuItem treeItem = menu.findItem(R.id.tree);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		
		MenuItem searchMenuItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// While the search view is expanded, every other menu item is hidden; collapsing it builds
		// the menu again, so each item shows as its settings say. The search and tree items are left
		// as they are.
		MenuItemCompat.setOnActionExpandListener(this.searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				invalidateOptionsMenu();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				setItemsVisibility(menu, searchItem, treeItem, false);
				return true;
			}
		});


		if (!App.loginOn) {
			menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
		}
		if (!App.languageOn) {
			menu.findItem(R.id.menu_language).setVisible(false);
		}
		if (!App.newsOn) {
			menu.findItem(R.id.menu_news).setVisible(false);
		}
		if (!App.aboutOn) {
			menu.findItem(R.id.menu_sobre).setVisible(false);
		}
		if(App.contactUrl==null || (App.contactUrl.isEmpty())) {
			menu.findItem(R.id.action_contact).setVisible(false);
		} else {
			menu.findItem(R.id.action_contact).setVisible(true);
		}
		if(App.appRelatedOn){
			menu.findItem(R.id.menuAppRelated).setVisible(true);
		} else {
			menu.findItem(R.id.menuAppRelated).setVisible(false);
		}
		
		// `mutate()` gives each icon its own drawable state, so the colour filter does not spread
		// to other places that share the drawable. Dark bars get the white tint and white bars get
		// the dark tint.
		for (int i = 0; i < menu.size(); i++) {
			Drawable drawable = menu.getItem(i).getIcon();
			if (drawable != null) {
				drawable.mutate();
				if(App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
					drawable.setColorFilter(getResources().getColor(R.color.actionBarDark), PorterDuff.Mode.SRC_ATOP);
				} else {
					drawable.setColorFilter(getResources().getColor(R.color.actionBarWhite), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		return true;
	}

	/**
	 * Items are compared by reference, so only the two exact MenuItem objects passed in keep their
	 * current visibility.
	 */
	private void setItemsVisibility(Menu menu, MenuItem exception1, MenuItem exception2, boolean visible) {
		for (int i= 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item != exception1 && item != exception2) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(App.loginOn) {
			MenuItem login = menu.findItem(R.id.menuLogin);
			MenuItem logout = menu.findItem(R.id.menuLogout);
			if (App.isLogin) {
				logout.setVisible(true);
				login.setVisible(false);
			} else {
				logout.setVisible(false);
				login.setVisible(true);
			}
		}


		return true;
	}

	/**
	 * Schedules another progress task every 3 seconds after 2 seconds and marks a download as
	 * running. It also makes sure `timer` exists, because stopUpdate may have nulled it.
	 */
	private void startUpdate() {
		if (autoupdate == null) {
			autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
			indownload = true;
		} else {
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
			indownload = true;
		}
		if (timer == null)
			timer = new Timer();
	}

	/**
	 * A cancelled `java.util.Timer` cannot accept new tasks, so both fields are nulled.
	 * startUpdate and onResume then build fresh timers.
	 */
	private void stopUpdate() {
		if (autoupdate != null) {
			autoupdate.cancel();
			autoupdate.purge();
			autoupdate = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Timer tasks run off the UI thread, so the adapter update is posted to it. The cast holds
	 * because every adapter set on the grid here is an IssueAdapter.
	 */
	class UpdateTimeTask extends TimerTask {

		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					((IssueAdapter) mGridview1.getAdapter()).updateIssues();
				}
			});

		}
	}

	/**
	 * Waits out `App.loadingIssues` by rescheduling itself each second on `timer`, then reloads
	 * with the same query choice as onResume. Its chain ends when stopUpdate nulls `timer`.
	 */
	class UpdateTimePublishsTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.i("SPEED UP LOADING ISSUES", "onTask2 - inicio updateissues:"+ App.loadingIssues);
					if (!App.loadingIssues) {
						datasource = App.getDatasourcereadonly();
						ArrayList<Issue> issues = null;
						if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
							if ( App.currentCategoryIdFilter == -1){
								if(cd.equals("")){
									 issues =datasource.getAllIssue();
								} else {
									actualPublish = datasource.getPublishByCd(cd);
									 issues =datasource.getAllIssue(cd);
								}
							} else {
								if(cd.equals("")){
									 issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter);
								} else {
									 issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter,cd);
								}
							}
						} else {

							if ( App.currentCategoryIdFilter == -1){
								if(cd.equals("")){
									 issues =datasource.searchIssueByDate();
								} else {
									actualPublish = datasource.getPublishByCd(cd);
									 issues =datasource.searchIssueByDate(cd);
								}
							} else {
								if(cd.equals("")){
									 issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
								} else {
									actualPublish = datasource.getPublishByCd(cd);
									 issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
								}
							}

						}
						if (issues!=null){
							for (Issue t : issues) {
								if (t.getDownloadStatus() == 10||t.getDownloadStatus() == 20) {
									startUpdate();
									break;
								}
							}
						}
						mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, issues));
						setProgressBarIndeterminateVisibility(false);

					} else {
						
						if(timer != null)
							timer.schedule(new UpdateTimePublishsTask(), 1000);
						
					}
					Log.i("SPEED UP LOADING ISSUES", "onTask2 - fim updateissues");
				}
			});
			
		}
	}

	public void onThumbFinishDownload() {}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopUpdate();
	}

	@Override
	protected void onResume() {
		Log.i("SPEED UP LOADING ISSUES", "onResume - inicio updateallissues:"+ indownload);
		super.onResume();

		invalidateOptionsMenu();
		if (this.mNavigationDrawerFragment != null) {
			if (this.mNavigationDrawerFragment.mAdapter != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				this.mNavigationDrawerFragment.mAdapter.updateMenu(sp.getString("menuJson", ""));
				this.mNavigationDrawerFragment.clearSearchView();
			}
		}

		if (this.searchItem != null)
			this.searchItem.collapseActionView();
		
		if(App.mavenTheme != null && App.mavenTheme.hasColorFontColor()) {
			this.spinnerMonth.getBackground().setColorFilter(App.mavenTheme.getColorFontColor(), PorterDuff.Mode.SRC_ATOP);
			this.spinnerYear.getBackground().setColorFilter(App.mavenTheme.getColorFontColor(), PorterDuff.Mode.SRC_ATOP);
		} else {
			this.spinnerMonth.getBackground().setColorFilter(getResources().getColor(R.color.text_color), PorterDuff.Mode.SRC_ATOP);
			this.spinnerYear.getBackground().setColorFilter(getResources().getColor(R.color.text_color), PorterDuff.Mode.SRC_ATOP);
		}
		
		// Polling resumes only if this screen saw a download and the downloader still reports one.
		// Example: true here but false in the controller gives false, so the code falls through to
		// the push or reload paths.
		indownload = indownload && App.getDownloaderController().inDownload;
		if (indownload){
			startUpdate();
		}else if("yes".equals(App.openFromPush)){
			onRefresh();
		} else {


			ArrayList<Issue> issues = null;
			if(getResources().getString(R.string.filtro_ano_inicial).equals("")){
				if (App.currentCategoryIdFilter == -1) {
					if (cd.equals("")) {
						issues =datasource.getAllIssue();
					} else {
						actualPublish = datasource.getPublishByCd(cd);
						issues =datasource.getAllIssue(cd);
					}
				} else {
					if (cd.equals("")) {
						issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter);
					} else {
						issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);
					}
				}
			}else {
				App.month = 0;
				spinnerMonth.setSelection(0);
				if ( App.currentCategoryIdFilter == -1){
					if(cd.equals("")){
						issues =datasource.searchIssueByDate();
					} else {
						actualPublish = datasource.getPublishByCd(cd);
						issues =datasource.searchIssueByDate(cd);
					}
				} else {
					if(cd.equals("")){
						issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
					} else {
						actualPublish = datasource.getPublishByCd(cd);
						issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
					}
				}
			}

			if (issues!=null && !issues.isEmpty()){
				((IssueAdapter) mGridview1.getAdapter()).setIssues(issues);
				// This already runs on the UI thread, where `runOnUiThread` executes the runnable
				// immediately.
				runOnUiThread(new Runnable() {
					public void run() {
						((IssueAdapter) mGridview1.getAdapter()).updateAllIssues();
					}
				});
			}
		}
		// Recreated here because onStop nulled it, so the one-shot loading tasks can reschedule.
		if (timer == null)
			timer = new Timer();
		App.onResume();
		tratarOpenPush();
		Log.i("SPEED UP LOADING ISSUES", "onResume - fim updateallissues");

	}


	@Override
	public void updateLogin () {

		ArrayList<Issue> issues = null;
		if(getResources().getString(R.string.filtro_ano_inicial).equals("")){
			if (App.currentCategoryIdFilter == -1) {
				if (cd.equals("")) {
					 issues =datasource.getAllIssue();
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.getAllIssue(cd);
				}
			} else {
				if (cd.equals("")) {
					issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter);
				} else {
					issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);
				}
			}
		}else {
			if ( App.currentCategoryIdFilter == -1){
				if(cd.equals("")){
					 issues =datasource.searchIssueByDate();
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.searchIssueByDate(cd);
				}
			} else {
				if(cd.equals("")){
					 issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
				}
			}
		}

		Log.i("SPEED UP LOADING ISSUES", "Get all issues");
		for (Issue t : issues) {
			if (t.getDownloadStatus() == 10||t.getDownloadStatus() == 20) {
				// stopUpdate also cancels `timer`, and startUpdate creates a fresh one right
				// after.
				stopUpdate();
				startUpdate();
				break;
			}
		}
		Log.i("SPEED UP LOADING ISSUES", "Verficiou se tem alguma realizando download");
		final ArrayList<Issue> list = issues;
		runOnUiThread(new Runnable() {
			public void run() {
				mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, list));
			}
		});
	}
	@Override
	public void onRefresh() {

		Log.d("maven","Refresh issues ");
		App.refreshIssues();
		App.month = 0;
		spinnerMonth.setSelection(0);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mSwipeRefresh.setRefreshing(false);
				updateAllIssues();
			}

		}, 6000);
	}
	@Override
	public void onNavigationDrawerItemSelected(int position, AppMenu appMenu) {
		Log.d("ITEMSELECTED","position = "+ position + "menuName = "+ appMenu.nome + " menuId = "+appMenu.id);
		datasource = App.getDatasourcereadonly();
		ArrayList<Issue> issues = null;
		if(getResources().getString(R.string.filtro_ano_inicial).equals("")){
			if ( App.currentCategoryIdFilter == appMenu.id){
				if(cd.equals("")){
					 issues =datasource.getAllIssue();
				} else {
					 issues =datasource.getAllIssue(cd);
				}
				App.currentCategoryIdFilter = -1;
			} else {
				if(cd.equals("")){
					 issues =datasource.searchIssueByCategory(appMenu.id);
					App.currentCategoryIdFilter = appMenu.id;
				} else {
					issues =datasource.searchIssueByCategory(appMenu.id,cd);
					App.currentCategoryIdFilter = appMenu.id;
				}
			}
		} else {
			if ( App.currentCategoryIdFilter == appMenu.id){
				if(cd.equals("")){
					 issues =datasource.searchIssueByDate();
				} else {
					 issues =datasource.searchIssueByDate(cd);
				}
				App.currentCategoryIdFilter = -1;
			} else {
				if(cd.equals("")){
					 issues =datasource.searchIssueByDateAndCategory(appMenu.id);
					App.currentCategoryIdFilter = appMenu.id;
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.searchIssueByDateAndCategory(appMenu.id,cd);
					App.currentCategoryIdFilter = appMenu.id;
				}
			}
		}
		if(issues!= null)
			mGridview1.setAdapter(new IssueAdapter(this, issues));
	}
	/**
	 * Uses the same query choice as onResume but keeps the existing adapter and swaps its data, so
	 * the grid does not get a new adapter. An empty result keeps the current covers.
	 */
	public void updateAllIssues(){
		
		Log.d("maven debug","ATUALIZANDO TODAS AS EDICOES");
		ArrayList<Issue> issues = null;
		if(getResources().getString(R.string.filtro_ano_inicial).equals("")){
			if (App.currentCategoryIdFilter == -1) {
				if (cd.equals("")) {
					 issues =datasource.getAllIssue();
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.getAllIssue(cd);
				}
			} else {
				if (cd.equals("")) {
					issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter);
				} else {
					issues =datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);
				}
			}
		}else {
			if ( App.currentCategoryIdFilter == -1){
				if(cd.equals("")){
					 issues =datasource.searchIssueByDate();
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.searchIssueByDate(cd);
				}
			} else {
				if(cd.equals("")){
					 issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
				} else {
					actualPublish = datasource.getPublishByCd(cd);
					 issues =datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter,cd);
				}
			}
		}
		if (issues!=null && !issues.isEmpty()){
			Log.d("maven","First issue = "+ issues.get(0).getTitulo());
			((IssueAdapter) mGridview1.getAdapter()).setIssues(issues);
			runOnUiThread(new Runnable() {
				public void run() {
					((IssueAdapter) mGridview1.getAdapter()).updateAllIssues();
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 123:{
			Log.d("maven","Resultado="+grantResults);
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("maven","Permissao concedida!");
				App.registerInstallMavenId();
			} else {
				Log.d("maven","Permissao negada!!!!!");
			}
			return;
		}		     	
		}    
	}

	@Override 
	protected void onPostCreate(Bundle savedInstanceState) { 
		super.onPostCreate(savedInstanceState); 
		toggle.syncState(); 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		toggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

}
