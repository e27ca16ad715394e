/*
 * Exercises the settings screens against the server: the menu rows, the interests pager,
 * notification subscriptions, linking social accounts and the rate prompt. Most tests log a user
 * in and start a settings activity directly. After saving, they start it again to see what the
 * server sends back. Helpers find check boxes inside row layouts and search the view tree for a
 * category title. connect plays the connect screen's WebView by following the server's redirect by
 * hand.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.Settings;
import ru.renmevia.SurfingService;
import ru.renmevia.ui.support.CategoryLayout;

/** Settings: the menu, interests, notifications, social accounts, and the rate prompt. */
public class SettingsTest extends AppTest {

    /**
     * Each menu row must open its screen and finish loading, and back returns to the menu for the
     * next row.
     */
    @Test
    public void settingsRowsOpenAccountNotificationsAndInterests() throws Exception {
        loggedInUser();
        device.start(NewSettingsActivity.class);
        device.tapText("Аккаунты");
        device.waitForActivity(SettingsAccountActivity.class);
        waitLoaded();
        device.back();
        device.tapText("Уведомления");
        device.waitForActivity(SettingsNotificationActivity.class);
        waitLoaded();
        device.back();
        device.tapText("Интересы");
        device.waitForActivity(SettingsInterestsTableActivity.class);
        waitLoaded();
    }

    @Test
    public void chooseInterestsSavesThemAndMarksThem() throws Exception {
        loggedInUser();
        device.start(SettingsInterestsTableActivity.class);
        waitLoaded();
        // Saving with no category chosen is refused with a message.
        device.tap(R.id.settings_button_exit);
        device.waitForText("Выберите хотя бы одну категорию");

        device.tapText("Юмор");
        device.tapText("Кино");
        // A second tap clears the choice, so Кино must come back unmarked.
        device.tapText("Кино"); // changed my mind
        ViewPager pager = device.view(R.id.pager);
        // Moves to the second page and settles so its cells exist. Its first title is then taken,
        // whatever category that is.
        pager.setCurrentItem(1);
        device.settle();
        String second = firstTitleOnPage(pager, 1);
        device.tapText(second);
        device.tap(R.id.settings_button_exit);
        // A successful save closes the screen, leaving no activity on top.
        device.waitFor("interests closed", () -> device.top() == null);

        device.start(SettingsInterestsTableActivity.class);
        waitLoaded();
        // Reopening shows the saved choice coming back from the server.
        assertTrue(marked("Юмор"));
        assertFalse(marked("Кино"));
        assertFalse(marked("Музыка"));
        pager = device.view(R.id.pager);
        pager.setCurrentItem(1);
        device.settle();
        assertTrue(marked(second));
    }

    @Test
    public void interestsTurnedWhileLoadingShowTheCategories() throws Exception {
        loggedInUser();
        // The categories are held back until after the activity has been recreated, and must still
        // appear once released.
        CountDownLatch hold = holdTasks();
        try {
            device.start(SettingsInterestsTableActivity.class);
            device.top().recreate(); // the phone turns before the categories came
            device.settle();
        } finally {
            hold.countDown();
        }
        device.waitForText("Музыка");
    }

    /**
     * The qualifier makes the screen 200dp high, lower than a category cell, so each pager page
     * holds a single row of cells; the page count is the category count divided by the cells per
     * row, rounded up.
     */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void interestsOnAScreenLowerThanACellShowOneRowAPage() throws Exception {
        loggedInUser();
        device.start(SettingsInterestsTableActivity.class);
        waitLoaded();
        device.tapText("Юмор");
        assertTrue(marked("Юмор"));
        assertEquals(21, ((ViewPager) device.view(R.id.pager)).getAdapter().getCount()); // 62 categories, 3 a page
    }

