/*
 * Drives the app's GPS features end to end under Robolectric. Locations enter through the shadow
 * LocationManager and compass readings through the shadow SensorManager. Results are read from
 * AMap fields, the drawn screen, dialogs, started services and written files. Each test first
 * calls prepareHost, which GpsRulesTest also uses, to reset the GPSRecorder and LocationRequests
 * statics and enable the GPS provider. Permission prompts go through answer(), which grants in the
 * shadow application and then calls the activity's result method, so both views agree. Locations
 * come from fix(), feed() walks a straight line of them, and pixel() redraws the window until a
 * colour test passes, since the expected colour may need several frames to appear.
 */
package nz.raltaza.AMapViewer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The GPS jobs as a user reaches them, on locations fed through the Android location host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsJobsTest {
    /**
     * Every location in these tests is built from this point by adding degrees. For example, +0.01
     * latitude is about 0.01 × 111.32 km = 1.113 km north, the distance the GPS info screen shows.
     */
    static final double LAT = -41.29, LON = 174.78;
    Application app;
    /**
     * Shadow of the app's LocationManager; simulateLocation on it delivers a location to the
     * listeners the app registered, as the device would.
     */
    ShadowLocationManager gps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        gps = prepareHost();
    }

    /** Clears what earlier tests left in static fields; returns the GPS host, its provider on. */
    static ShadowLocationManager prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Each static is set back to what a fresh process would hold, so no test depends on which
        // test ran before it.
        LocationRequests.lastLocation = null;
        GPSRecorder.recording = false;
        GPSRecorder.outputWriter = null;
        GPSRecorder.trackPoints = null;
        GPSRecorder.recorderRef = null;
        // as on a device, the app's external folder lies within the external storage
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        // The GPS provider always starts enabled; a test that wants it off must turn it off after
        // this call.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    @After
    public void close() throws Exception {
        endScreens();
    }

    @Test
    public void followsGpsWithCompassMarkerTillTimeoutAndScroll() {
        // Both sensors are added before the screen starts, so they are present whenever the app
        // asks SensorManager for them.
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        ActivityController<AMap> screen = startThroughLanding(launcher());
        AMap amap = screen.get();
        // The GPS button asks for fine and coarse location; answer() allows both and returns the
        // request's code, which is 123 for this button.
        amap.findViewById(R.id.gps_button).performClick();
        assertEquals(123, answer(amap, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
        // following survives the screen going away and back, and always-on GPS turned on and off
        screen.pause().stop().start().resume();
        amap.findViewById(R.id.gps_status).performClick();
        amap.findViewById(R.id.gps_status).performClick();
        // gpsActive must still be true after the pause and resume and the two clicks on the status
        // icon.
        assertTrue(amap.gpsActive);
        // Stamped with the current time, so the location is fresh: the map must centre on it and
        // the icon tint must turn green.
        gps.simulateLocation(fix(LAT, LON, System.currentTimeMillis()));
        idle(100);
        assertEquals(new LatLong(LAT, LON), amap.mapView.getModel().mapViewPosition.getCenter());
        assertTrue(amap.greenTint);
        // the device lies flat with its top to the west: the arrow points west of magnetic north
        for (int i = 0; i < 25; i++) {
            // Gravity lies straight along z, so the device is flat. The horizontal field along +x
            // puts magnetic north off the device's right edge, so its top faces west.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.8f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {30, 0, -40}).build());
            // 25 rounds of 150 ms give 3.75 s of identical readings before the bearing is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        // A bearing of -90 is west, checked to within 1 degree.
        assertEquals(-90, amap.locationOverlay.bearing, 1);
        // Screen angle of the arrow tip. The magnetic bearing plus the local declination gives the
        // bearing from true north. Subtracting 90 turns it into a screen angle, where 0 points
        // right and y grows downward. With no declination it is -180°, straight left.
        double arrow = Math.toRadians(-90 + LocationOverlay.declination(LAT, LON) - 90);
        // The probe sits 35 px from the position along the arrow; at -180° that is (-35, 0).
        double dx = 35 * Math.cos(arrow), dy = 35 * Math.sin(arrow);
        Point here = amap.mapView.getMapViewProjection().toPixels(new LatLong(LAT, LON));
        // Blue means the low (blue) byte exceeds the red byte by more than 80.
        IntPredicate blue = c -> (c & 0xff) - (c >> 16 & 0xff) > 80;
        assertTrue(blue.test(pixel(amap, here.offset(dx, dy), blue)));
        // The mirror point must not be blue, which shows the marker points one way only. The c ->
        // true test reads the first frame drawn.
        assertFalse(blue.test(pixel(amap, here.offset(-dx, -dy), c -> true)));
        // no fix within the timeout: the icon and marker turn red
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(amap.greenTint);
        // Red means the red byte exceeds the blue byte by more than 40; the marker is probed at
        // the same arrow point as before.
        IntPredicate red = c -> (c >> 16 & 0xff) - (c & 0xff) > 40;
        assertTrue(red.test(pixel(amap, here.offset(dx, dy), red)));
        // scrolling ends following: a later fix leaves the map where the user put it
        amap.mapView.getModel().mapViewPosition.moveCenter(40, 0);
        LatLong scrolled = amap.mapView.getModel().mapViewPosition.getCenter();
        // Stamped 9 s later and 0.01° north, so this location would move the centre if following
        // were still on.
        gps.simulateLocation(fix(LAT + 0.01, LON, System.currentTimeMillis() + 9000));
        idle(100);
        assertFalse(amap.gpsActive);
        assertEquals(scrolled, amap.mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void recordsThroughRestartAndSavesGpx() throws Exception {
        // Created here inside the tracks folder; at the end the test expects a .full.gpx file in
        // it holding every location fed.
        File hd = new File(MapFileUtils.getTracksFolderPath(), "HiDef165");
        hd.mkdirs();
        ActivityController<AMap> first = startThroughLanding(launcher());
        AMap amap = first.get();
        amap.findViewById(R.id.record_button).performClick();
        // The record button's permission request carries code 124; once it is answered, the
        // battery optimisation alert appears.
        assertEquals(124, answer(amap, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("Battery Optimisation"));
        // Robolectric only records startService, so the test builds the service from that intent
        // and runs create and startCommand itself. It later calls destroy, so each lifecycle step
        // happens exactly where the test puts it.
        ServiceController<GPSRecorder> service = Robolectric.buildService(GPSRecorder.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("NOTIF_CHANNEL_RECORD", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        amap.mapView.setZoomLevel((byte) 10);
        // t0 lies 100 s back: 20 locations 5 s apart end at t0 + 95 s, still 5 s before now.
        long t0 = System.currentTimeMillis() - 100000;
        // Locations 0 to 11 are fed before the restart.
        feed(0, 12, t0);
        // The map holds the service's own list object, not a copy, so points the service adds
        // appear on the map without being handed over.
        assertSame(GPSRecorder.trackPoints, amap.recordingTrack.points);
        assertTrue(amap.recordingTrack.points.size() > 5);
        addWaypoint(amap, "Waypoint at cursor", "Ford");
        String raw = GPSRecorder.rawFileName;
        // The expected first trkpt lies 0.00025° north and east of LAT, LON, halfway between the
        // first two fed locations, written with six decimals.
        assertTrue(new String(Files.readAllBytes(new File(raw).toPath())).contains("<trkpt lat=\"-41.289750\" lon=\"174.780250\">"));
        // the track shows live on the map
        IntPredicate red = c -> (c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 80;
        // The third track point is turned into view pixels so the red track can be probed there.
        Point second = amap.mapView.getMapViewProjection().toPixels((LatLong) amap.recordingTrack.points.get(2));
        assertTrue(red.test(pixel(amap, second, red)));
        // the activity goes and comes back; the service records on and the map resumes
        end(first);
        // A new AMap instance must find the running recording and take up the same
        // GPSRecorder.trackPoints list.
        amap = startThroughLanding(launcher()).get();
        assertSame(GPSRecorder.trackPoints, amap.recordingTrack.points);
        // Locations 12 to 19 go on from where the first batch ended, on the same t0 clock.
        feed(12, 20, t0);
        recordingMenu(amap, "Centre on last point");
        TrackPoint last = (TrackPoint) amap.recordingTrack.points.get(amap.recordingTrack.points.size() - 1);
        assertEquals(new LatLong(last.latitude, last.longitude), amap.mapView.getModel().mapViewPosition.getCenter());
        addWaypoint(amap, "Waypoint at cursor", "Cairn");
        addWaypoint(amap, "Waypoint at GPS position", "Hut");
        assertEquals(last.latitude, ((TrackPoint) amap.recordingTrack.waypoints.get(1)).latitude, 1e-9);
        recordingMenu(amap, "Recording statistics");
        // The statistics item starts TrackStatsActivity for a result.
        assertEquals(TrackStatsActivity.class.getName(),
            shadowOf(amap).getNextStartedActivityForResult().intent.getComponent().getClassName());
        recordingMenu(amap, "Stop recording");
        // Confirms the stop dialog; the stop request must then be recorded against the service.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Every file check below comes after the service is destroyed. The raw file must be gone,
        // and the finished .gpx, named by dropping .raw from the raw name, must hold the
        // waypoints.
        service.destroy();
        assertFalse(new File(raw).exists());
        String gpx = new String(Files.readAllBytes(new File(raw.replace(".raw.gpx", ".gpx")).toPath()));
        assertTrue(gpx.contains("<name>Ford</name>"));
        assertTrue(gpx.contains("<name>Cairn</name>"));
        // Hut was placed at the GPS position after location 19, so its coordinates are LAT and LON
        // plus 0.0095. Printed to five decimals, these are -41.28050 and 174.78950.
        assertTrue(Pattern.compile(String.format(Locale.ENGLISH, "<wpt lat=\"%.5f\" lon=\"%.5f\">.*<name>Hut</name>",
            LAT + 19 * 0.0005, LON + 19 * 0.0005)).matcher(gpx).find());
        // Each match is one trkpt latitude. The loop checks the first against LAT and keeps the
        // last for the check after the loop.
        Matcher lat = Pattern.compile("<trkpt lat=\"([-.0-9]+)\"").matcher(gpx);
        double end = 0;
        for (int n = 0; lat.find(); n++) {
            end = Double.parseDouble(lat.group(1));
            if (n == 0) assertEquals(LAT, end, 0.0005);
        }
        // The last track point lies within one step of location 19's latitude, -41.2805.
        assertEquals(LAT + 19 * 0.0005, end, 0.0005);
        // every fed fix stands in the full-rate file of the HiDef165 folder
        String full = new String(Files.readAllBytes(new File(hd, new File(raw).getName().replace(".raw.gpx", ".full.gpx")).toPath()));
        // Splitting on the tag gives one piece more than there are tags, so 21 pieces mean 20
        // trkpts, one for each of locations 0 to 19.
        assertEquals(20, full.split("<trkpt").length - 1);
    }

    @Test
    public void recordingWithoutTracksFolderDoesNotStart() {
        AMap amap = startThroughLanding(launcher()).get();
        // Points the tracks folder at a cache subfolder that is never created.
        MapFileUtils.getPrefs(app).edit().putString("PREFS_TRACKS_FOLDER", new File(app.getCacheDir(), "gone").getPath()).commit();
        amap.findViewById(R.id.record_button).performClick();
        // Both permissions are allowed, so the refusal that follows comes from the missing folder,
        // not from permissions.
        answer(amap, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertFalse(amap.recording);
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot record"));
    }

    @Test
    public void gpsInfoShowsFixAgainstMapCentreAndCentresMap() {
        AMap amap = startThroughLanding(launcher()).get();
        // The map centre sits 0.01° north of where the location will be: 0.01 × 111.32 km gives
        // the 1.113km checked below.
        amap.mapView.setCenter(new LatLong(LAT + 0.01, LON));
        amap.findViewById(R.id.on_screen_position).performClick();
        // The on-screen position control opens a menu; the view whose text reads GPS info is found
        // and clicked.
        find(amap.getWindow().getDecorView(), v -> v instanceof TextView && "GPS info".equals(((TextView) v).getText().toString())).performClick();
        ShadowActivity.IntentForResult toInfo = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(532, toInfo.requestCode);
        // The intent AMap started is turned into a running GpsInfoActivity through open().
        GpsInfoActivity info = open(GpsInfoActivity.class, toInfo.intent).get();
        // Android 12+: the user allows approximate location only
        assertEquals(42, answer(info, ACCESS_COARSE_LOCATION));
        // Only coarse is granted, so fine location is answered as denied, yet the screen must
        // still show locations.
        long now = System.currentTimeMillis();
        // An older location, 5 s earlier and 0.001° south, arrives first; every value checked
        // below comes from the newer one.
        gps.simulateLocation(fix(LAT - 0.001, LON, now - 5000));
        Location here = fix(LAT, LON, now);
        // 10 m/s shows as 36 km/h.
        here.setSpeed(10);
        Bundle extras = new Bundle();
        // The satellite count travels in the extras under the key satellites and shows as 7.
        extras.putInt("satellites", 7);
        here.setExtras(extras);
        gps.simulateLocation(here);
        // Format 1 shows degrees and decimal minutes: 0.29° × 60 = 17.400' S and 0.78° × 60 =
        // 46.800' E.
        info.coordFormatSpinner.setSelection(1);
        idle(100);
        assertEquals("41° 17.400' S", info.altNorthingText.getText().toString());
        assertEquals("174° 46.800' E", info.altEastingText.getText().toString());
        // Altitude 100 and accuracy 5 come from fix().
        assertEquals(Arrays.asList("100m", "36km/h", "5.0m", "7", "1.113km", "0°"), Arrays.asList(
            info.altitudeText.getText().toString(), info.speedText.getText().toString(),
            info.accuracyText.getText().toString(), info.satellitesText.getText().toString(),
            info.distanceKmText.getText().toString(), info.headingText.getText().toString()));
        // Format 3 shows northing and easting in metres, and the row label before the northing
        // value must change to Northing.
        info.coordFormatSpinner.setSelection(3);
        idle(100);
        assertEquals("5427521mN", info.altNorthingText.getText().toString());
        assertEquals("1749046mE", info.altEastingText.getText().toString());
        ViewGroup rows = (ViewGroup) info.altNorthingText.getParent();
        assertEquals("Northing", ((TextView) rows.getChildAt(rows.indexOfChild(info.altNorthingText) - 1)).getText());
        // centre the map on the point the coordinate editor hands back
        info.centreButton.performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(EditPointActivity.class.getName(), toEdit.intent.getComponent().getClassName());
        assertTrue(toEdit.intent.getBooleanExtra("just_coords", false));
        Intent edited = new Intent();
        // The coordinate editor hands back a point 0.02° north of LAT.
        MapFileUtils.putPointExtras(new TrackPoint(LAT + 0.02, LON), edited);
        shadowOf(info).receiveResult(toEdit.intent, Activity.RESULT_OK, edited);
        // GpsInfoActivity finishes by itself once the edited point comes back.
        assertTrue(info.isFinishing());
        // Robolectric does not pass a finished activity's result to its caller, so the test hands
        // GpsInfoActivity's code and intent to AMap under the original request.
        shadowOf(amap).receiveResult(toInfo.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(new LatLong(LAT + 0.02, LON), amap.mapView.getModel().mapViewPosition.getCenter());
    }

    /** The user answers the last permission request, allowing the given ones; returns its code. */
    static int answer(Activity activity, String... allowed) {
        // Only the most recent request from this activity is answered; earlier ones are ignored.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the shadow application as well, so checkSelfPermission agrees with the
        // results passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = Arrays.asList(allowed).contains(request.requestedPermissions[i]) ? 0 : -1;
        // Called directly, in place of the system's callback after the user closes the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(100);
        return request.requestCode;
    }

    /**
     * Builds a GPS-provider location at the given wall time, with altitude 100 and accuracy 5.
     * Elapsed realtime is the same time in nanoseconds, so both clocks order the locations alike.
     */
    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(100);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    /** Fixes from..to-1 of a walk north-east, 70 m each 5 s. */
    void feed(int from, int to, long t0) {
        for (int i = from; i < to; i++)
            gps.simulateLocation(fix(LAT + i * 0.0005, LON + i * 0.0005, t0 + i * 5000));
        idle(100);
    }

    /** Clicks the item of the recording menu (the record button's). */
    static void recordingMenu(AMap amap, String item) {
        amap.findViewById(R.id.record_button).performClick();
        // The item is found by its visible text anywhere under the window's decor view.
        find(amap.getWindow().getDecorView(), v -> v instanceof TextView && item.equals(((TextView) v).getText().toString())).performClick();
        idle(100);
    }

    static void addWaypoint(AMap amap, String item, String name) {
        recordingMenu(amap, item);
        TestSupport.answer(null, name, DialogInterface.BUTTON_POSITIVE);
    }

    /** The screen pixel at a point of the map view, once it meets the test (or after 5 s). */
    static int pixel(AMap amap, Point point, IntPredicate until) {
        View screen = amap.getWindow().getDecorView();
        int[] at = new int[2];
        // The point is in map view coordinates, so the view's offset within the window is added
        // before reading the bitmap.
        amap.mapView.getLocationInWindow(at);
        // One bitmap the size of the whole window, redrawn on each round.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        int colour, tries = 0;
        do {
            idle(100);
            screen.draw(new Canvas(bitmap));
            colour = bitmap.getPixel(at[0] + (int) Math.round(point.x), at[1] + (int) Math.round(point.y));
        } while (!until.test(colour) && ++tries < 50);
        return colour;
    }
}
