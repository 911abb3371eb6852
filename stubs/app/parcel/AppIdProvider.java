package app.parcel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Google Play services' app set id client: an id made once for the app and kept in
 * its preferences, handed to the success listener on the main looper.
 */
public class AppIdProvider {

    public interface OnSuccessListener {
        void onSuccess(Object result);
    }

    public static class IdTask {
        private final AppIdInfo info;

        IdTask(AppIdInfo info) {
            this.info = info;
        }

        public IdTask addOnSuccessListener(OnSuccessListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(info));
            return this;
        }
    }

    private final Context context;

    private AppIdProvider(Context context) {
        this.context = context;
    }

    public static AppIdProvider getClient(Context context) {
        return new AppIdProvider(context);
    }

    public IdTask getIdInfo() {
        SharedPreferences prefs = context.getSharedPreferences("app_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new IdTask(new AppIdInfo(id));
    }
}
