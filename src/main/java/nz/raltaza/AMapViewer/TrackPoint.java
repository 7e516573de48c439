/*
 * Extends a mapsforge LatLong with recording time, altitude, accuracy, a segment-start flag, a
 * hidden flag and an optional name and description, built from coordinates, a LatLong, an Android
 * Location or another TrackPoint.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.model.LatLong;

import android.location.Location;

// subclass to add time at a particular position and altitude
class TrackPoint extends LatLong {
    long time;
    double altitude;
    double accuracy;
    boolean newSegment;
    boolean hidden;
    String name, description;
    TrackPoint(LatLong p) {
        super(p.getLatitude(), p.getLongitude());
        altitude = 0;
        time = 0;
        accuracy = 0;
        newSegment = false;
    }
    TrackPoint(double latitudeN, double longitudeN) {
        super(latitudeN, longitudeN);
        altitude = 0;
        time = 0;
        accuracy = 0;
        newSegment = false;
    }
    TrackPoint(Location loc) {
        super(loc.getLatitude(), loc.getLongitude());
        // Location time is kept as given, in milliseconds; altitude stays 0 when the fix has none.
        time = loc.getTime();
        if (loc.hasAltitude()) {
            altitude = loc.getAltitude();
        }
        accuracy = loc.getAccuracy();
        newSegment = false;
    }
    /**
     * The last argument marks the point as the start of a segment.
     */
    TrackPoint(double latitudeN, double longitudeN, double alt, double acc, long when, boolean newSegment) {
        super(latitudeN, longitudeN);
        altitude = alt;
        time = when;
        this.newSegment = newSegment;
        accuracy = acc;
    }
    /**
     * Copies every field, including name, description and the hidden flag, which the other
     * constructors leave unset.
     */
    TrackPoint(TrackPoint replace) {
        super(replace.getLatitude(), replace.getLongitude());
        time = replace.time;
        altitude = replace.altitude;
        accuracy = replace.accuracy;
        newSegment = replace.newSegment;
        name = replace.name;
        description = replace.description;
        hidden = replace.hidden;
    }
    /**
     * Equality is identity: two points with the same coordinates and time still differ, so list
     * lookups by equals find only the same instance.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
