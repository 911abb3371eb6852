package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, on the framework Activity: the support
 * action bar is the framework one, and the back key and onBackPressed() reach the dispatcher's
 * callbacks before the Activity's own back handling.
 */
public class AppCompatActivity extends Activity {

    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(() -> super.onBackPressed());
    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return null;
        if (supportActionBar == null || supportActionBar.frameworkActionBar != actionBar)
            supportActionBar = new ActionBar(actionBar);
        return supportActionBar;
    }

    /**
     * Hands the toolbar straight to the framework setActionBar, where AppCompat wraps it in its
     * own toolbar action bar.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
