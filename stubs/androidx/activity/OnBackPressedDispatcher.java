package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX Activity's OnBackPressedDispatcher: the newest enabled callback handles
 * a back press; with none, the fallback (the Activity's own back handling) runs.
 */
public class OnBackPressedDispatcher {

    private final Runnable fallbackOnBackPressed;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    /**
     * The owner is ignored here, unlike AndroidX, which ties the callback to the owner's lifecycle
     * and drops it when the owner is destroyed.
     */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallbackOnBackPressed.run();
    }
}
