/*
 * A RelativeLayout that shows the signed-in user's collections in a pull-to-refresh list and adds
 * a given URL to the one the user taps. addToCollection stores the URL, shows the view and loads
 * the first page if the list is empty. Scrolling down to the last row appends the next page using
 * the holder's last id as a cursor. Pulling to refresh replaces the whole list and clears the
 * selection. The chosen row is tracked by its adapter position, which each row view carries as its
 * tag.
 */
package ru.renmevia.ui.support;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;

import ru.renmevia.PagingListHolder;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Collection;
import ru.renmevia.transport.TransportException;

public class AddToCollectionDialog extends RelativeLayout {

    /**
     * Must be an Activity: it is cast to Activity for runOnUiThread, Crouton messages and the
     * window manager, so any other Context throws ClassCastException.
     */
    Context mContext;
    PullToRefresh list;
    CollectionAdapter adapter;
    /**
     * First visible position when a touch scroll began; compared at idle to tell a downward scroll
     * from an upward one.
     */
    protected int firstVisibleItemPrev;
    /**
     * Cleared when a page comes back empty and set again by a successful refresh; while false,
     * scrolling to the end loads nothing.
     */
    private boolean hasNextPage = true;
    /**
     * Holds every loaded row plus the last id, which the loader sends as the cursor for the next
     * page.
     */
    private PagingListHolder<Collection> collections = new PagingListHolder<Collection>();
    private static final String LOAD_MODE_FROM_ID = "from_id=";
    private String mUrl;
    /**
     * Adapter position of the chosen row, or -1 when none is chosen; getView and the add button
     * both read it.
     */
    private int selected = -1;
    private int prevSelected = -1;

