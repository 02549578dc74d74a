package com.obvetro.safebox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app from its launcher in Robolectric, prints what
 * the screen shows and saves a screenshot to target/screens/start.png (drawn for real with
 * -Drobolectric.graphicsMode=NATIVE). The app talks to the backend stand-in (stubs/server.py),
 * started here with its state in target/backend. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (Backend backend = new Backend(new java.io.File("target/backend"))) {
            Host host = Host.launch();
            System.out.println(host.screen());
            System.out.println("screenshot: " + host.shot("start").getAbsolutePath());
        }
    }
}
