package com.google.android.gms.appset;

/**
 * Stand-in for Google Play services' AppSetIdInfo: the app set id.
 */
public class AppSetIdInfo {
    /**
     * Only the id is kept; the real class also has a scope.
     */
    private final String id;

    public AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
