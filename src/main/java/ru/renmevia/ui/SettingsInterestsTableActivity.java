/*
 * Shows every category as cells spread over ViewPager pages, lets the user mark them, and then
 * saves the marked ids or returns them to the caller. init reads the launch extras and either
 * starts CategoriesLoaderTask or restores allCategories from saved state. Both paths end in
 * bindCategories, which sorts by the current user's gender and builds a CategoryListAdapter sized
 * from the pager and a sample cell. Selection is read from each Category's isSelected flag in
 * allCategories, the same list object given to the adapter. The list is written to instance state
 * so a recreated activity can skip reloading.
 */
package ru.renmevia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.model.Category;
import ru.renmevia.ui.support.CategoryListAdapter;
import ru.renmevia.ui.support.CirclePageIndicator;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.ProgressedAsyncTask;

public class SettingsInterestsTableActivity extends TrackedBaseActivity {

    public static final String TRACK_CATEGORY = "InterestsCategory";
    public static final String TRACK_ACTION_SAVE = "Save";

    /**
     * These key values match those in SettingsInterestsActivity, and init reads the
     * current-selection extra through that class's constant.
     */
    public static final String KEY_CATEGORY_IDS = "category_ids";
    public static final String KEY_CATEGORY_NAMES = "category_names";
    public static final String KEY_ONLY_MY = "only_my";
    public static final String KEY_RETURN = "need_return";
    public static final String KEY_SINGLE_SELECT = "single_select";
    public static final String KEY_CURRENT_SELECTED = "current";

    @InjectService private Settings settings;
    @InjectService private SurfingService surfingService;

    @InjectView(R.id.pager)
    private ViewPager pager;

