package ru.renmevia;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.renmevia.ui.PreLoginActivity;

/**
 * The start command (README): runs the launcher under Robolectric through the manifest's RenmeviaApplication,
 * prints what the screen shows and then takes a user's actions from standard input, one a line:
 * {@code tap <id or text>}, {@code type <id> <text>}, {@code back}, {@code wait <text>}, {@code later <ms>},
 * {@code redirect <web view id> <url>} (the page in a web view reaches that address: VK's login, a social connect),
 * {@code quit}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.awaitServer();
        Device device = new Device();
        device.start(PreLoginActivity.class);
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // Input ends at end of stream or at a line reading "quit"; surrounding spaces are ignored
        // by trim.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // The limit of 2 keeps spaces inside the argument, so "tap Новая подборка" taps the
            // whole text "Новая подборка".
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "tap":
                        // getIdentifier gives 0 for a name that is no id, so anything else is
                        // tapped as visible text.
                        int id = idOf(arg);
                        if (id != 0) {
                            device.tap(id);
                        } else {
                            device.tapText(arg);
                        }
                        break;
                    case "type":
                        String[] field = arg.split(" ", 2);
                        // "type <id>" with no text types the empty string.
                        device.type(idOf(field[0]), field.length > 1 ? field[1] : "");
                        break;
                    case "back":
                        device.back();
                        break;
                    case "wait":
                        device.waitForText(arg);
                        break;
                    case "redirect":
                        android.webkit.WebView web = device.view(idOf(arg.split(" ")[0]));
                        // A redirect without a URL throws ArrayIndexOutOfBoundsException, which is
                        // reported below like any other failure.
                        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg.split(" ")[1]);
                        break;
                    case "later":
                        device.later(Long.parseLong(arg));
                        break;
                    default:
                        // Unknown words only settle the device, then print the screen.
                        device.settle();
                }
                device.idle(1000);
            } catch (RuntimeException | AssertionError e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.print(device.screen());
        }
    }

    private static int idOf(String name) {
        return RenmeviaApplication.getInstance().getResources().getIdentifier(name, "id", "ru.renmevia");
    }
}
