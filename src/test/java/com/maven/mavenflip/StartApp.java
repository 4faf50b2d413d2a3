package com.maven.mavenflip;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, as Android does (README: mvn -B test-compile exec:java), with the backend
 * replacement running, and prints the screen it reached. A runner, not a test.
 */
public class StartApp {

    /**
     * Runs Start through JUnitCore so that Robolectric sets up the Android host. The exit code is
     * 0 only when the run passed, so a script can tell.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @BeforeClass
        public static void backend() {
            AppDriver.startBackend();
        }

        @Test
        public void start() throws Exception {
            Activity screen = AppDriver.launch();
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppDriver.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            // Written under target/, next to the build output.
            File png = AppDriver.screenshot(screen, new File("target/start-screen.png"));
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }
}
