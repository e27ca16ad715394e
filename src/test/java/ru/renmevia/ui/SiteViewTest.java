/*
 * Drives the site screen in Robolectric through the shared device helper from AppTest. Each test
 * opens a site by its short address, then taps, drags or calls the WebView's captured clients
 * directly, and checks the views, stored site state, toasts, clipboard and intents sent outside
 * the app. The open helper starts SurfPreviewActivity with a view intent and waits for any of
 * three content forms: a WebView inside main_content, parsed text in nativeTextView, or an image
 * in siteImage. Other helpers fake a followed link, tap embed placeholders by their position in
 * the text, and redraw an embed's expected icon to compare pixels.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.Settings;
import ru.renmevia.model.Site;
import ru.renmevia.ui.support.GifDecoderView;

/** Issue 6, jobs 4-9: viewing a site and what its screen offers. */
public class SiteViewTest extends AppTest {

    /**
     * Package name of the share target that installPocket registers; the favourite test checks
     * that the shared intent is addressed to it.
     */
    private static final String POCKET = "com.ideashower.readitlater.pro";

    @Test
    public void renmeviaLinkFromOutsideShowsTheSite() throws Exception {
        loggedInUser();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://renmevia.ru/surf/music1"));
        // The component is resolved through the package manager rather than named, so the test
        // also proves that the manifest routes this address to a screen of the app.
        link.setComponent(RenmeviaApplication.getInstance().getPackageManager().resolveActivity(link, 0)
                .activityInfo.getComponentName());
        if (ImageLoader.getInstance().isInited()) { // the app was not running: nothing of an earlier test is in memory
            ImageLoader.getInstance().destroy();
        }
        device.start(link);
        // Only the web form is awaited here, since this site is expected to show as a page.
        device.waitFor("the site", () -> webView() != null);
        // The short address music1 is not what loads: the WebView holds the site's own article
        // address.
        assertEquals("https://music.example/article-1", webView().getUrl());
    }

    @Test
    public void webPageShowsInTheWebViewAndPlaysVideoFullScreen() throws Exception {
        open("humor1");
        assertEquals("https://humor.example/article-1", webView().getUrl());

        View video = new View(device.top());
        // A one-element array lets the lambda below record the call, since a lambda can only
        // capture effectively final locals.
        boolean[] closed = {false};
        // The shadow hands back the chrome client the app installed, so the full-screen request is
        // made as the web engine would make it.
        shadowOf(webView()).getWebChromeClient().onShowCustomView(video, () -> closed[0] = true);
        device.settle();
        assertTrue(video.isShown());
        assertFalse(webView().isShown());
        // In full screen the video is the only one of these shown; the page and the header are
        // hidden.
        assertFalse(device.view(R.id.header).isShown());

        // Back while the video is full screen must end it through the callback and bring the page
        // and header back.
        device.back();
        assertTrue(closed[0]);
        assertFalse(video.isShown());
        assertTrue(webView().isShown());
        assertTrue(device.view(R.id.header).isShown());
    }

    @Test
    public void siteShowsAgainWhenTheSystemMakesItsScreenAnew() throws Exception {
        open("humor1");
        Bundle state = new Bundle();
        ((SurfPreviewActivity) device.top()).onSaveInstanceState(state);
        // as after the app's process was ended in the background
        SurfPreviewActivity again = Robolectric.buildActivity(SurfPreviewActivity.class, device.top().getIntent())
                .setup(state).get();
        device.waitForTasks();
        // The WebView is looked up in the rebuilt activity itself, since it was not started
        // through device and is not device.top().
        WebView web = (WebView) ((ViewGroup) again.findViewById(R.id.main_content)).getChildAt(0);
        assertEquals("https://humor.example/article-1", web.getUrl());
    }

