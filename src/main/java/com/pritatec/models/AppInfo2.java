/*
 * Plain data carrier filled once through its eight-argument constructor and read back through one
 * getter per field; nothing checks or copies the strings, so nulls pass through as given.
 */
package com.pritatec.models;

/**
 * Immutable top-app entry for the home carousel: texts, icon, banner image and three opaque
 * parameters (param1 is the app id).
 */
public class AppInfo2 {
    private String name;
    private String description;
    private String iconUrl;
    private String largeImageUrl;
    private String appinfo;
    private String param1;
    private String param2;
    private String param3;

    /**
     * All eight parameters are Strings, so swapping two of them, such as iconUrl and
     * largeImageUrl, still compiles and only shows as wrong content on screen.
     */
    public AppInfo2(String name, String description, String iconUrl, String largeImageUrl, String appinfo, String param1, String param2, String param3) {
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.largeImageUrl = largeImageUrl;
        this.appinfo = appinfo;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    /**
     * The lower-case name breaks the getX pattern of the other getters, and callers must use it
     * exactly as written.
     */
    public String getappinfo() {
        return appinfo;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    public String getParam3() {
        return param3;
    }
}
