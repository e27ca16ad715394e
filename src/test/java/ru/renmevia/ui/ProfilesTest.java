/*
 * Covers surfers' profile screens and the user's own profile editor against the server. Test data
 * is made as another surfer: register returns that surfer's token, and as() switches the shared
 * UserSession to it, runs SurfingService calls, then switches back. The screen under test
 * therefore sees data owned by someone else. Screens are opened by intent or from the wall, and
 * rows() reads titles out of the profile list's adapter, skipping its header views. Several tests
 * use holdTasks to block background loads while the screen is recreated or a tab changes, then
 * check where the late results end up.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.SurfingService;
import ru.renmevia.components.PullToRefresh;
import ru.renmevia.model.Feed;
import ru.renmevia.model.User;
import ru.renmevia.model.Vote;
import ru.renmevia.ui.support.Utils;

/** Issue 9: surfers' profiles and my profile. */
public class ProfilesTest extends AppTest {

    /**
     * The work to run with another surfer's token. It may throw, and as() passes the exception on
     * after restoring the device user's token.
     */
    private interface Action {
        void run(SurfingService service) throws Exception;
    }

    @Test
    public void surfersProfileShowsHeaderTabsAndPages() throws Exception {
        // Eleven pages, so that the first load of ten rows leaves one to fetch by scrolling. The
        // surfer also gets two likes, two favourites, two collections and one page filed into
        // shelf_a.
        String surfer = newLogin();
        String token = register(surfer, "secret1");
        as(token, s -> {
            for (int i = 1; i <= 11; i++) {
                s.addSite("https://pages.example/" + surfer + "/" + i, "95", "Страница " + i, null, null);
            }
            s.vote(s.getSiteByUrl("https://pages.example/" + surfer + "/1").getShortUrl(), Vote.LIKE);
            s.vote(s.getSiteByUrl("https://pages.example/" + surfer + "/2").getShortUrl(), Vote.LIKE);
            s.markFavourite(s.getSiteByUrl("https://pages.example/" + surfer + "/3").getShortUrl(), true);
            s.markFavourite(s.getSiteByUrl("https://pages.example/" + surfer + "/4").getShortUrl(), true);
            s.addCollection("Полка А", "shelf_a", "95", false, null, null);
            s.addCollection("Полка Б", "shelf_b", "95", false, null, null);
            s.addSite("https://pages.example/" + surfer + "/5", (String) null, null, null, surfer + "/shelf_a");
        });
        loggedInUser();

        openProfile(surfer);
        // The first load shows ten rows, so the test waits for exactly ten.
        device.waitFor("the added pages", () -> rows().size() == 10);
        assertEquals(surfer, text(R.id.text));
        // The header counts are trimmed before comparing, then compared with the label of the
        // fourth tab.
        assertEquals(List.of("11", "2", "2", "2", "коллекции"),
                List.of(text(R.id.count1).trim(), text(R.id.count2).trim(), text(R.id.count3).trim(),
                        text(R.id.count4).trim(), text(R.id.text4)));
        // Rows are newest first, so the last page added is on top.
        assertEquals("Страница 11", rows().get(0));

        // Page 12 is added on the server behind the screen's back, so only the pull-down refresh
        // can bring it in.
        as(token, s -> s.addSite("https://pages.example/" + surfer + "/12", "95", "Страница 12", null, null));
        device.pullDown(device.view(R.id.listView));
        device.waitFor("the new page on top", () -> "Страница 12".equals(rows().get(0)));
        // Scrolling to the end loads the older page that did not fit into the first ten, giving
        // twelve rows with Страница 1 last.
        device.scrollToEnd(list().getListView());
        device.waitFor("the older page", () -> rows().size() == 12 && "Страница 1".equals(rows().get(11)));

        // Every tab also lists newest first: the later like, favourite and collection come on top.
        device.tap(R.id.ratingRadio);
        device.waitFor("the liked pages", () -> rows().equals(List.of("Страница 2", "Страница 1")));
        device.tap(R.id.favouritesRadio);
        device.waitFor("the favourites", () -> rows().equals(List.of("Страница 4", "Страница 3")));
        device.tap(R.id.collectionsRadio);
        device.waitFor("the collections", () -> rows().equals(List.of("Полка Б", "Полка А")));

        // Scrolls so the row for Полка А is laid out before its text is tapped.
        device.scrollToEnd(list().getListView());
        device.tapText("Полка А");
        // The collection opens as a second activity on the stack and lists only the page filed in
        // shelf_a.
        device.waitFor("the collection's profile", () -> device.activities().size() == 2
                && "Полка А".equals(text(R.id.text)) && rows().equals(List.of("Страница 5")));
        device.tapText("Страница 5");
        device.waitForActivity(SurfPreviewActivity.class);
    }

