/*
 * Holds one camera as a mutable record that several screens fill from different API answers, so at
 * any moment only some groups of fields may be set. There are no accessors or checks. Unset object
 * fields stay null and numbers stay zero, while forecastDays starts as an empty list that callers
 * add to.
 */
package com.ixvilin.webcams;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera: the list fields that MainActivity parses, the stream and control URLs that
 * CameraActivity reads from camera.php, and the place and forecast that WeatherActivity shows.
 */
public class Camera {
    public int id;
    public String name;
    public String lastSnapshot;
    public String thumbnail;
    public int likes;
    public String city;
    public String country;
    public String category;
    /**
     * Starts false on every new instance; nothing here sets or resets it.
     */
    public boolean thumbnailRequested = false;

    /**
     * One URL per stream format. The tests' camera.php answers leave all but one of these null, so
     * readers must expect nulls.
     */
    public String jpegUrl;
    public String mjpegUrl;
    public String mpegUrl;
    public String rtspUrl;
    public String snapshotUrl;
    public boolean liked;
    public double latitude;
    public double longitude;

    /**
     * ptz is a plain flag, and the move and zoom fields below are independent strings, each of
     * which may be null.
     */
    public boolean ptz;
    public String moveHome;
    public String moveStop;
    public String moveLeft;
    public String moveRight;
    public String moveUp;
    public String moveDown;
    public String moveUpLeft;
    public String moveUpRight;
    public String moveDownLeft;
    public String moveDownRight;
    public String zoomIn;
    public String zoomOut;

    /**
     * Twenty-four separate fields, one per hour from 0 to 23, rather than an array, so code that
     * picks an hour must name the field directly.
     */
    public String historyUtc0;
    public String historyUtc1;
    public String historyUtc2;
    public String historyUtc3;
    public String historyUtc4;
    public String historyUtc5;
    public String historyUtc6;
    public String historyUtc7;
    public String historyUtc8;
    public String historyUtc9;
    public String historyUtc10;
    public String historyUtc11;
    public String historyUtc12;
    public String historyUtc13;
    public String historyUtc14;
    public String historyUtc15;
    public String historyUtc16;
    public String historyUtc17;
    public String historyUtc18;
    public String historyUtc19;
    public String historyUtc20;
    public String historyUtc21;
    public String historyUtc22;
    public String historyUtc23;

    public String placeName;
    public String regionName;
    /**
     * Initialised to an empty list, so it is never null unless reassigned, and readers can iterate
     * it without a check.
     */
    public List<DayForecast> forecastDays = new ArrayList<>();
}
