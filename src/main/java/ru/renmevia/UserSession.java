/*
 * Tracks login state by keeping the access token in Settings, so the token persists with those
 * settings, while the current User is held only in memory. login stores the token without touching
 * the user, logout clears both, and isLoggedIn only checks the stored token for null.
 */
package ru.renmevia;

import ru.renmevia.model.User;

public class UserSession {
    private final Settings settings;
    private User currentUser;

    public UserSession(Settings settings) {
        this.settings = settings;
    }

    private synchronized void resetState() {
        settings.setLoginToken(null);
        currentUser = null;
    }

    public synchronized void login(String accessToken) {
        settings.setLoginToken(accessToken);
    }

    public synchronized void logout() {
        resetState();
    }

    public synchronized boolean isLoggedIn() {
        return settings.getLoginToken() != null;
    }

    public String getAccessToken() {
        return settings.getLoginToken();
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

}
