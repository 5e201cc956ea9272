/*
 * Serializable position fix holding latitude, longitude, satellite counts and a timestamp.
 */
package com.evsania.domain;

import java.io.Serializable;
import java.util.Date;

public class Location implements Serializable {
    private final double _lat, _lon;
    private final int _satellitesUsed, _satellitesVisible;
    private final Date _date;

    public Location(double lat, double lon, int satellitesUsed, int satellitesVisible, Date date) {
        _lat = lat;
        _lon = lon;
        _satellitesUsed = satellitesUsed;
        _satellitesVisible = satellitesVisible;
        // Date is mutable, so it is copied here and again in date(), and callers cannot alter the
        // stored time. A null date throws NullPointerException.
        _date = new Date(date.getTime());
    }

    public double lat() {
        return _lat;
    }

    public double lon() {
        return _lon;
    }

    public int satellitesUsed() {
        return _satellitesUsed;
    }

    public int satellitesVisible() {
        return _satellitesVisible;
    }

    public Date date() {
        return new Date(_date.getTime());
    }
}
