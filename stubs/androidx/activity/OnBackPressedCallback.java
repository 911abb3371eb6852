package androidx.activity;

/**
 * Stand-in for AndroidX Activity's OnBackPressedCallback.
 */
public abstract class OnBackPressedCallback {

    /**
     * Fixed at construction in this stub; AndroidX's callback also has setEnabled.
     */
    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
