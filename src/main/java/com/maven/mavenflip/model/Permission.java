package com.maven.mavenflip.model;

/**
 * An edition the user may read; ed is the edition code.
 */
public class Permission {
    /**
     * One object per readable edition; several editions need several objects.
     */
    private String ed;

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }
}
