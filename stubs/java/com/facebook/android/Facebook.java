// Stand-in for com.facebook.android.Facebook, the sign-in part of the legacy Facebook Android SDK, which
// can't be used here. It knows one local account and signs it in at once; nothing leaves the machine.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    /** The access token of the one local account ("fb-" + its id). */
    static final String LOCAL_ACCESS_TOKEN = "fb-100001";

    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
    }

    /**
     * Signs the local account in and reports its token to the listener at once.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = LOCAL_ACCESS_TOKEN;
        accessExpires = 0; // never expires
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /**
     * Nothing to do: authorize() doesn't start any activity.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