    public AddToCollectionDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AddToCollectionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.add_to_collection, this);
        list = (PullToRefresh) findViewById(R.id.collectionsList);

        adapter = new CollectionAdapter();

        list.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
            public void onRefresh() {
                // The request runs on a plain thread, and its result is posted back with
                // runOnUiThread because list and adapter changes must happen on the UI thread.
                new Thread(new Runnable() {

                    PagingListHolder<Collection> newCollections;

                    public void run() {
                        try {
                            RenmeviaApplication.getInstance().getUserSession().getCurrentUser();
                            newCollections = RenmeviaApplication.getInstance()
                                    .getSurfingService().getUserCollections(null,
                                            null, LOAD_MODE_FROM_ID);
                        } catch (TransportException e) {
                            e.printStackTrace();
                        }

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // An empty result keeps the current rows and selection; only a
                                // non-empty one replaces the list and resets paging.
                                if (newCollections != null && newCollections.getList().size() > 0) {
                                    collections.setList(newCollections.getList());
                                    collections.setLastId(newCollections.getLastId());
                                    hasNextPage = true;
                                    selected = -1;
                                    prevSelected = -1;
                                    Log.i("feeds", "onRefresh");
                                    updateContent(collections);
                                }
                                // newCollections stays null when the request threw
                                // TransportException, which is reported as no connection.
                                if (newCollections == null) {
                                    Crouton.makeText((Activity) mContext, R.string.no_internet_connection, Style.INFO).show();
                                }
                                // Called on every path so the refresh indicator always stops, even
                                // after a failure.
                                list.onRefreshComplete();
                            }
                        });
                    }
                }).start();

            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    firstVisibleItemPrev = view.getFirstVisiblePosition();
                }
                // load the next page once the user has scrolled down to the last item
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads only if the first visible position did not move up. Example: 20 rows,
                    // touch began at 3, idle at 12 with the last visible row at 19, and
                    // hasNextPage true, so one page loader starts.
                    if (firstVisibleItemPrev <= view.getFirstVisiblePosition()) {
                        if (view.getLastVisiblePosition() == collections.getList().size() - 1 && hasNextPage) {
                            new CollectionsLoader(mContext).execute();
                        }
                    }
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The tag is the position set in getView; tapping the already selected row turns
                // its highlight off and clears the selection.
                if (selected == ((Integer) v.getTag()).intValue()) {
                    v.setBackgroundResource(R.drawable.list_background_selected);
                    selected = -1;
                    prevSelected = -1;
                } else {
                    // findViewWithTag returns null when the old row is off screen; getView then
                    // restores its background by position when it is bound again.
                    if (selected >= 0 && (list.findViewWithTag(selected) != null))
                        list.findViewWithTag(selected).setBackgroundResource(R.drawable.list_background_selected);
                    prevSelected = selected;
                    selected = (Integer) v.getTag();
                    if (list.findViewWithTag(selected) != null) {
                        list.findViewWithTag(selected).setBackgroundResource(R.drawable.turquoise);
                    }
                }
            }
        });

        list.setAdapter(adapter);
        list.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        findViewById(R.id.add_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved until a row is chosen; instead an alert is shown.
                if (selected < 0) {
                    Crouton.makeText((Activity) mContext, "Выбери коллекцию", Style.ALERT).show();
                } else {
                    // selected indexes straight into the loaded list, and that collection's login
                    // is passed to the saver.
                    new CollectionsSaver(mContext, mUrl, collections.getList().get(selected).getLogin()).execute();
                }
            }
        });
    }

    private void updateContent(
            final PagingListHolder<Collection> content) {
        // The adapter gets the holder's list, so later appends reach it through this call too.
        adapter.setObjects(content.getList());
    }

    /**
     * Public entry point; a second call keeps the rows already loaded and only replaces the URL.
     */
    public void addToCollection(String url) {
        mUrl = url;
        setVisibility(View.VISIBLE);
        if (list.getAdapter().isEmpty()) {
            new CollectionsLoader(mContext).execute();
        }
    }

    /**
     * Binds each Collection to a row with a thumbnail and full name and colours the selected
     * position.
     */
    private class CollectionAdapter extends MutableListAdapter<Collection> {

        private TextView title;
        private ImageView avatar;
        public boolean hasNextPage;
        private int page;
        private float mScreenDensity;
        private ImageLoader imageLoader;
        private DisplayImageOptions options;

        /**
         * Bumps the page counter and starts a loader, which pages by the holder's last id rather
         * than by this counter.
         */
        public void updateComments(String shortUrl) {
            page++;
            new CollectionsLoader(mContext).execute();
        }

        CollectionAdapter() {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            mScreenDensity = dm.density;

            imageLoader = ImageLoader.getInstance();

            // Shows no_photo while an image loads or when the URL is empty, resets the view before
            // each load and caches images on disk.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.no_photo)
                    .showStubImage(R.drawable.no_photo).resetViewBeforeLoading()
                    .cacheOnDisc().build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                view = inflater.inflate(R.layout.add_to_collection_row, null);
            }
            // The background is set on every bind because a recycled convertView may still carry
            // another row's highlight.
            if (position == selected) {
                view.setBackgroundResource(R.drawable.turquoise);
            } else {
                view.setBackgroundResource(R.drawable.list_background_selected);
            }
            // The position tag links the row to the selection logic in the click listener.
            view.setTag(position);
            title = (TextView) view.findViewById(R.id.collectionTitle);
            avatar = (ImageView) view.findViewById(R.id.collectionImage);
            // title and avatar are fields but are re-read from each view, so they always point at
            // the row being bound.
            Collection collection = getObject(position);

            imageLoader.displayImage(collection.getThumbUrl(), avatar, options);
            title.setText(collection.getFullName());
            return view;
        }
    }

    private class CollectionsLoader extends
            ProgressedAsyncTask<Void, Void, PagingListHolder<Collection>> {

        public CollectionsLoader(Context context) {
            super(context);
        }

        @Override
        protected PagingListHolder<Collection> executeInBackground(
                Void... params) throws Exception {
            // Runs off the UI thread; the holder's current last id picks where the page starts.
            return RenmeviaApplication.getInstance().getSurfingService()
                    .getUserCollections(null, collections.getLastId(),
                            LOAD_MODE_FROM_ID);
        }

        @Override
        protected void onAfterExecute(
                PagingListHolder<Collection> loaded) {
            // An empty page marks the end of the data; a non-empty one is appended and its last id
            // becomes the new cursor.
            if (loaded.getList().size() > 0) {
                collections.addToList(loaded.getList());
                collections.setLastId(loaded.getLastId());
                updateContent(collections);
            } else {
                hasNextPage = false;
            }
        }
    }

    /**
     * Background task that adds the URL to the named collection with an empty second argument and
     * null third and fourth arguments; nothing is done afterwards.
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
        protected Void executeInBackground(
                Void... params) throws Exception {
            RenmeviaApplication.getInstance().getSurfingService().addSite(url, "", null, null, collection);
            return null;
        }

        @Override
        protected void onAfterExecute(Void v) {
        }
    }
}
