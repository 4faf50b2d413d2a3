/*
 * Zoomable page image that draws the page's interactive areas over it and turns taps on them into
 * actions. onDraw maps each gallery, video, sound and link from page coordinates to screen space
 * through the image matrix, outlining its area and drawing an icon, and stores that matrix and the
 * page-to-image factor. The touch listener from constructTouch reuses those stored values in
 * reverse to find which areas a tap hits, then opens a page, browser, dialog, video or gallery.
 */
package com.maven.mavenflip.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.VideoActivity;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import java.util.Iterator;

import uk.co.senab.photoview.PhotoView;

public class TouchImageViewCrisBanes extends PhotoView {
	/**
	 * Image matrix captured by the last overlay draw; the tap handler inverts it, so tap handling
	 * relies on onDraw having run with a page set and the layer on.
	 */
	private Matrix matrix;

	private float saveScale = 1f;
	
	/**
	 * Largest movement in pixels, per axis, between press and release that still counts as a tap:
	 * a release 2 px away registers, one 3 px away does not.
	 */
	static final int CLICK = 3;
	PointF start = new PointF();
	
	Page page;
	
	private boolean layer = true;
	
	private Context context;
	
	/**
	 * Ratio of page width to drawable width, set in onDraw and never below 1; page coordinates are
	 * divided by it to get image pixels.
	 */
	private float factor;
	
	public TouchImageViewCrisBanes(Context context) {
		super(context);
		this.context = context;
	}

