/*
 * Runs MainActivity once under Robolectric with the page shadow, prints the loaded page URL and
 * the page calls made at launch, then replays each line of the file named by the calls property
 * through PageShadow.call and prints the calls each line produced.
 */
package meng52;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric and plays the page's part with the calls file
 * (-Dcalls=FILE, a line "funName json" per call). mvn -q test -Dtest=Start -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log to standard output so app logging shows beside the printed
        // calls.
        ShadowLog.stream = System.out;
        MainActivity activity = PageShadow.launch();
        System.out.println("page: " + shadowOf(PageShadow.web(activity)).getLastLoadedUrl());
        printCalls();
        String calls = System.getProperty("calls");
        if (calls == null) {
            // Without the property only launch is shown.
            return;
        }
        BufferedReader reader = new BufferedReader(new FileReader(calls));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Blank lines are skipped; other lines are trimmed.
            if (line.trim().isEmpty()) {
                continue;
            }
            // Splitting on the first space only keeps a JSON message with spaces whole; a line
            // with just a name sends an empty message.
            String[] call = line.trim().split(" ", 2);
            System.out.println("call: " + line.trim());
            PageShadow.call(activity, call[0], call.length > 1 ? call[1] : "");
            printCalls();
        }
        reader.close();
    }

    private static void printCalls() {
        for (String call : PageShadow.CALLS) {
            System.out.println("fromAndroidCall: " + call);
        }
        // Clearing after printing makes each batch appear once, under the call that caused it.
        PageShadow.CALLS.clear();
    }
}
