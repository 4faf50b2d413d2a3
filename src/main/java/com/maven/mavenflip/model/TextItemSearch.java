package com.maven.mavenflip.model;

import android.graphics.RectF;

/**
 * A text item found by a word search, with the page, issue and publication it belongs to.
 */
public class TextItemSearch extends TextItem {
    /**
     * pageid is separate from the inherited idPage, and neither is set from the other.
     */
    private int pageid;
    private int number;
    private String textContent;
    private String cd;
    private String ed;

    public int getPageid() {
        return pageid;
    }

    public void setPageid(int pageid) {
        this.pageid = pageid;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    /**
     * The item's box divided by factor: x 100, width 50 and factor 2 give left 50 and right 75.
     */
    public RectF getRectF(float factor) {
        // factor is a float, so unlike Link the division does not truncate: x 101 with factor 2
        // gives 50.5. Factor 0 gives infinite or NaN bounds rather than throwing.
        return new RectF(getX() / factor, getY() / factor, (getX() + getWidth()) / factor, (getY() + getHeight()) / factor);
    }
}
