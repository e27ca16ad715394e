// Stand-in for com.facebook.android.FacebookError of the legacy Facebook Android SDK, which can't be used here.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    /**
     * Unlike the SDK's class, this one has only a message, with no error type or code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
