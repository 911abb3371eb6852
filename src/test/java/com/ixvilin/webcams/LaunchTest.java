/*
 * Checks the app's launch path under Robolectric. The package's launcher intent must resolve to
 * SplashActivity. The splash must run fullscreen with no visible action bar, start MainActivity
 * and finish itself.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenMainActivity() throws Exception {
        // The test camera API is started first, as in the other test classes, before any activity
        // is built.
        TestSupport.startApi();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixvilin.webcams");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        // FLAG_FULLSCREEN is one bit of the window flags, so the masked value is nonzero only when
        // that bit is set.
        assertNotEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A missing action bar and one that is present but hidden both pass.
        assertFalse(splash.getActionBar() != null && splash.getActionBar().isShowing());
        // Robolectric records started activities instead of running them, so the next recorded
        // intent shows which activity the splash handed off to.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
