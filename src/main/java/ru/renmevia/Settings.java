/*
 * Typed getters and setters over one SharedPreferences, each bound to a key from the constants
 * below. Each setter saves with commit(), which writes synchronously before returning, so the
 * value is stored once the call ends. A getter returns a default when its key is absent: false for
 * the flags except isRateAllow, which defaults to true, 0 for the numbers and null for the
 * strings.
 */
package ru.renmevia;

import android.content.SharedPreferences;

public class Settings {

    private static final String LOGIN_TOKEN = "login_token";
    /**
     * The key's spelling differs from the constant's name; changing it would leave values already
     * stored under it unread.
     */
    private static final String NEW_SURF = "new_serf";
    private static final String POCKET = "pocket";
    private static final String RATE_ALLOW = "rate_allow";
    private static final String RATE_DAY = "rate_day";
    private static final String RATE_YEAR = "rate_year";
    private static final String RUNNING_TIME = "running_time";
    private static final String SAVED = "saved";
    private static final String SAVED_URL = "saved_url";
    private static final String FIRST_START = "first_start";
    private static final String TUTORIAL_SHOWED = "tutorial_showed";
    private static final String VERSION_SEND = "version_send";
    private static final String CURRENT_SITE_INDEX = "current_site_index";

    private final SharedPreferences prefs;

    public Settings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getLoginToken() {
        return prefs.getString(LOGIN_TOKEN, null);
    }

    public void setLoginToken(String token) {
        // A null token removes the key instead of storing null, so getLoginToken falls back to its
        // null default afterward.
        if (token == null) {
            prefs.edit().remove(LOGIN_TOKEN).commit();
        } else {
            prefs.edit().putString(LOGIN_TOKEN, token).commit();
        }
    }

    public boolean getNewSurf() {
        return prefs.getBoolean(NEW_SURF, false);
    }

    public void setNewSurf(boolean newSurf) {
        prefs.edit().putBoolean(NEW_SURF, newSurf).commit();
    }

    public boolean getPocket() {
        return prefs.getBoolean(POCKET, false);
    }

    public void setPocket(boolean pocket) {
        prefs.edit().putBoolean(POCKET, pocket).commit();
    }

    public boolean isRateAllow() {
        return prefs.getBoolean(RATE_ALLOW, true);
    }

    public void setRateAllow(boolean rateAllow) {
        prefs.edit().putBoolean(RATE_ALLOW, rateAllow).commit();
    }

    public int getRateDay() {
        return prefs.getInt(RATE_DAY, 0);
    }

    public void setRateDay(int day) {
        prefs.edit().putInt(RATE_DAY, day).commit();
    }

    public int getRateYear() {
        return prefs.getInt(RATE_YEAR, 0);
    }

    public void setRateYear(int year) {
        prefs.edit().putInt(RATE_YEAR, year).commit();
    }

    public int getRunningTime() {
        return prefs.getInt(RUNNING_TIME, 0);
    }

    public void setRunningTime(int time) {
        prefs.edit().putInt(RUNNING_TIME, time).commit();
    }

    public boolean isSaved() {
        return prefs.getBoolean(SAVED, false);
    }

    public void setSaved(boolean saved) {
        prefs.edit().putBoolean(SAVED, saved).commit();
    }

    public String getSavedUrl() {
        return prefs.getString(SAVED_URL, null);
    }

    /**
     * SharedPreferences treats putString with null as removing the key, so getSavedUrl returns its
     * null default again.
     */
    public void setSavedUrl(String url) {
        prefs.edit().putString(SAVED_URL, url).commit();
    }

    /**
     * Never written before, the flag reads as false, not true.
     */
    public boolean isFirstStart() {
        return prefs.getBoolean(FIRST_START, false);
    }

    /**
     * Writes the key that isFirstStart reads and stores the argument as given, e.g.
     * setStarted(false) makes isFirstStart return false.
     */
    public void setStarted(boolean firstStart) {
        prefs.edit().putBoolean(FIRST_START, firstStart).commit();
    }

    public boolean isTutorialShowed() {
        return prefs.getBoolean(TUTORIAL_SHOWED, false);
    }

    public void setTutorialShowed(boolean showed) {
        prefs.edit().putBoolean(TUTORIAL_SHOWED, showed).commit();
    }

    public boolean isVersionSend() {
        return prefs.getBoolean(VERSION_SEND, false);
    }

    public void setVersionSend(boolean send) {
        prefs.edit().putBoolean(VERSION_SEND, send).commit();
    }

    public void setCurrentSiteIndex(int index) {
        prefs.edit().putInt(CURRENT_SITE_INDEX, index).commit();
    }
}
