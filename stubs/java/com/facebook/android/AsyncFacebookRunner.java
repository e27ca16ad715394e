// Stand-in for com.facebook.android.AsyncFacebookRunner of the legacy Facebook Android SDK, which can't be
// used here. It answers the Graph API path "me" with the one local account; nothing leaves the machine.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public AsyncFacebookRunner(Facebook facebook) {
    }

    /**
     * Answers the request on a worker thread, as the SDK did.
     */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {

            @Override
            public void run() {
                if ("me".equals(graphPath)) {
                    listener.onComplete("{\"id\":\"100001\",\"name\":\"Фейсбук Тестов\"}", null);
                } else {
                    listener.onFacebookError(new FacebookError("Unsupported request: " + graphPath), null);
                }
            }
        }.start();
    }

    public interface RequestListener {

        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