    @Test
    public void followAndUnfollowASurfer() throws Exception {
        String surfer = newLogin();
        as(register(surfer, "secret1"), s -> s.addSite("https://pages.example/" + surfer, "95", "Заметка " + surfer,
                null, null));
        loggedInUser();

        openProfile(surfer);
        // Читать marks a surfer who is not followed yet. The tap flips the label at once, before
        // the server call ends.
        device.waitFor("the surfer", () -> "Читать".equals(text(R.id.changeRead)));
        device.tap(R.id.changeRead);
        assertEquals("Не читать", text(R.id.changeRead));
        // Lets the follow request reach the server before leaving.
        device.waitForTasks();
        device.back();

        // With a session, the pre-login screen leads to the wall, where the followed surfer's
        // addition appears.
        device.start(PreLoginActivity.class);
        device.waitForText("Заметка " + surfer); // the followed surfer's addition on my wall
        // Tapping the author's name on the wall opens that surfer's profile.
        device.tapText(surfer);
        device.waitForActivity(SurfersProfileActivity.class);
        device.waitFor("the surfer", () -> rows().size() == 1);
        assertEquals("Не читать", text(R.id.changeRead)); // still someone else's profile, followed
        device.tap(R.id.changeRead);
        assertEquals("Читать", text(R.id.changeRead));
        device.waitForTasks();
        // Asks the server directly that the unfollow was stored.
        assertFalse(service().getUser(surfer).getShortUser().isFollowing());
    }

    @Test
    public void surfASurfersAdditions() throws Exception {
        String surfer = newLogin();
        as(register(surfer, "secret1"), s -> {
            s.addSite("https://pages.example/" + surfer + "/1", "95", "Заметка 1", null, null);
            s.addSite("https://pages.example/" + surfer + "/2", "95", "Заметка 2", null, null);
        });
        loggedInUser();
        openProfile(surfer);
        device.waitFor("the surfer", () -> rows().size() == 2);

        // Сёрфинг opens the surfer's additions one by one in PreviewsActivity, newest first.
        device.tapText("Сёрфинг");
        device.waitForActivity(PreviewsActivity.class);
        device.waitFor("the newest addition", () -> "Заметка 2".equals(preview()));
        // The right button moves on to the next older addition.
        device.tap(R.id.right_button);
        device.waitFor("the older addition", () -> "Заметка 1".equals(preview()));
        device.tap(R.id.right_button);
        // Past the last addition the page's no_likes view is shown.
        device.waitFor("the end of the additions", () -> page().findViewById(R.id.no_likes).isShown());
    }

    @Test
    public void profileWorksWhileItsSurferIsStillLoading() throws Exception {
        String surfer = newLogin();
        as(register(surfer, "secret1"), s -> {
            s.addSite("https://pages.example/" + surfer, "95", "Избранное " + surfer, null, null);
            s.markFavourite(s.getSiteByUrl("https://pages.example/" + surfer).getShortUrl(), true);
            s.addCollection("Полка " + surfer, "shelf", "95", false, null, null);
        });
        loggedInUser();
        // holdTasks keeps background work blocked until the latch is counted down. The finally
        // releases it even if a step fails.
        CountDownLatch hold = holdTasks();
        try {
            openProfile(surfer);
            device.top().recreate(); // the phone turns before the surfer came
            device.settle();
            // The favourites and collections tabs must still fill after a pull-down, even though
            // the surfer's own data has not arrived.
            device.tap(R.id.favouritesRadio);
            device.pullDown(list());
            device.waitFor("the favourite", () -> rows().equals(List.of("Избранное " + surfer)));
            device.tap(R.id.collectionsRadio);
            device.pullDown(list());
            device.waitForText("Полка " + surfer);
        } finally {
            hold.countDown();
        }
        // Once the hold is released, the header shows the surfer's login.
        device.waitFor("the surfer", () -> surfer.equals(text(R.id.text)));
    }

    @Test
    public void eachTabKeepsItsOwnFeedWhenALoadEndsAfterASwitch() throws Exception {
        String surfer = newLogin();
        String token = register(surfer, "secret1");
        as(token, s -> s.addSite("https://pages.example/" + surfer + "/1", "95", "Страница 1", null, null));
        loggedInUser();
        CountDownLatch hold = holdTasks();
        openProfile(surfer);
        // The added pages load only after this switch. They must land in the added tab's feed and
        // leave the likes tab empty.
        device.tap(R.id.ratingRadio); // before the added pages came
        hold.countDown();
        device.waitForTasks();
        assertEquals(List.of(), rows());
        device.tap(R.id.addedRadio);
        assertEquals(List.of("Страница 1"), rows());

        as(token, s -> s.addSite("https://pages.example/" + surfer + "/2", "95", "Страница 2", null, null));
        // Same race on refresh: the tab changes before the refreshed page comes in.
        device.pullDown(list());
        device.tap(R.id.ratingRadio); // before the new page came
        // Waits for the refresh text to disappear and for the tasks to finish before reading the
        // rows.
        device.waitFor("the refresh", () -> !device.screen().contains("Обновление…"));
        device.waitForTasks();
        assertEquals(List.of(), rows());
        device.tap(R.id.addedRadio);
        assertEquals(List.of("Страница 2", "Страница 1"), rows());
    }

