package ru.renmevia;

import android.os.AsyncTask;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import ru.renmevia.ui.support.Utils;

/** Base of the tests: the real app under Robolectric, talking to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Device device;

    @Before
    public void setUpDevice() throws Exception {
        Device.awaitServer();
        device = new Device();
    }

    private static final AtomicInteger USERS = new AtomicInteger();

    /** A login no other test (or earlier run against the same server) has taken. */
    protected static String newLogin() {
        // Time in base 36 keeps runs apart, and the counter keeps users within a run apart.
        // Example: 12345678 gives "t7clzi", then 1 for the first user. The time part repeats every
        // 100000000 ms, about 28 hours.
        return "t" + Long.toString(System.currentTimeMillis() % 100000000L, 36) + USERS.incrementAndGet();
    }

    /** Registers a user on the server through the app's own registration call; returns the access token. */
    protected static String register(String login, String password) throws Exception {
        // The deprecated Date constructor counts years from 1900 and months from 0.
        return Utils.requestRegisterToken(login + "@mail.example", login, password, true, new Date(90, 0, 15),
                null, null, null, null).getString("access_token");
    }

    /** A new user, logged in on this device as RegistrationActivity leaves it. */
    protected String loggedInUser() throws Exception {
        String login = newLogin();
        RenmeviaApplication.getInstance().getUserSession().login(register(login, "secret1"));
        return login;
    }

    public interface ServiceAction {
        void run(SurfingService service) throws Exception;
    }

    /** What another user does (through the app's service, with that user's token); then this device's user again. */
    protected static void actAs(String token, ServiceAction action) throws Exception {
        UserSession session = RenmeviaApplication.getInstance().getUserSession();
        String own = session.getAccessToken();
        session.login(token);
        try {
            action.run(RenmeviaApplication.getInstance().getSurfingService());
        } finally {
            session.login(own);
        }
    }

    /** Holds the app's background tasks (AsyncTask's serial executor) until the latch is counted down. */
    protected static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    @After
    public void clearMessages() {
        Crouton.cancelAllCroutons();
    }

    /** The app's background work of this test ends here, not in the next test's app. */
    @After
    public void finishBackgroundWork() {
        device.waitForTasks();
    }
}
