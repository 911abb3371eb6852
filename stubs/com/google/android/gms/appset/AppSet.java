package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Google Play services' AppSet: its client answers an id made once for the app and
 * kept in the app's preferences.
 */
public class AppSet {

    /**
     * Gives a random per-app UUID; Play services shares the app set id across a developer's apps.
     */
    public static AppSetIdClient getClient(Context context) {
        return () -> {
            SharedPreferences prefs = context.getSharedPreferences("app_id", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            return new Task<>(new AppSetIdInfo(id));
        };
    }
}
