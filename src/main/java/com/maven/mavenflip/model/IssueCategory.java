package com.maven.mavenflip.model;

/**
 * Links an issue (by its idMaven) to a category id.
 */
public class IssueCategory {
    /**
     * One object per issue-category pair, so an issue in two categories needs two objects.
     */
    private int id_cat;
    private int id_issue;

    public int getId_cat() {
        return id_cat;
    }

    public void setId_cat(int id_cat) {
        this.id_cat = id_cat;
    }

    public int getId_issue() {
        return id_issue;
    }

    public void setId_issue(int id_issue) {
        this.id_issue = id_issue;
    }
}
