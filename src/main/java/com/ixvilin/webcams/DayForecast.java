/*
 * Plain holder for one forecast day. All fields are public and stay null or zero until a caller
 * sets them.
 */
package com.ixvilin.webcams;

/**
 * One day of a camera's weather forecast, as WeatherActivity shows it.
 */
public class DayForecast {
    /** The day, as "yyyy-MM-dd". */
    public String date;
    /** Whole degrees Celsius. */
    public int minTemp;
    public int maxTemp;
    /** km/h. */
    public int windSpeed;
    /** Degrees, the direction the arrow is turned to. */
    public int windDirection;
    /**
     * May be null until set, like the other object field here.
     */
    public String iconUrl;
}
