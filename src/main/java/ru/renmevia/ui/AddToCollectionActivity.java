/*
 * Lets the user add a page URL, with its categories, to one of their collections, or create a new
 * collection and add the URL there. CollectionsLoader fetches collections page by page into the
 * shared PagingListHolder, using its last id as the cursor, and CollectionAdapter draws them,
 * highlighting the row at position `selected`. Tapping a row or the add button starts
 * CollectionsSaver, which calls addSite and on success returns RESULT_OK and finishes. A server
 * error clears the selection instead. When a new collection is created, the list is reloaded and
 * the URL is saved into "login/name".
 */
package ru.renmevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.renmevia.PagingListHolder;
import ru.renmevia.R;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.components.SettingsHeader;
import ru.renmevia.model.Collection;
import ru.renmevia.model.User;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.transport.TransportException;
import ru.renmevia.ui.support.FontUtils;
import ru.renmevia.ui.support.MutableListAdapter;
import ru.renmevia.ui.support.ProgressedAsyncTask;

public class AddToCollectionActivity extends TrackedBaseActivity {

    /**
     * Intent extra holding the categories string; it is read in onCreate and passed unchanged to
     * addSite.
     */
    public static final String KEY_CATEGORIES = "categories";
    /**
     * Request code for AddCollectionActivity; onActivityResult reacts only to this code together
     * with RESULT_OK.
     */
    private static final int COLLECTION_CREATED = 3;

    public static final String KEY_URL = "url";
    /**
     * Accumulates every loaded page, and its last id is the cursor for the next page; list indexes
     * are the row positions used as view tags and as `selected`.
     */
    private PagingListHolder<Collection> collections;
    @InjectService
    private SurfingService surfingService;
    @InjectView(R.id.header)
    private SettingsHeader header;
    /**
     * Captured when the activity is constructed; CollectionsSaver replaces it after refetching the
     * user when the login is needed.
     */
    User user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
    PullToRefresh list;
    CollectionAdapter adapter;
    /**
     * First visible position recorded when a touch scroll starts, so that reaching the end
     * triggers a load only when the user scrolled down, not up.
     */
    protected int firstVisibleItemPrev;
    /**
     * Set to false when a page comes back empty, and back to true by pull-to-refresh; it gates
     * scroll-triggered loads.
     */
    private boolean hasNextPage = true;
    private static final String LOAD_MODE_FROM_ID = "from_id=";
    /**
     * Position of the highlighted row, or -1 when none is selected; prevSelected holds the
     * position selected before it.
     */
    private int selected = -1;
    private int prevSelected = -1;
    private String mUrl;
    private String categories;


