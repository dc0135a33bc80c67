/*
 * Holds an image URL and three parameter strings, set once in the constructor and read through
 * getters, with no setters.
 */
package com.pritatec.models;

public class AppInfo6 {
    private String imageUrl;
    private String param1;
    private String param2;
    private String param3;

    public AppInfo6(String imageUrl, String param1, String param2, String param3) {
        this.imageUrl = imageUrl;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    public String getImageUrl() {
        return imageUrl;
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
