package com.norvabex.android.iuflow.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * STAND-IN for the Android device that runs the app (the host's part, not app code): starts the app
 * under Robolectric, then plays the lines read from standard input and prints what the app shows.
 */
public class ConsoleHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host: stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PageRecorder.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Host host = new Host(System.out::println);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    host.run(line);
                }
            }
        }
    }
}
