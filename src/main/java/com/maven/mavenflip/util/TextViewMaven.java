/*
 * Text view whose text color follows the app-wide theme: each constructor, outside the layout
 * editor preview, takes the font color from the application's mavenTheme when it is set and has
 * that color, and otherwise falls back to the text_color resource. setCustomColor later overrides
 * this with a color resource and stores it in customColor.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

public class TextViewMaven extends TextView {

	private Integer customColor = null;
	
    public TextViewMaven(Context context) {
        super(context);
        // isInEditMode is true in the layout editor preview, where the color lookup through the
        // application object is skipped and the default text color stays.
        if (!this.isInEditMode())
        {
        	if (customColor != null)
        		setTextColor(getResources().getColor(customColor.intValue()));
        	else
        		if (((MavenFlipApp)context.getApplicationContext()).mavenTheme != null && ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorFontColor())
        			setTextColor(((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorFontColor());
        		else
        			setTextColor(getResources().getColor(R.color.text_color));
        }
    }

    public TextViewMaven(Context context, AttributeSet attrs) {
    	super(context, attrs);
        if (!this.isInEditMode())
        {
        	if (customColor != null)
        		setTextColor(getResources().getColor(customColor.intValue()));
        	else
        		if (((MavenFlipApp)context.getApplicationContext()).mavenTheme != null && ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorFontColor())
        			setTextColor(((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorFontColor());
        		else
        			setTextColor(getResources().getColor(R.color.text_color));
        }
    }

    public TextViewMaven(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        if (!this.isInEditMode())
        {
        	if (customColor != null)
        		setTextColor(getResources().getColor(customColor.intValue()));
        	else
        		if (((MavenFlipApp)context.getApplicationContext()).mavenTheme != null && ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorFontColor())
        			setTextColor(((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorFontColor());
        		else
        			setTextColor(getResources().getColor(R.color.text_color));
        }
    }
    
    /** Set Custom Text Color */

    public void setCustomColor(int color) {
        // color is a resource id, not a color value; it is resolved through
        // getResources().getColor before being applied, so passing R.color.text_color gives the
        // same color as the constructor fallback.
        customColor = color;
        setTextColor(getResources().getColor(customColor.intValue()));
    }
}
