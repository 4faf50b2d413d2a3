package com.maven.mavenflip.model;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A photo gallery area on a page; its pictures are in pics, which starts empty.
 */
public class Gallery {
    private int dbId;
    private String title;
    private int x;
    private int y;
    private int width;
    private int height;
    private String icon;
    private int idPage;
    private ArrayList<Pic> pics = new ArrayList<Pic>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public ArrayList<Pic> getPics() {
        return pics;
    }

    public void setPics(ArrayList<Pic> pics) {
        this.pics = pics;
    }

    public void addPics(Pic pic) {
        this.pics.add(pic);
    }

    /**
     * The same truncating integer division as in Sound; factor 0 throws.
     */
    public RectF getRectF(int factor, int x1) {
        return new RectF((x + x1) / factor, y / factor, (x + x1 + width) / factor, (y + height) / factor);
    }

    /**
     * Gives fractions of the page size, as in Sound.
     */
    public RectF getRectPer(int pw, int ph) {
        return new RectF((float) x / pw, (float) y / ph, (float) (x + width) / pw, (float) (y + height) / ph);
    }
}
