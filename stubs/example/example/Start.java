// The start: MainActivity under Robolectric (the Android here) with the stand-in Flutter engine;
// each line of standard input is a call from the Dart side or the device's part (see Device and
// the README), and what the device shows for it is printed.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceSoundPool.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        System.out.println("started: " + device.messenger.handlers.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                device.line(line).forEach(shown -> System.out.println("  " + shown));
            }
        }
    }
}
