package com.maven.mavenflip.events;

import com.maven.mavenflip.model.AppMenu;

/**
 * Posted on the EventBus when an item of the navigation drawer menu is tapped; position is the
 * adapter position of the item.
 */
public class EventMenuItemClick {
    public AppMenu appMenu;
    public int position;

    public EventMenuItemClick(AppMenu appMenu, int position) {
        this.appMenu = appMenu;
        this.position = position;
    }
}
