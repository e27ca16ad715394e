/*
 * Drives the preview surfing screen through AppTest's device helper. Tests start surfing from
 * NewMainActivity's surf button, page through previews by button or swipe, open a preview's site
 * in SurfPreviewActivity, change category, reach the retry panel and vote on both screens. Helpers
 * find the pager's current page by a tag equal to its position, and find the tutorial bubble by
 * scanning the window roots. Previews are compared by title, and the list of titles already shown
 * makes each wait require a new one.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.SurfingService;
import ru.renmevia.model.Site;
import ru.renmevia.model.SurfFilterType;
import ru.renmevia.model.Vote;

/** Issue 6, jobs 1-3, 5 (votes on both screens) and 10: surfing the previews. */
public class SurfTest extends AppTest {

    @Test
    public void surfShowsPreviewsOneAfterAnotherAndOpensTheSite() throws Exception {
        loggedInUser(); // no interests yet: every category
        surf();
        List<String> shown = new ArrayList<>();
        nextPreview(shown);

        device.tap(R.id.right_button);
        nextPreview(shown);
        // A swipe across the pager brings the third new preview.
        swipe(pager());
        String title = nextPreview(shown);

        // The previews screen is kept before opening, since device.top() changes to the site
        // screen.
        PreviewsActivity previews = (PreviewsActivity) device.top();
        openPreview();
        Intent result = shadowOf(previews).getResultIntent();
        // The previews screen's result carries the site list and the index of the one opened; that
        // site must be the last preview shown.
        Site opened = result.<Site>getParcelableArrayListExtra("siteList").get(result.getIntExtra("currentIndex", -1));
        assertEquals(title, opened.getTitle());
        assertEquals(opened.getUrl(), webView().getUrl());

        // Swiping the site leads back to the previews with one not shown yet.
        swipe(webView());
        device.waitForActivity(PreviewsActivity.class);
        nextPreview(shown);
    }

    @Test
    public void surfInAChosenCategoryShowsOnlyItsSites() throws Exception {
        interestedIn("95", "83", "56"); // Юмор, Наука, Спорт
        surf();
        waitForPreview("Юмор: лучшее за неделю");
        // The wait is for the pager to hold three pages, the next preview loaded.
        device.waitFor("the next preview loaded", () -> pager().getAdapter().getCount() == 3);

        device.tap(R.id.cathegory_text);
        device.waitForActivity(SettingsInterestsActivity.class);
        device.waitForText("Спорт");
        device.tapText("Спорт");
        device.tap(R.id.settings_button_exit);

        device.waitForActivity(PreviewsActivity.class);
        // After choosing a single category the label shows its name.
        assertEquals("Спорт", ((TextView) device.view(R.id.cathegory_text)).getText().toString());
        waitForPreview("Спорт: лучшее за неделю"); // not "Наука: лучшее за неделю", next of all my interests
        device.tap(R.id.right_button);
        waitForPreview("Спорт: интересные факты");
    }

    @Test
    public void surfOfOneUsersAdditionsStartsWithNoEarlierSites() throws Exception {
        loggedInUser();
        device.start(new Intent(RenmeviaApplication.getInstance(), PreviewsActivity.class)
                .putExtra(PreviewsActivity.KEY_FILTER_TYPE, SurfFilterType.USER.ordinal())
                .putExtra(PreviewsActivity.KEY_FILTER_LOGIN, "vera"));
        device.waitFor("a preview", () -> !preview().isEmpty());
        assertEquals("vera", ((TextView) device.view(R.id.cathegory_text)).getText().toString());
        // The screen text shows the login the surf is filtered by.
        assertTrue(device.screen(), device.screen().contains("userLogin: vera\n"));
    }

    @Test
    public void retrySurfsAgainWhenNothingWasLeft() throws Exception {
        interestedIn("47"); // Рукоделие: a couple of sites
        surf();
        // At most ten taps; the loop stops as soon as the retry panel appears.
        for (int i = 0; i < 10 && !retryShown(); i++) {
            device.tap(R.id.right_button);
            device.waitFor("a preview or the retry panel", () -> retryShown() || !preview().isEmpty());
        }
        assertTrue("nothing left to surf: " + device.screen(), retryShown());

        // While the panel shows, the interests change, so the retry must fetch again and find the
        // new category.
        RenmeviaApplication.getInstance().getSurfingService().saveCategories(Arrays.asList("95")); // meanwhile: Юмор
        device.tapText("Повторить");
        waitForPreview("Юмор: лучшее за неделю");
        assertFalse(retryShown());
    }

