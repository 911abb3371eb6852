/*
 * Launches the app under Robolectric and waits until the camera table has at least one row. It
 * then prints each row's text to standard output, one per line. It asserts nothing, so its printed
 * list is its only result.
 */
package com.ixvilin.webcams;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command runs it against a camera API stand-in that it started.
 * It launches the app from its launcher intent, waits for the first page and prints the list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity main = TestSupport.launch().get();
        ViewGroup table = main.findViewById(R.id.camera_table);
        // The table fills from a background request, so the rows are read only after the wait.
        TestSupport.waitUntil(() -> table.getChildCount() > 0);
        for (String row : TestSupport.rows(main))
            System.out.println(row);
    }
}
