/*
 * Tests the comments screen against the server. In most tests another freshly registered user adds
 * a site and numbered comments; the logged-in user then opens that site from a view link into
 * SurfPreviewActivity and taps the comments header to reach CommentsActivity. From there they
 * check paging, pull-to-refresh reload, a failing reload, the reply and delete choices, posting,
 * and the comment count handed back to the caller. The fields author, authorToken and site are
 * filled by siteCommentedByAnother and read by openComments and the assertions, so it must run
 * before them in a test.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Site;

/** Issue 7: a site's comments. */
public class CommentsTest extends AppTest {

    /**
     * Set by siteCommentedByAnother for the current test; each comment row starts with this login.
     */
    private String author;
    private String authorToken;
    /**
     * The short URL the server gave the commented site; used for the link that opens it and for
     * comment calls.
     */
    private String site;

    @Test
    public void readingASitesCommentsShowsThemPagesAndReloads() throws Exception {
        siteCommentedByAnother(11);
        loggedInUser();
        openComments();
        // Eleven comments exist, but the first page brings ten.
        device.waitFor("the first page", () -> list().getAdapter().getCount() == 10);
        String screen = device.screen();
        // Each row appears on the screen dump as "login text" ending with a line break.
        assertTrue(screen, screen.contains(author + " Комментарий 1\n") && screen.contains(author + " Комментарий 2\n"));

        device.scrollToEnd(list());
        device.waitFor("the next page", () -> list().getAdapter().getCount() == 11);
        // Position 10 is the eleventh row, appended after the first page, so the list runs from
        // the first comment on.
        assertEquals(author + " Комментарий 11", rowText(10));

        // As the author, deletes the first comment of page 1 ("Комментарий 1"); after the reload,
        // "Комментарий 2" must head the list.
        actAs(authorToken, s -> s.deleteComment(site, s.getComments(site, 1).get(0).getId()));
        pullFromTheTop();
        device.waitFor("the reloaded first page", () -> rowText(0).equals(author + " Комментарий 2"));
    }

    @Test
    public void choosingACommentAfterScrollingAwayFromTheChosenOne() throws Exception {
        siteCommentedByAnother(11);
        loggedInUser();
        openComments();
        device.waitFor("the first page", () -> list().getAdapter().getCount() == 10);
        // The first comment is chosen and then scrolled out of sight; the reply that follows must
        // belong to the row tapped last.
        device.tapText(author + " Комментарий 1");
        device.scrollToEnd(list());
        device.waitFor("the next page", () -> list().getAdapter().getCount() == 11);
        device.scrollToEnd(list());
        device.tapText(author + " Комментарий 11");
        device.tapText("Ответить");
        assertEquals("@" + author + ", ", ((TextView) device.view(R.id.comment_edit)).getText().toString());
    }

    @Test
    public void reloadThatFailsSaysSoAndEnds() throws Exception {
        siteCommentedByAnother(1);
        loggedInUser();
        openComments();
        device.waitFor("the comments", () -> list().getAdapter().getCount() == 1);
        RenmeviaApplication.getInstance().getUserSession().login("ended"); // the server no longer knows the session
        pullFromTheTop();
        device.waitForText("Нет подключения к интернету");
        // "Обновление…" is shown while refreshing; its absence proves the failed reload ended.
        assertFalse(device.screen().contains("Обновление…"));
    }

    @Test
    public void commentsButtonOfASurfPreviewOpensThatSitesComments() throws Exception {
        loggedInUser();
        device.start(NewMainActivity.class);
        device.tap(R.id.surfRadio);
        device.waitForActivity(PreviewsActivity.class);
        // Surfing loads the site asynchronously, so the test waits until the current pager page
        // shows a title.
        device.waitFor("a surfed site", () -> shownTitle().length() > 0);
        String title = shownTitle();
        device.tap(R.id.comments_button);
        CommentsActivity comments = device.waitForActivity(CommentsActivity.class);
        // The comments screen gets the surfed site as a Serializable under the "site" extra.
        assertEquals(title, ((Site) comments.getIntent().getSerializableExtra("site")).getTitle());
    }

    /** The title of the site on the preview pager's current page. */
    private String shownTitle() {
        ViewPager pager = device.view(R.id.previewPager);
        // Pages are tagged with their position, so the current item number finds the visible page.
        View page = pager.findViewWithTag(pager.getCurrentItem());
        return ((TextView) page.findViewById(R.id.siteTitle)).getText().toString();
    }

    @Test
    public void addingACommentShowsItInTheList() throws Exception {
        siteCommentedByAnother(2);
        String me = loggedInUser();
        openComments();
        device.waitFor("the comments", () -> list().getAdapter().getCount() == 2);

        device.tap(R.id.send_button);
        // An empty comment only brings this message; the list keeps its two rows.
        device.waitForText("Введите не пустой комментарий!");

        device.type(R.id.comment_edit, "Мой комментарий");
        device.tap(R.id.send_button);
        device.waitForText(me + " Мой комментарий");
        assertEquals(3, list().getAdapter().getCount());
        // After a send the input field is emptied.
        assertEquals("", ((TextView) device.view(R.id.comment_edit)).getText().toString());
    }

