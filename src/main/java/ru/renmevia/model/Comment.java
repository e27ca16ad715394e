/*
 * Plain holder for a comment's id, text and date, plus two ShortUser references stored separately
 * as the comment's user and a parent user.
 */
package ru.renmevia.model;

import java.util.Date;

public class Comment {

    private String id;

    private String text;

    /**
     * The setter keeps the given Date object and the getter returns that same object.
     */
    private Date date;

    private ShortUser shortUser;

    private ShortUser parentUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ShortUser getShortUser() {
        return shortUser;
    }

    public void setShortUser(ShortUser shortUser) {
        this.shortUser = shortUser;
    }

    public ShortUser getParentUser() {
        return parentUser;
    }

    public void setParentUser(ShortUser parentUser) {
        this.parentUser = parentUser;
    }
}
