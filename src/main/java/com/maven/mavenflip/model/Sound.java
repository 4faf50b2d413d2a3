/*
 * Sound hotspot on a page, holding a pixel box, link, icon and page ids, with helpers that turn
 * the box into rectangles.
 */
package com.maven.mavenflip.model;

import android.graphics.Rect;
import android.graphics.RectF;

public class Sound {
	private String href;
	private int dbId;
	private int x;
	private int y;
	private int width;
	private int height;
	private String icon;
	private int idPage;
	private int nrPage;
	
	
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	
	public int getIdPage() {
		return idPage;
	}
	public void setIdPage(int idPage) {
		this.idPage = idPage;
	}
	public Rect getRect(){
		return new Rect(x,y,x+width,y+height);
	}
	/**
	 * Uses integer division before the float conversion: x=25, x1=5, width=10, factor=2 give left
	 * 15 and right 20. A factor of 0 throws ArithmeticException.
	 */
	public RectF getRectF(int factor,int x1){
		return new RectF((x+x1)/factor,y/factor,(x+x1+width)/factor,(y+height)/factor);
	}
	
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getNrPage() {
		return nrPage;
	}
	public void setNrPage(int nrPage) {
		this.nrPage = nrPage;
	}

	/**
	 * Gives the box as fractions of the page size: x=50, width=100, pw=200 give left 0.25 and
	 * right 0.75. A pw of 0 gives Infinity or NaN rather than an exception.
	 */
	public RectF getRectPer(int pw,int ph){
		return new RectF((float)x/pw,(float)y/ph,(float)(x+width)/pw,(float)(y+height)/ph);
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
}
