/*
 * Shows a grid of issues that either match a search query or, when the activity is opened without
 * a search action, are the downloaded issues, and lets the user open, download or buy them.
 * onCreate, onNewIntent, the type spinner and onResume each rebuild the grid from the Repository.
 * The later three choose between searchInIssues and searchInIssuesByCategory by whether
 * App.selectedCategoriesFilter is empty, and all of them apply the jumpPublish and App.lastcd
 * test. Once a download is pending, a Timer refreshes the adapter on the UI thread every three
 * seconds. Paid issues go through the in-app billing service, and a completed purchase opens the
 * bought issue from onActivityResult.
 */
package com.maven.mavenflip;

import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends MavenFlipBaseActivity {

    private GridView gridViewIssue;
    /**
     * Set when startUpdate creates a timer and not cleared in this class, so onResume restarts
     * polling whenever the activity comes back to the foreground.
     */
    private boolean indownload;
    /**
     * Refresh timer; null means no polling is scheduled, which is the condition startUpdate checks
     * before creating a new one.
     */
    private Timer autoupdate;
    /**
     * Grid cell last clicked through the onNewIntent listener; openViewIssue shows the progress
     * bar and downloading tag on it when a download is queued.
     */
    private View selectView;
    private Spinner spinnerSearch;
    private View view;
	private Repository datasource;
    /**
     * Current search text; null when the activity was opened without ACTION_SEARCH, in which case
     * every refresh lists downloaded issues instead of searching.
     */
    private String query;
	private TextView cancelCategorySearch;
	private TextView categorySearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        viewBackground = findViewById(R.id.linearLayout);
        
        cancelCategorySearch = (TextView) findViewById(R.id.cancel_category_search);
        categorySearch = (TextView) findViewById(R.id.category_search);
		
		datasource = App.getDatasourcereadonly();
		// Each creation starts with an empty category filter, so searches go through
		// searchInIssues until other code adds entries to App.selectedCategoriesFilter.
		App.selectedCategoriesFilter = new ArrayList<>();
		
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        
        ArrayList<Issue> issues = null;
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            // The search is limited to App.lastcd only when the jumpPublish string resource is not
            // "true" (case ignored) and App.lastcd is non-empty; otherwise an empty string is
            // passed. Every later query repeats this test.
            if(!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")){
				issues = datasource.searchInIssues(query, "Todos", App.lastcd);
			}else{
				issues = datasource.searchInIssues(query, "Todos", "");
			}
    	}else{
            issues = datasource.getAllIssueDownloads();
        }

    	// Polling starts if any listed issue has download status 10 or 20; one match is enough, so
    	// the loop stops there.
    	for(Issue t : issues){
    		if(t.getDownloadStatus()==10 || t.getDownloadStatus()==20){
        		startUpdate();
        		break;
        	}
    	}

        spinnerSearch = (Spinner)findViewById(R.id.spinnerSearch);
    	view = findViewById(R.id.view);
		view.setVisibility(View.VISIBLE);
		// The view takes the theme's font color when a theme provides one, falling back to the
		// text_color resource.
		if(App.mavenTheme!=null && App.mavenTheme.hasColorFontColor()){
			view.setBackgroundColor(App.mavenTheme.getColorFontColor());
		}else{
			view.setBackgroundColor(getResources().getColor(R.color.text_color));
		}
    	
    	gridViewIssue = (GridView)findViewById(R.id.gridview1);
        gridViewIssue.setAdapter(new IssueAdapter(this, issues));
    	
        ArrayList<String>type = datasource.getSearchType();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, type);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSearch.setAdapter(spinnerArrayAdapter);
		
		// Clicks here go to openIssue from the base class; onNewIntent later replaces this
		// listener with one that handles access and download inline.
		gridViewIssue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> objGridView, View c, int position, long arg3) {

                openIssue(objGridView,c,position,arg3);
			}
    	});

        // Changing the search type rebuilds the grid with the same query and filters. Android also
        // calls this once after the spinner's first layout, so the initial grid is reloaded with
        // the first spinner entry.
        spinnerSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String teste = (String)parentView.getItemAtPosition(position);

                ArrayList<Issue> issues = null;

                // Without a query the spinner type has no effect and the downloaded issues are
                // listed.
                if(query == null) {
                    issues = datasource.getAllIssueDownloads();
                }else if(App.selectedCategoriesFilter.size() == 0) {
                    if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                        issues = datasource.searchInIssues(query, teste, App.lastcd);
                    } else {
                        issues = datasource.searchInIssues(query, teste, "");
                    }
                }else{
                    if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                        issues = datasource.searchInIssuesByCategory(query, teste, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                    } else {
                        issues = datasource.searchInIssuesByCategory(query, teste, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                    }
                }

                gridViewIssue.setAdapter(new IssueAdapter(SearchableActivity.this, issues));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void  onNewIntent(Intent intent) {
    	ArrayList<Issue> issues = null;
    	// A new search reuses the spinner's current type and the category filter; any other intent
    	// clears query, so later spinner changes and onResume list downloads.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            String teste = (String)spinnerSearch.getSelectedItem();

            if(App.selectedCategoriesFilter.size() == 0) {
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    issues = datasource.searchInIssues(query, teste, App.lastcd);
                } else {
                    issues = datasource.searchInIssues(query, teste, "");
                }
            }else{
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    issues = datasource.searchInIssuesByCategory(query, teste, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                } else {
                    issues = datasource.searchInIssuesByCategory(query, teste, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                }
            }

    	}else{
            query = null;
            issues = datasource.getAllIssueDownloads();
        }
    	
    	// The grid gets a fresh adapter on every new intent, dropping the previous adapter's
    	// state.
    	gridViewIssue = (GridView)findViewById(R.id.gridview1);
        gridViewIssue.setAdapter(new IssueAdapter(this, issues));
    	
    	// This listener replaces the one set in onCreate for the rest of the activity's life.
    	gridViewIssue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> objGridView, View c, int position, long arg3) {

				Issue actualIssue = (Issue)objGridView.getItemAtPosition(position);
				Publish actualPublish = datasource.getPublish(actualIssue .getIdPublish());
				TextView bt = (TextView)c.findViewById(R.id.button);
				selectView = c;
				((IssueAdapter)gridViewIssue.getAdapter()).downloadIssues(position);
                // An issue whose lowercased access type equals type_access_buy opens the BuyDialog
                // unless getBuy() is 1; for example getBuy() 0 shows the dialog, while 1 skips to
                // the final branch, which opens the issue.
                if(actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && actualIssue.getBuy()!=1){
                    DialogFragment newFragment = new BuyDialog(SearchableActivity.this,actualIssue,actualPublish);
                    newFragment.show(getFragmentManager(), "loginbuy");

                }else if(actualIssue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))){
                        if(App.isLogin){
                            openViewIssue(actualIssue.getDbId());
                        }else{
                            openLogin();
                        }
                }else{
                    // For status 0 the cell's tag switches to downloading before openViewIssue
                    // queues the download.
                    if(actualIssue.getDownloadStatus()== 0){
						bt.setText( getResources().getText(R.string.downloading) );
						bt.setBackgroundResource(R.drawable.tag_baixando);
					} 
                    openViewIssue(actualIssue.getDbId());
                }

			}
    	});

    }

    protected void onFinishPublish(Bundle savedInstanceState){

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.publish, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        // Login and logout are hidden here when login is disabled; onPrepareOptionsMenu toggles
        // them only when App.loginOn is set, so they stay hidden.
        if(!App.loginOn){
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if(!App.languageOn){
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        if(App.contactUrl!=null && !App.contactUrl.isEmpty()){
            menu.findItem(R.id.action_contact).setVisible(true);
        }else{
            menu.findItem(R.id.action_contact).setVisible(false);
        }

        MenuItem myDownloads = menu.findItem(R.id.myDownloads);

        // The search action is hidden on this screen even though its SearchView is configured
        // above.
        MenuItem miSearch = menu.findItem(R.id.search);
        miSearch.setVisible(false);

        // The filter item is shown only when the navigationDrawer boolean resource is true;
        // otherwise it keeps the visibility from the menu resource.
        if(getResources().getBoolean(R.bool.navigationDrawer)){

            MenuItem miFilter = menu.findItem(R.id.filter);
            miFilter.setVisible(true);

        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the login and logout items follow changes to
        // App.isLogin.
        if(App.loginOn) {

            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            MenuItem menuLogout = menu.findItem(R.id.menuLogout);

            if (App.isLogin) {
                menuLogout.setVisible(true);
                menuLogin.setVisible(false);
            } else {
                menuLogout.setVisible(false);
                menuLogin.setVisible(true);
            }
        }
        return true;
    }


    /**
     * Loads the given issues and creates a new refresh timer without the null check that
     * startUpdate applies; the first tick comes after 2 s, then every 3 s.
     */
    public void onIssueFinish(ArrayList<Issue> issues){
    	gridViewIssue.setAdapter(new IssueAdapter(this, issues));
        autoupdate = new Timer();
        autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
    }
    
    @Override
    public void openViewIssue(int id_issue){
    		Issue temp = datasource.getIssue(id_issue);
    		// For status 0 the issue is queued with the downloader and polling starts so the grid
    		// shows progress; the issue is not opened yet.
    		if(temp.getDownloadStatus()==0){
                startUpdate();
    			App.getDownloaderController().addIssueforDownload(temp.getDbId());
    			
    			if(selectView!=null){
    				ProgressBar Andamento = (ProgressBar)selectView.findViewById(R.id.progressBar);
    				TextView bt = (TextView)selectView.findViewById(R.id.button);
    				Andamento.setVisibility(View.VISIBLE);
    				bt.setBackgroundResource(R.drawable.tag_baixando);
					bt.setText( getResources().getText(R.string.downloading) );
    			}
    		}else if(temp.getDownloadStatus()==30 || (float)temp.getDownloadActual()/temp.getDownloadMax() > 0.2){
                // open once finished or at least 20% downloaded
                openViewActivity(temp.getDbId(), temp.getDownloadStatus());
                // Polling stops once the viewer opens; nulling the field lets startUpdate create a
                // fresh timer later.
                if(autoupdate!=null){
                    autoupdate.cancel();
                    autoupdate = null;
                }
    		}
	}

    @Override
    public void openIssueBuy(int id_issue){
        Issue temp = datasource.getIssue(id_issue);
        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add(temp.getEd());
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            // Uses version 3 of the in-app billing API with product type inapp; a RESPONSE_CODE
            // other than 0 ends the method without any message.
            Bundle skuDetails = App.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {

                    // Each returned detail entry launches its own purchase intent.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");

                        PendingIntent pendingIntent = App.mService.getBuyIntent(3, getPackageName(), sku, "inapp", "YOUR_DEVELOPER_PAYLOAD").getParcelable("BUY_INTENT");

                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                Integer.valueOf(0),  Integer.valueOf(0),
                                Integer.valueOf(0));

                    }
                }
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            // Other failures, such as JSON parsing errors, are printed and the method returns.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase flow started in openIssueBuy is handled; on RESULT_OK the productId in
        // INAPP_PURCHASE_DATA is mapped back to its issue and opened, which queues its download
        // when its status is 0.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    System.out.print("You have bought the " + sku + ". Excellent choice, adventurer!");
                    Issue iTemp = datasource.getIssueBySku(sku);
                    openViewIssue(iTemp.getDbId());
                }
                catch (JSONException e) {
                    System.out.print("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Creates the timer only when none exists, so repeated calls do not stack refresh tasks; the
     * first refresh runs after 2 s and then every 3 s.
     */
    private void startUpdate(){
		if(autoupdate==null){
	        autoupdate = new Timer();
	        autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
	        indownload = true;
		}
    }
    
    class UpdateTimeTask extends TimerTask { 
        @Override
        public void run() {

        	// Timer tasks run on the timer's background thread, so the adapter refresh is posted
        	// to the UI thread.
        	SearchableActivity.this.runOnUiThread(new Runnable() {
        	     @Override
        	     public void run() {
			        	// Refreshes whichever adapter the grid holds at that moment, including
			        	// those set by later searches.
			        	IssueAdapter temp = (IssueAdapter)gridViewIssue.getAdapter();
						temp.updateIssues();
        	     }
			}); 
        } 
    } 

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts polling if a download was started in this activity, then rebuilds the grid from
        // the current query, spinner type and filters so changes made elsewhere show up.
        if(indownload){
            startUpdate();
        }
        String teste = (String)spinnerSearch.getSelectedItem();

        ArrayList<Issue> issues = null;
        if(query == null) {
            issues = datasource.getAllIssueDownloads();
        }else if(App.selectedCategoriesFilter.size() == 0) {
            if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                issues = datasource.searchInIssues(query, teste, App.lastcd);
            } else {
                issues = datasource.searchInIssues(query, teste, "");
            }
        }else{
            if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                issues = datasource.searchInIssuesByCategory(query, teste, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
            } else {
                issues = datasource.searchInIssuesByCategory(query, teste, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
            }
        }
        gridViewIssue.setAdapter(new IssueAdapter(this, issues));
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so no refresh is posted after the activity is destroyed.
        if(autoupdate!=null){
            autoupdate.cancel();
        }
        super.onDestroy();
    }
}
