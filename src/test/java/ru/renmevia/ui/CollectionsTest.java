/*
 * Drives the collection and page screens through AppTest's device, preparing data with direct
 * SurfingService calls and checking results by reading them back from the server through the same
 * service. The tests cover four cases: adding a surfed page to an existing collection (including
 * paging and pull-to-refresh of the collections list), creating a private collection with one
 * category, adding a page with a description and several categories, and the single- or
 * multi-choice category picker. addMyPage and openInSurf bring a fresh page up in
 * SurfPreviewActivity. chooseCategories and waitForCategories drive SettingsInterestsActivity, and
 * urlsOf and namesOf turn server lists into plain strings for assertions.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.SurfingService;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Collection;
import ru.renmevia.model.Feed;
import ru.renmevia.model.Site;

/** Issue 8: collections, adding a page, choosing categories. */
public class CollectionsTest extends AppTest {

    @Test
    public void addSiteToCollectionFromTheSurfPage() throws Exception {
        String me = loggedInUser();
        // Created first, this is the oldest of eleven collections, so it falls outside the first
        // page of ten and shows only after the list loads more.
        service().addCollection("Старые закладки", "old", "95", false, null, null);
        for (int i = 1; i <= 10; i++) {
            service().addCollection("Подборка " + i, "set" + i, "95", false, null, null);
        }
        String url = addMyPage("Моя страница");
        openInSurf(me, "Моя страница");

        device.tap(R.id.addToCollection);
        device.waitForText("Подборка 10");
        assertFalse(device.screen().contains("Старые закладки")); // a page holds the ten newest
        ListView list = ((PullToRefresh) device.view(R.id.collectionsList)).getListView();
        device.scrollToEnd(list);
        // Eleven rows means the ten of the first page plus the one from the next. The second
        // scrollToEnd brings that new row into view before it is tapped by text.
        device.waitFor("the next page", () -> list.getCount() == 11);
        device.scrollToEnd(list);
        device.tapText("Старые закладки");

        device.waitForText("Добавлено");
        assertTrue(device.top() instanceof SurfPreviewActivity);
        // urlsOf reads the collection's feed by the "login/short name" path, so the page must now
        // be its only entry.
        assertEquals(List.of(url), urlsOf(me + "/old"));
    }

    @Test
    public void pullingTheCollectionsDownShowsOnesMadeMeanwhile() throws Exception {
        String me = loggedInUser();
        service().addCollection("Подборка 1", "set1", "95", false, null, null);
        String url = addMyPage("Моя страница");
        openInSurf(me, "Моя страница");
        device.tap(R.id.addToCollection);
        device.waitForText("Подборка 1");

        // Made on the server behind the app's back, so only a reload of the already shown list can
        // bring it in.
        service().addCollection("Подборка 2", "set2", "95", false, null, null); // on the site, meanwhile
        device.pullDown(device.view(R.id.collectionsList));
        device.waitForText("Подборка 2");
        device.tapText("Подборка 2");
        device.waitForText("Добавлено");
        assertEquals(List.of(url), urlsOf(me + "/set2"));
    }

    @Test
    public void createPrivateCollectionAndAddTheSiteToIt() throws Exception {
        String me = loggedInUser();
        service().addCollection("Подборка 1", "set1", "95", false, null, null);
        service().addCollection("Подборка 2", "set2", "95", false, null, null);
        String url = addMyPage("Моя страница");
        openInSurf(me, "Моя страница");
        device.tap(R.id.addToCollection);
        device.waitForText("Подборка 1");

        device.tap(R.id.create_button);
        device.waitForActivity(AddCollectionActivity.class);
        device.type(R.id.name, "Мои заметки");
        device.tap(R.id.category);
        waitForCategories();
        device.tapText("Кино");
        device.tapText("Ок");
        assertEquals("Кино", text(R.id.category));
        device.tap(R.id.onlyi);
        device.tap(R.id.create_button);

        device.waitForActivity(SurfPreviewActivity.class);
        device.later(5000); // AddToCollectionActivity's "Коллекция создана" goes first
        device.waitForText("Добавлено");
        // The first entry of the user's collections is taken as the newest, the one just created.
        Collection created = service().getUserCollections(null, null, null).getList().get(0);
        assertEquals("Мои заметки", created.getFullName());
        assertEquals("Кино", created.getTempLogin()); // the server's names of the collection's categories
        assertEquals(List.of(url), urlsOf(me + "/Moi_zametki"));
        // Switching to a newly registered surfer: the private collection must be absent from what
        // others see of this user, leaving the two public ones, newest first.
        RenmeviaApplication.getInstance().getUserSession().login(register(newLogin(), "secret1")); // another surfer
        assertEquals(List.of("Подборка 2", "Подборка 1"), namesOf(service().getUserCollections(me, null, null).getList()));
    }

