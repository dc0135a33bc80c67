/*
 * Holds a list entry's icon URL, title, subtitle, three extra parameters and id, all fixed at
 * construction, plus an unread-messages flag, the only field with a setter. The flag's getter is
 * named hasUnreadMessages rather than using a get prefix, and setHasUnreadMessages changes the
 * flag after creation without touching any other field.
 */
package com.pritatec.models;

public class AppInfo7 {
    private String iconUrl;
    private String title;
    private String subtitle;
    private String extraParam1;
    private String extraParam2;
    private String extraParam3;
    private boolean hasUnreadMessages;  // 标示是否有未读消息
    private String id;

    public AppInfo7(String iconUrl, String title, String subtitle, String extraParam1, String extraParam2, String extraParam3, boolean hasUnreadMessages,String id) {
        this.iconUrl = iconUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.extraParam1 = extraParam1;
        this.extraParam2 = extraParam2;
        this.extraParam3 = extraParam3;
        this.hasUnreadMessages = hasUnreadMessages;  // 初始化未读消息状态
        this.id = id;
    }

    // Getter和Setter方法
    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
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

    public boolean hasUnreadMessages() {
        return hasUnreadMessages;
    }

    public String getid() {
        return id;
    }

    // 设置是否有未读消息
    public void setHasUnreadMessages(boolean hasUnreadMessages) {
        this.hasUnreadMessages = hasUnreadMessages;
    }
}
