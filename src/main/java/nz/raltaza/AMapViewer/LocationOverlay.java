/*
 * Draws the device position as two concentric circles and, when the device lies roughly flat, an
 * arrow along the compass heading corrected by magnetic declination. As a sensor listener it keeps
 * low-pass-filtered accelerometer values and the latest magnetometer values. From these it derives
 * a smoothed heading at most every 100 ms, and asks for a redraw when the heading moves more than
 * 5 degrees or the flat state changes. draw records whether the indicator is offscreen, and the
 * sensor path and redrawIfNeeded use that to skip needless redraws. start must be called to
 * register the sensors, and stop releases them.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;

import org.mapsforge.core.util.MercatorProjection;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import org.mapsforge.map.layer.Layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.Surface;

public class LocationOverlay extends Layer implements SensorEventListener {
    Paint dotPaint;
    Paint directionPaint;
    SensorManager sensorManager;
    boolean flat;
    /**
     * Filtered accelerometer vector; each event keeps 80% of the old value.
     */
    private final float[] accelValues = new float[3];
    private final float[] magValues = new float[3];
    /**
     * Elapsed-realtime time of the last heading computation, used to limit that computation to one
     * per 100 ms.
     */
    long lastSensorTime;
    private final float[] rotationMatrix = new float[9];
    AMap mapActivity;
    float strokeWidth;
    int radius;
    /**
     * Smoothed heading in degrees. Unwrapping can carry it slightly past ±180.
     */
    double bearing;
    double arrowLength;
    double tipRadius;
    Path arrowPath;
    boolean hidden;
    boolean offscreen;
    /**
     * Heading at the last redraw, used for the 5 degree change test.
     */
    double lastDrawnBearing;
    Location location;
    boolean hasAccelerometer;
    boolean hasMagnetometer;

    public LocationOverlay(AMap mapActivity, SensorManager sensorManager, SensorEventListener sensorListener) {
        this.mapActivity = mapActivity;
        this.sensorManager = sensorManager;

        strokeWidth = MapFileUtils.dpToPx(mapActivity, 5.0);

        dotPaint = new Paint();
        dotPaint.setColor(0x600000FF);
        dotPaint.setStrokeWidth(strokeWidth);
        dotPaint.setStyle(Paint.Style.STROKE);

        directionPaint = new Paint();
        directionPaint.setColor(0x60FF0000);
        directionPaint.setStrokeWidth(strokeWidth);
        directionPaint.setStyle(Paint.Style.STROKE);

        // Outer circle radius in pixels. The arrow length and the distance of the arrow's base
        // points are multiples of it: radius 40 gives a 100 px arrow with base points 44 px out.
        radius = MapFileUtils.dpToPixels(mapActivity, 15.0);
        arrowLength = radius * 2.5;
        tipRadius = radius * 1.1;
        arrowPath = new Path();
    }

    /**
     * Starts far outside any real latitude, so the first call always computes a field.
     */
    static double cachedLatitude = 1000;
    static double cachedLongitude;
    static float cachedDeclination;

    // cached until the position moves by a degree or more
    static float declination(double lat, double lon) {
        // Example: with a cached value for lat -41.2, lon 174.8, a call at -41.9, 175.5 returns
        // the cache, while one at -42.3 recomputes.
        if ((Math.abs(lat - cachedLatitude) < 1) && (Math.abs(lon - cachedLongitude) < 1)) return cachedDeclination;
        // The geomagnetic model is evaluated at altitude 0 and the current time.
        GeomagneticField field = new GeomagneticField(
                (float) lat,
                (float) lon,
                0f,
                System.currentTimeMillis()
        );
        cachedDeclination = field.getDeclination();
        cachedLatitude = lat;
        cachedLongitude = lon;
        MapFileUtils.logDebug("Magnetic declination " + cachedDeclination + " for lat " + lat + " , lon " + lon);
        return cachedDeclination;
    }

    private double normalize180(double deg) {
        // value in range -180 to 180
        while (deg > 180) deg -= 360d;
        while (deg < -180) deg += 360d;
        return deg;

    }

    private double toNormalizedDegrees(double rad) {
        double deg = Math.toDegrees(rad);
        return normalize180(deg);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas surface,
                                  Point topLeftPoint) {
        if (mapActivity == null) return;
        // The indicator is drawn only while mapActivity.isBusy() returns true.
        if (!mapActivity.isBusy()) return;
        Paint circlePaint;
        location = mapActivity.getLastLocation();
        if (location == null) return;
        if (MapFileUtils.debuggable) MapFileUtils.logDebug("Redrawing position indicator");
        // greenTint selects dotPaint; otherwise directionPaint is used.
        if (mapActivity.greenTint) {
            circlePaint = dotPaint;
        } else {
            circlePaint = directionPaint;
        }
        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
        double x = MercatorProjection.longitudeToPixelX(location.getLongitude(), mapSize);
        double y = MercatorProjection.latitudeToPixelY(location.getLatitude(), mapSize);
        int originX = (int) (x - topLeftPoint.x);
        int originY = (int) (y - topLeftPoint.y);
        // The indicator counts as offscreen only when the whole arrow reach around the position
        // lies outside the surface, so a partly visible indicator is still drawn.
        offscreen = originX - arrowLength > surface.getWidth()
                || originX + arrowLength < 0
                || originY - arrowLength > surface.getHeight()
                || originY + arrowLength < 0;

        hidden = offscreen;
        if (hidden) return;
        // Subtracting 90 turns a heading measured from north into a canvas angle measured from the
        // +x axis. Because canvas y grows downward, heading 0 then points up the screen.
        double locationBearing = bearing +
                declination(location.getLatitude(), location.getLongitude()) - 90;

        Canvas canvas = AndroidGraphicFactory.getCanvas(surface);

        // Shrinking the radius by half the stroke width keeps the stroke's outer edge on radius.
        canvas.drawCircle(originX, originY, radius - strokeWidth / 2,
                circlePaint);
        final int CENTER_RADIUS = radius / 2;
        canvas.drawCircle(originX, originY, CENTER_RADIUS - strokeWidth / 2,
                circlePaint);
        // When the device is not flat, only the circles are shown.
        if (!flat) return;
        arrowPath.rewind();
        // The path has three points: a base point 45 degrees to one side at tipRadius, the tip at
        // arrowLength along the heading, and a base point 45 degrees to the other side. It is
        // stroked as an open chevron.
        double rad = Math.toRadians(locationBearing + 45);
        arrowPath.moveTo((float) (originX + Math.cos(rad) * tipRadius),
                (float) (originY + Math.sin(rad) * tipRadius));
        rad = Math.toRadians(locationBearing);
        arrowPath.lineTo((float) (originX + Math.cos(rad) * arrowLength),
                (float) (originY + Math.sin(rad) * arrowLength));
        rad = Math.toRadians(locationBearing - 45);
        arrowPath.lineTo((float) (originX + Math.cos(rad) * tipRadius),
                (float) (originY + Math.sin(rad) * tipRadius));
        canvas.drawPath(arrowPath, circlePaint);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        // Gravity events are treated the same as accelerometer events.
        if (type == Sensor.TYPE_ACCELEROMETER || type == Sensor.TYPE_GRAVITY) {
            final float alpha = 0.8f;

            for (int i = 0; i < 3; i++) {
                // Low-pass filter example: an old value of 0 and a reading of 10 give 2.
                accelValues[i] = alpha * accelValues[i] + (1 - alpha) * event.values[i];
            }
            hasAccelerometer = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            for (int i = 0; i < 3; i++) {
                // Magnetometer readings are used unfiltered.
                magValues[i] = event.values[i];
            }
            hasMagnetometer = true;
        }
        final long now = SystemClock.elapsedRealtime();
        // Sensor arrays update on every event, but the heading is recomputed at most every 100 ms.
        if (now - lastSensorTime < 100) return;
        lastSensorTime = now;

        // Until both sensors have reported, one array stays at zeros. nextFlat stays false in that
        // case, so no arrow is drawn.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
        // Remapping the matrix to the current display rotation keeps the heading relative to the
        // top of the screen.
        int rotation = mapActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                        rotationMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                        rotationMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                        rotationMatrix);
                break;
        }

        double change;
        // The angle comes from matrix elements 3 and 0, is converted to degrees in -180..180, and
        // is then negated.
        double newBearing = toNormalizedDegrees(Math.atan2(rotationMatrix[3], rotationMatrix[0]));
        newBearing = -newBearing;
        // The old heading is unwrapped toward the new one so smoothing goes the short way round.
        // Old 170 and new -175 differ by 345, so old becomes -190 and the blend is 0.8 × -190 +
        // 0.2 × -175 = -187.
        if (Math.abs(bearing - newBearing) > 180) {
            if (bearing < 0) {
                bearing += 360;
            } else {
                bearing -= 360;
            }
        }
        double alpha = 0.8d;
        bearing = alpha * bearing + (1 - alpha) * newBearing;

        // Wrapped difference: a raw difference of 350 becomes 10.
        change = Math.abs(bearing - lastDrawnBearing);
        if (change > 180) change = 360 - change;

        // Flat requires both sensor types to have reported, matrix element 6 strictly between -0.5
        // and 0.5, and elements 7 and 8 above -0.5.
        boolean nextFlat = hasAccelerometer && hasMagnetometer && rotationMatrix[6] > -0.5 && rotationMatrix[6] < 0.5 && rotationMatrix[7] > -0.5 && rotationMatrix[8] > -0.5;

        if (change > 5 || nextFlat != flat) {
            flat = nextFlat;
            lastDrawnBearing = bearing;
            // While hidden, the new heading is recorded but no redraw is requested, and the code
            // falls through to the guide panel update below.
            if (!hidden) {
                if (MapFileUtils.debuggable) MapFileUtils.logDebug("Redraw due to direction");
                mapActivity.guidePanel.updateDisplay(bearing);
                requestRedraw();
                return;
            }
        }
        // Smaller changes update only the guide panel, without redrawing the layer.
        if (flat && location != null) {
            mapActivity.guidePanel.updateDisplay(bearing);
        }
    }

    void redrawIfNeeded() {
        // The redraw is skipped only while hidden and offscreen with the guide panel inactive.
        if (hidden && offscreen && !mapActivity.guidePanel.isActive()) return;
        requestRedraw();
    }

    /**
     * Only sensors the device has are registered, at the UI delivery rate.
     */
    public void start() {
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel != null) {
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
        }
        Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (mag != null) {
            sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
        }
        // These flags are reset so no arrow is drawn until both sensors report again. The filtered
        // values themselves are kept.
        flat = false;
        hasAccelerometer = false;
        hasMagnetometer = false;
    }

    public void stop() {
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }
}
