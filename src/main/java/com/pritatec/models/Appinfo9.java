/*
 * Holds one post as App9Adapter reads it: text fields, a view count, up to three image URLs plus
 * the avatar URL, three extra parameters and string flags, all fixed by the sixteen-argument
 * constructor and read through getters, with no setters. In App9Adapter, extraParam1 serves as the
 * post id for deletion, extraParam2 is compared with the stored user_id to decide who may delete,
 * and recommend, is_admin and is_developer count as set only when equal to "1". The date string
 * must match yyyy-MM-dd HH:mm:ss for formatEventTime to parse it.
 */
package com.pritatec.models;

public class Appinfo9 {
    private String title;
    private String summary;
    private String date;
    private String author;
    private int viewCount;
    private String imageUrl;
    private String imageUrl2;
    private String imageUrl3;
    private String authorImageUrl;
    private String extraParam1;
    private String extraParam2;
    private String extraParam3;
    private String recommend;
    private String is_admin;
    private String is_developer;
    private String comment_count;

    /**
     * Every argument but viewCount is a String, so swapping two string arguments still compiles;
     * callers must keep this exact order.
     */
    public Appinfo9(String title, String summary, String date, String author, int viewCount, String imageUrl, String imageUrl2, String imageUrl3, String authorImageUrl, String extraParam1, String extraParam2, String extraParam3, String recommend, String is_admin, String is_developer, String comment_count) {
        this.title = title;
        this.summary = summary;
        this.date = date;
        this.author = author;
        this.viewCount = viewCount;
        this.imageUrl = imageUrl;
        this.imageUrl2 = imageUrl2;
        this.imageUrl3 = imageUrl3;
        this.authorImageUrl = authorImageUrl;
        this.extraParam1 = extraParam1;
        this.extraParam2 = extraParam2;
        this.extraParam3 = extraParam3;
        this.recommend = recommend;
        this.is_admin = is_admin;
        this.is_developer = is_developer;
        this.comment_count = comment_count;
    }

    public String getExtraParam1() {
        return extraParam1;
    }

    public String getExtraParam2() {
        return extraParam2;
    }

    public String getExtraParam3() {
        return extraParam3;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDate() {
        return date;
    }

    public String getrecommend() {
        return recommend;
    }

    public String is_admin() {
        return is_admin;
    }

    public String is_developer() {
        return is_developer;
    }

    /**
     * The count is kept as a String and shown as text as it is.
     */
    public String comment_count() {
        return comment_count;
    }

    public String getAuthor() {
        return author;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public String getImageUrl3() {
        return imageUrl3;
    }

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }
}
