/*
 * Eight feed kinds; each constant carries only its name and ordinal.
 */
package ru.renmevia.model;

public enum FeedType {
    WHATS_NEW,
    RATING,
    FAVOURITES,
    ADDED,
    HZ,
    COLLECTIONS,
    FOLLOW,
    COMMENT_ADDED
}
