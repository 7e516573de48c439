/*
 * Checks the rules the GPS jobs rest on: always-on GPS without following, a raw recording file
 * left by a killed recording, stopping a recording that has no points, and TrackSimplifier
 * thinning. Setup, location building and permission answering come from GpsJobsTest, so recorder
 * statics are reset and locations enter through the shadow LocationManager. sample() and near()
 * build and count TrackPoints in metres around LAT, LON for the simplifier test.
 */
package nz.raltaza.AMapViewer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static nz.raltaza.AMapViewer.GpsJobsTest.LAT;
import static nz.raltaza.AMapViewer.GpsJobsTest.LON;
import static nz.raltaza.AMapViewer.GpsJobsTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import app.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The rules and branches the GPS jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GpsRulesTest {
    ShadowLocationManager gps;

    @Before
    public void setUp() {
        gps = GpsJobsTest.prepareHost();
    }

    @After
    public void close() throws Exception {
        TestSupport.endScreens();
    }

    @Test
    public void alwaysOnGpsKeepsFixesComingWithoutFollowingAndTintsOnlyGpsFixes() {
        ActivityController<AMap> controller = TestSupport.startThroughLanding(TestSupport.launcher());
        AMap amap = controller.get();
        LatLong centre = amap.mapView.getModel().mapViewPosition.getCenter();
        amap.findViewById(R.id.gps_status).performClick();
        // Clicking the status icon alone asks for location permission under code 128, a different
        // code from the GPS button's.
        assertEquals(128, GpsJobsTest.answer(amap, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
        long now = System.currentTimeMillis();
        Location network = fix(LAT, LON, now - 20000);
        Bundle extras = new Bundle();
        // This location carries the LocationRequests.extrasKey flag. It still becomes the last
        // location, but the tint must stay off and the map must not move.
        extras.putBoolean(LocationRequests.extrasKey, true);
        network.setExtras(extras);
        gps.simulateLocation(network);
        TestSupport.idle(100);
        assertEquals(LAT, amap.getLastLocation().getLatitude(), 0);
        assertFalse(amap.greenTint);
        assertEquals(centre, amap.mapView.getModel().mapViewPosition.getCenter());
        // the option outlives the screen going away and coming back
        controller.pause().stop().start().resume();
        TestSupport.idle(100);
        // A plain GPS location, 10 s old, is taken up after the restart and turns the tint green.
        gps.simulateLocation(fix(LAT + 0.001, LON, now - 10000));
        TestSupport.idle(100);
        assertEquals(LAT + 0.001, amap.getLastLocation().getLatitude(), 0);
        assertTrue(amap.greenTint);
        // switched off: no more fixes
        amap.findViewById(R.id.gps_status).performClick();
        // After the switch-off this newer location is not taken up, so the last location keeps LAT
        // + 0.001.
        gps.simulateLocation(fix(LAT + 0.002, LON, now));
        TestSupport.idle(100);
        assertFalse(amap.alwaysGps);
        assertEquals(LAT + 0.001, amap.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void rawFileLeftByKilledRecordingBecomesTrackOnStart() throws Exception {
        // The raw name is the track name plus .raw.gpx; the restored track keeps the name and
        // drops .raw.
        File raw = new File(MapFileUtils.getTracksFolderPath(), "2024-03-01_10-00.raw.gpx");
        raw.getParentFile().mkdirs();
        // cut off while recording: no closing tags
        Files.write(raw.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<gpx version=\"1.1\" creator=\"Amap 39.02\">\n"
            + "<trk>\n<name>2024-03-01_10-00.raw</name>\n<trkseg>\n"
            + "<trkpt lat=\"-41.290000\" lon=\"174.780000\"><ele>10</ele><time>2024-03-01T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"-41.289000\" lon=\"174.782000\"><ele>20</ele><time>2024-03-01T10:01:00Z</time></trkpt>\n"
            + "<trkpt lat=\"-41.291000\" lon=\"174.784000\"><ele>30</ele><time>2024-03-01T10:02:00Z</time></trkpt>\n").getBytes());
        // With the preference pointing at the file, startup turns it into a .gpx track of its
        // three points and empties the preference.
        MapFileUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("prefs_rec_file", raw.getPath()).commit();
        // Location is already allowed, yet no recorder service may start: restoring the file does
        // not resume recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AMap amap = TestSupport.startThroughLanding(TestSupport.launcher()).get();
        assertFalse(raw.exists());
        GpxTrack restored = amap.tracks.get(0);
        assertEquals(new File(raw.getParent(), "2024-03-01_10-00.gpx").getPath(), restored.filePath);
        assertEquals(3, restored.points.size());
        assertEquals("", MapFileUtils.getPrefs(amap).getString("prefs_rec_file", null));
        assertFalse(amap.recording);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void recordingStoppedWithoutPointsSavesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AMap amap = TestSupport.startThroughLanding(TestSupport.launcher()).get();
        amap.findViewById(R.id.record_button).performClick();
        // No location is fed at any point in this test.
        TestSupport.idle(100);
        // The recorder is built from the intent Robolectric recorded, so its raw file exists
        // before the stop.
        Robolectric.buildService(GPSRecorder.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
            .create().startCommand(0, 1);
        File raw = new File(GPSRecorder.rawFileName);
        assertTrue(raw.exists());
        GpsJobsTest.recordingMenu(amap, "Stop recording");
        TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertEquals("Track not saved, it has no trackpoints or waypoints", ShadowToast.getTextOfLatestToast());
        assertFalse(raw.exists());
        assertFalse(new File(raw.getPath().replace(".raw.gpx", ".gpx")).exists());
        assertNull(amap.recordingTrack);
        assertTrue(amap.tracks.isEmpty());
        assertEquals(GPSRecorder.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Turns metres into degrees: 111320 m per degree of latitude, and 83640 per degree of
     * longitude, about 111320 × cos 41.29°. For example, sample(600, 0, s) lies 0.00539° north.
     * Seconds are turned into milliseconds.
     */
    static TrackPoint sample(double northMetres, double eastMetres, long second) {
        return new TrackPoint(LAT + northMetres / 111320, LON + eastMetres / 83640, 100, 5, second * 1000, false);
    }

    static int near(List<TrackPoint> points, TrackPoint to) {
        int n = 0;
        // Counts the points closer than 5 to the target, so a stop that kept several points would
        // give a count above 1.
        for (TrackPoint p : points) if (MapFileUtils.distance(p, to) < 5) n++;
        return n;
    }

    @Test
    public void simplifierThinsStraightWalkAndCutsStops() {
        TrackSimplifier tracker = new TrackSimplifier();
        // two minutes standing at the start, 400 s walking north at 1.5 m/s, three minutes standing
        for (int s = 0; s < 120; s++) tracker.addSample(sample(s % 3, s % 2, s));
        // While walking, sample s lies 1.5 × s north, reaching 598.5 at s = 399, so the line is
        // about 600 long.
        for (int s = 0; s < 400; s++) tracker.addSample(sample(1.5 * s, 0, 120 + s));
        // Seconds 520 to 699; with the two stops, that makes 700 samples in all.
        for (int s = 0; s < 180; s++) tracker.addSample(sample(600 + s % 3, s % 2, 520 + s));
        tracker.finish();
        List<TrackPoint> points = tracker.points;
        // 70 averages (10 s each) of which the line needs one each 30 m, the stops one each
        assertTrue(points.size() < 30);
        assertEquals(1, near(points, sample(0, 0, 0)));
        assertEquals(1, near(points, sample(600, 0, 0)));
        // The length counts the walk only, 600 ± 10; jitter at the stops must not add to it.
        assertEquals(600, tracker.trackLength, 10);
    }
}
