/*
 * An EditText whose text color follows the app theme. Each of the three constructors first lets
 * the superclass apply attributes, then sets the text color. It uses the theme's font color when
 * MavenFlipApp.mavenTheme exists and has one, and otherwise the R.color.text_color resource.
 * Because this runs after super, it overrides any text color set in XML.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

public class EditTextMaven extends EditText {
    public EditTextMaven(Context context) {
        super(context);

        // In the layout editor this skips the application lookup and cast, so the default color
        // stays. At run time the application context must be a MavenFlipApp, or the cast throws.
        if(!isInEditMode()) {
            // A null theme, or a theme without a font color, falls back to the resource color.
            if (((MavenFlipApp) context.getApplicationContext()).mavenTheme != null && ((MavenFlipApp) context.getApplicationContext()).mavenTheme.hasColorFontColor()) {
                this.setTextColor(((MavenFlipApp) context.getApplicationContext()).mavenTheme.getColorFontColor());
            } else {
                this.setTextColor(getResources().getColor(R.color.text_color));
            }
        }
    }

    public EditTextMaven(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
            if (((MavenFlipApp) context.getApplicationContext()).mavenTheme != null && ((MavenFlipApp) context.getApplicationContext()).mavenTheme.hasColorFontColor()) {
                this.setTextColor(((MavenFlipApp) context.getApplicationContext()).mavenTheme.getColorFontColor());
            } else {
                this.setTextColor(getResources().getColor(R.color.text_color));
            }
        }
    }

    public EditTextMaven(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(!isInEditMode()) {
            if (((MavenFlipApp) context.getApplicationContext()).mavenTheme != null && ((MavenFlipApp) context.getApplicationContext()).mavenTheme.hasColorFontColor()) {
                this.setTextColor(((MavenFlipApp) context.getApplicationContext()).mavenTheme.getColorFontColor());
            } else {
                this.setTextColor(getResources().getColor(R.color.text_color));
            }
        }
    }
}
