/*
 * Five filter modes; the constants hold no data beyond name and ordinal.
 */
package ru.renmevia.model;

public enum SurfFilterType {
    NONE, USER, DOMAIN, USER_FEED, USER_COLLECTION;
}
