/*
 * Home screen widget provider. On each update it gives every widget instance a layout whose
 * background tap opens OpenWallNew. pushWidgetUpdate lets other code replace the views of all
 * instances at once.
 */
package ru.renmevia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.renmevia.R;

/**
 * Home screen widget: a tap opens the wall's what's new (OpenWallNew).
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		Intent intent = new Intent(context, OpenWallNew.class);
		// Request code 0 with no flags reuses any matching pending intent already held for
		// OpenWallNew.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.background_widget, pendingIntent);

		// One RemoteViews is applied to every widget id in the update.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	/**
	 * updateAppWidget replaces the whole view set, so the RemoteViews passed here must carry their
	 * own click intent if taps should still work.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
	}
}
