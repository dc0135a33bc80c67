package com.pritatec.myapplication.models;

/**
 * One screenshot of an app, by URL.
 */
public class AppInfo4 {
    private String imageUrl;

    public AppInfo4(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
