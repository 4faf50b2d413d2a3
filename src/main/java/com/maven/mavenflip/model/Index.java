package com.maven.mavenflip.model;

/**
 * An entry of an issue's table of contents; title is HTML and pageId is the id of the page it opens.
 */
public class Index {
    private int dbId;
    private String title;
    /**
     * pageId, not numberPage, is the page the entry opens.
     */
    private int pageId;
    private int numberPage;
    private int idIssue;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    /**
     * title holds HTML markup, so show it through an HTML-aware view. Shown as plain text, its
     * tags would appear literally.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getNumberPage() {
        return numberPage;
    }

    public void setNumberPage(int numberPage) {
        this.numberPage = numberPage;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }
}
