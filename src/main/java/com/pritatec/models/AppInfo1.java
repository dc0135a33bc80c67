/*
 * Stores an app entry's icon URL, name, description, appinfo text, three parameters and a title,
 * all set once in the constructor and read through getters, with no setters. A null or empty title
 * becomes the default label "安装", so getTitle never returns null or empty.
 */
package com.pritatec.models;

public class AppInfo1 {
    private String iconUrl;
    private String name;
    private String description;
    private String appinfo;
    private String param1;
    private String param2;
    private String param3;
    private String title;

    public AppInfo1(String iconUrl, String name, String description, String appinfo, String param1, String param2, String param3, String title) {
        this.iconUrl = iconUrl;
        this.name = name;
        this.description = description;
        this.appinfo = appinfo;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.title = (title == null || title.isEmpty()) ? "安装" : title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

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

    public String getTitle() {
        return title;
    }
}
