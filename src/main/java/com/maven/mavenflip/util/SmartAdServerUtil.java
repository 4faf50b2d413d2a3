package com.maven.mavenflip.util;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

/**
 * Reads the issue's pipe-separated ad config and drives one banner view: loading ads, showing or
 * hiding it, and sliding it out on swipe.
 */
public class SmartAdServerUtil {

	private String siteId;
	private String pageId;
	private String formatId;
	
	private String adpages;
	
	private String adtype;
	
	private Issue issue;
	
	private MavenFlipBaseActivity activity;
	
	private SASBannerView mBannerView;
	
	private Animation left_to_right_animation;
	private Animation right_to_left_animation;
	
	private LinearLayout layout;
	
	private boolean adserver = false;
	
	public void callOnCreate(SASBannerView mBannerView, MavenFlipBaseActivity activity, Issue issue)
	{
		this.issue = issue;
		String[] splited = null;
		if (issue != null && issue.getAdMagSmart() != null)
			splited = issue.getAdMagSmart().split("[|]");
		
		Log.d("maven smart","Criando smart " + adserver + "|" + (issue != null ? issue.getAdMagSmart() : null));		
		
		// Enables ads only when the pipe-split config has at least two fields and the first parses
		// to a positive number, so a non-numeric first field throws here.
		this.adserver = splited != null && splited.length > 1 && Integer.parseInt(splited[0]) > 0;
		
		if (adserver)
		{
			this.adtype = activity.getResources().getString(R.string.adType);
			// The config is read as "siteId|formatId|pageId|adpages", so fields 1 to 3 must all be
			// present once ads are enabled, or this throws.
			this.adpages = splited[3];
			
			this.siteId = splited[0];        
			this.pageId = splited[2];
			this.formatId = splited[1];
	        
	        this.activity = activity;
	        
			SASBannerView.enableLogging();
			SASBannerView.setDefaultAdLoadingTimeout(12000);
			
			// mBannerView is not assigned yet, so the popup mode is tested on adtype itself.
			if ("POPUP".equals(adtype))
			{
				this.mBannerView = mBannerView;
				
				// set the Loader View, using the simple SASRotatingImageLoader
				View loaderView = new SASRotatingImageLoader(activity);
				loaderView.setBackgroundColor(0xFFFFFF);
				mBannerView.setLoaderView(loaderView);
				
				Log.d("maven smart","BANNER = " + mBannerView);
				
				// hide the banner view until a banner is loaded
				mBannerView.setVisibility(View.INVISIBLE);
				
		        // load the 'slide left' animation defined in R.anim.slide_left_out
				left_to_right_animation = AnimationUtils.loadAnimation(activity, R.anim.slide_left_out);
				
		        // load the 'slide right' animation defined in R.anim.slide_right_out
				right_to_left_animation = AnimationUtils.loadAnimation(activity, R.anim.slide_right_out);
		        
		        // set the 'slide left' and 'slide right' animation listeners
				left_to_right_animation.setAnimationListener(animationListener);
				right_to_left_animation.setAnimationListener(animationListener);				
			}
			else
				mBannerView.setVisibility(View.INVISIBLE);
		}
		else
			mBannerView.setVisibility(View.INVISIBLE);			
	}
	
	/**
	 * Loads a new ad in the banner view
	 */
	
	public void loadAd(Integer pg, String ed)
	{
		// load the new Ad
		if (mBannerView != null)
		{
			String data = "pg="+ pg + ";ed="+ ed+";pub=maven";
			Log.d("maven smart","Carregando adserver com " + siteId+ " - " + pageId + " - " + formatId + " - " + data);
			// siteId and formatId must parse as integers; only this overload reports back through
			// bannerResponseHandler, which toggles visibility.
			mBannerView.loadAd(Integer.parseInt(siteId), pageId, Integer.parseInt(formatId), true,
					data, bannerResponseHandler);
		}
	}
	
	/**
	 * Loads a new ad in the banner view
	 */
	
