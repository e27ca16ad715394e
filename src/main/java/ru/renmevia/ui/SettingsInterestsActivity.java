/*
 * Lets the user pick interest categories from a multiple-choice list, then either saves the choice
 * through SurfingService or hands it back to the calling screen. onCreate reads the launch extras
 * into needReturn, onlyMy, singleSelect and currentSelected, wires the buttons, and only then
 * starts CurrentUserLoader. The loader's onAfterExecute calls bindCategories, which branches on
 * those flags. The OK button reads the checked items from listView. Without need_return it starts
 * DataSaver and finishes; with it, it returns comma-joined ids and names as the result. Flurry
 * sessions open in onStart and close in onStop.
 */
package ru.renmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.model.Category;
import ru.renmevia.model.User;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.MultipleChoiceListView;
import ru.renmevia.ui.support.ProgressedAsyncTask;

public class SettingsInterestsActivity extends TrackedBaseActivity {
    @InjectService
    private SurfingService surfingService;

    @InjectView(R.id.myProfileInterestsContainer)
    private LinearLayout profileInterestsContainer;

    @InjectView(R.id.interestsList)
    private MultipleChoiceListView<Category> listView;

    /**
     * Set from the loader's result, and cleared to null when loading fails.
     */
    private User user;

    /**
     * Holds the same list object as the loader's userCategories once loading finishes, and
     * bindCategories clears it in return mode.
     */
    private List<Category> selectedCategories;

    /**
     * This flag and the two below are set only from extras, so all of them stay false when the
     * activity is started without extras.
     */
    private boolean needReturn = false;

    private boolean onlyMy = false;

    private boolean singleSelect = false;

    /**
     * Result extras carrying the comma-separated ids and names of the checked categories, in
     * matching order.
     */
    public static final String KEY_CATEGORY_IDS = "category_ids";
    public static final String KEY_CATEGORY_NAMES = "category_names";

    public static final String KEY_ONLY_MY = "only_my";
    public static final String KEY_RETURN = "need_return";
    public static final String KEY_SINGLE_SELECT = "single_select";
    /**
     * Extra with the comma-separated ids to pre-check in return mode.
     */
    public static final String KEY_CURRENT_SELECTED = "current";

    /**
     * Stays null when no extras were given, and needReturn is then false too, so bindCategories
     * never splits a null string.
     */
    private String currentSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* *****************************
        *   Inject
        ***************************** */
        Aibolit.setInjectedContentView(this, R.layout.settings_interests_activity);
        /* *****************************
        *   Init
        ***************************** */
        if(getIntent().getExtras() != null) {
            needReturn = getIntent().getExtras().getBoolean(SettingsInterestsActivity.KEY_RETURN, false);
            onlyMy = getIntent().getExtras().getBoolean(SettingsInterestsActivity.KEY_ONLY_MY, false);
            singleSelect = getIntent().getExtras().getBoolean(SettingsInterestsActivity.KEY_SINGLE_SELECT, false);
            currentSelected = getIntent().getExtras().getString(SettingsInterestsActivity.KEY_CURRENT_SELECTED);

            // An absent or empty value falls back to all_cat, the id of the synthetic first item
            // that bindCategories adds in onlyMy mode.
            if (TextUtils.isEmpty(currentSelected)) {
                currentSelected = "all_cat";
            }
        }

        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        ((Button) findViewById(R.id.settings_button_exit)).setText("Ок");
        findViewById(R.id.settings_button_exit).setBackgroundResource(R.drawable.settings_ok_button_selector);

        findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                    // At least one checked item is required; with none, an alert is shown and the
                    // screen stays open.
                    if (extractIds(listView.getCheckedData()).size() == 0 ) {
                        Crouton.makeText(SettingsInterestsActivity.this, R.string.select_one, Style.ALERT).show();
                    } else {
                        if (!needReturn) {
                            // The save runs in the background while finish() follows at once, so
                            // the activity does not wait for the result.
                            new DataSaver(extractIds(listView.getCheckedData())).execute();
                            finish();
                        } else {
                            Intent intent = new Intent();
                            // For example, checked categories with ids 3 and 7 give the extra
                            // "3,7", and the names are joined the same way.
                            intent.putExtra(KEY_CATEGORY_IDS, TextUtils.join(",", extractIds(listView.getCheckedData())));
                            intent.putExtra(KEY_CATEGORY_NAMES, TextUtils.join(",", extractNames(listView.getCheckedData())));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
            }
        });

        if (onlyMy)
            listView.setResetFirst(true);

        profileInterestsStart();
        // Loading starts only after every flag above has been read, because bindCategories
        // branches on them.
        new CurrentUserLoader().execute();
    }

    private void profileInterestsStart() {
        profileInterestsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Without onlyMy, fills the list with all categories, in single-choice mode if requested. With
     * onlyMy, shows only the user's categories, led by a synthetic all_cat entry. In return mode
     * the initial checks come from currentSelected; otherwise they come from the user's saved
     * categories.
     */
    private void bindCategories(List<Category> allCategories, List<Category> userCategories) {
        if (!onlyMy) {
            listView.setData(allCategories);
            if (singleSelect) {
                listView.setChoiceMode(listView.CHOICE_MODE_SINGLE);
            }
        } else {
            Category all = new Category();
            all.setName("Все категории");
            all.setId("all_cat");
            // Inserting at index 0 changes the list that was passed in, which is also
            // selectedCategories.
            userCategories.add(0, all);
            listView.setData(userCategories);
        }

        if (needReturn) {
            // For example, "3,7" becomes two Category objects that carry only the ids 3 and 7,
            // while the default all_cat checks the synthetic first item.
            String[] ids = currentSelected.split(",");
            List<Category> selected = new ArrayList<Category>();
            for (int index = 0; index < ids.length; index++) {
                Category cat = new Category();
                cat.setId(ids[index]);
                selected.add(cat);
            }
            listView.setCheckedData(selected);

            if (onlyMy)
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Keeps all_cat exclusive: choosing any other row unchecks row 0, and
                        // choosing row 0 unchecks every other checked row.
                        if (position != 0) {
                            listView.setItemChecked(0, false);
                        } else {
                            for (int i = 0; i < listView.getCheckedItemPositions().size(); i++) {
                                if (listView.getCheckedItemPositions().keyAt(i) != 0)
                                    listView.setItemChecked(listView.getCheckedItemPositions().keyAt(i), false);
                            }
                        }
                    }
                });
            // selectedCategories and userCategories are one list here, so this empties it after
            // setData and setCheckedData have received it.
            selectedCategories.clear();
        } else {
            listView.setCheckedData(userCategories);
        }
    }

    /**
     * Returns ids in input order. A null list yields an empty list, which the OK handler treats as
     * nothing selected.
     */
    private List<String> extractIds(List<Category> categories) {
        List<String> ids = new ArrayList<String>();
        if (categories != null) {
            for (Category category : categories) {
                ids.add(category.getId());
            }
            return ids;
        } else {
            return ids;
        }
    }

    /**
     * Parallel to extractIds, so the names extra lines up position by position with the ids extra.
     */
    private List<String> extractNames(List<Category> categories) {
        List<String> names = new ArrayList<String>();
        if (categories != null) {
            for (Category category : categories) {
                names.add(category.getName());
            }
            return names;
        } else {
            return names;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Applies the font to the whole decor view tree before super.onPostCreate runs.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Loads all categories, the user's categories and the current user off the UI thread, then
     * binds the list in onAfterExecute. The category lists are kept in fields because only the
     * User is returned.
     */
    private class CurrentUserLoader extends ProgressedAsyncTask<Void, Void, User> {

        private List<Category> allCategories;
        private List<Category> userCategories;

        public CurrentUserLoader() {
            super(SettingsInterestsActivity.this);
        }

        @Override
        protected User executeInBackground(Void... params) throws Exception {
            allCategories = surfingService.getAllCategories();
            userCategories = surfingService.getUserCategories();
            // The session user is reused when present; otherwise it is fetched and stored in the
            // session so that later screens find it.
            User user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
            if (user == null) {
                user = surfingService.getUser(null);
                RenmeviaApplication.getInstance().getUserSession().setCurrentUser(user);
            }
            return user;
        }

        @Override
        protected void onAfterExecute(User user) {
            SettingsInterestsActivity.this.user = user;
            profileInterestsStart();
            selectedCategories = userCategories;
            bindCategories(allCategories, userCategories);
        }

        @Override
        protected void onAnyError(Exception ex) {
            // On failure, only user is cleared here.
            SettingsInterestsActivity.this.user = null;
        }
    }

    /**
     * Saves the checked ids in the background. With an empty list it skips the call and sets
     * message to the select_one string, which onAfterExecute shows as an alert.
     */
    private class DataSaver extends ProgressedAsyncTask<Void, Void, Void> {
        private final List<String> categoryIds;
        private String message = "";

        public DataSaver(List<String> categoryIds) {
            super(SettingsInterestsActivity.this);
            this.categoryIds = categoryIds;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
                if (categoryIds.size() > 0) {
                    surfingService.saveCategories(categoryIds);
                } else {
                    message = getResources().getString(R.string.select_one);
                }
            return null;
        }

        @Override
        protected void onAfterExecute(Void aVoid) {
            if (message != "") {
                Crouton.makeText(SettingsInterestsActivity.this, message, Style.ALERT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        /* ****************************
        *   Flurry
        **************************** */
        super.onStart();
        // The analytics session follows this activity's visible lifetime: it starts here and ends
        // in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
