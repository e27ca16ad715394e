/*
 * Drives the app's own SurfingService and Utils' token requests directly against the server, with
 * no screen involved, and checks what each call returns or throws. Server errors must arrive as
 * InvalidRequestException carrying the server's description, with the
 * SevereInvalidRequestException subclass used for an unknown token. Each test first sets up a
 * session through AppTest's helpers (loggedInUser, register, newLogin) or the application's
 * UserSession, then calls service(), which fetches the application-wide service on every use
 * rather than holding one.
 */
package ru.renmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ru.renmevia.model.Site;
import ru.renmevia.model.Social;
import ru.renmevia.transport.InvalidRequestException;
import ru.renmevia.transport.SevereInvalidRequestException;
import ru.renmevia.ui.support.Utils;

/** The app's own transport (SurfingServiceImpl, UrlConnectionHttpService, Utils' logins) against the server. */
public class TransportTest extends AppTest {

    private SurfingService service() {
        return RenmeviaApplication.getInstance().getSurfingService();
    }

    /**
     * Runs the call and returns the InvalidRequestException it throws. If the call completes
     * normally the test fails with an AssertionError, and any other exception passes through to
     * the test unchanged.
     */
    private static InvalidRequestException invalidRequest(Call call) throws Exception {
        try {
            call.run();
        } catch (InvalidRequestException e) {
            return e;
        }
        throw new AssertionError("no InvalidRequestException");
    }

    /**
     * Runnable.run declares no checked exceptions, so this interface lets lambdas that call
     * service methods throwing Exception be passed to invalidRequest.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void serverErrorsReachTheAppWithTheirDescription() throws Exception {
        String login = loggedInUser();
        // an answer read through HttpsURLConnection
        assertEquals(login, service().getUser(null).getShortUser().getLogin());
        // an error: HttpsURLConnection gives up on the 404, the Apache client reads its body
        InvalidRequestException notFound = invalidRequest(() -> service().getSiteByShortUrl("nosuchsite"));
        // A missing page must come out as the plain exception; only the unknown-token case below
        // expects the severe subclass.
        assertFalse(notFound instanceof SevereInvalidRequestException);
        assertEquals("Страница не найдена", notFound.getMessage());
        // the upload goes through the Apache client alone
        assertEquals("Файл не получен",
                invalidRequest(() -> service().uploadPhoto(new ByteArrayInputStream(new byte[0]))).getMessage());
    }

    @Test
    public void unknownTokenIsASevereError() throws Exception {
        // Swaps in a token the server does not know, so the very next request is rejected.
        RenmeviaApplication.getInstance().getUserSession().login("nosuchtoken");
        InvalidRequestException e = invalidRequest(() -> service().getUser(null));
        assertTrue(e instanceof SevereInvalidRequestException);
        assertEquals("token is wrong", e.getMessage());
    }

    @Test
    public void loginCallsReadTheAnswerWhateverItsStatus() throws Exception {
        String login = newLogin();
        register(login, "secret1");
        // Both calls return the parsed JSON answer, whether the password is right or wrong, so the
        // failure is read from error_description rather than caught as an exception.
        assertTrue(Utils.requestAccessToken("secret1", login).has("access_token"));
        assertEquals("Неверный логин или пароль",
                Utils.requestAccessToken("wrong1", login).getString("error_description"));
        // Date(90, 0, 15) counts years from 1900 and months from 0, giving 15 January 1990. The
        // e-mail differs from the login by a leading "x", so only the login collides with the
        // account registered above.
        JSONObject taken = Utils.requestRegisterToken("x" + login + "@mail.example", login, "secret1", true,
                new Date(90, 0, 15), null, null, null, null);
        assertEquals("login taken", taken.getString("error_description"));
    }

    @Test
    public void seenSiteIsSentOnceAndNotSurfedAgain() throws Exception {
        loggedInUser();
        SeenSitesManager seen = RenmeviaApplication.getInstance().getSeenSitesManager();
        // yoga1 is marked seen before surfing. After doSurf the manager holds no seen sites, and
        // yoga1 is missing from the surfed list.
        seen.addSeenSite(service().getSiteByShortUrl("yoga1"));
        List<String> surfed = new ArrayList<String>();
        for (Site site : service().doSurf("100", true)) {
            surfed.add(site.getShortUrl());
        }
        assertEquals(0, seen.getSeenSitesCount());
        assertEquals(List.of("yoga2"), surfed);
    }

    @Test
    public void socialConnectionDataIsSavedWhole() throws Exception {
        loggedInUser();
        Social vk = new Social();
        // Quotes and an ampersand check that the names survive the round trip to the server
        // unchanged.
        vk.setFirst_name("Анна \"Аня\"");
        vk.setLast_name("Иванова & Ко");
        vk.setPost_feed(7);
        service().editSocialConnections("vk", false, vk, false);
        Social saved = service().getSocialConnections().getVk();
        assertEquals("Анна \"Аня\"", saved.getFirst_name());
        assertEquals("Иванова & Ко", saved.getLast_name());
    }
}
