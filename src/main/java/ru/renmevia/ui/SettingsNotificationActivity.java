/*
 * Lets the user switch four notification subscriptions on or off and save them through
 * SurfingService. onCreate fills four identical rows with their texts, then starts
 * SubscriptionLoader, which fetches the current Subscriptions and ticks the boxes. The Ok button
 * starts SubscriptionSaver, which reads the boxes back into the shared subscriptions field and
 * sends it to the service. Row to flag mapping, used by both tasks: notification1 is project,
 * notification2 service, notification3 edited, notification4 personal.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.model.Subscriptions;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.ProgressedAsyncTask;

public class SettingsNotificationActivity extends TrackedBaseActivity {
	/**
	 * Filled by Aibolit during setInjectedContentView, so both tasks depend on onCreate having run
	 * it first.
	 */
	@InjectService
	private SurfingService surfingService;
	/**
	 * Null until SubscriptionLoader finishes; after that the saver updates this same object rather
	 * than building a new one.
	 */
	public Subscriptions subscriptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflates the layout and performs the injection, so it must come before any findViewById
		// call and before either task starts.
		Aibolit.setInjectedContentView(this, R.layout.settings_notification);
		findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((Button) findViewById(R.id.settings_button_exit)).setText("Ок");
		// The shared exit button is restyled here as the confirm button for this screen.
		findViewById(R.id.settings_button_exit).setBackgroundResource(R.drawable.settings_ok_button_selector);
		findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a fresh saver; a task instance cannot be executed twice.
				new SubscriptionSaver(SettingsNotificationActivity.this).execute();
			}
		});

		// Does nothing on change; box states are only read when SubscriptionSaver runs.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		};
		// Each row reuses the same child ids, so children are looked up inside the row, and the
		// tag holds the row's index, 0 to 3.
		ViewGroup rl = (ViewGroup) findViewById(R.id.notification1);
		((TextView) rl.findViewById(R.id.notificationtext1)).setText(R.string.notification11);
		((TextView) rl.findViewById(R.id.notificationtext2)).setText(R.string.notification12);
		rl.setTag(0);
		((CheckBox) rl.findViewById(R.id.selected)).setOnCheckedChangeListener(listener);

		rl = (ViewGroup) findViewById(R.id.notification2);
		((TextView) rl.findViewById(R.id.notificationtext1)).setText(R.string.notification21);
		((TextView) rl.findViewById(R.id.notificationtext2)).setText(R.string.notification22);
		rl.setTag(1);
		((CheckBox) rl.findViewById(R.id.selected)).setOnCheckedChangeListener(listener);

		rl = (ViewGroup) findViewById(R.id.notification3);
		((TextView) rl.findViewById(R.id.notificationtext1)).setText(R.string.notification31);
		((TextView) rl.findViewById(R.id.notificationtext2)).setText(R.string.notification32);
		rl.setTag(2);
		((CheckBox) rl.findViewById(R.id.selected)).setOnCheckedChangeListener(listener);

		rl = (ViewGroup) findViewById(R.id.notification4);
		((TextView) rl.findViewById(R.id.notificationtext1)).setText(R.string.notification41);
		((TextView) rl.findViewById(R.id.notificationtext2)).setText(R.string.notification42);
		rl.setTag(3);
		((CheckBox) rl.findViewById(R.id.selected)).setOnCheckedChangeListener(listener);
		// Started after all rows are set up so the loader can tick their boxes.
		new SubscriptionLoader(this).execute();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate has set the content view, so the whole decor tree, rows included,
		// gets the font.
		FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Fetches subscriptions in executeInBackground, keeps them in the activity field, then
	 * reflects the four flags in the checkboxes.
	 */
	class SubscriptionLoader extends ProgressedAsyncTask<Void, Void, Subscriptions> {

		public SubscriptionLoader(Context context) {
			super(context);
		}

		@Override
		protected Subscriptions executeInBackground(Void... voids) throws Exception {
			// Storing the result lets a later save keep any other state the object carries.
			subscriptions = surfingService.getSubscriptions();
			return subscriptions;
		}

		@Override
		protected void onAfterExecute(Subscriptions result) {
			// The box-to-flag pairs here must stay the same as in SubscriptionSaver, or saving
			// would swap settings.
			Log.i("+++", result.isEdited() + "  " + result.isPersonal() + "  " + result.isProject() + "  "
					+ result.isService());
			((CheckBox) findViewById(R.id.notification3).findViewById(R.id.selected)).setChecked(result.isEdited());
			((CheckBox) findViewById(R.id.notification2).findViewById(R.id.selected)).setChecked(result.isService());
			((CheckBox) findViewById(R.id.notification1).findViewById(R.id.selected)).setChecked(result.isProject());
			((CheckBox) findViewById(R.id.notification4).findViewById(R.id.selected)).setChecked(result.isPersonal());
			super.onAfterExecute(result);
		}
	}

	/**
	 * Collects the four box states into subscriptions and pushes them to the service, then
	 * confirms with a Crouton.
	 */
	class SubscriptionSaver extends ProgressedAsyncTask<Void, Void, Void> {

		public SubscriptionSaver(Context context) {
			super(context);
		}

		@Override
		protected Void executeInBackground(Void... voids) throws Exception {
			// Covers saving before the load has finished or after it failed: a new Subscriptions
			// is filled from the boxes alone.
			if (subscriptions == null)
				subscriptions = new Subscriptions();
			subscriptions.setEdited(((CheckBox) findViewById(R.id.notification3).findViewById(R.id.selected)).isChecked());
			subscriptions.setService(((CheckBox) findViewById(R.id.notification2).findViewById(R.id.selected)).isChecked());
			subscriptions.setProject(((CheckBox) findViewById(R.id.notification1).findViewById(R.id.selected)).isChecked());
			subscriptions.setPersonal(((CheckBox) findViewById(R.id.notification4).findViewById(R.id.selected)).isChecked());
			// Sends the whole object, so all four flags are written together.
			surfingService.setSubscriptions(subscriptions);
			return null;
		}

		@Override
		protected void onAfterExecute(Void aVoid) {
			super.onAfterExecute(aVoid);
			Crouton.makeText(SettingsNotificationActivity.this, "Настройки сохранены", Style.INFO).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// One Flurry session per onStart/onStop pair.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
