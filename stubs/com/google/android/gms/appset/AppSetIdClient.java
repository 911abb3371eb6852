package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' AppSetIdClient.
 */
public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