    @Test
    public void replyingToACommentShowsItUnderItsAuthorsName() throws Exception {
        siteCommentedByAnother(2);
        String me = loggedInUser();
        openComments();
        device.waitFor("the comments", () -> list().getAdapter().getCount() == 2);

        device.tapText(author + " Комментарий 2");
        device.tapText("Ответить");
        TextView edit = device.view(R.id.comment_edit);
        assertEquals("@" + author + ", ", edit.getText().toString());
        // The reply keeps the prefilled "@author, " and appends the text after it.
        device.type(R.id.comment_edit, edit.getText() + "Спасибо");
        device.tap(R.id.send_button);
        device.waitForText(me + " @" + author + ", Спасибо");
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void deletingOwnCommentAsksFirstAndRemovesIt() throws Exception {
        siteCommentedByAnother(1);
        String me = loggedInUser();
        RenmeviaApplication.getInstance().getSurfingService().addComment(site, "Мой комментарий");
        openComments();
        device.waitFor("the comments", () -> list().getAdapter().getCount() == 2);

        device.tapText(author + " Комментарий 1");
        String screen = device.screen();
        // For someone else's comment only "Ответить" is offered; "Удалить" appears just for the
        // user's own.
        assertTrue(screen, screen.contains("Ответить") && !screen.contains("Удалить"));

        device.tapText(me + " Мой комментарий");
        device.tapText("Удалить");
        device.waitForText("Ты хочешь удалить свой комментарий?");
        device.tapText("Да");
        // Lets the delete request finish before the rows are counted.
        device.waitForTasks();
        assertEquals(1, list().getAdapter().getCount());
        screen = device.screen();
        assertTrue(screen, screen.contains(author + " Комментарий 1") && !screen.contains("Мой комментарий"));
    }

    @Test
    public void comingBackGivesTheCallerTheNewCommentsCount() throws Exception {
        siteCommentedByAnother(2);
        loggedInUser();
        openComments();
        device.waitFor("the comments", () -> list().getAdapter().getCount() == 2);
        device.type(R.id.comment_edit, "Ещё один");
        device.tap(R.id.send_button);
        device.waitFor("the new comment", () -> list().getAdapter().getCount() == 3);
        device.back();
        // Back returns to the caller; reopening comments from it must carry the new count of 3 in
        // its Site.
        assertTrue(device.top() instanceof SurfPreviewActivity);

        device.tap(R.id.commehtheader);
        CommentsActivity again = device.waitForActivity(CommentsActivity.class);
        assertEquals(3, ((Site) again.getIntent().getSerializableExtra("site")).getCommentsCount());
    }

    /** Another new user adds a site and comments on it {@code count} times ("Комментарий 1", ...). */
    private void siteCommentedByAnother(int count) throws Exception {
        author = newLogin();
        authorToken = register(author, "secret1");
        // The author's login makes the address unique, so each test adds a new site.
        String url = "https://" + author + ".example/page";
        actAs(authorToken, s -> {
            s.addSite(url, "95", "Страница " + author, "Описание", null);
            // The server assigns the short URL, which is read back by the full address.
            site = s.getSiteByUrl(url).getShortUrl();
            for (int i = 1; i <= count; i++) {
                s.addComment(site, "Комментарий " + i);
            }
        });
    }

    /** Opens the site from a link, as a browser hands it over, and taps its comments. */
    private CommentsActivity openComments() {
        // A view intent carries the site's surf address, as a browser would; setClass sends it to
        // SurfPreviewActivity.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://renmevia.ru/surf/" + site))
                .setClass(RenmeviaApplication.getInstance(), SurfPreviewActivity.class));
        // Lets the site finish loading before the comments header is tapped.
        device.waitForTasks();
        device.tap(R.id.commehtheader);
        return device.waitForActivity(CommentsActivity.class);
    }

    private String rowText(int position) {
        // Building the row with no view to reuse lets rows outside the visible part be read as
        // well.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(R.id.comment)).getText().toString();
    }

    private ListView list() {
        return ((PullToRefresh) device.view(R.id.comment_list)).getListView();
    }

    /** Scrolls back to the top of the list and pulls it down from there. */
    private void pullFromTheTop() {
        ListView list = list();
        // A pull only refreshes from the top, so while the list is scrolled (first visible row
        // past 0 or the first child partly above), each pull scrolls it back; 50 tries bound the
        // loop, and the last pull below starts the reload.
        for (int i = 0; i < 50 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            device.pullDown(device.view(R.id.comment_list));
        }
        device.pullDown(device.view(R.id.comment_list));
    }
}
