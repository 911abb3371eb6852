package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for AndroidX AppCompat's Toolbar: the framework Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {
    /**
     * Only the inflation constructor here; AndroidX also has Toolbar(Context).
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
