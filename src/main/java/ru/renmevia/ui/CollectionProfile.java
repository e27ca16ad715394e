/*
 * Shows the login and following count passed in the launching intent, wires a back button and a
 * pull-to-refresh list, and keeps a Flurry analytics session open while the screen is started.
 */
package ru.renmevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.renmevia.R;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Collection;
import ru.renmevia.model.FeedType;

public class CollectionProfile extends TrackedBaseActivity {

	Collection collection;
	 private Map<FeedType, SurfersProfileActivity.FeedAdapter> allAdapters = new HashMap<FeedType, SurfersProfileActivity.FeedAdapter>();
	
	 @InjectView(R.id.listView)
	 private PullToRefresh listView;

	/**
	 * Intent extra keys. onCreate reads only the login and the following count, both through
	 * getStringExtra, so a count put as an int extra would come back null and leave its label
	 * empty.
	 */
	public static final String KEY_FILTER_LOGIN = "filter_login";
	public static final String KEY_FULL_NAME_CCOLLECTION = "full_name";
	public static final String KEY_FILTER_TYPE = "filter_type";
	public static final String KEY_FOLLOWING_COUNT = "following_count";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflates the layout and fills the @InjectView fields, so listView stays null until this
		// call has run.
		Aibolit.setInjectedContentView(this, R.layout.collection_profile);

		String filterLogin = getIntent().getStringExtra(KEY_FILTER_LOGIN);
		
		String followingCount = getIntent().getStringExtra(KEY_FOLLOWING_COUNT);
		
		((TextView) findViewById(R.id.textCollection)).setText(filterLogin);
		
		((TextView) findViewById(R.id.CollectionfollowingCount)).setText(followingCount);


		findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		

		
		
		listView.setAdapter(allAdapters.get(FeedType.COLLECTIONS));
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each start/stop cycle of the activity opens and
		// closes one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
