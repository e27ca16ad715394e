/*
 * Base activity that shows a rate-this-app dialog once the app has been in the foreground for a
 * total of 30 minutes, counted across sessions. Settings, backed by the "rate_settings"
 * preferences, stores the running time, whether rating is still allowed, and the day and year the
 * dialog was last shown. onResume sets start and schedules a Timer; onPause adds the elapsed time
 * to the stored total and cancels it. The timer checks the total and shows the dialog on the UI
 * thread; a saved-state flag and onConfigurationChanged bring it back after recreation or
 * rotation.
 */
package ru.renmevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.ui.support.RateLayout;

public class TrackedBaseActivity extends Activity
{

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * 1,800,000 ms is 30 minutes of foreground time in total.
	 */
	private final static int RATE_DELAY = 1800000;
	/**
	 * Wall-clock time of the last resume or the last dialog shown; foreground time since then is
	 * now minus start.
	 */
	private long start;
	Dialog dialog;
	private Timer timer;
	private Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Created before anything else, since onPause, onResume and the timer all read it.
		if (settings == null)
		{
			settings = new Settings(getSharedPreferences("rate_settings", MODE_PRIVATE));
		}
		if (savedInstanceState != null)
		{
			// Restores a dialog that was open when the activity was destroyed and restarts the
			// count from zero.
			if (savedInstanceState.getBoolean("showDialog"))
			{
				showRateDialog();
				settings.setRunningTime(0);
				start = System.currentTimeMillis();
			}

		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		// Example: 600000 ms stored and 300000 ms since resume gives 900000. The int cast keeps
		// totals below about 24.8 days.
		settings.setRunningTime((int) (System.currentTimeMillis() - start + settings.getRunningTime()));
		Log.i("TIME", String.valueOf(settings.getRunningTime()));

		if (timer != null)
		{
			timer.cancel();
		}
		super.onPause();

	}

	@Override
	protected void onResume()
	{
		start = System.currentTimeMillis();

		Log.i("isTodayShowed", isTodayShowed() + " " + settings.isRateAllow());
		if (settings.isRateAllow() && !isTodayShowed())
		{
			scheduleRateDialog();
		}
		super.onResume();
	}

	private void scheduleRateDialog()
	{
		if (timer != null)
		{
			timer.cancel();
		}
		timer = new Timer();
		// The first check comes 5 s after resume and then one every 60 s, on the timer's own
		// thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				// Example: 1500000 ms stored plus 360000 since start is 1860000, more than
				// 1800000, so the dialog is shown.
				if (System.currentTimeMillis() - start + settings.getRunningTime() > RATE_DELAY)
				{

					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							showRateDialog();
							settings.setRunningTime(0);
							start = System.currentTimeMillis();
							// Stops further checks this session; the stored date blocks a new
							// schedule for the rest of the day.
							timer.cancel();
						}
					});
				}
			}
		}, 5000, 60000);
	}

	private void showRateDialog()
	{
		dialog = new Dialog(TrackedBaseActivity.this, R.style.Theme_Dialog);
		RateLayout view = new RateLayout(TrackedBaseActivity.this);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		view.setRateActionListener(new RateLayout.onRateActionListener() {

			@Override
			public void onRateClick()
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(goToMarket);

				} catch (ActivityNotFoundException e)
				{
					Crouton.showText(TrackedBaseActivity.this, "Не удалось запустить Goole play", Style.ALERT);

				}
				// Turned off even if no store app could open, so the prompt does not come back.
				settings.setRateAllow(false);

				dialog.dismiss();

			}

			@Override
			public void onNeverClick()
			{
				settings.setRateAllow(false);
				dialog.dismiss();
			}

			@Override
			public void onLaterClick()
			{
				// Rating stays allowed, so the dialog can return on a later day.
				dialog.dismiss();
			}
		});
		dialog.show();

		// Recording the day and year makes isTodayShowed true until the date changes.
		settings.setRateDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		settings.setRateYear(Calendar.getInstance().get(Calendar.YEAR));

	}

	// True when the stored rate date is today or later
	private boolean isTodayShowed()
	{

		// Example: stored day 100 of this year, today 101 gives false; today 100 gives true; a
		// stored year later than now gives true.
		return settings.getRateYear() >= (Calendar.getInstance().get(Calendar.YEAR))
				&& (settings.getRateYear() != Calendar.getInstance().get(Calendar.YEAR) || Calendar.getInstance().get(
						Calendar.DAY_OF_YEAR) <= settings.getRateDay());

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreate to show the dialog again after recreation.
		if (dialog != null && dialog.isShowing())
		{
			outState.putBoolean("showDialog", true);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		if (dialog != null)
		{
			// Dismissed so the dialog does not outlive the activity's window.
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (dialog != null && dialog.isShowing())
		{
			// Rebuilt so the new layout fits the new configuration; this also records today's date
			// again.
			dialog.cancel();
			showRateDialog();

		}
		super.onConfigurationChanged(newConfig);
	}
}
