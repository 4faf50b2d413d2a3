package com.maven.mavenflip.model;

/**
 * One page of the help pager: icon and background are drawable ids (icon 0 means none), and an
 * empty text shows the multimedia help instead.
 */
public class Help {
    /**
     * icon and background are drawable resource ids kept as plain ints. An unset field is 0, which
     * for icon means no icon.
     */
    private int icon;
    private String title;
    private String text;
    private int background;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }
}
