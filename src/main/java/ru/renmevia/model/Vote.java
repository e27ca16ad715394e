/*
 * Three vote states; SurfHeader.initVote clears both checks for UNSPECIFIED.
 */
package ru.renmevia.model;

public enum Vote {
    LIKE, DISLIKE, UNSPECIFIED
}
