package com.maven.mavenflip.model;

import android.graphics.RectF;

/**
 * A clickable link area on a page, in page pixel coordinates. type "V" marks a "veja mais" link;
 * an href starting with "anch" jumps to another page of the issue.
 */
public class Link {
    /**
     * Unset ints are 0 and unset strings are null, so a Link with no type or href has null there.
     */
    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    private String href;
    private String type;
    private String icon;
    private int idPage;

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

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /**
     * The same truncating integer division as in Sound; factor 0 throws.
     */
    public RectF getRectF(int factor, int x1) {
        // x1 shifts the box right before scaling. x 101, x1 20, width 50 and factor 2 give left 60
        // and right 85.
        return new RectF((x + x1) / factor, y / factor, (x + x1 + width) / factor, (y + height) / factor);
    }

    /**
     * Gives fractions of the page size, as in Sound.
     */
    public RectF getRectPer(int pw, int ph) {
        // Float division, so pw or ph 0 gives infinite or NaN bounds instead of throwing. x 100,
        // width 50 and pw 1000 give left 0.1 and right 0.15.
        return new RectF((float) x / pw, (float) y / ph, (float) (x + width) / pw, (float) (y + height) / ph);
    }
}
