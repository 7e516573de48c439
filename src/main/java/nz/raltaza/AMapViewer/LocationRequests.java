/*
 * Keeps one LocationListener per LocationCallback in a static map, so the same callback can
 * request again or be removed later. Every fix is stored in lastLocation first and then handed to
 * the callback, on the main looper. The interval is read again from preferences on each request,
 * and permission or provider errors are logged instead of thrown.
 */
package nz.raltaza.AMapViewer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * GPS location updates through Android's LocationManager, shared by the map, the recorder and
 * the GPS info screen. Each callback gets its own registration.
 */
public final class LocationRequests {

    /**
     * Called on the main thread, after lastLocation has been set to the same fix.
     */
    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    /** The last fix received (or the provider's last known one before any). */
    static Location lastLocation;
    /** Extras key Android's fused provider puts on its fixes: such a fix is not a GPS fix. */
    static final String extrasKey = "noGPSLocation";
    /** Update interval: the GPS period setting (gps_period_ms). */
    static long intervalMs = 2000;

    /**
     * Keyed by the callback object and guarded by the class lock of the two synchronized methods.
     */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean isGpsEnabled(Context context) {
        LocationManager lm = manager(context);
        // A missing LocationManager counts as GPS off.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Requesting again for the same callback replaces its earlier request. */
    static synchronized void requestUpdates(Context context, final LocationCallback callback) {
        // Read again on every request, with 2000 ms as the fallback passed to parseLongOr.
        intervalMs = MapFileUtils.parseLongOr(MapFileUtils.getPrefs(context).getString("gps_period_ms", "2000"), 2000);
        LocationListener listener = listeners.get(callback);
        // Reusing the stored listener matters: LocationManager replaces an existing request for
        // the same listener instead of adding a second one.
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                    callback.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(callback, listener);
        }
        try {
            LocationManager lm = manager(context);
            // Seeds lastLocation only before any fix has arrived, so a later request never
            // overwrites a newer fix.
            if (lastLocation == null)
                lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A minimum distance of 0 means updates are paced by time alone.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, 0f, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // The listener stays in the map even when the request is refused, so a later
            // removeUpdates still finds it.
            MapFileUtils.logDebug("Location updates refused: " + e);
        }
    }

    static synchronized void removeUpdates(Context context, LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        // An unknown callback is ignored.
        if (listener != null)
            manager(context).removeUpdates(listener);
    }
}