    @Test
    public void parsedPageOpensEachEmbedInTheBrowser() throws Exception {
        open("vid2");
        String text = ((TextView) device.view(R.id.nativeTextView)).getText().toString();
        // The text is the failure message, so a miss shows what the page actually holds.
        assertTrue(text, text.contains("Трейлер в старом добром плеере.") && text.contains("И тизер к нему."));

        tapEmbed(0);
        device.waitForActivity(BrowserActivity.class);
        assertTrue(embed(), embed().contains("src=\"https://video.example/v/2\""));
        // Back returns to the parsed page so the second placeholder can be tapped on the same
        // text.
        device.back();
        tapEmbed(1);
        device.waitForActivity(BrowserActivity.class);
        // Each placeholder opens the browser screen with its own embed, told apart by the src
        // address in the loaded HTML.
        assertTrue(embed(), embed().contains("src=\"https://video.example/v/2-teaser\""));
    }

    @Test
    public void parsedPageScrollsWhenDraggedByItsTitle() throws Exception {
        open("vid2");
        View title = device.view(R.id.nativeTitle);
        int[] at = new int[2];
        title.getLocationOnScreen(at);
        // The finger lands on the centre of the title.
        float x = at[0] + title.getWidth() / 2f, y = at[1] + title.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        device.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 100 ms apart each lift the finger 20 px, 200 px in all; the up event ends at
        // that height after 1100 ms.
        for (int step = 1; step <= 10; step++) {
            device.top().dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, x, y - step * 20, 0));
        }
        device.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y - 200, 0));
        device.settle();
        // A finger moving up scrolls the content down, so any positive scroll offset means the
        // drag on the title reached the scroll view.
        assertTrue(device.view(R.id.scrollView).getScrollY() > 0);
    }

    @Test
    public void webPageAskingForTheLocationIsRefused() throws Exception {
        open("humor1");
        // Starting from null rather than false means a prompt left unanswered fails the test
        // instead of passing.
        Boolean[] allowed = {null};
        shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://humor.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(false, allowed[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void parsedPageShowsEachEmbedWithItsHost() throws Exception {
        open("vid3");
        Spanned text = (Spanned) ((TextView) device.view(R.id.nativeTextView)).getText();
        assertTrue(text.toString(), text.toString().contains("Смотрите все."));
        ImageSpan[] embeds = text.getSpans(0, text.length(), ImageSpan.class);
        // The page holds three embed spans; the middle one has empty bounds, so it takes up no
        // room.
        assertEquals(3, embeds.length);
        assertTrue(showsHost(embeds[0], "clips.example"));
        assertTrue(embeds[1].getDrawable().getBounds().isEmpty());
        assertTrue(showsHost(embeds[2], "video.example"));
    }

    @Test
    public void imagePageShowsTheGifAndOpensASimilarSite() throws Exception {
        open("pic1");
        GifDecoderView image = device.view(R.id.siteImage);
        // The GIF has been decoded at 640 px wide and set as the view's drawable.
        device.waitFor("the GIF", () -> image.getGifWidth() == 640 && image.getDrawable() != null);
        ViewGroup similar = device.view(R.id.leftColumn);
        device.waitFor("the similar sites", () -> similar.getChildCount() > 0);
        // The first similar site as the service lists it must be the first row on screen.
        Site first = RenmeviaApplication.getInstance().getSurfingService().getSimilarSites("pic1").get(0);
        TextView firstTitle = similar.getChildAt(0).findViewById(R.id.siteTitle);
        assertEquals(first.getTitle(), firstTitle.getText().toString());

        device.tap(similar.getChildAt(0));
        device.waitFor("the similar site", () -> webView() != null);
        assertEquals(first.getUrl(), webView().getUrl());
        device.back();
        // After back the image page shows its GIF at full width again.
        device.waitFor("the image page again",
                () -> ((GifDecoderView) device.view(R.id.siteImage)).getGifWidth() == 640);
    }

    @Test
    public void voteOnAFollowedLinkToAnUnknownPageOffersToAddIt() throws Exception {
        open("humor1");
        // The followed link leads to a page that is not on the site's list, so voting on it brings
        // up the offer to add it.
        followLink("https://elsewhere.example/page");
        device.tap(R.id.like);
        device.waitForText("Данная страница еще не размещена на сайте renmevia.ru");
        device.tapText("Добавить страницу");
        device.waitForActivity(AddPageActivity.class);
        // The add screen comes prefilled with the followed address.
        assertEquals("https://elsewhere.example/page",
                ((TextView) device.view(R.id.url)).getText().toString());
    }

    @Test
    public void favouriteMarksTheSiteAndSharesItToPocket() throws Exception {
        // The share target is installed before the site opens; the setting is turned on only
        // afterwards.
        installPocket();
        open("humor2");
        RenmeviaApplication.getInstance().getSettings().setPocket(true);
        device.tap(R.id.favorite);
        device.waitForTasks();
        // The button's tag holds its on or off state, true once marked as favourite.
        assertEquals(true, device.view(R.id.favorite).getTag());
        assertTrue(RenmeviaApplication.getInstance().getSurfingService().getSiteByShortUrl("humor2").isFavorite());
        Intent share = shared();
        assertEquals(POCKET, share.getPackage());
        // The shared text is the site's own article address, not its short link.
        assertEquals("https://humor.example/article-2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouriteWithoutPocketTurnsThePocketSettingOff() throws Exception {
        open("humor2");
        Settings settings = RenmeviaApplication.getInstance().getSettings();
        settings.setPocket(true);
        device.tap(R.id.favorite);
        device.waitForTasks();
        // With no app to take the share, the setting is switched off and nothing is sent out; the
        // site is still marked as favourite.
        assertFalse(settings.getPocket());
        assertTrue(device.outsideIntents().isEmpty());
        assertTrue(RenmeviaApplication.getInstance().getSurfingService().getSiteByShortUrl("humor2").isFavorite());
    }

    @Test
    public void shareOffersTheTitleAndTheSiteLink() throws Exception {
        open("humor1");
        device.tap(R.id.shareheader);
        Intent share = shared();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the site's title, a space, then its short link.
        assertEquals("Юмор: лучшее за неделю http://renmevia.ru/surf/humor1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void siteMenuRefreshesOpensInTheBrowserCopiesTheLinkAndGoesBack() throws Exception {
        open("humor1");
        menu("Обновить");
        // The refresh item reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        menu("Открыть в браузере");
        // The newest intent sent outside the app is the browser one.
        Intent browser = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://humor.example/article-1", browser.getDataString());

        menu("Скопировать ссылку");
        ClipboardManager clipboard = (ClipboardManager) RenmeviaApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://humor.example/article-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also confirms with a toast.
        assertEquals("Ссылка скопирована", ShadowToast.getTextOfLatestToast());

        // Following a link first gives the WebView a history entry for back to return to.
        followLink("https://elsewhere.example/page");
        menu("Назад");
        // The back item calls goBack on the WebView exactly once.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    @Test
    public void imageMenuSavesTheImage() throws Exception {
        open("pic1");
        menu("Сохранить картинку");
        device.waitForTasks();
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast is this fixed prefix followed by the saved file's path.
        assertTrue(toast, toast.startsWith("Изображение сохранено: "));
        File saved = new File(toast.substring("Изображение сохранено: ".length()));
        // The path is taken from the toast; the file must lie under a LinkSaver folder and hold
        // some bytes.
        assertTrue(saved.getPath(), saved.getPath().contains("LinkSaver") && saved.length() > 0);
    }

    /** Opens the site as a Renmevia link does, and waits until it shows. */
    private void open(String shortUrl) throws Exception {
        loggedInUser();
        // Explicit component plus a data address, so the activity reads the short address from the
        // intent.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://renmevia.ru/surf/" + shortUrl),
                RenmeviaApplication.getInstance(), SurfPreviewActivity.class));
        // Any one of the three content forms ends the wait, whichever this site uses.
        device.waitFor("the site " + shortUrl, () -> webView() != null
                || ((TextView) device.view(R.id.nativeTextView)).getText().length() > 0
                || device.top().findViewById(R.id.siteImage) != null);
    }

    /** Whether the embed's placeholder is the grey box labelled with this host. */
    private static boolean showsHost(ImageSpan embed, String host) {
        // Layer 0 is the background and layer 1 the bitmap actually shown.
        LayerDrawable icon = (LayerDrawable) embed.getDrawable();
        Bitmap shown = ((BitmapDrawable) icon.getDrawable(1)).getBitmap();
        // The expected image is drawn afresh at the shown bitmap's size: the background layer,
        // then the host centred.
        Bitmap expected = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        icon.getDrawable(0).draw(canvas);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        // 40 dp in pixels: at density 2 the text is 80 px high.
        paint.setTextSize(40 * RenmeviaApplication.getInstance().getResources().getDisplayMetrics().density);
        // The text baseline sits at half the height; with a 300 px wide bitmap the text is centred
        // on x = 150.
        canvas.drawText(host, shown.getWidth() / 2, shown.getHeight() / 2, paint);
        // sameAs compares size, config and every pixel, so any difference in label or layout
        // fails.
        return shown.sameAs(expected);
    }

    /** The page's WebView, or null. */
    private WebView webView() {
        View content = device.top().findViewById(R.id.main_content);
        // The WebView is main_content's first child; with no main_content on the top screen the
        // method gives null.
        return content == null ? null : (WebView) ((ViewGroup) content).getChildAt(0);
    }

    /** The user taps a link on the page: the web engine asks the app's client and keeps the page's history. */
    private void followLink(String url) {
        WebView web = webView();
        long t = SystemClock.uptimeMillis();
        // A down and up touch on the page come first, as a real tap on a link would.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // The shadow WebView does not navigate by itself, so the current address and then the new
        // one are pushed into its history around the client's call.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // The app's own client is asked about the new address, as the engine does before loading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(web).pushEntryToHistory(url);
        device.settle();
    }

    private void menu(String item) {
        // Opens the screen's menu, then taps the item with this text.
        device.tap(R.id.menu);
        device.tapText(item);
    }

    /** Taps the n-th embed placeholder of the page's text, scrolled into view. */
    private void tapEmbed(int n) {
        TextView text = device.view(R.id.nativeTextView);
        int offset = -1;
        for (int i = 0; i <= n; i++) {
            // Each pass searches past the previous hit for the next U+FFFC placeholder character;
            // for n = 1 the second pass finds the second one.
            offset = text.getText().toString().indexOf('\uFFFC', offset + 1);
        }
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // Scrolls so the line holding the placeholder starts at the top of the scroll view.
        device.view(R.id.scrollView).scrollTo(0, text.getTop() + layout.getLineTop(line));
        int[] at = new int[2];
        text.getLocationOnScreen(at);
        // Five px to the right of the placeholder's start, so the tap falls inside its image.
        float x = at[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 5;
        // Vertically, the middle of the placeholder's line.
        float y = at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        device.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        device.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
    }

    /** What the browser screen shows: the embed's HTML. */
    private String embed() {
        // The HTML handed to loadDataWithBaseURL last, on the top screen's WebView.
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    /** The intent the app offered in its latest chooser. */
    private Intent shared() {
        Intent chooser = device.outsideIntents().get(device.outsideIntents().size() - 1);
        // Shares go out wrapped in a chooser; the intent offered sits in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Pocket on the phone: an app that takes shared text. */
    private void installPocket() throws Exception {
        ComponentName activity = new ComponentName(POCKET, POCKET + ".AddActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = POCKET;
        android.content.pm.PackageManager pm = RenmeviaApplication.getInstance().getPackageManager();
        // The package, its activity and a filter for plain-text sends are all registered, so
        // resolving a share finds this app.
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }
}