    /**
     * The holder exists before onCreate, so every listener and loader created there can share it.
     */
    public AddToCollectionActivity() {
        collections = new PagingListHolder<Collection>();

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Aibolit.setInjectedContentView(this, R.layout.add_to_collection);
        // The loader must be initialised before the adapter's displayImage calls run in getView.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        ((Button) findViewById(R.id.settings_button_exit)).setText("Создать");
        findViewById(R.id.settings_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddToCollectionActivity.this, AddCollectionActivity.class);
                intent.putExtra(KEY_URL, mUrl);
                startActivityForResult(intent, COLLECTION_CREATED);
            }
        });
        findViewById(R.id.toBack_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getExtras() returns null for an intent without extras, so this activity must be started
        // with KEY_URL and KEY_CATEGORIES set.
        mUrl = getIntent().getExtras().getString(KEY_URL);
        categories = getIntent().getExtras().getString(KEY_CATEGORIES);

        list = (PullToRefresh) findViewById(R.id.collectionsList);
        adapter = new CollectionAdapter();
        list.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
            public void onRefresh() {

                // Refresh runs on a plain thread and asks for the first page (a null cursor). It
                // replaces the list instead of appending to it; on a TransportException newFeeds
                // stays null.
                new Thread(new Runnable() {

                    PagingListHolder<Collection> newFeeds;

                    public void run() {
                        try {
                            newFeeds = RenmeviaApplication.getInstance().
                                                                     getSurfingService().getUserCollections(null,
                                                                                                            null, LOAD_MODE_FROM_ID);
                        } catch (TransportException e) {
                            e.printStackTrace();
                        }
                        // The list and the refresh indicator may only be touched on the main
                        // thread. onRefreshComplete runs even when nothing was loaded, so the
                        // spinner always stops.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A null or empty result keeps the current list; a non-empty one
                                // resets the cursor and re-enables paging.
                                if (newFeeds != null && newFeeds.getList().size() > 0) {
                                    collections.setList(newFeeds.getList());
                                    collections.setLastId(newFeeds.getLastId());
                                    hasNextPage = true;
                                    Log.i("feeds", "onRefresh");
                                    updateContent(collections);
                                }
                                list.onRefreshComplete();
                            }
                        });
                    }
                }).start();


            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Запоминаем первую видимую позицию в начале прокрутки
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    firstVisibleItemPrev = view.getFirstVisiblePosition();
                }
                // Доскроллили список до конца и проверяем есть ли еще данные для загрузки
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleItemPrev<=view.getFirstVisiblePosition()&& view.getLastVisiblePosition() == collections.getList().size() - 1 && hasNextPage) {
                    // Example: with 20 rows loaded and idle at last visible position 19, which
                    // equals size - 1, a first visible position not above the one at touch start
                    // and hasNextPage true, the next page after the last id is requested.
                    new CollectionsLoader(AddToCollectionActivity.this).execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Row tags are positions set in getView, so tapping the already highlighted row
                // removes its highlight and clears the selection.
                if (selected == ((Integer) v.getTag())) {
                    v.setBackgroundResource(R.drawable.white);
                    selected = -1;
                    prevSelected = -1;
                }
                else {
                    // findViewWithTag returns null when that row is scrolled off and recycled, so
                    // each repaint is guarded; both the old and the current highlight are reset to
                    // white before the highlight moves.
                    if (prevSelected >= 0 && list.findViewWithTag(prevSelected) != null) {
                        list.findViewWithTag(prevSelected).setBackgroundResource(R.drawable.white);
                    }
                    prevSelected = selected;
                    if (prevSelected >= 0 && list.findViewWithTag(prevSelected) != null) {
                        list.findViewWithTag(prevSelected).setBackgroundResource(R.drawable.white);
                    }
                    // Example: row 0 selected, tap row 2; row 0 turns white, selected becomes 2,
                    // row 2 turns turquoise, and saving into getList().get(2).getLogin() starts at
                    // once.
                    selected = (Integer) v.getTag();
                    if (list.findViewWithTag(selected) != null) {
                        list.findViewWithTag(selected).setBackgroundResource(R.drawable.turquoise);
                        new CollectionsSaver(AddToCollectionActivity.this, mUrl, collections.getList().get(selected).getLogin()).execute();
                    }
                }
            }
        });

        list.setAdapter(adapter);
        // Single choice mode; the visible highlight itself is drawn by the click handler and
        // getView.
        list.getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button needs a selection; without one it only shows an alert.
                if (selected < 0) {
                    Crouton.makeText(AddToCollectionActivity.this, "Выбери коллекцию", Style.ALERT).show();
                } else {
                    new CollectionsSaver(AddToCollectionActivity.this, mUrl,
                            collections.getList().get(selected).getLogin()).execute();
                }
            }
        });
        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddToCollectionActivity.this, AddCollectionActivity.class);
                intent.putExtra(KEY_URL, mUrl);
                startActivityForResult(intent, COLLECTION_CREATED);
            }
        });

        // Initial load; later pages continue from the holder's last id.
        new CollectionsLoader(AddToCollectionActivity.this).execute();

    }

    /**
     * The adapter always receives the holder's whole accumulated list, not only the newest page.
     */
    private void updateContent(PagingListHolder<Collection> feeds) {
        adapter.setObjects(feeds.getList());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Applies the font to every view under the decor view, which exists once the content view
        // is set.
        FontUtils.setHelveticaFont(this, (ViewGroup) getWindow().getDecorView());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the holder and reloads, then saves into "login/name". If user is null the path is
        // "/name", and CollectionsSaver then refetches the user to supply the login.
        if (requestCode == COLLECTION_CREATED && resultCode == RESULT_OK) {
            String collection = data.getStringExtra("Collection_Name");
            Crouton.makeText(AddToCollectionActivity.this, "Коллекция создана", Style.INFO).show();
            collections.clear();
            new CollectionsLoader(AddToCollectionActivity.this).execute();
            new CollectionsSaver(AddToCollectionActivity.this, mUrl, ((user!=null)?user.getShortUser().getLogin():"")+"/"+collection).execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session bounded by onStart and onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEvents(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * avatar and title are reassigned on every getView call and only hold the row currently being
     * bound.
     */
    private class CollectionAdapter extends MutableListAdapter<Collection> {
        private ImageView avatar;
        private TextView title;
        /**
         * Shows no_photo for an empty URI and while loading. The view is reset first so that a
         * recycled row does not show another collection's image; images are cached on disk.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_photo)
                .showStubImage(R.drawable.no_photo)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .build();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled convertView is reused, so the background is set in both branches;
            // otherwise a reused row could keep another position's turquoise.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.add_to_collection_row, null);
            }

            Log.i("pos", position + "  " + selected);
            if (position == selected) {
                view.setBackgroundResource(R.drawable.turquoise);
            }
            else {
                view.setBackgroundResource(R.drawable.white);
            }
            // The position tag is what onItemClick, findViewWithTag and the error handler use to
            // find this row.
            view.setTag(position);

            title = (TextView) view.findViewById(R.id.collectionTitle);
            title.setTypeface(FontUtils.getHelveticaTypeface(AddToCollectionActivity.this, "Light"));
            avatar = (ImageView) view.findViewById(R.id.collectionImage);


            Collection collection = getObject(position);

            imageLoader.displayImage(collection.getThumbUrl(), avatar, options);
            title.setText(collection.getFullName());


            return view;
        }

    }

    /**
     * Fetches the page after the holder's current last id; a result appends to the shared list and
     * an empty page ends paging.
     */
    private class CollectionsLoader extends ProgressedAsyncTask<Void, Void, PagingListHolder<Collection>> {

        public CollectionsLoader(Context context) {
            super(context);
        }

        @Override
        protected PagingListHolder<Collection> executeInBackground(Void... params) throws Exception {
            return RenmeviaApplication.getInstance().
                                                 getSurfingService().getUserCollections(null,
                                                                                        collections.getLastId(), LOAD_MODE_FROM_ID);
        }

        @Override
        protected void onAfterExecute(PagingListHolder<Collection> result) {
            // The list and its empty view are set up only after a load completes.
            list.setVisibility(View.VISIBLE);
            list.setEmptyView(findViewById(R.id.emptyViewCollection));
            // A non-empty page is appended and advances the cursor. An empty page sets hasNextPage
            // to false, so scroll loads stop until a refresh.
            if (result.getList().size() > 0) {
                collections.addToList(result.getList());
                collections.setLastId(result.getLastId());
                updateContent(collections);

            } else {
                hasNextPage = false;
            }

        }
    }

    /**
     * Adds the URL to one collection, given as "login/name" or as "/name" when the login is not
     * yet known.
     */
    private class CollectionsSaver extends ProgressedAsyncTask<Void, Void, Void> {

        private String url;
        private String collection;

        public CollectionsSaver(Context context, String url, String collection) {
            super(context);
            this.url = url;
            this.collection = collection;
        }

        @Override
        protected Void executeInBackground(Void... params) throws Exception {
            // A leading "/" means the login is missing. The current user is fetched with
            // getUser(null), stored in the session and the field, and their login is prefixed,
            // turning "/Trips" into "<login>/Trips".
            if (collection.startsWith("/")) {
                RenmeviaApplication.getInstance().getUserSession().setCurrentUser(
                                                                                            RenmeviaApplication.getInstance().getSurfingService().getUser(
                                                                                                                                                                        null));
                user = RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
                collection = user.getShortUser().getLogin() + collection;
            }
            // Runs on the background side of ProgressedAsyncTask; the URL, the categories from the
            // intent and the resolved collection path are sent.
            RenmeviaApplication.getInstance().
                                          getSurfingService().addSite(url, categories, null, null, collection);
            return null;
        }

        @Override
        protected void onAfterExecute(Void res) {
            // Success reports RESULT_OK to the caller and closes this screen.
            setResult(RESULT_OK);
            AddToCollectionActivity.this.finish();
        }

        @Override
        protected void onServerError(InvalidRequestException e) {

            // Two known server messages get specific alerts; any other error falls back to the
            // base handling.
            if (e.getMessage().equals("ratelimit-domain")) {
                Crouton.makeText(AddToCollectionActivity.this, "Превышен лимит добавления ссылок с одного домена", Style.ALERT).show();
            } else if (e.getMessage().equals("already_added_collection")) {
                Crouton.makeText(AddToCollectionActivity.this, "Ты уже добавил эту страницу в коллекцию", Style.ALERT).show();
            } else {
                super.onServerError(e);
            }
            // After any server error the highlight and selection are cleared, so the user must
            // pick again.
            if (list != null && list.findViewWithTag(selected) != null) {
                list.findViewWithTag(selected).setBackgroundResource(R.drawable.white);
            }
            selected = -1;
            prevSelected = -1;
        }
    }


}
