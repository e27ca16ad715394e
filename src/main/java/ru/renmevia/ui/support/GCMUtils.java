/*
 * Gets a push token on a background AsyncTask and passes it to the surfing service's
 * userRegisterToken. An IOException is logged and dropped, with no retry and no result reported to
 * the caller.
 */
package ru.renmevia.ui.support;

import java.io.IOException;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.renmevia.RenmeviaApplication;

/**
 * Push registration: gets the device's push token and sends it to the server.
 */
public class GCMUtils {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public void register(Context context) {
		// Only the application context reaches the background task, so the task does not hold a
		// reference to the Activity or view context that was passed in.
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String token = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
					RenmeviaApplication.getInstance().getSurfingService().userRegisterToken(token);
					Log.d("GCMUtils", "Push token registered: " + token);
				} catch (IOException e) {
					Log.e("GCMUtils", "Push registration failed", e);
				}
				return null;
			}
		}.execute();
	}
}
