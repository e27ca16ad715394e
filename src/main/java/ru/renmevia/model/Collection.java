/*
 * Mutable data holder for one collection entry: display and login names, a following count and two
 * thumbnail URLs, each read and written through plain getters and setters with no checks.
 */
package ru.renmevia.model;

public class Collection {

    private String fullName;

    /**
     * Kept apart from login; neither setter touches the other's value.
     */
    private String tempLogin;

    /**
     * Defaults to 0, and the String fields to null, until a setter runs.
     */
    private int followingCount;

    private String thumbUrl;

    private String thumbUrl400;

    private String login;

    public String getThumbUrl400() {
        return thumbUrl400;
    }

    public void setThumbUrl400(String thumbUrl400) {
        this.thumbUrl400 = thumbUrl400;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTempLogin() {
        return tempLogin;
    }

    public void setTempLogin(String tempLogin) {
        this.tempLogin = tempLogin;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
