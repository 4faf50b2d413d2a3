/*
 * Holds one piece of a page's text: its box (x, y, width, height), two further coordinates px and
 * py, the page size the box refers to, the page id and the text itself. Every number is an int, so
 * a box given in fractions must be scaled to whole units before it is set.
 */
package com.maven.mavenflip.model;

/**
 * A piece of a page's text with its box, in the coordinates of a page of pagew x pageh.
 */
public class TextItem {
    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    private int px;
    private int py;
    /**
     * pagew and pageh let a caller scale the box to another size: with pagew 1000 and a view 500
     * wide, x 200 maps to 200 * 500 / 1000 = 100.
     */
    private int pagew;
    private int pageh;
    private int idPage;
    private String text;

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

    public int getPx() {
        return px;
    }

    public void setPx(int px) {
        this.px = px;
    }

    public int getPy() {
        return py;
    }

    public void setPy(int py) {
        this.py = py;
    }

    public int getPagew() {
        return pagew;
    }

    public void setPagew(int pagew) {
        this.pagew = pagew;
    }

    public int getPageh() {
        return pageh;
    }

    public void setPageh(int pageh) {
        this.pageh = pageh;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
