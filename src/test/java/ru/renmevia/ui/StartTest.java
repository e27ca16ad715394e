/*
 * Checks the entry screen: with no stored login it stays on PreLoginActivity offering login and
 * registration, and after loggedInUser it goes straight on to NewMainActivity.
 */
package ru.renmevia.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.renmevia.AppTest;

public class StartTest extends AppTest {

    @Test
    public void startWithoutTokenShowsLoginAndRegister() {
        device.start(PreLoginActivity.class);
        assertTrue(device.top() instanceof PreLoginActivity);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Вход"));
        assertTrue(screen, screen.contains("Регистрация"));
    }

    @Test
    public void startWithStoredTokenOpensTheWall() throws Exception {
        loggedInUser();
        device.start(PreLoginActivity.class);
        assertTrue(device.top() instanceof NewMainActivity);
    }
}
