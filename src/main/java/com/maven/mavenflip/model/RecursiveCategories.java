/*
 * Wraps one category id; the no-argument constructor leaves it at 0 and the other constructor sets
 * it at once.
 */
package com.maven.mavenflip.model;

/**
 * A category id that some issue uses.
 */
public class RecursiveCategories {
    private int id_cat;

    public RecursiveCategories() {
    }

    public RecursiveCategories(int id_cat) {
        this.id_cat = id_cat;
    }

    public int getId_cat() {
        return id_cat;
    }

    public void setId_cat(int id_cat) {
        this.id_cat = id_cat;
    }
}