    @Test
    public void editMyProfile() throws Exception {
        String me = loggedInUser();
        openMyProfile();
        // A name with an ampersand and a Cyrillic city, to check that both are stored unchanged.
        device.type(R.id.nameEdit, "Иван & Мария Петровы");
        device.type(R.id.cityEdit, "Нижний Новгород");
        device.tap(R.id.date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May; the server value is checked below as
        // 1988-05-17.
        dialog.updateDate(1988, 4, 17);
        device.tap(dialog.getButton(Dialog.BUTTON_POSITIVE));
        // The woman radio is read back below as isMale false.
        device.tap(R.id.womanRadio);
        device.tap(R.id.save_button_my_p);
        device.waitForTasks();

        User saved = service().getUser(me);
        assertEquals("Иван & Мария Петровы", saved.getFullName());
        assertEquals("Нижний Новгород", saved.getCity());
        assertEquals("1988-05-17", new SimpleDateFormat("yyyy-MM-dd").format(saved.getBirthdate()));
        assertFalse(saved.getShortUser().isMale());
    }

    @Test
    public void avatarFromGalleryOrCameraIsUploadedAndDeleted() throws Exception {
        String me = loggedInUser();
        openMyProfile();
        ImageView avatar = device.view(R.id.avatar);

        // The shadow content resolver serves the red JPEG for the picked URI. answerOutside then
        // replies to the gallery intent as the gallery app would.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] galleryPhoto = jpeg(java.awt.Color.RED);
        shadowOf(RenmeviaApplication.getInstance().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(galleryPhoto));
        device.tap(R.id.upload_photo_button);
        device.answerOutside(Activity.RESULT_OK, new Intent().setData(picked));
        Drawable shown = avatar.getDrawable();
        // The picked photo is shown as a bitmap before anything is saved.
        assertTrue(shown instanceof BitmapDrawable);
        device.tap(R.id.save_button_my_p);
        device.waitForTasks();
        // The avatar is fetched by its URL and must match the picked bytes exactly.
        assertArrayEquals(galleryPhoto, download(service().getUser(me).getShortUser().getAvatar()));

        // The camera path needs mounted external storage and a provider under
        // MediaStore.AUTHORITY, which MediaStoreStandIn supplies.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        device.tap(R.id.take_photo_button);
        // The newest outside intent is the camera request.
        Intent camera = device.outsideIntents().get(device.outsideIntents().size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] cameraPhoto = jpeg(java.awt.Color.BLUE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must point into external storage, where the test writes the file itself.
        assertTrue(output.getPath(), output.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // Writes the photo where the camera would put it, then answers RESULT_OK with no data,
        // since the result is read from the output file.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(cameraPhoto);
        }
        device.answerOutside(Activity.RESULT_OK, null);
        // The camera photo replaces the gallery drawable on screen.
        assertNotSame(shown, avatar.getDrawable());
        device.tap(R.id.save_button_my_p);
        device.waitForTasks();
        assertArrayEquals(cameraPhoto, download(service().getUser(me).getShortUser().getAvatar()));

        device.tap(R.id.deleteButton);
        device.waitForTasks();
        // Deleting shows the no_photo resource, and the server no longer holds an avatar.
        assertEquals(R.drawable.no_photo, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertNull(service().getUser(me).getShortUser().getAvatar());
    }

    @Test
    public void changePasswordAfterAWrongOldOne() throws Exception {
        String me = loggedInUser();
        openMyProfile();
        // The server refuses the wrong old password, and the screen shows its message.
        device.tap(R.id.profilePasswordRadio);
        device.type(R.id.oldPassword, "wrong1");
        device.type(R.id.newPassword, "newpass1");
        device.type(R.id.newPasswordConfirm, "newpass1");
        device.tap(R.id.save_button_my_p);
        device.waitForText("Неверный старый пароль"); // the server's message

        // Only the old password is retyped; the new fields keep their values from the first
        // attempt.
        device.type(R.id.oldPassword, "secret1");
        device.tap(R.id.save_button_my_p);
        device.waitForTasks();
        // Utils.requestAccessToken asks the server for a token with a password: the new one must
        // work and the old one must no longer work.
        assertTrue(Utils.requestAccessToken("newpass1", me).has("access_token"));
        assertFalse(Utils.requestAccessToken("secret1", me).has("access_token"));
    }

    @Test
    public void okShowsWhyThePasswordIsRefusedAndClosesOnceSaved() throws Exception {
        String me = loggedInUser();
        openMyProfile();
        device.tap(R.id.profilePasswordRadio);
        device.type(R.id.oldPassword, "secret1");
        device.type(R.id.newPassword, "newpass1");
        device.type(R.id.newPasswordConfirm, "newpass2");
        // On this screen the exit button acts as OK. It checks the form first, and newpass1
        // against newpass2 keeps MyProfileActivity open.
        device.tap(R.id.settings_button_exit);
        device.waitForText("Проверьте новый пароль и подтверждение.");
        assertTrue(device.top() instanceof MyProfileActivity);

        device.type(R.id.newPasswordConfirm, "newpass1");
        device.tap(R.id.settings_button_exit);
        // Once the password is saved, the screen closes back to the profile.
        device.waitForActivity(SurfersProfileActivity.class);
        assertTrue(Utils.requestAccessToken("newpass1", me).has("access_token"));
    }

    @Test
    public void myInterestsTabOpensTheInterestsScreen() throws Exception {
        loggedInUser();
        openMyProfile();
        // The interests tab does not switch a pane; it opens the separate interests screen.
        device.tap(R.id.profileInterestRadio);
        device.waitForActivity(SettingsInterestsTableActivity.class);
    }

    /**
     * The phone's media store, as far as a camera intent needs it: Android hands the camera a file:// output only after
     * scanning it in (Intent.migrateExtraStreamToClipData); here the scanned file keeps its own URI.
     */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Answers every call, whatever its method, with a Bundle whose EXTRA_STREAM is the file
         * URI of the path passed in arg.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider as loaded.
            return true;
        }

        /**
         * The remaining operations are not used by the camera flow and return null or zero.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The application's single SurfingService, shared by the screens and by as().
     */
    private static SurfingService service() {
        return RenmeviaApplication.getInstance().getSurfingService();
    }

    /** Does what another surfer does, with that surfer's token, and comes back to the user of this device. */
    private static void as(String token, Action action) throws Exception {
        // Keeps the device user's token, so the finally can restore it even when the action
        // throws.
        String mine = RenmeviaApplication.getInstance().getUserSession().getAccessToken();
        RenmeviaApplication.getInstance().getUserSession().login(token);
        try {
            action.run(service());
        } finally {
            RenmeviaApplication.getInstance().getUserSession().login(mine);
        }
    }

    /** A surfer's profile, as a tap on an author in a list opens it. */
    private void openProfile(String login) {
        // Starts the profile with just the login extra; the screen loads everything else itself.
        device.start(new Intent(RenmeviaApplication.getInstance(), SurfersProfileActivity.class)
                .putExtra(SurfersProfileActivity.KEY_LOGIN, login));
    }

    /** From the wall: the profile tab, then the edit button of one's own profile. */
    private void openMyProfile() {
        device.start(PreLoginActivity.class);
        device.waitForActivity(NewMainActivity.class);
        device.tap(R.id.profileRadio);
        device.waitForActivity(SurfersProfileActivity.class);
        // The changeRead button reads Ред. only on one's own profile, once it has loaded.
        device.waitFor("my profile", () -> "Ред.".equals(text(R.id.changeRead)));
        device.tap(R.id.changeRead);
        device.waitForActivity(MyProfileActivity.class);
        device.waitForTasks();
    }

    /**
     * The profile's pull-to-refresh list; every tab shows its feed in it.
     */
    private PullToRefresh list() {
        return device.view(R.id.listView);
    }

    /** The titles of the rows of the profile's list. */
    private List<String> rows() {
        // The adapter is a HeaderViewListAdapter, so data rows start after the header count. Each
        // item is a Feed whose site title is taken.
        ListAdapter adapter = list().getAdapter();
        int headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
        List<String> titles = new ArrayList<>();
        for (int i = headers; i < adapter.getCount(); i++) {
            titles.add(((Feed) adapter.getItem(i)).getSite().getTitle());
        }
        return titles;
    }

    /** The preview on screen. */
    private View page() {
        // Each preview page carries its position as its tag, so the current item's view is found
        // by that tag.
        ViewPager pager = device.view(R.id.previewPager);
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    private String preview() {
        // Returns an empty string while the current page's view does not exist yet, so waitFor
        // keeps polling.
        return page() == null ? "" : ((TextView) page().findViewById(R.id.siteTitle)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    /**
     * Downloads the whole body at the URL; used to compare uploaded avatars byte for byte.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A 200 by 160 JPEG filled with one colour. Different colours give different bytes, so the
     * gallery and camera uploads can be told apart.
     */
    private static byte[] jpeg(java.awt.Color color) throws Exception {
        BufferedImage image = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 200, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
