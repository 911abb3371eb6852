package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX Lifecycle's ProcessLifecycleOwner (lifecycle-process is not served): its
 * observers hear ON_START when the first activity of the app starts, that is when the app comes
 * to the foreground, and ON_STOP when the last one stops. It follows the activities of the
 * application that the process runs (the real one is started by a provider of the library).
 */
public class ProcessLifecycleOwner implements LifecycleOwner {

    private static final ProcessLifecycleOwner instance = new ProcessLifecycleOwner();

    private final List<LifecycleEventObserver> observers = new ArrayList<>();
    private Lifecycle.State state = Lifecycle.State.CREATED;
    private int startedActivities = 0;
    private Application application;

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
            // No catch-up events for a new observer here, unlike AndroidX.
            observers.add(Lifecycling.lifecycleEventObserver(observer));
        }

        // Empty here, so observers are never removed, unlike AndroidX.
        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
        }

        @NonNull
        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }
    };

    public static synchronized LifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (instance.application != application) {
            instance.application = application;
            instance.attach();
        }
        return instance;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private void attach() {
        observers.clear();
        startedActivities = 0;
        state = Lifecycle.State.CREATED;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if (startedActivities++ == 0)
                    dispatch(Lifecycle.Event.ON_START);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // ON_STOP goes out at once here, and ON_CREATE, ON_RESUME and ON_PAUSE never do;
                // AndroidX sends those and delays stop after the last activity stops.
                if (--startedActivities == 0)
                    dispatch(Lifecycle.Event.ON_STOP);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    private void dispatch(Lifecycle.Event event) {
        state = event.getTargetState();
        for (LifecycleEventObserver observer : new ArrayList<>(observers))
            observer.onStateChanged(this, event);
    }
}
