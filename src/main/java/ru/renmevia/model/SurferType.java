/*
 * Three surfer categories; constants carry only their name and ordinal.
 */
package ru.renmevia.model;

public enum SurferType {
    FOLLOWING, FOLLOWER, NEW
}
