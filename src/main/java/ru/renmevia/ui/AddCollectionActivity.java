/*
 * Screen for creating a collection: it takes a name, a private flag and categories chosen in
 * SettingsInterestsActivity, then sends them through SurfingService on a background task.
 * Categories arrive via onActivityResult into categoryIds and categoryNames, which the create
 * button checks before the task starts. On success the task returns the name transliterated by
 * cyrToLat to the caller and closes the screen. onStart and onStop open and close an analytics
 * session.
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.components.SurfHeader;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.ProgressedAsyncTask;

public class AddCollectionActivity extends TrackedBaseActivity {
	public static final String KEY_URL = "url";
	private static final String LOAD_MODE_FROM_ID = "from_id=";
	private String mUrl;
	@InjectService
	private SurfingService surfingService;
	@InjectView(R.id.header)
	private SurfHeader header;
	private CheckBox privateCheckBox;
	/**
	 * Null until a picker result arrives; TextUtils.isEmpty treats null as empty, so creation
	 * stays blocked until then.
	 */
	private String categoryIds;
	private String categoryNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields marked with the inject annotations are filled by this call, so surfingService and
		// header are only usable after it.
		Aibolit.setInjectedContentView(this, R.layout.add_collection);

		privateCheckBox = (CheckBox) findViewById(R.id.onlyi);
		findViewById(R.id.toHome_button).setVisibility(View.GONE);
		findViewById(R.id.toBack_button).setVisibility(View.VISIBLE);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		((TextView) findViewById(R.id.text)).setTextSize(22);
		findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws.
		mUrl = getIntent().getExtras().getString(KEY_URL);
		findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name =  ((EditText) findViewById(R.id.name)).getText().toString();
				// Checks run in order: a missing name is reported before missing categories, and
				// only one alert shows per click.
				if (TextUtils.isEmpty(name)){
					Crouton.makeText(AddCollectionActivity.this, "Добавь название коллекции", Style.ALERT)
					  .show();
				} else if (TextUtils.isEmpty(categoryIds)){
					Crouton.makeText(AddCollectionActivity.this, "Выбери хотя бы одну категорию", Style.ALERT)
					  .show();
				} else {
					// Both branches build the same task and differ only in the private flag taken
					// from the checkbox.
					if (privateCheckBox.isChecked()) {
						new CollectionsAdder(AddCollectionActivity.this, name, null,categoryIds, true, mUrl)
						  .execute();
					} else {
						new CollectionsAdder(AddCollectionActivity.this, name, null,categoryIds, false, mUrl)
						  .execute();
					}
				}
			}
		});
		findViewById(R.id.category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddCollectionActivity.this, SettingsInterestsActivity.class);
				intent.putExtra("need_return", true);
				intent.putExtra("single_select", true);
				intent.putExtra("current", categoryIds);
				// Request code 0; the chosen names and ids come back through onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither requestCode nor resultCode is checked: any returned intent with extras
		// overwrites both category fields, even if an extra is absent and comes back null.
		if (data != null && data.getExtras() != null) {
			categoryNames = data.getStringExtra("category_names");
			categoryIds = data.getStringExtra("category_ids");

			((TextView) findViewById(R.id.category)).setText(categoryNames);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate has set the content view, so the font reaches every view under the
		// window's decor view.
		FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
		super.onPostCreate(savedInstanceState);
	}

	private class CollectionsAdder extends ProgressedAsyncTask<Void, Void, Void> {

		String login;
		private String full_name;
		String categories;
		boolean isPrivate;
		String url;

		public CollectionsAdder(Context context, String full_name, String login, String categories, boolean isPrivate, String url) {
			super(context);
			this.full_name = full_name;
			this.login = login;
			this.categories = categories;
			this.isPrivate = isPrivate;
			this.url = url;
		}

		@Override
		protected Void executeInBackground(Void... params) throws Exception {
			// The display name goes as typed, and its transliterated form goes in the next
			// argument.
			surfingService.addCollection(full_name,cyrToLat(full_name), categories, isPrivate, null, null);
			return null;
		}

		@Override
		protected void onAfterExecute(Void res) {
			Intent intentCollection = new Intent();
			// The caller gets the transliterated name, not the typed one, under the key
			// Collection_Name.
			intentCollection.putExtra("Collection_Name", cyrToLat(full_name));
			setResult(RESULT_OK, intentCollection);
			finish();
		}

		@Override
		protected void onServerError(InvalidRequestException exception) {
			// The two strings are the same JSON with its keys in either order, so both orders map
			// to the short-name alert.
			if (exception.getMessage().equals("{\"full_name\":\"tooshort\",\"login\":\"invalid\"}") || exception.getMessage().equals("{\"login\":\"invalid\",\"full_name\":\"tooshort\"}"))  {
				Crouton.makeText(AddCollectionActivity.this, "Слишком короткое название", Style.ALERT).show();
			}
			else if (exception.getMessage().equals("required param login is missing")) {
				Crouton.makeText(AddCollectionActivity.this, "Недопустимые символы в логине", Style.ALERT).show();
			}
			else {
				// Any other server message falls back to the base task's handling.
				super.onServerError(exception);
			}
		}

	}
	private String cyrToLat(String text)
	{
		String lat1[] = {"yo","zh","h","ts","ch","sh","shch","e","yu", "ya", "", "","YO","ZH","H","TS","CH","SH","SHCH","E","YU", "YA", "",""};
		String rus1[] = {"ё","ж","х","ц","ч","ш","щ","э","ю", "я", "ъ", "ь","Ё","Ж","Х","Ц","Ч","Ш","Щ","Э","Ю", "Я", "Ъ","Ь"};
		String lat2 = "abvgdezijklmnoprstufhcyABVGDEZIJKLMNOPRSTUFHCY";
		String rus2 = "абвгдезийклмнопрстуфхцыАБВГДЕЗИЙКЛМНОПРСТУФХЦЫ";
		String out=text;
		int i;
		// Multi-letter mappings run first, so ц becomes ts before the single-letter pass could map
		// it to c. Example: "Моя коллекция" becomes "Moya kollektsiya", then "Moya_kollektsiya"
		// once spaces are replaced.
		for(i=0;i<rus1.length;i++)
			out = out.replace(rus1[i],lat1[i]);
		for(i=0;i<rus2.length();i++)
			out = out.replace(rus2.charAt(i),lat2.charAt(i));
		out=out.replace(" ","_");
		out = delNoDigOrLet(out);
		if (!(out.equals(text))) {
			return out;
		} else {
			return text;
		}
	}

	private String delNoDigOrLet(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			// isLetterOrDigit accepts any Unicode letter, so characters the tables miss survive,
			// while punctuation such as "!" is dropped: "a!b" becomes "ab".
			if (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'|| s.charAt(i) == '.'|| s.charAt(i) == '-') sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEvents(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
