/*
 * Starts the app with an empty setting string, then checks that the native launcher's start call
 * carries the app's files folder and the fixed literal arguments, and checks the first entry of
 * lista.
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppCase {

    @Test
    public void theAppStartsAndShowsTheLauncher() throws Exception {
        launch("");
        String start = last("nativeLauncherStart(assets, ");
        assertTrue(start, start.contains(app.getFilesDir().getAbsolutePath()));
        assertTrue(start, start.contains(", \"1.0\", \"robolectric robolectric\", \"en\", "));
        assertEquals("#\t1.0\t1\t-\t0", lista().get(0));
    }
}