    @Test
    public void notificationsShowAndSaveSubscriptions() throws Exception {
        loggedInUser();
        device.start(SettingsNotificationActivity.class);
        // Waits on the second subscription as the sign that the server's settings arrived; the
        // others are then checked as all on.
        device.waitFor("subscriptions", () -> box(R.id.notification2, R.id.selected).isChecked());
        assertTrue(box(R.id.notification1, R.id.selected).isChecked());
        assertTrue(box(R.id.notification3, R.id.selected).isChecked());
        assertTrue(box(R.id.notification4, R.id.selected).isChecked());
        // Turns off the first and third subscriptions before saving.
        device.tap(box(R.id.notification1, R.id.selected));
        device.tap(box(R.id.notification3, R.id.selected));
        device.tap(R.id.settings_button_exit);
        device.waitForText("Настройки сохранены");
        device.back();

        // Reopening must show the first and third off, read back from the server.
        device.start(SettingsNotificationActivity.class);
        device.waitFor("subscriptions", () -> box(R.id.notification2, R.id.selected).isChecked());
        assertFalse(box(R.id.notification1, R.id.selected).isChecked());
        assertFalse(box(R.id.notification3, R.id.selected).isChecked());
        assertTrue(box(R.id.notification4, R.id.selected).isChecked());
    }

    @Test
    public void connectSocialAccountsInSettings() throws Exception {
        loggedInUser();
        device.start(SettingsAccountActivity.class);
        waitLoaded();
        // Checking an account's enable box opens ConnectSocialActivity; connect plays it through
        // with the index that screen was given.
        device.tap(box(R.id.accFb, R.id.enableCheckBox));
        connect(0);
        device.tap(box(R.id.accTw, R.id.enableCheckBox));
        connect(2);
        // The second box of the Facebook row is set without any connect screen.
        device.tap(box(R.id.accFb, R.id.transtateChackBox));
        device.tap(R.id.settings_button_exit);
        device.waitFor("account closed", () -> device.top() == null);

        device.start(SettingsAccountActivity.class);
        // Reopening must show Facebook and Twitter linked, only Facebook's second box on, and VK
        // untouched.
        device.waitFor("connections", () -> box(R.id.accFb, R.id.enableCheckBox).isChecked());
        assertTrue(device.top() instanceof SettingsAccountActivity);
        assertTrue(box(R.id.accFb, R.id.transtateChackBox).isChecked());
        assertTrue(box(R.id.accTw, R.id.enableCheckBox).isChecked());
        assertFalse(box(R.id.accTw, R.id.transtateChackBox).isChecked());
        assertFalse(box(R.id.accVk, R.id.enableCheckBox).isChecked());
    }

    @Test
    public void uncheckingUnbindsBackCancelsConnectAndPocketIsKept() throws Exception {
        loggedInUser();
        SurfingService service = RenmeviaApplication.getInstance().getSurfingService();
        // Links vk and tw on the server before the screen opens; the second argument is sent as a
        // JSON fragment.
        service.editSocialConnections("vk", "\"uid\":\"1\"");
        service.editSocialConnections("tw", "\"uid\":\"2\"");
        device.start(SettingsAccountActivity.class);
        device.waitFor("connections", () -> box(R.id.accTw, R.id.enableCheckBox).isChecked());
        assertTrue(box(R.id.accVk, R.id.enableCheckBox).isChecked());
        // Unchecking Twitter unlinks it, VK's second box is turned on, and the Facebook connect is
        // started and then abandoned with back.
        device.tap(box(R.id.accTw, R.id.enableCheckBox));
        device.tap(box(R.id.accVk, R.id.transtateChackBox));
        device.tap(box(R.id.accFb, R.id.enableCheckBox));
        device.waitForActivity(ConnectSocialActivity.class);
        device.back();
        assertTrue(device.top() instanceof SettingsAccountActivity);
        // Pocket is checked without a connect screen appearing.
        device.tap(box(R.id.accPocket, R.id.enableCheckBox));
        device.tap(R.id.settings_button_exit);
        device.waitFor("account closed", () -> device.top() == null);

        device.start(SettingsAccountActivity.class);
        // After reopening, VK stays linked with its second box on, Twitter and Facebook are
        // unlinked, and Pocket stays checked.
        device.waitFor("connections", () -> box(R.id.accVk, R.id.enableCheckBox).isChecked());
        assertTrue(box(R.id.accVk, R.id.transtateChackBox).isChecked());
        assertFalse(box(R.id.accTw, R.id.enableCheckBox).isChecked());
        assertFalse(box(R.id.accFb, R.id.enableCheckBox).isChecked());
        assertTrue(box(R.id.accPocket, R.id.enableCheckBox).isChecked());
    }