	public TouchImageViewCrisBanes(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TouchImageViewCrisBanes(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setPage(Page p)
	{
		this.page = p;
	}
	
	public Page getPage()
	{
		return this.page;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (page != null && layer)
        {
        	Paint p = new Paint();
        	p.setColor(Color.RED);
        	p.setStyle(Paint.Style.STROKE);
        	p.setStrokeWidth(2f);
        	
        	RectF rectF = new RectF();
        	
        	// Item coordinates are in page units: a page width of 2048 over a drawable 1024 px
        	// wide gives factor 2, so an item at x 400 sits at image pixel 200. With no drawable
        	// the factor is 1.
        	Drawable drawable = getDrawable();
    		if ( drawable != null )
    			factor = ((float)page.getWidth()) / getDrawable().getIntrinsicWidth();
    		else
    			factor = 1f;
    		
    		// A factor below 1, from a drawable wider than the page, is reset to 1, so coordinates
    		// are never scaled up.
    		if (factor < 1.0) {
    			Log.d("ERRO", "factor = 0");
    			factor = 1f;
    		}
    		
        	saveScale = getScale();
    		// The view's image matrix maps image pixels to view pixels, so the overlay is placed
    		// where the image currently is on screen.
    		matrix = getImageMatrix();

    		for(Gallery g:page.getGalleries())
        	{
            	p.setColor(context.getResources().getColor(R.color.base_color));

        		float pts[] = {(float)g.getX()/factor, (float)g.getY()/factor};
        		matrix.mapPoints(pts);
        		
        		// The area outline is drawn in base_color with the 2 px stroke set above, after
        		// its rectangle is mapped to screen space.
        		matrix.mapRect(rectF, g.getRectF(Math.round(factor),0));
        		canvas.drawRect(rectF, p);
        		
        		// The icon is a 50 px square, shrunk to the area's height when the area is
        		// shorter, e.g. an area 30 px tall gets a 30 px icon.
        		int diametro = 50;
        		
        		if (rectF.height() < 50f)
        			diametro = (int)rectF.height();

        		RectF rect = new RectF( (int) pts[0], (int) pts[1], (int) pts[0] + diametro, (int) pts[1] + diametro );
        		
        		// An item without its own icon uses the shared gallery bitmap held by the
        		// ViewActivity; otherwise its icon is decoded from the files directory under
        		// cd/ed/icong, named by the item's database id, and skipped if it cannot be
        		// decoded.
        		if (g.getIcon().isEmpty())
        		{
        			Bitmap temp = ((ViewActivity) context).btGaleria;

        			canvas.drawBitmap( temp , null, rect, new Paint() );
        		}
        		else
        		{
        			Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/icong/" + g.getDbId());
        			if (temp != null)
        				canvas.drawBitmap( temp , null, rect, new Paint() );        			
        		}
        			
        	}

    		// Videos, sounds and links repeat the gallery steps, differing only in their default
    		// bitmap and icon folder (iconv, icons, iconl).
    		for(Video v:page.getVideos())
        	{
            	p.setColor(context.getResources().getColor(R.color.base_color));
        		float pts[] = {(float)v.getX()/factor, (float)v.getY()/factor};
        		matrix.mapPoints(pts);

        		matrix.mapRect(rectF, v.getRectF(Math.round(factor),0));
        		canvas.drawRect(rectF, p);
        		
        		int diametro = 50;
        		
        		if (rectF.height() < 50f)
        			diametro = (int)rectF.height();

        		RectF rect = new RectF( (int) pts[0], (int) pts[1], (int) pts[0] + diametro, (int) pts[1] + diametro );
        		if (v.getIcon().isEmpty())
        		{
	        		Bitmap temp = ((ViewActivity)context).btPlay;
	
	        		canvas.drawBitmap( temp , null, rect, new Paint() );
        		}
        		else
        		{
        			Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/iconv/" + v.getDbId());
        			if (temp != null)
        				canvas.drawBitmap( temp , null, rect, new Paint() );        			
        		}
        	}

    		for(Sound sound:page.getSounds())
        	{
            	p.setColor(context.getResources().getColor(R.color.base_color));
        		float pts[] = {(float)sound.getX()/factor, (float)sound.getY()/factor};
        		matrix.mapPoints(pts);

        		matrix.mapRect(rectF, sound.getRectF(Math.round(factor),0));
        		canvas.drawRect(rectF, p);

        		int diametro = 50;
        		
        		if (rectF.height() < 50f)
        			diametro = (int)rectF.height();

        		RectF rect = new RectF( (int) pts[0], (int) pts[1], (int) pts[0] + diametro, (int) pts[1] + diametro );
        		if (sound.getIcon().isEmpty())
        		{
	        		Bitmap temp = ((ViewActivity)context).btAudio;
	        		
	        		canvas.drawBitmap( temp , null, rect, new Paint() );
        		}
        		else
        		{
        			Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/icons/" + sound.getDbId());
        			if (temp != null)
        				canvas.drawBitmap( temp , null, rect, new Paint() );        			
        		}
        	}        

    		for(Link l:page.getLinks())
        	{
            	p.setColor(context.getResources().getColor(R.color.base_color));
        		float pts[] = {(float)l.getX()/factor, (float)l.getY()/factor};
        		matrix.mapPoints(pts);

        		matrix.mapRect(rectF, l.getRectF(Math.round(factor),0));
        		canvas.drawRect(rectF, p);

        		int diametro = 50;
        		
        		if (rectF.height() < 50f)
        			diametro = (int)rectF.height();

        		RectF rect = new RectF( (int) pts[0], (int) pts[1], (int) pts[0] + diametro, (int) pts[1] + diametro );
        		if (l.getIcon().isEmpty())
        		{
        			
        			// A link without its own icon shows btVejaMais when its type is "V"; other
        			// links show btLink unless the iconLink string resource is "false", in which
        			// case only the outline is drawn.
        			if (l.getType() != null && l.getType().equals("V")) {
	        			Bitmap temp = ((ViewActivity)context).btVejaMais;
	        			
	        			canvas.drawBitmap( temp , null, rect, new Paint() );
        			}
        			else {
            			if (!getResources().getString(R.string.iconLink).equalsIgnoreCase("false")) {
            				Bitmap temp = ((ViewActivity)context).btLink;
            				
	        				canvas.drawBitmap( temp , null, rect, new Paint() );
	        			}
        			}
        		}
        		else
        		{
        			Bitmap temp = BitmapFactory.decodeFile(context.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/iconl/" + l.getDbId());
        			if (temp != null)
        				canvas.drawBitmap( temp , null, rect, new Paint() );        			
        		}
        	}       
        }
    }

	/**
	 * Tap handling is only active after this is called; the view is made clickable so performClick
	 * can reach its click listener.
	 */
	public void constructTouch() {
		super.setClickable(true);
		setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PointF curr = new PointF(event.getX(), event.getY());
                
                int xDiff = 0;
                int yDiff = 0;                
                	
                // ACTION_DOWN records the start and consumes the event; ACTION_UP checks for a
                // tap; every other action returns false and is not consumed here.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start.set(curr);
                    break;
                case MotionEvent.ACTION_UP:
                    xDiff = (int) Math.abs(curr.x - start.x);
                    yDiff = (int) Math.abs(curr.y - start.y);
                    // A release that moved CLICK pixels or more on either axis is consumed without
                    // any action.
                    if (xDiff < CLICK && yDiff < CLICK)
                    {
                		boolean haslink = false;

            			// Inverting the matrix from the last draw turns the touch point back into
            			// image pixels, the same space as the item rectangles built with factor.
            			Matrix inverse = new Matrix();
                		matrix.invert(inverse);
                		float pts[] = {event.getX(), event.getY()};
                		inverse.mapPoints(pts);
                		
                		if (page != null) {
                    		if (page.getLinks() != null) {
	                    		// Each loop checks every item and does not stop at a hit, so
	                    		// overlapping areas each run their action.
	                    		for(Link l:page.getLinks())
	                    			if (l.getRectF((int)factor,0).contains((int)pts[0], (int)pts[1])) 
	                    			{
	                    				haslink = true;
	                    				
	                    				// Hrefs starting with "anch" are in-document anchors whose
	                    				// remainder is a page number, e.g. "anch12" goes to page
	                    				// 12.
	                    				if (l.getHref().substring(0, 4).equals("anch"))
	                    				{
	                    					((ViewActivity)context).gotoPage(Integer.valueOf(l.getHref().substring(4, l.getHref().length())));
	                    				}
	                    				else {
	                    					// Links with a type other than "V" open through an
	                    					// ACTION_VIEW intent; links of type "V" or with no
	                    					// type load in a WebView shown in a dialog with a
	                    					// close button.
	                    					if (l.getType() != null && !l.getType().equals("V")) {
		                    					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(l.getHref()));
		                    					context.startActivity(browserIntent);
	                    					}
	                    					else {
	                    		        		// Create WebView
	                    		        		WebView webView = new WebView(context);
	                    		        		webView.loadUrl(l.getHref());
	                    		        		// Show an alert dialog that is used to show the webView
	                    		        		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	                    		        		dialog.setView(webView);
	                    		        		
	                    		        		// Title
	                    		        		dialog.setTitle(R.string.readMore);
	                    		        		// Set click listener for the close button in dialog
	                    		        		dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	                    		        		    @Override
	                    		        		    public void onClick(DialogInterface dialog, int which) {
	                    		        		        dialog.dismiss(); // Close window
	                    		        		    }
	                    		        		});
	                    		        		// Show the dialog
	                    		        		dialog.show();
	                    					}
	                    				}
	                    			}
	                
	                    		for(Video video:page.getVideos())
	                    			if (video.getRectF((int)factor,0).contains((int)pts[0], (int)pts[1])) 
	                    			{
	                    				haslink = true;
	                    				
	        							Intent i = new Intent (getContext(), VideoActivity.class);
	        							Bundle b = new Bundle();
	        							b.putInt("id_video",  video.getDbId());
	        							b.putString("cd",  page.getCd());
	        							b.putString("ed",  page.getEd());
	        							i.putExtras(b);
	        							getContext().startActivity(i);
	                    			}
	
	                    		for(Gallery g:page.getGalleries())
	                    			if (g.getRectF((int)factor,0).contains((int)pts[0], (int)pts[1])) 
	                    			{
	                    				haslink = true;
	                    				
	        							Intent i = new Intent (getContext(), GalleryActivity.class);
	        							Bundle b = new Bundle();
	        							b.putInt("id_gallery",  g.getDbId());
	        							b.putString("cd",  page.getCd());
	        							b.putString("ed",  page.getEd());
	        							i.putExtras(b);
	        							getContext().startActivity(i);
	                    			}
                    		}
                		}
                		
                		// When no area was hit, the tap is passed on as an ordinary click of the
                		// view.
                		if (!haslink)
                			performClick();
                		
                    	return true;
                    }
                    break;
                default:
                    return false;
                }
                return true;
            }
        });
	}
	
	public boolean isLayer() {
		return layer;
	}

	public void setLayer(boolean layer) {
		this.layer = layer;
		this.invalidate();
	}

}
