// Stand-in for com.flurry.android.FlurryAgent, the Flurry analytics SDK, which is not available from a
// package registry. Nothing is sent anywhere: sessions and events are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEvents = false;

    /**
     * apiKey is ignored. The real agent uses it to report the session to Flurry.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "Session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "Session ended: " + context.getClass().getSimpleName());
    }

    public static void setLogEvents(boolean logEvents) {
        FlurryAgent.logEvents = logEvents;
    }

    public static void logEvent(String eventId) {
        if (logEvents) {
            Log.d(TAG, "Event: " + eventId);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEvents) {
            Log.d(TAG, "Event: " + eventId + " " + parameters);
        }
    }
}
