/*
 * Holds theme settings, namely a URL, font and line colour strings and a white system bar flag.
 * saveTheme and loadTheme store and restore them in the private "geral" SharedPreferences under
 * fixed keys. Colour strings are parsed with Color.parseColor only when asked for.
 */
package com.maven.mavenflip.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class Theme {


	private String urlTheme;
	private String fontColor;
	private String lineColor;
	private Boolean systemBarWhite;

	public String getUrlTheme() {
		return urlTheme;
	}
	public void setUrlTheme(String urlTheme) {
		this.urlTheme = urlTheme;
	}
	public String getFontColor() {
		return fontColor;
	}
	
	/**
	 * Any exception from parsing, such as an unknown colour string, gives false.
	 */
	public boolean hasColorFontColor() {
		try {
			Color.parseColor(this.fontColor);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns 0, which is fully transparent black, when parsing fails, so hasColorFontColor is
	 * needed to tell that case apart.
	 */
	public int getColorFontColor() {
		try {
			return Color.parseColor(this.fontColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
	public String getLineColor() {
		return lineColor;
	}
	
	public boolean hasColorLineColor() {
		try {
			Color.parseColor(this.lineColor);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Unlike getColorFontColor, a parse failure here propagates to the caller.
	 */
	public int getColorLineColor() {
		return Color.parseColor(this.lineColor);
	}
	
	public void setLineColor(String lineColor) {
		this.lineColor = lineColor;
	}

	public void saveTheme(Context contexto) {
		SharedPreferences sharedPref = contexto.getSharedPreferences("geral",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("themeUrlTheme", this.urlTheme);
		editor.putString("themeFontColor", this.fontColor);
		editor.putString("themeLineColor", this.lineColor);
		editor.putBoolean("systemBarWhite", getSystemBarWhite());
		editor.apply();
	}
	/**
	 * Missing keys load as empty strings and false, so on a fresh install both colour probes
	 * return false.
	 */
	public void loadTheme(Context contexto) {
		SharedPreferences sharedPref = contexto.getSharedPreferences("geral",Context.MODE_PRIVATE);
		this.urlTheme = sharedPref.getString("themeUrlTheme", "");
		this.fontColor = sharedPref.getString("themeFontColor", "");
		this.lineColor = sharedPref.getString("themeLineColor", "");
		this.systemBarWhite = sharedPref.getBoolean("systemBarWhite", false);
	}
	/**
	 * Null reads as false, so saveTheme always has a boolean to store.
	 */
	public Boolean getSystemBarWhite() {
		if(systemBarWhite == null) {
			return false;
		}
		return systemBarWhite;
	}
	public void setSystemBarWhite(Boolean systemBarWhite) {
		this.systemBarWhite = systemBarWhite;
	}
}
