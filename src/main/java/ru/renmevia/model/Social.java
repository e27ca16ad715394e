/*
 * Holds fourteen string fields and one int, post_feed. The getters and setters repeat the
 * snake_case field names, and the only logic is the null handling in setPost_feed.
 */
package ru.renmevia.model;

public class Social {

    private String access_token;

    private String access_token_secret;

    private String city;

    private String country;

    /**
     * Kept as a raw string; nothing here parses it into a date.
     */
    private String date;

    private String domain;

    private String first_name;

    private String last_name;

    private String login;

    private String photo_big;

    private String profile;

    private String sex;

    private String token;

    private String uid;

    /**
     * A primitive int, so it reads as 0 until set.
     */
    private int post_feed;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getAccess_token_secret() {
        return access_token_secret;
    }

    public void setAccess_token_secret(String access_token_secret) {
        this.access_token_secret = access_token_secret;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPhoto_big() {
        return photo_big;
    }

    public void setPhoto_big(String photo_big) {
        this.photo_big = photo_big;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getPost_feed() {
        return post_feed;
    }

    /**
     * Takes a boxed Integer so an absent value can arrive as null; null is stored as 0, so
     * getPost_feed cannot tell a missing value from zero.
     */
    public void setPost_feed(Integer post_feed) {
        this.post_feed = post_feed == null ? 0 : post_feed;
    }
}
