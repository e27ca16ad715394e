/*
 * Reuses the interests screen of the parent class and points two of its buttons at a single
 * listener that saves the chosen categories. With nothing selected, it shows an alert and sends
 * nothing. Otherwise FirstCategoriesSaver sends the ids to SurfingService in the background. After
 * that step it clears the first start flag, opens the main screen and finishes.
 */
package ru.renmevia.ui;

import android.os.Bundle;
import android.view.View;

import com.danikula.aibolit.annotation.AibolitSettings;
import com.danikula.aibolit.annotation.InjectService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

import ru.renmevia.R;
import ru.renmevia.Settings;
import ru.renmevia.SurfingService;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.Utils;

/**
 * Interests on the first start: the screen of SettingsInterestsTableActivity (its static start() opens this one),
 * whose OK saves the choice, clears the first start flag and goes on to the wall.
 */
@AibolitSettings(injectSuperclasses = true)
public class FirstStartActivity extends SettingsInterestsTableActivity {

    @InjectService private Settings settings;
    @InjectService private SurfingService surfingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One listener serves both buttons, so they behave the same.
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                List<String> ids = extractSelectedIds(allCategories);
                // With no category checked, the id list is empty and only the alert appears.
                if (ids.size() == 0) {
                    Crouton.makeText(FirstStartActivity.this, R.string.select_one, Style.ALERT).show();
                } else {
                    new FirstCategoriesSaver(ids).execute();
                }
            }
        };
        // Set after super.onCreate, so these listeners replace any that the parent set on the same
        // buttons, because a view keeps a single click listener.
        findViewById(R.id.settings_button_exit).setOnClickListener(okListener);
        findViewById(R.id.rightButton).setOnClickListener(okListener);
    }

    private class FirstCategoriesSaver extends ProgressedAsyncTask<Void, Void, Void> {
        private final List<String> categoryIds;

        public FirstCategoriesSaver(List<String> categoryIds) {
            super(FirstStartActivity.this);
            this.categoryIds = categoryIds;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            surfingService.saveCategories(categoryIds);
            return null;
        }

        @Override
        protected void onAfterExecute(Void aVoid) {
            // Runs after executeInBackground; setStarted(false) makes Settings.isFirstStart return
            // false from now on, so this screen is not treated as a first start again.
            settings.setStarted(false);
            Utils.goToMain(FirstStartActivity.this);
            finish();
        }
    }
}