    /**
     * Shared by the loader task, bindCategories, the adapter and the exit handlers. It is null
     * until loading finishes or state is restored, and extractSelectedIds treats null as empty.
     */
    protected List<Category> allCategories;
    private boolean needReturn = false;
    /**
     * Defaults to all_cat when the extra is absent or empty, and stays null when there are no
     * extras.
     */
    private String currentSelected;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Aibolit.setInjectedContentView(this, R.layout.first_start_activity);
        init(savedInstanceState);
    }

    private void init(final Bundle savedInstanceState) {
        Log.i("SettingsInterestsTableActivity", "onCreate");

        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        ((Button) findViewById(R.id.settings_button_exit)).setText("Ок");

        if(getIntent().getExtras() != null) {
            needReturn = getIntent().getExtras().getBoolean(SettingsInterestsTableActivity.KEY_RETURN, false);
            currentSelected = getIntent().getExtras().getString(SettingsInterestsActivity.KEY_CURRENT_SELECTED);

            if (TextUtils.isEmpty(currentSelected)) {
                currentSelected = "all_cat";
            }
        }

        // A fresh start, or saved state without the list, loads from the service; otherwise the
        // parcelled list is reused with no service call.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("allCategories") == null) {
            new CategoriesLoaderTask().execute();
        } else {
            allCategories = savedInstanceState.<Category>getParcelableArrayList("allCategories");
            // bindCategories runs before layout here, so the pager and sample cell may report zero
            // sizes. The one-shot listener below passes the measured sizes to the adapter and
            // refreshes it.
            bindCategories(allCategories);
            final ViewTreeObserver observer = pager.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View cell = findViewById(R.id.cell);
                    ((CategoryListAdapter) pager.getAdapter()).setArguments(allCategories, pager.getWidth(), pager.getHeight(), cell.getWidth(), cell.getHeight());
                    pager.getAdapter().notifyDataSetChanged();
                    // Removed after the first callback so that later layout passes do not rebuild
                    // the pages.
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An empty selection, including before the categories have loaded, shows an alert
                // instead of saving or returning.
                if (extractSelectedIds(allCategories).size() == 0 ) {
                    Crouton.makeText(SettingsInterestsTableActivity.this, R.string.select_one, Style.ALERT).show();
                } else {
                    if (!needReturn) {
                        // In this branch the activity is finished by
                        // CategoriesSaver.onAfterExecute after the save.
                        new CategoriesSaver(extractSelectedIds(allCategories)).execute();
                    } else {
                        Intent intent = new Intent();
                        // Ids and names use the same filter and order, so "3,7" pairs with the
                        // names of those two categories.
                        intent.putExtra(KEY_CATEGORY_IDS, TextUtils.join(",", extractSelectedIds(allCategories)));
                        intent.putExtra(KEY_CATEGORY_NAMES, TextUtils.join(",", extractSelectedNames(allCategories)));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Sorts the given list in place, so allCategories itself is reordered and later saved in that
     * order. Male users get ascending maleSort and others ascending femaleSort; for example, keys
     * 5, 1, 3 give the order 1, 3, 5. It needs a current user in the session, which
     * CategoriesLoaderTask sets before calling it.
     */
    private void bindCategories(List<Category> allCategories) {
        Comparator<Category> comparator;
        if (RenmeviaApplication.getInstance().getUserSession().getCurrentUser().getShortUser().isMale()) {
            comparator = new Comparator<Category>() {
                @Override
                public int compare(Category lhs, Category rhs) {
                    return lhs.getMaleSort() - rhs.getMaleSort();
                }
            };
        } else {
            comparator = new Comparator<Category>() {
                @Override
                public int compare(Category lhs, Category rhs) {
                    return lhs.getFemaleSort() - rhs.getFemaleSort();
                }
            };
        }
        Collections.sort(allCategories, comparator);

        Log.i("SettingsInterestsTableActivity", "bindCategories " + allCategories);

        View sample = findViewById(R.id.cell);
        // The adapter receives the pager and cell sizes as they are at this moment.
        CategoryListAdapter adapter = new CategoryListAdapter(this, allCategories, pager.getWidth(), pager.getHeight(), sample.getWidth(), sample.getHeight());
        pager.setAdapter(adapter);

        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Ties the page dots to the pager's pages.
        indicator.setViewPager(pager);
    }

    /**
     * Launches FirstStartActivity from the given activity, with no extras.
     */
    public static void start(Activity launchActivity) {
        Intent intent = new Intent(launchActivity, FirstStartActivity.class);
        launchActivity.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast needs allCategories to be an ArrayList. A null list is stored as null, which
        // init treats as a reason to reload.
        outState.putParcelableArrayList("allCategories", (ArrayList) allCategories);
    }

    private List<String> extractIds(List<Category> categories) {
        List<String> ids = new ArrayList<String>();
        for (Category category : categories) {
            ids.add(category.getId());
        }
        return ids;
    }

    /**
     * Keeps only non-null categories whose isSelected is true, in list order; a null list gives an
     * empty result.
     */
    protected List<String> extractSelectedIds(List<Category> categories) {
        List<String> ids = new ArrayList<String>();
        if (categories != null) {
            for (Category category : categories) {
                if (category != null && category.isSelected())
                    ids.add(category.getId());
            }
        }
        return ids;
    }

    /**
     * Uses the same filter as extractSelectedIds but has no null-list check; it is called only
     * after the id list has proved non-empty.
     */
    private List<String> extractSelectedNames(List<Category> categories) {
        List<String> names = new ArrayList<String>();
        for (Category category : categories) {
            if (category != null && category.isSelected())
                names.add(category.getName());
        }
        return names;
    }

    /**
     * Saves the marked ids directly, even in return mode, and CategoriesSaver finishes the
     * activity afterwards.
     */
    @InjectOnClickListener(R.id.rightButton)
    private void onRightButtonClick(View v) {
        new CategoriesSaver(extractSelectedIds(allCategories)).execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Saves the ids in the background and finishes the activity in onAfterExecute. onError shows
     * an alert and then hands the exception to the base class.
     */
    private class CategoriesSaver extends ProgressedAsyncTask<Void, Void, Void> {
        private boolean hasError = false;
        private final List<String> categoryIds;

        public CategoriesSaver(List<String> categoryIds) {
            super(SettingsInterestsTableActivity.this);
            this.categoryIds = categoryIds;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            surfingService.saveCategories(categoryIds);
            return null;
        }

        @Override
        protected void onError(Exception e) {
            Crouton.makeText(SettingsInterestsTableActivity.this, "Не удлось сохранить", Style.ALERT).show();

            hasError = true;
            super.onError(e);
        }

        @Override
        protected void onAfterExecute(Void aVoid) {
            finish();
        }
    }

    private class CategoriesLoaderTask extends ProgressedAsyncTask<Void, Void, Void> {

        public CategoriesLoaderTask() {
            super(SettingsInterestsTableActivity.this);
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            // Loads the current user if it is missing, because bindCategories reads the user's
            // gender on the UI thread.
            allCategories = surfingService.getAllCategories(true);
            if (RenmeviaApplication.getInstance().getUserSession().getCurrentUser() == null)
                RenmeviaApplication.getInstance().getUserSession().setCurrentUser(surfingService.getUser(null));
            return null;
        }

        @Override
        protected void onAfterExecute(Void aVoid) {
            // Runs on the UI thread once allCategories has been filled.
            bindCategories(allCategories);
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
