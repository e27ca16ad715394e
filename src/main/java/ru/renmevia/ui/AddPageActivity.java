/*
 * Screen for submitting a web page with a description and chosen categories to the surfing
 * service. On creation it injects its views and service, starts a background category load, and
 * can prefill and lock the URL from the launching intent. The category button opens the interests
 * screen, which hands back names and ids through onActivityResult. The add button checks the URL
 * and runs PageAdder, which maps known server error codes to short messages and closes the screen
 * once the page is added.
 */
package ru.renmevia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;
import java.util.List;

import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.components.Header;
import ru.renmevia.model.Category;
import ru.renmevia.model.Site;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.ui.support.ProgressedAsyncTask;
import ru.renmevia.ui.support.Utils;

public class AddPageActivity extends TrackedBaseActivity {

    /**
     * Tracking category and action names this screen exposes for analytics events.
     */
    public static final String TRACK_CATEGORY = "AddPageCategory";

    public static final String TRACK_ACTION_ADD = "Add";

    @InjectView(R.id.header)
    private Header header;

    @InjectView(R.id.url)
    private EditText urlEdit;

    @InjectView(R.id.description)
    private EditText description;

    @InjectService
    private SurfingService surfingService;

    private List<Category> allCategories;

    /**
     * Category ids returned by the interests screen, passed unchanged to the service; null until
     * the user picks categories.
     */
    private String selectedCategories;

    private String categoryNames;
    private String categoryIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Must run first: the injected fields such as urlEdit are only bound once the layout is
        // set.
        Aibolit.setInjectedContentView(this, R.layout.add_page_activity);
        // Keeps the list non-null until CategoryLoader replaces it with the loaded categories.
        allCategories = Collections.emptyList();
        new CategoryLoader().execute();

        // A caller that supplies a URL gets it shown read-only, so only description and categories
        // can be edited.
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            urlEdit.setText(url);
            urlEdit.setEnabled(false);
            urlEdit.setClickable(false);
        }
    }

    private void setCategories(List<Category> categories) {
        allCategories = categories;
    }

    @InjectOnClickListener(R.id.choose_category)
    private void onChooseCategoryButtonClick(View v) {
        Intent intent = new Intent(this, SettingsInterestsActivity.class);
        // Asks the interests screen to return its selection, and passes the current ids so the
        // previous choice can be shown.
        intent.putExtra("need_return", true);
        intent.putExtra("current", selectedCategories);
        startActivityForResult(intent, 0);

    }

    @InjectOnClickListener(R.id.add_button)
    private void onAddButtonClick(View v) {
        final String url = urlEdit.getText().toString();
        // Only URLs accepted by Utils.checkUrl reach the service; otherwise an alert is shown and
        // nothing is sent.
        if(Utils.checkUrl(url)) {
            final String descriptionText = description.getText().toString();
            new PageAdder(urlEdit.getText().toString(), descriptionText, selectedCategories).execute();
        } else{
            Crouton.makeText(this, "Недопустимые символы в url", Style.ALERT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying extras updates the selection, whatever the request or result code; a
        // cancelled return without data leaves the previous choice intact.
        if (data != null && data.getExtras() != null) {
            categoryNames = data.getStringExtra("category_names");
            selectedCategories = data.getStringExtra("category_ids");
            ((TextView) findViewById(R.id.category)).setText(categoryNames);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Background task that sends one page to the service and reports the outcome on the activity.
     */
    private class PageAdder extends ProgressedAsyncTask<Site, Void, String> {

        private final String url;
        private final String description;
        private final String categories;

        public PageAdder(String url, String description, String selectedCategories) {
            super(AddPageActivity.this);
            this.url = url;
            this.description = description;
            this.categories = selectedCategories;
        }

        @Override
        protected String executeInBackground(Site... params) throws Exception {
            // The empty string and null fill the service's other addSite arguments; a non-null
            // return is shown to the user as the outcome text.
            return surfingService.addSite(url, categories, "", description, null);
        }

        @Override
        protected void onAnyError(Exception e) {
            super.onAnyError(e);
        }

        @Override
        protected void onServerError(InvalidRequestException e) {
            // Each known server error code maps to its own message, and "unavailable" and
            // "wrong_status" share one; a missing category selection comes back as "required param
            // categories is missing". Any unmatched code falls back to the base handling.
            if (e.getMessage().equals("ratelimit-domain")) {
                Crouton.makeText(AddPageActivity.this, "Превышен лимит добавления ссылок с одного домена", Style.INFO).show();
            } else if (e.getMessage().equals("required param categories is missing")){
                Crouton.makeText(AddPageActivity.this, "Выбери хотя бы одну категорию", Style.INFO).show();
            } else if(e.getMessage().equals("wrong_domain")){
                Crouton.makeText(AddPageActivity.this, "Некорректный адрес страницы", Style.INFO).show();
            }else if(e.getMessage().equals("already_added")){
                Crouton.makeText(AddPageActivity.this, "Страница уже добавлена", Style.INFO).show();
            } else if (e.getMessage().equals("is_dangerous")){
                Crouton.makeText(AddPageActivity.this, "Внимание, это ссылка может быть потенциально опасной", Style.INFO).show();
            } else if (e.getMessage().equals("wrong_content_type")){
                Crouton.makeText(AddPageActivity.this, "Неизвестный формат страницы", Style.INFO).show();
            } else if(e.getMessage().equals("unavailable") || e.getMessage().equals("wrong_status")) {
                Crouton.makeText(AddPageActivity.this, "Сайт недоступен", Style.INFO).show();
            } else if(e.getMessage().equals("page_too_big")) {
                Crouton.makeText(AddPageActivity.this, "Страница слишком большая", Style.INFO).show();
            } else if(e.getMessage().equals("empty_page")) {
                Crouton.makeText(AddPageActivity.this, "Пустая страница", Style.INFO).show();
            } else if(e.getMessage().equals("wrong_channel")) {
                Crouton.makeText(AddPageActivity.this, "Канал не существует", Style.INFO).show();
            } else if(e.getMessage().equals("prohibited")) {
                Crouton.makeText(AddPageActivity.this, "Недостаточно прав", Style.INFO).show();
            } else if(e.getMessage().equals("banned")) {
                Crouton.makeText(AddPageActivity.this, "Сайт запрещен", Style.INFO).show();
            } else {
                super.onServerError(e);
            }
        }

        @Override
        protected void onAfterExecute(String result) {
            // A null result means plain success and shows the default success text; the screen
            // then closes, so the message is the last feedback here.
            Crouton.makeText(AddPageActivity.this, result == null ? "Сайт добавлен успешно" : result , Style.CONFIRM).show();
            finish();
        }
    }


    /**
     * Fetches the full category list in the background and stores it through setCategories when
     * done.
     */
    private class CategoryLoader extends ProgressedAsyncTask<Void, Void, List<Category>> {

        public CategoryLoader() {
            super(AddPageActivity.this);
        }

        @Override
        protected List<Category> executeInBackground(Void... params) throws Exception {
            return surfingService.getAllCategories();
        }

        @Override
        protected void onAfterExecute(List<Category> result) {
            setCategories(result);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session each time the screen becomes visible, paired with the
        // session end in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
