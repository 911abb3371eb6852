package androidx.appcompat.app;

/**
 * Stand-in for AndroidX AppCompat's ActionBar: the members the app calls, over the framework
 * action bar.
 */
public class ActionBar {

    final android.app.ActionBar frameworkActionBar;

    ActionBar(android.app.ActionBar frameworkActionBar) {
        this.frameworkActionBar = frameworkActionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        frameworkActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public boolean isShowing() {
        return frameworkActionBar.isShowing();
    }

    public void hide() {
        frameworkActionBar.hide();
    }

    public void show() {
        frameworkActionBar.show();
    }
}
