/*
 * Carries one page's data: its identifiers, image and thumbnail paths, size, download states and
 * text. It also holds the links, sounds, videos, galleries, banners and notes that belong to the
 * page. The constructor creates each of the six lists, so the add methods work on a fresh Page at
 * once. Getters hand out the live lists and setters store the caller's list as it is, so any
 * holder of this Page sees a change made through any of them.
 */
package com.maven.mavenflip.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an issue. type is "Image", "Html" or "Zip"; the download flags are 0, 1 or 2 (2 = done).
 * The lists start empty; cd, the lists, lazyload, adVirtualPage, adPosition and view are not
 * stored in the database. view is the page's current pager view.
 */
public class Page {
    private int dbId;
    private String cd;
    private String ed;
    private String image;
    private String thumb;
    private int width;
    private int height;
    private int pageId;
    /**
     * The three download states are plain ints with no check on their value, and they start at 0
     * on a new Page.
     */
    private int download;
    private int downloadThumb;
    private int downloadText;
    private int idIssue;
    private int pageNumber;
    private String textURL;
    private String xmlURL;
    private String html;
    private String type;
    private int favority;
    private String pdf;
    private String svg;
    private String textContent;
    /**
     * links and the four lists after it are declared as ArrayList, while postIt below is a List,
     * so setPostIt accepts any List but the other list setters need an ArrayList.
     */
    private ArrayList<Link> links;
    private ArrayList<Sound> sounds;
    private ArrayList<Video> videos;
    private ArrayList<Gallery> galleries;
    private ArrayList<Banner> banners;
    private List<PostIt> postIt;
    /**
     * Both flags, like adPosition and view, start as false or null on a new Page until their
     * setters run.
     */
    private boolean lazyload;
    private boolean adVirtualPage;
    private String adPosition;
    /**
     * Holding a View keeps it, and the Context it was built with, reachable for as long as this
     * Page is reachable.
     */
    private View view;

    /**
     * Creating all six lists here is what lets the add methods append without a null check; this
     * is the only constructor, so every new Page starts with six empty lists.
     */
    public Page() {
        this.links = new ArrayList<Link>();
        this.sounds = new ArrayList<Sound>();
        this.videos = new ArrayList<Video>();
        this.galleries = new ArrayList<Gallery>();
        this.banners = new ArrayList<Banner>();
        this.postIt = new ArrayList<PostIt>();
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * width and height are ints with no check; a Page not yet filled reads 0 for both, so any code
     * that divides by them has to handle 0.
     */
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

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getDownloadThumb() {
        return downloadThumb;
    }

    public void setDownloadThumb(int downloadThumb) {
        this.downloadThumb = downloadThumb;
    }

    public int getDownloadText() {
        return downloadText;
    }

    public void setDownloadText(int downloadText) {
        this.downloadText = downloadText;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getTextURL() {
        return textURL;
    }

    public void setTextURL(String textURL) {
        this.textURL = textURL;
    }

    public String getXmlURL() {
        return xmlURL;
    }

    public void setXmlURL(String xmlURL) {
        this.xmlURL = xmlURL;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFavority() {
        return favority;
    }

    public void setFavority(int favority) {
        this.favority = favority;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    /**
     * Returns the live list, so a change made through it has the same effect as calling addLinks.
     */
    public ArrayList<Link> getLinks() {
        return links;
    }

    /**
     * Stores the given list itself, not a copy; later addLinks calls append to that same list, and
     * after setLinks(null) addLinks throws NullPointerException. The other list setters behave the
     * same way.
     */
    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public ArrayList<Sound> getSounds() {
        return sounds;
    }

    public void setSounds(ArrayList<Sound> sounds) {
        this.sounds = sounds;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    public ArrayList<Gallery> getGalleries() {
        return galleries;
    }

    public void setGalleries(ArrayList<Gallery> galleries) {
        this.galleries = galleries;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

    public List<PostIt> getPostIt() {
        return postIt;
    }

    /**
     * Accepts any List; if the list given is unmodifiable, such as Collections.emptyList(), a
     * later addPostIt throws UnsupportedOperationException.
     */
    public void setPostIt(List<PostIt> postIt) {
        this.postIt = postIt;
    }

    public boolean isLazyload() {
        return lazyload;
    }

    public void setLazyload(boolean lazyload) {
        this.lazyload = lazyload;
    }

    public boolean isAdVirtualPage() {
        return adVirtualPage;
    }

    public void setAdVirtualPage(boolean adVirtualPage) {
        this.adVirtualPage = adVirtualPage;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Appends at the end of the current list, so the list keeps the order of the calls; ArrayList
     * never rejects a duplicate, so adding the same Link twice lists it twice.
     */
    public void addLinks(Link link) {
        this.links.add(link);
    }

    public void addSounds(Sound sound) {
        this.sounds.add(sound);
    }

    public void addVideos(Video video) {
        this.videos.add(video);
    }

    public void addGalleries(Gallery gallery) {
        this.galleries.add(gallery);
    }

    public void addBanners(Banner banner) {
        this.banners.add(banner);
    }

    public void addPostIt(PostIt postIt) {
        this.postIt.add(postIt);
    }
}