    @Test
    public void ratePromptAfterHalfAnHourOpensTheMarket() {
        // Writes to the same rate_settings preferences the app reads, so the running time set here
        // is seen by the settings screen.
        Settings rate = new Settings(RenmeviaApplication.getInstance()
                .getSharedPreferences("rate_settings", Context.MODE_PRIVATE));
        // 31 minutes in milliseconds, just past the half-hour the prompt waits for.
        rate.setRunningTime(31 * 60 * 1000);
        device.start(NewSettingsActivity.class);
        device.waitForText("Оценить");
        device.tapText("Оценить");
        // Choosing Оценить closes the dialog and sends an outside intent to the market page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent market = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals("market://details?id=ru.renmevia", market.getDataString());
        // After rating, isRateAllow returns false.
        assertFalse(rate.isRateAllow());
    }

    /** Waits until the screen's loading dialog is gone. */
    private void waitLoaded() {
        // Polls the screen text for the loading label.
        device.waitFor("loading done", () -> !device.screen().contains("Загрузка…"));
    }

    /**
     * Finds a check box by id inside one row's layout, since each row uses the same child ids.
     */
    private CheckBox box(int row, int id) {
        return (CheckBox) device.view(row).findViewById(id);
    }

    /** Plays the connect screen's WebView: loads the link it was given and reaches the page's end. */
    private void connect(int socUrl) throws Exception {
        // The index must match the soc_url extra the screen received, and the loaded link must
        // name the service at that index in fb, vk, tw.
        ConnectSocialActivity screen = device.waitForActivity(ConnectSocialActivity.class);
        assertEquals(socUrl, screen.getIntent().getIntExtra("soc_url", -1));
        WebView web = device.view(R.id.loginWebView);
        device.waitFor("connect link", () -> shadowOf(web).getLastLoadedUrl() != null);
        String link = shadowOf(web).getLastLoadedUrl();
        assertTrue(link, link.contains("service=" + new String[] {"fb", "vk", "tw"}[socUrl]));
        // Fetches the link without following redirects so the Location header gives the next page.
        // Handing it to shouldOverrideUrlLoading lets the screen finish and return to the account
        // settings.
        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        page.setInstanceFollowRedirects(false);
        String next = page.getHeaderField("Location");
        page.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        device.settle();
        assertTrue(device.top() instanceof SettingsAccountActivity);
    }

    private boolean marked(String category) {
        // The title's parent also holds the changeSelected marker, which is visible only for a
        // chosen category.
        View title = find(device.top().getWindow().getDecorView(), category);
        return ((View) title.getParent()).findViewById(R.id.changeSelected).getVisibility() == View.VISIBLE;
    }

    /**
     * The pager's children are matched by each CategoryLayout's page number, not by child index;
     * fails the test if no child shows that page.
     */
    private String firstTitleOnPage(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((CategoryLayout) pager.getChildAt(i)).getPage() == page) {
                return ((TextView) pager.getChildAt(i).findViewById(R.id.title)).getText().toString();
            }
        }
        throw new AssertionError("no page " + page);
    }

    /**
     * Depth-first search from v for the first TextView whose text equals the given string; returns
     * null if there is none.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
