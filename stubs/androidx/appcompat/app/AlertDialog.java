package androidx.appcompat.app;

import android.content.Context;

/**
 * Stand-in for AndroidX AppCompat's AlertDialog: its Builder builds the framework AlertDialog.
 */
public class AlertDialog {

    /**
     * Its create() gives the framework AlertDialog here, not AppCompat's own dialog class.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
