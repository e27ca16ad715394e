// Stand-in for com.facebook.android.DialogError of the legacy Facebook Android SDK, which can't be used here.
package com.facebook.android;

public class DialogError extends Throwable {

    /**
     * Unlike the SDK's class, this one has only a message, with no error code or failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
