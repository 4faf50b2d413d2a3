/*
 * Holds three lists of media for one issue. Each list starts empty, so a new Media can be filled
 * through its getters without setting a list first. A setter stores the caller's list itself, not
 * a copy.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

/**
 * The sounds, pictures and videos of one issue, for the media screen.
 */
public class Media {
    private ArrayList<Sound> sounds = new ArrayList<Sound>();
    private ArrayList<Pic> pics = new ArrayList<Pic>();
    private ArrayList<Video> videos = new ArrayList<Video>();

    public ArrayList<Sound> getSounds() {
        return sounds;
    }

    public void setSounds(ArrayList<Sound> sounds) {
        this.sounds = sounds;
    }

    public ArrayList<Pic> getPics() {
        return pics;
    }

    public void setPics(ArrayList<Pic> pics) {
        this.pics = pics;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }
}