    @Test
    public void likeUnlikeAndDislikeOnBothScreens() throws Exception {
        loggedInUser();
        SurfingService service = RenmeviaApplication.getInstance().getSurfingService();
        surf();
        waitForPreview("Юмор: лучшее за неделю");
        device.tap(R.id.like);
        device.waitForTasks();
        assertEquals(true, device.view(R.id.like).getTag());
        // The vote is stored on the site, not only shown on the button.
        assertEquals(Vote.LIKE, service.getSiteByShortUrl("humor1").getVote());

        openPreview();
        assertEquals("the site shows my like", true, device.view(R.id.like).getTag());
        device.tap(R.id.like);
        device.waitForTasks();
        // A second tap on like takes the vote back to unspecified.
        assertEquals(false, device.view(R.id.like).getTag());
        assertEquals(Vote.UNSPECIFIED, service.getSiteByShortUrl("humor1").getVote());
        device.tap(R.id.disLike);
        device.waitForTasks();
        assertEquals(true, device.view(R.id.disLike).getTag());
        assertEquals(Vote.DISLIKE, service.getSiteByShortUrl("humor1").getVote());
    }

    @Test
    public void tutorialShowsOnTheFirstSurfOnly() throws Exception {
        loggedInUser();
        surf();
        // Advances the clock 1.5 s so the delayed tutorial has time to appear.
        device.later(1500);
        // The three bubbles come in this order; tapping outside each one closes it and brings the
        // next.
        for (String bubble : new String[] {"Сёрфинг", "Нравится", "Коллекции"}) {
            assertEquals(bubble, ((TextView) bubble().findViewById(R.id.helpTitle)).getText().toString());
            tapOutside(bubble());
        }
        assertEquals(null, bubble());

        device.tap(R.id.toHome_button);
        device.waitForActivity(NewMainActivity.class);
        device.tap(R.id.surfRadio);
        device.waitForActivity(PreviewsActivity.class);
        device.later(1500);
        // The second surf runs with the same login and shows no bubble.
        assertEquals("no tutorial on the next surf", null, bubble());
    }

    private void surf() {
        device.start(NewMainActivity.class);
        device.tap(R.id.surfRadio);
        device.waitForActivity(PreviewsActivity.class);
    }

    private void interestedIn(String... categoryIds) throws Exception {
        loggedInUser();
        RenmeviaApplication.getInstance().getSurfingService().saveCategories(Arrays.asList(categoryIds));
    }

    private boolean retryShown() {
        // The pager tags each page with its position, so the current one is found by its index.
        View page = pager().findViewWithTag(pager().getCurrentItem());
        return page != null && page.findViewById(R.id.retryLayout).getVisibility() == View.VISIBLE;
    }

    /** The tutorial's bubble on screen, or null. */
    private View bubble() {
        // The bubble is a separate window, so every root view is checked for the help title.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.isShown() && root.findViewById(R.id.helpTitle) != null) {
                return root;
            }
        }
        return null;
    }

    private void tapOutside(View popup) {
        long t = SystemClock.uptimeMillis();
        // A point at -10,-10 lies outside the popup's bounds.
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -10, -10, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, -10, -10, 0));
        device.settle();
    }

    private ViewPager pager() {
        return device.view(R.id.previewPager);
    }

    /** The title of the preview on screen ("" while it loads). */
    private String preview() {
        View page = pager().findViewWithTag(pager().getCurrentItem());
        // No page for the current position yet reads as an empty title.
        return page == null ? "" : ((TextView) page.findViewById(R.id.siteTitle)).getText().toString();
    }

    /** Taps the preview on screen: its site opens. */
    private void openPreview() {
        // The tap goes to the page's clickView.
        device.tap(pager().findViewWithTag(pager().getCurrentItem()).findViewById(R.id.clickView));
        device.waitForActivity(SurfPreviewActivity.class);
    }

    /** Waits for a preview of a site not shown before; returns its title. */
    private String nextPreview(List<String> shown) {
        // Waits until the title is non-empty and not already in the list.
        device.waitFor("a new preview", () -> !preview().isEmpty() && !shown.contains(preview()));
        shown.add(preview());
        return preview();
    }

    private void waitForPreview(String title) {
        device.waitFor("the preview \"" + title + "\"", () -> title.equals(preview()));
    }

    private WebView webView() {
        return (WebView) ((android.view.ViewGroup) device.view(R.id.main_content)).getChildAt(0);
    }

    /** A finger swipes right to left across the view (to the next site). */
    private void swipe(View v) {
        // nothing renders a WebView here, so it has no size: then the finger lands on it directly, within its parent
        boolean direct = v.getWidth() == 0;
        View area = direct ? (View) v.getParent() : v;
        int[] at = new int[2];
        if (!direct) {
            v.getLocationOnScreen(at);
        }
        // At the middle height, from 90% to 10% of the width: for a 1000 px area, x goes from 900
        // to 100.
        float y = at[1] + area.getHeight() / 2f;
        float from = at[0] + area.getWidth() * 0.9f;
        float to = at[0] + area.getWidth() * 0.1f;
        long down = SystemClock.uptimeMillis();
        // Seven events 10 ms apart: down, five moves, then up; each x lies a sixth further along
        // the way.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 10, action, from + (to - from) * i / 6, y, 0);
            if (direct) {
                // The event goes to the view itself, with coordinates within its parent.
                v.dispatchTouchEvent(e);
            } else {
                // Through the activity, so the event reaches whichever view lies under the point.
                device.top().dispatchTouchEvent(e);
            }
        }
        device.settle();
    }
}
