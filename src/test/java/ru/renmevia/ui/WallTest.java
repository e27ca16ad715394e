/*
 * Runs the wall screens end to end under Robolectric. Users are made through AppTest: a registered
 * author acts under their own token, then loggedInUser becomes the viewer who follows them, and
 * device.start opens an activity. The what's-new tests check the rows, icons, paging and
 * pull-to-refresh; the others cover the popular tab, the empty view, opening a row's site or
 * author, and the home-screen widget. Every check reads the list through the helpers at the end,
 * and list() looks the view up through device on each call.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Feed;
import ru.renmevia.model.Vote;
import ru.renmevia.widget.WidgetProvider;

/** Issue 5: the wall (what's new, popular), opening a row's site and author. */
public class WallTest extends AppTest {

    /**
     * Ten likes plus the favourite and the comment below give the author twelve actions, so a
     * first page of 10 leaves two older rows for scrolling to load.
     */
    private static final String[] LIKED = {"humor2", "music2", "cinema1", "photo1", "photo2", "science1", "science2",
            "tech1", "tech2", "games1"};

    @Test
    public void whatsNewShowsFollowedUsersActionsPagesAndRefreshes() throws Exception {
        String author = newLogin();
        String authorToken = register(author, "secret1");
        // The author acts before loggedInUser switches to the viewer, who then follows the author.
        actAs(authorToken, s -> {
            for (String site : LIKED) {
                s.vote(site, Vote.LIKE);
            }
            s.markFavourite("games2", true);
            s.addComment("sport1", "Хорошо");
        });
        loggedInUser();
        RenmeviaApplication.getInstance().getSurfingService().follow(author);

        device.start(PreLoginActivity.class);
        // The first page holds 10 of the 12 rows.
        device.waitFor("first page", () -> list().getAdapter().getCount() == 10);
        String screen = device.screen();
        // The screen must show the newest row's site title, its author's login, and a relative
        // time ending in "назад".
        assertTrue(screen, screen.contains("Спорт: лучшее за неделю") && screen.contains(author)
                && screen.contains("назад"));
        // The thumbnail is loaded later, so the test waits until the first row's image has a
        // drawable.
        device.waitFor("thumbnail", () -> ((ImageView) list().getChildAt(0).findViewById(R.id.siteImage))
                .getDrawable() != null);
        // Rows run newest first: the comment on sport1, the favourite games2, then the last like,
        // games1, each with its own icon resource.
        int[] actions = {R.drawable.feed_type_7, R.drawable.feed_type_2, R.drawable.feed_type_1};
        String[] titles = {"Спорт: лучшее за неделю", "Игры: интересные факты", "Игры: лучшее за неделю"};
        for (int i = 0; i < 3; i++) {
            // getView with a null convertView builds the row afresh, so the check does not depend
            // on which rows the ListView has laid out.
            View row = list().getAdapter().getView(i, null, list());
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.siteTitle)).getText().toString());
            TextView login = row.findViewById(R.id.userLogin);
            assertEquals(author, login.getText().toString());
            // The action icon is the login's left compound drawable, and the shadow reports the
            // resource it was created from.
            assertEquals(actions[i], shadowOf(login.getCompoundDrawables()[0]).getCreatedFromResId());
        }

        device.scrollToEnd(list());
        // Scrolling to the end loads the two oldest actions; row 11 is humor2, the first site in
        // LIKED and so the oldest like.
        device.waitFor("older rows", () -> list().getAdapter().getCount() == 12);
        assertEquals("Юмор: интересные факты", row(11).getSite().getTitle());

        // A like made after the list loaded appears only after a refresh, as a 13th row on top.
        actAs(authorToken, s -> s.vote("auto1", Vote.LIKE));
        pullFromTheTop();
        device.waitFor("newer row on top", () -> list().getAdapter().getCount() == 13);
        assertEquals("Автомобили: лучшее за неделю", row(0).getSite().getTitle());
    }

    @Test
    public void whatsNewWithNothingShowsTheEmptyView() throws Exception {
        // A fresh user follows nobody, so the wall has no rows and shows the empty-list text.
        loggedInUser();
        device.start(NewMainActivity.class);
        device.waitForTasks();
        String screen = device.screen();
        assertTrue(screen, screen.contains(device.top().getString(R.string.empty_list)));
    }

    @Test
    public void popularListsPopularSitesAndPages() throws Exception {
        loggedInUser();
        device.start(NewMainActivity.class);
        device.tap(R.id.popularRadio);
        // The popular tab shows 10 sites, and scrolling to the end brings a second page of 10.
        device.waitFor("popular sites", () -> list().getAdapter().getCount() == 10);
        device.scrollToEnd(list());
        device.waitFor("next page", () -> list().getAdapter().getCount() == 20);
    }

    @Test
    public void openingARowShowsItsSiteAndBringsBackItsLikeAndFavourite() throws Exception {
        wallOfOneFollowedUser();
        device.tapText("Технологии: интересные факты");
        device.waitForActivity(SurfPreviewActivity.class);
        device.waitForTasks();
        // The site's page is checked through the last URL loaded into the first WebView found in
        // the activity's view tree.
        assertEquals("https://tech.example/article-2",
                shadowOf(find(device.top().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        device.tap(R.id.like);
        device.tap(R.id.favorite);
        device.waitForTasks();
        // Going back and opening the same row again shows whether the like and the favourite were
        // kept.
        device.back();
        assertTrue(device.top() instanceof NewMainActivity);

        device.tapText("Технологии: интересные факты");
        device.waitForActivity(SurfPreviewActivity.class);
        // The like and favourite views carry true as their tag once set.
        assertEquals(true, device.view(R.id.like).getTag());
        assertEquals(true, device.view(R.id.favorite).getTag());
    }

    @Test
    public void openingARowsAuthorShowsTheirProfile() throws Exception {
        String author = wallOfOneFollowedUser();
        // Tapping the login text on the row opens that author's profile, with the login passed as
        // the "login" extra.
        device.tapText(author);
        SurfersProfileActivity profile = device.waitForActivity(SurfersProfileActivity.class);
        assertEquals(author, profile.getIntent().getStringExtra("login"));
        device.waitFor("the author's profile", () -> author.equals(((TextView) device.view(R.id.text)).getText()
                .toString()));
    }

    @Test
    public void homeScreenWidgetOpensWhatsNewAndItsBroadcastSurfs() throws Exception {
        loggedInUser();
        // The viewer follows a fixed login, so the wall opened from the widget has that login's
        // rows.
        RenmeviaApplication.getInstance().getSurfingService().follow("anna");
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);

        // The first tap on the widget's background opens the what's-new screen.
        device.tap(widgets.getViewFor(widget).findViewById(R.id.background_widget));
        device.waitForActivity(NewMainActivity.class);
        device.waitForText("userLogin: anna");

        app.sendBroadcast(new Intent("ru.renmevia.intent.action.OpenWall"));
        // settle lets the broadcast be handled before the same widget is tapped again; this time
        // the tap must open PreviewsActivity and show a site.
        device.settle();
        device.tap(widgets.getViewFor(widget).findViewById(R.id.background_widget));
        device.waitForActivity(PreviewsActivity.class);
        device.waitFor("a surfed site", () -> ((TextView) device.view(R.id.siteTitle)).getText().length() > 0);
    }

    /** A new user who follows another new user that liked two sites; the wall shows them. Returns the author. */
    private String wallOfOneFollowedUser() throws Exception {
        String author = newLogin();
        actAs(register(author, "secret1"), s -> {
            s.vote("tech1", Vote.LIKE);
            s.vote("tech2", Vote.LIKE);
        });
        loggedInUser();
        RenmeviaApplication.getInstance().getSurfingService().follow(author);
        device.start(NewMainActivity.class);
        // Two likes give exactly two rows.
        device.waitFor("the rows", () -> list().getAdapter().getCount() == 2);
        return author;
    }

    /**
     * Searches depth first in pre-order and returns the first view of the class, or null if there
     * is none.
     */
    private static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Feed row(int position) {
        return (Feed) list().getAdapter().getItem(position);
    }

    private ListView list() {
        // The id names the PullToRefresh wrapper, and the rows are in the ListView inside it.
        return ((PullToRefresh) device.view(R.id.listView)).getListView();
    }

    /** Scrolls back to the top of the list and pulls it down from there. */
    private void pullFromTheTop() {
        ListView list = list();
        // Each pull moves a list that is not at the top upward; the loop stops once the first row
        // is fully in view, or after 50 pulls.
        for (int i = 0; i < 50 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            device.pullDown(device.view(R.id.listView));
        }
        // Once the list is at the top, this last pull triggers the refresh.
        device.pullDown(device.view(R.id.listView));
    }
}
