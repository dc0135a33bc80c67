package com.pritatec.models;

/**
 * One market source: a title and its address (subtitle). PrefsStorage.saveList/getList store it.
 */
public class Appinfo10 {
    private String title;
    private String subtitle;

    public Appinfo10(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
