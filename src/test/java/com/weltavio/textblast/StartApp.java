package com.weltavio.textblast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher would, and prints the texts that its screen
 * shows: mvn -q test -Dtest=StartApp. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        System.out.println(Screen.screen(Screen.launch().get()));
    }
}
