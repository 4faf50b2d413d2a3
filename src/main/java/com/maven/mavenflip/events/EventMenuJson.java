package com.maven.mavenflip.events;

/**
 * Posted on the EventBus with the category menu JSON that was fetched for a publication.
 */
public class EventMenuJson {
    public String menuJson;

    public EventMenuJson(String menuJson) {
        this.menuJson = menuJson;
    }
}
