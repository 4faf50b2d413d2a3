/*
 * Video hotspot on a page, holding a pixel box, link, label, online flag and icon. It has the same
 * rectangle helpers as Sound and a method that extracts the video id from the link's v= parameter.
 */
package com.maven.mavenflip.model;

import android.graphics.Rect;
import android.graphics.RectF;

public class Video {
	private String href;
	private int dbId;
	private int x;
	private int y;
	private int width;
	private int height;
	private String icon;
	private int nrPage;
	private int idPage;
	
	private String label;
	private int online;
	private String video_id;
	
	
	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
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
	public Rect getRect(){
		return new Rect(x,y,x+width,y+height);
	}
	/**
	 * Uses integer division: x=25, x1=5, width=10, factor=2 give left 15 and right 20. A factor of
	 * 0 throws ArithmeticException.
	 */
	public RectF getRectF(int factor,int x1){
		return new RectF((x+x1)/factor,y/factor,(x+x1+width)/factor,(y+height)/factor);
	}
	public RectF getRectPer(int pw,int ph){
		return new RectF((float)x/pw,(float)y/ph,(float)(x+width)/pw,(float)(y+height)/ph);
	}
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public int getIdPage() {
		return idPage;
	}
	public void setIdPage(int idPage) {
		this.idPage = idPage;
	}
	public int getNrPage() {
		return nrPage;
	}
	public void setNrPage(int nrPage) {
		this.nrPage = nrPage;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getOnline() {
		return online;
	}
	public void setOnline(int online) {
		this.online = online;
	}
	/**
	 * Takes the text after the first "v=" and cuts it at the next "&", so "watch?v=abc&t=9" gives
	 * "abc". A link with no "v=" gives an empty string.
	 */
	public String getVideo_id() {
		String video_id="";
		if(href.contains("v=")){
			video_id=href.split("v=")[1];
			int ampersandPosition = video_id.indexOf('&');
			if(ampersandPosition != -1) {
				video_id = video_id.substring(0, ampersandPosition);
			}
		}
		return video_id;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	
}
