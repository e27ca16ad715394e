/*
 * Drives the app's sign-in flows end to end through the device helper inherited from AppTest:
 * password login, e-mail registration and its refusals, Facebook and VK sign-up, the first-start
 * interests screen, push-token registration, logging out and the forced logout on a rejected
 * token. Most tests make a fresh login with newLogin and often register it on the server first.
 * They then start PreLoginActivity and follow whatever screens the app chooses by waiting for the
 * expected activity on top. The private helpers open the login screen, fill forms and feed
 * redirect URLs to the VK screen's WebView client, and session() reads the application's shared
 * UserSession.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ru.renmevia.AppTest;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.UserSession;
import ru.renmevia.model.Category;

/** Issue 4: sign in, register, Facebook, VK, first start, push registration, log out, forced login. */
public class LoginTest extends AppTest {

    @Test
    public void logInWithPasswordOpensTheWall() throws Exception {
        String login = newLogin();
        register(login, "secret1");
        // what RegistrationActivity keeps on the device after a registration
        RenmeviaApplication.getInstance().getSharedPreferences("ru.renmevia.prelogin", Context.MODE_PRIVATE).edit()
                .putString("login", login).putString("pass", "secret1").commit();

        // The login field is filled from those saved preferences, so the test only checks it and
        // taps the button without typing a password.
        openLoginScreen();
        assertEquals(login, text(R.id.login));
        device.tapText("Войти");

        device.waitForActivity(NewMainActivity.class);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void logInWithWrongPasswordShowsTheServersMessage() throws Exception {
        String login = newLogin();
        register(login, "secret1");

        openLoginScreen();
        // The login exists on the server, so the refusal comes from the server's check and not
        // from a form rule.
        logIn(login, "wrong12");

        device.waitForText("Неверный логин или пароль");
        // On a refused password the login screen stays on top and no session is stored.
        assertTrue(device.top() instanceof LoginActivityApp);
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void registerWithEmailOpensFirstStart() throws Exception {
        String login = newLogin();
        // Registration is reached from the pre-login screen through its e-mail option.
        device.start(PreLoginActivity.class);
        device.tapText("Регистрация");
        device.tapText("Через e-mail");

        fillRegistration(login, login + "@mail.example", "secret1");
        device.tap(R.id.registerButton);

        // A successful registration logs the user in and lands on the first-start screen rather
        // than the wall.
        device.waitForActivity(FirstStartActivity.class);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void registrationShowsFormChecksAndServerRefusals() throws Exception {
        String login = newLogin();
        device.start(RegistrationActivity.class);
        device.tapText("Через e-mail");

        // Each call refills the whole form and expects the given message with the form still open.
        // The first two logins fail the character check, the third case has a five-character
        // password, and the last two use a login and an e-mail the server already holds.
        assertRegistrationRefused("ab", login + "@mail.example", "secret1", "Недопустимые символы в логине");
        assertRegistrationRefused("логин", login + "@mail.example", "secret1", "Недопустимые символы в логине");
        assertRegistrationRefused(login, login + "@mail.example", "12345", "Пароль должен быть более 6 символов длинной");
        assertRegistrationRefused("anna", login + "@mail.example", "secret1", "Логин занят");
        assertRegistrationRefused(login, "anna@mail.example", "secret1", "Email занят");
        // None of the refused attempts may leave a session behind.
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void facebookSignUpThenSignInGoesStraightToTheWall() throws Exception {
        openLoginScreen();
        device.tap(R.id.login_facebook);
        // Which screen follows depends on the server's answer: registration for an unknown
        // Facebook account, the wall for one it already knows.
        device.waitFor("the server's answer", () -> !(device.top() instanceof LoginActivityApp));

        // The shared server remembers the stand-in's one Facebook account once a run has registered it.
        if (device.top() instanceof RegistrationActivity) {
            // The registration form arrives filled from the Facebook account: login fb100001 and a
            // matching e-mail.
            assertEquals("fb100001", text(R.id.login));
            assertEquals("fb100001@facebook.example", text(R.id.email));
            device.tap(R.id.registerButton);
            device.waitForActivity(FirstStartActivity.class);
            // Lets the registration's background work finish before the session is cleared.
            device.waitForTasks();

            // Logging out and tapping Facebook again makes the same account sign in, which must
            // now skip registration.
            session().logout();
            openLoginScreen();
            device.tap(R.id.login_facebook);
        }
        // Reached either at once for a known account or after the second tap above.
        device.waitForActivity(NewMainActivity.class);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void vkSignUpThenSignInGoesStraightToTheWall() throws Exception {
        String code = newLogin(); // the stand-in server takes the code as the VK account

        openLoginScreen();
        device.tap(R.id.login_vkontakte);
        // The VK button opens LoginActivity, whose WebView's last loaded URL is read through the
        // Robolectric shadow.
        WebView webView = device.waitForActivity(LoginActivity.class).findViewById(R.id.loginWebView);
        String url = shadowOf(webView).getLastLoadedUrl(); // the sign-in page and its redirect over https only
        // Both parts are required: the authorize endpoint and a redirect_uri whose URL-encoded
        // value begins with https followed by %3A.
        assertTrue(url, url.startsWith("https://oauth.vk.com/authorize?") && url.contains("redirect_uri=https%3A"));
        // Feeds the redirect the VK page would produce, carrying the code, to the WebView client.
        vkRedirect("https://oauth.vk.com/blank.html?code=" + code);
        device.waitForActivity(RegistrationActivity.class);
        // The login arrives prefilled as vk followed by the code, while the e-mail is typed by
        // hand.
        assertEquals("vk" + code, text(R.id.login));
        device.type(R.id.email, code + "@vk.example");
        device.tap(R.id.registerButton);
        device.waitForActivity(FirstStartActivity.class);
        device.waitForTasks();

        // After logging out, the same code must sign the same VK account straight into the wall.
        session().logout();
        openLoginScreen();
        device.tap(R.id.login_vkontakte);
        vkRedirect("https://oauth.vk.com/blank.html?code=" + code);
        device.waitForActivity(NewMainActivity.class);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void vkErrorOrBackReturnsToTheLoginScreen() throws Exception {
        openLoginScreen();
        device.tap(R.id.login_vkontakte);
        // An error redirect must close the VK screen at once. The assertion runs right after
        // vkRedirect settles, with no wait.
        vkRedirect("https://oauth.vk.com/blank.html?error=access_denied");
        assertTrue(device.top() instanceof LoginActivityApp);

        device.tap(R.id.login_vkontakte);
        device.waitForActivity(LoginActivity.class);
        // Pressing back on the VK screen also returns to the login screen without signing in.
        device.back();
        assertTrue(device.top() instanceof LoginActivityApp);
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void firstStartSavesChosenInterestsAndOpensTheWall() throws Exception {
        loggedInUser();
        RenmeviaApplication.getInstance().getSettings().setStarted(true); // as registration leaves it
        // With a session and the started flag set, PreLoginActivity routes to FirstStartActivity.
        device.start(PreLoginActivity.class);
        device.waitForActivity(FirstStartActivity.class);
        // Waits until the category list has loaded.
        device.waitForText("Музыка");

        // Going on with nothing chosen shows a crouton and keeps the screen.
        device.tap(R.id.rightButton);
        device.waitForText("Выберите хотя бы одну категорию");
        // Removes the crouton so it does not cover the category cells that are tapped next.
        Crouton.cancelAllCroutons();

        device.tapText("Юмор");
        device.tapText("Музыка");
        device.tap(R.id.rightButton);

        device.waitForActivity(NewMainActivity.class);
        // The ids are compared in list order, so the saved categories must come back in exactly
        // this order.
        assertEquals(Arrays.asList("95", "92"), ids(RenmeviaApplication.getInstance().getSurfingService().getUserCategories()));
        // A later start goes straight to the wall, so the first-start screen is not shown twice.
        device.start(PreLoginActivity.class);
        assertTrue(device.top() instanceof NewMainActivity);
    }

    @Test
    public void logInRegistersThePushTokenOnTheServer() throws Exception {
        String login = newLogin();
        register(login, "secret1");

        openLoginScreen();
        logIn(login, "secret1");
        device.waitForActivity(NewMainActivity.class);

        // Polls the user.get method through the app's HttpService until push_token begins with
        // gcm-. The token can reach the server after the wall has opened, hence the polling.
        device.waitFor("the push token on the server", () -> new JSONObject(RenmeviaApplication.getInstance()
                .getHttpService().get("https://service.example/oauth/api?method=user.get"))
                .optString("push_token").startsWith("gcm-"));
    }

    @Test
    public void logOutFromSettingsReturnsToPreLogin() throws Exception {
        loggedInUser();
        device.start(PreLoginActivity.class);
        device.waitForActivity(NewMainActivity.class);

        device.tap(R.id.settingsRadio);
        device.waitForActivity(NewSettingsActivity.class);
        device.tap(R.id.settings_button_exit);

        device.waitForActivity(PreLoginActivity.class);
        assertFalse(session().isLoggedIn());
        // Starting PreLoginActivity again keeps it on top, which shows that the session is really
        // gone.
        device.start(PreLoginActivity.class);
        assertTrue(device.top() instanceof PreLoginActivity);
    }

    @Test
    public void wrongTokenLogsOutAndTheLinkOpensAfterLogin() throws Exception {
        String login = newLogin();
        register(login, "secret1");
        // Stores a token the server rejects, in place of the one register produced.
        session().login("expired-token");

        // A view intent for a surf link opens SurfPreviewActivity directly. The rejected token
        // must log the user out and bring up PreLoginActivity.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://renmevia.ru/surf/art1"),
                RenmeviaApplication.getInstance(), SurfPreviewActivity.class));
        device.waitForActivity(PreLoginActivity.class);
        assertFalse(session().isLoggedIn());

        // After logging in, the pending link opens and its content loads.
        device.tapText("Вход");
        logIn(login, "secret1");
        device.waitForActivity(SurfPreviewActivity.class);
        device.waitForText("Внутри неё идут термоядерные реакции.");
    }

    /**
     * Opens the login screen from the pre-login screen's Вход entry and waits until it is on top.
     */
    private void openLoginScreen() {
        device.start(PreLoginActivity.class);
        device.tapText("Вход");
        device.waitForActivity(LoginActivityApp.class);
    }

    /**
     * Types both fields and taps Войти without waiting; each caller waits for the outcome it
     * expects.
     */
    private void logIn(String login, String password) {
        device.type(R.id.login, login);
        device.type(R.id.password, password);
        device.tapText("Войти");
    }

    /**
     * Fills the registration form and also picks the male radio button.
     */
    private void fillRegistration(String login, String email, String password) {
        device.type(R.id.login, login);
        device.type(R.id.email, email);
        device.type(R.id.password, password);
        device.tap(R.id.radio_male);
    }

    /**
     * Submits the form and expects the message while RegistrationActivity stays on top. The
     * crouton is cancelled and the device settled so the next call's waitForText cannot match an
     * old message.
     */
    private void assertRegistrationRefused(String login, String email, String password, String message) {
        fillRegistration(login, email, password);
        device.tap(R.id.registerButton);
        device.waitForText(message);
        assertTrue(device.top() instanceof RegistrationActivity);
        Crouton.cancelAllCroutons();
        device.settle();
    }

    /**
     * Calls the WebView client's onPageStarted with the URL, which is where the screen sees VK's
     * redirect. settle then lets the activity changes it causes run.
     */
    private void vkRedirect(String url) {
        device.waitForActivity(LoginActivity.class);
        WebView webView = device.view(R.id.loginWebView);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        device.settle();
    }

    /**
     * Reads the current text of the TextView with the given id.
     */
    private String text(int id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    /**
     * The application's single UserSession; every session check and logout in this class goes
     * through it.
     */
    private static UserSession session() {
        return RenmeviaApplication.getInstance().getUserSession();
    }

    /**
     * Maps categories to their ids, keeping the list order.
     */
    private static List<String> ids(List<Category> categories) {
        List<String> ids = new ArrayList<>();
        for (Category c : categories) {
            ids.add(c.getId());
        }
        return ids;
    }
}
