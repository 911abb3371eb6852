package app.parcel;

/**
 * Stand-in for the app-scoped id of Google Play services' app set id.
 */
public class AppIdInfo {
    private final String id;

    public AppIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
