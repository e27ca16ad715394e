/*
 * Reacts to the OpenWall broadcast by setting the "new_serf" preference flag and rebuilding the
 * widget. The rebuilt widget's label shows the stored site's title, or the surf string when no
 * site is set, and tapping it opens SurfPreviewActivity; the views are handed to
 * WidgetProvider.pushWidgetUpdate.
 */
package ru.renmevia.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import ru.renmevia.R;
import ru.renmevia.model.Site;
import ru.renmevia.ui.SurfPreviewActivity;

/**
 * Tap action: open sites page
 *
 */
public class WidgetReceiver extends BroadcastReceiver {
	
	private static int clickCount = 0;
	Site mSite;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("ru.renmevia.intent.action.OpenWall")){
			// commit() writes synchronously, so the flag is stored before the widget is rebuilt.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("new_serf", true).commit();
			updateWidgetPictureAndButtonListener(context,mSite);
		}
	}
	
	private void updateWidgetPictureAndButtonListener(Context context,Site site) {
		// save
		mSite = site;
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget);
		remoteViews.setTextViewText(R.id.background_widget, site == null ? context.getString(R.string.surf) : site.getTitle());
		
		Intent configIntent = new Intent(context, SurfPreviewActivity.class);

		// Request code 0 with no flags means each rebuild matches and reuses the same
		// PendingIntent.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,0);

		remoteViews.setOnClickPendingIntent(R.id.background_widget, configPendingIntent);

		WidgetProvider.pushWidgetUpdate(context.getApplicationContext(),remoteViews);
	}
	
	private int getImageToSet() {
		clickCount++;
		// The counter is static and so shared across receiver instances; odd counts give no_photo
		// and even counts the logo, so the first call (1) gives no_photo and the second (2) gives
		// renmevia_logo.
		return clickCount % 2 == 0 ? R.drawable.renmevia_logo : R.drawable.no_photo;
	}
	
}
