/*
 * Holds one reader note: its text, a position, a size, the page id it belongs to and a String id.
 * It also keeps a View next to these values, so the same object carries both the note's data and
 * its on-screen view.
 */
package com.maven.mavenflip.model;

import android.view.View;

/**
 * A note the reader sticks on a page; viewPostIt is the note's view while the page is shown and
 * postid is the id the backend gave it.
 */
public class PostIt {
    private int dbId;
    private String text;
    /**
     * x and y are floats and keep fractional values, while width and height below are ints and
     * hold whole numbers only; a value set on a new PostIt starts from 0 until its setter runs.
     */
    private float x;
    private float y;
    private int width;
    private int height;
    private int idPage;
    private String postid;
    private View viewPostIt;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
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

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public View getViewPostIt() {
        return viewPostIt;
    }

    public void setViewPostIt(View viewPostIt) {
        this.viewPostIt = viewPostIt;
    }
}
