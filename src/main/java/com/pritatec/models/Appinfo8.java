package com.pritatec.models;

/**
 * Holder for the comment model of an app's comment list.
 */
public class Appinfo8 {

    /**
     * One comment: author, time text, rating (1-5 stars), text and the author's avatar URL.
     */
    public static class Comment {
        private String userName;
        private String time;
        private int rating;
        private String text;
        private String avatarUrl;

        public Comment(String userName, String time, int rating, String text, String avatarUrl) {
            this.userName = userName;
            this.time = time;
            this.rating = rating;
            this.text = text;
            this.avatarUrl = avatarUrl;
        }

        public String getUserName() {
            return userName;
        }

        public String getTime() {
            return time;
        }

        public int getRating() {
            return rating;
        }

        public String getText() {
            return text;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
