package com.bravitec.savetools;

import com.bravitec.savetools.MainPage.MainActivity;
import com.bravitec.savetools.utils.Tools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The README's start command: runs the app's launcher activity on Robolectric, its host here, with
 * the app's server replacement and web pages on this machine, and prints what the screen shows.
 * Lines on standard input act as the user's hand, each followed by what the screen shows then:
 * tap TEXT|ID, link WORDS (a link inside a text), type ID TEXT, clip TEXT (the clipboard), back,
 * away (leave the app and come back), allow (the permissions the app asked for), wait SECONDS. Lines starting with # are skipped.
 */
@RunWith(AppTestRunner.class)
public class Start {
    @Rule
    public final WebPages web = new WebPages();

    /**
     * Runs the run() test under JUnit so Robolectric can host the app from a plain main.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the run ends without a failure, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("-- web pages on this machine: " + web.url("/web/post.html") + ", "
                + web.url("/web/videos.html") + ", " + web.url("/web/empty.html"));
        Host host = new Host();
        host.launch(MainActivity.class);
        // Lets the start-up work settle before the first screen is printed.
        host.settle(1500);
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads commands until standard input ends, then the run finishes.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 2 keeps spaces inside the argument, so "type editV a b" types "a b".
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap":
                    host.tap(arg);
                    break;
                case "link":
                    host.tapLink(arg);
                    break;
                case "type":
                    // An ID with no text types an empty string.
                    String[] field = arg.split("\\s+", 2);
                    host.type(field[0], field.length > 1 ? field[1] : "");
                    break;
                case "clip":
                    Tools.copyStr(arg, host.top());
                    break;
                case "back":
                    host.back();
                    break;
                case "allow":
                    host.allowPermissions();
                    break;
                case "away":
                    host.leaveAndReturn();
                    break;
                case "wait":
                    // Seconds may be fractional: "wait 1.5" settles 1500 ms. A missing or
                    // non-numeric number throws, which ends the run.
                    host.settle((long) (Double.parseDouble(arg) * 1000));
                    break;
                default:
                    System.out.println("unknown command; use tap, link, type, clip, back, away, allow or wait");
                    // An unknown command skips the settle and the screen print.
                    continue;
            }
            // Gives each action 300 ms to take effect before the screen is printed.
            host.settle(300);
            System.out.print(host.screen());
        }
    }
}