	public void loadAd(SASBannerView mBannerView, Integer pg, String ed, String secao)
	{
		// set the Loader View, using the simple SASRotatingImageLoader
		View loaderView = new SASRotatingImageLoader(activity);
		loaderView.setBackgroundColor(0xFFFFFF);
		mBannerView.setLoaderView(loaderView);
		// load the new Ad
		
		String data = "pg="+ pg + ";ed="+ ed + ";caderno=" + secao + ";pub=maven";
		
		String pageIdS = pageId;
		
		// pageId may map pages to ids as "page=id,page=id"
		if (pageId.contains("="))
		{
			String[] pgs = pageId.split(",");
			
			for (String ps : pgs)
				if (ps.startsWith(pg.toString() + "="))
				{
					pageIdS = ps.split("=")[1];
					break;
				}
		}
		
		Log.d("maven smart","Carregando adserver com " + siteId+ " - " + pageId + "(" + pageIdS + ") - " + formatId + " - " + data);
		// This overload passes no response handler, so the banner's visibility is not updated by
		// load results.
		mBannerView.loadAd(Integer.parseInt(siteId), pageIdS, Integer.parseInt(formatId), true, data);
	}
	
	/**
	 * Shows the banner view when an ad is loaded and hides it when loading fails
	 */
	private final SASAdView.AdResponseHandler bannerResponseHandler = new SASAdView.AdResponseHandler() {
		
		@Override
		public void adLoadingFailed(Exception exception) {
	        // In case of failure, hide the ad view

	        // Execute hiding code on UI thread.
			Log.e("maven smart","Ad loadingFailed");
			mBannerView.executeOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					// Visibility changes are posted to the UI thread because the SDK may call back
					// on another thread.
					mBannerView.setVisibility(View.INVISIBLE);						
				}
			});
		}
		
		@Override
		public void adLoadingCompleted(SASAdElement adElement) {
	        // Called when the banner view has an ad ready, i.e. has loaded via banner loading method, and is ready to display

	        // Execute displaying code on UI thread.
			Log.i("maven smart","Ad loaded");
			mBannerView.executeOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					mBannerView.setVisibility(View.VISIBLE);	
					// Brings the banner in front of sibling views so page content does not cover
					// it.
					mBannerView.bringToFront();
				}
			});
		}
	};
	
	public void callOnSwipe(int direction)
	{
		if (mBannerView != null && mBannerView.getVisibility() == View.VISIBLE)
		{
			// 4 = swipe to the right, 3 = swipe to the left
			if (direction == 4)
			{
				Log.d("maven smart","ADD para direita");
				mBannerView.startAnimation(right_to_left_animation);
			}
			else if (direction == 3)
			{
				Log.d("maven smart","ADD para esquerda");
				mBannerView.startAnimation(left_to_right_animation);
			}
		}
	}
	
    /**
     * Hides the banner view once the slide-out animation has ended.
     */
	
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
	        
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Both slide animations share this listener, so whichever finishes hides the banner.
			mBannerView.setVisibility(View.INVISIBLE);
		}
	};
	
	public void callOnDestroy()
	{
		if (mBannerView != null)
		{
			mBannerView.setVisibility(View.INVISIBLE);
	        
			// Hidden first, then destroyed so the SDK releases its resources.
			mBannerView.onDestroy();
		}
	}
	
	public void handleKeyUpEvent(int keyCode, KeyEvent event)
	{
		if (mBannerView != null)
		{
			mBannerView.handleKeyUpEvent(keyCode, event);
		}
	}
	
	public boolean isAdServer()
	{
		return adserver; 
	}
	
	public boolean isShowAdPopup()
	{
		// Popup mode also needs a banner that is currently visible, so this turns false once the
		// banner is hidden.
		return isAdServer() && "POPUP".equals(adtype) && mBannerView != null && mBannerView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isShowAdPages()
	{
		return isAdServer() && "PAGES".equals(adtype);
	}
	
	public String getAdPages()
	{
		return adpages;
	}
	
	public boolean isAdPagePosition(int pos)
	{
		Log.d("maven smart","Verificando se tem anuncio em " + pos + " em " + getAdPages());
		if (isShowAdPages())
		{
			// adpages is a comma list of page positions such as "2,6"; an entry that is not an
			// integer throws NumberFormatException.
			String pgads[] = getAdPages().split(",");
			
			for (String page : pgads)
				if (pos == Integer.parseInt(page))
					return true;
		}
		return false;
	}	
}
