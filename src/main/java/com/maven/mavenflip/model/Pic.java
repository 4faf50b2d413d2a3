/*
 * Holds one picture: its id, title and href, and the id of the gallery it belongs to, plus a
 * gallery title and a page number. Nothing here ties idGallery to galleryTitle, so a caller must
 * set both.
 */
package com.maven.mavenflip.model;

/**
 * One picture of a gallery. galleryTitle and nrPage are only filled when the picture is read
 * for the media list.
 */
public class Pic {
    private int dbId;
    private String title;
    private String href;
    /**
     * idGallery and nrPage are ints, so an unset one reads 0, not null.
     */
    private int idGallery;
    private String galleryTitle;
    private int nrPage;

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

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getIdGallery() {
        return idGallery;
    }

    public void setIdGallery(int idGallery) {
        this.idGallery = idGallery;
    }

    public String getGalleryTitle() {
        return galleryTitle;
    }

    public void setGalleryTitle(String galleryTitle) {
        this.galleryTitle = galleryTitle;
    }

    public int getNrPage() {
        return nrPage;
    }

    public void setNrPage(int nrPage) {
        this.nrPage = nrPage;
    }
}