    @Test
    public void addPageWithDescriptionAndCategories() throws Exception {
        loggedInUser();
        // The query string is included to check that the address is stored exactly as typed.
        String url = "https://pages.example/" + newLogin() + "?page=2&lang=ru";
        device.start(AddPageActivity.class);
        device.type(R.id.url, "https://humor.example/article-1");
        device.type(R.id.description, "Две статьи о главном");
        chooseCategories("Юмор", "Музыка");
        device.tap(R.id.add_button);
        // The screen stays open after this refusal, so the description and categories remain set
        // and only the address is retyped below.
        device.waitForText("Страница уже добавлена");

        device.type(R.id.url, url);
        device.tap(R.id.add_button);
        // AddPageActivity was started alone, so an empty activity stack means it finished after a
        // successful add.
        device.waitFor("the page to close", () -> device.activities().isEmpty());
        Site site = service().getSiteByUrl(url);
        assertEquals(url, site.getUrl());
        assertEquals("Две статьи о главном", site.getDescr());
        // Categories are saved as ids in the order they were tapped: Юмор gives 95 and Музыка
        // gives 92.
        assertEquals("95,92", site.getCategoriesIds());
    }

    @Test
    public void chooseCategoriesManyOrOne() throws Exception {
        loggedInUser();
        device.start(AddPageActivity.class);
        chooseCategories("Юмор", "Кино");
        // Several choices are shown joined by a comma with no space, in tap order.
        assertEquals("Юмор,Кино", text(R.id.category));
        device.tap(R.id.choose_category);
        waitForCategories();
        device.tapText("Ок"); // the earlier choice is shown checked and comes back whole
        assertEquals("Юмор,Кино", text(R.id.category));

        // Opened with an address in KEY_URL; this screen's category picker allows just one choice.
        device.start(new Intent(RenmeviaApplication.getInstance(), AddCollectionActivity.class)
                .putExtra(AddCollectionActivity.KEY_URL, "https://pages.example/"));
        device.tap(R.id.category);
        waitForCategories();
        device.tapText("Юмор");
        device.tapText("Кино"); // single choice: the second replaces the first
        device.tapText("Ок");
        assertEquals("Кино", text(R.id.category));
    }

    private static SurfingService service() {
        return RenmeviaApplication.getInstance().getSurfingService();
    }

    /** Adds a new page of the logged-in user's, in "Юмор"; returns its URL. */
    private static String addMyPage(String title) throws Exception {
        // A new login serves as a unique path, so each test's page address is fresh on the server.
        String url = "https://pages.example/" + newLogin();
        service().addSite(url, "95", title, null, null);
        return url;
    }

    /** Opens the user's profile and, from its list of additions, the page with this title. */
    private void openInSurf(String login, String title) {
        // The profile is chosen by the KEY_LOGIN extra; its list of additions must show the page
        // title before it can be tapped.
        device.start(new Intent(RenmeviaApplication.getInstance(), SurfersProfileActivity.class)
                .putExtra(SurfersProfileActivity.KEY_LOGIN, login));
        device.waitForText(title);
        device.tapText(title);
        device.waitForActivity(SurfPreviewActivity.class);
    }

    private void chooseCategories(String... names) {
        // The names are tapped only after the picker has loaded, since tapText looks for text
        // already on screen.
        device.tap(R.id.choose_category);
        waitForCategories();
        for (String name : names) {
            device.tapText(name);
        }
        device.tapText("Ок");
    }

    private void waitForCategories() {
        // Waits until the picker is the top activity and its interests list has at least one row.
        device.waitFor("the categories", () -> device.top() instanceof SettingsInterestsActivity
                && ((ListView) device.view(R.id.interestsList)).getCount() > 0);
    }

    private String text(int id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    private static List<String> urlsOf(String login) throws Exception {
        List<String> urls = new ArrayList<>();
        // Returns the feed's page addresses in the order the server lists them; passing
        // "login/name" reads a collection's feed.
        for (Feed feed : service().getFeeds(null, login, null, null).getList()) {
            urls.add(feed.getSite().getUrl());
        }
        return urls;
    }

    private static List<String> namesOf(List<Collection> collections) {
        List<String> names = new ArrayList<>();
        for (Collection c : collections) {
            names.add(c.getFullName());
        }
        return names;
    }
}
