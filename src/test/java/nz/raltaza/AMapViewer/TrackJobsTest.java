/*
 * Drives the map app end to end under Robolectric with native graphics. Each test opens tracks
 * from generated GPX files through the menus, buttons, pickers and dialogs a user reaches. It then
 * checks the loaded tracks, the info panel text, the files rewritten on disk and the screens
 * started for results. The helpers build fixtures (GPX text, elevation tiles), read state back
 * (panel text, drawn pixels, parsed XML) and step the main looper so delayed work such as the
 * auto-save runs. start() points external storage at the app's files and launches AMap before each
 * test, and stop() closes the screens and clears the static last location afterwards. Result
 * screens are built from the intent AMap started and their results are handed back by hand.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.Manifest;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.model.Model;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.R;

/** The track and waypoint jobs, each run from the menu, button or picker result a user reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackJobsTest {
    /**
     * The running main screen; it is replaced whenever startAMap runs again, so a test that
     * restarts the app must not keep using an old reference.
     */
    AMap amap;
    ActivityController<AMap> controller;
    /**
     * The folder the program reads and writes tracks in, taken after start-up so it follows the
     * external storage set in start().
     */
    File tracksDir;

    @Before
    public void start() {
        // storage as on a device: the app's external files lie inside primary external storage
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // getExternalFilesDir(null) lies at root/Android/data/package/files, so three parents up
        // is the storage root; setting it there makes the tracks folder resolve inside it as on a
        // device.
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
        startAMap();
        // Read after startAMap so the path reflects the storage root set just above.
        tracksDir = new File(MapFileUtils.getTracksFolderPath());
    }

    @After
    public void stop() throws Exception {
        endScreens();
        // The last location is a static field and outlives the activity, so it is cleared here;
        // otherwise a GPS fix simulated in one test would still be there when the next test
        // starts.
        LocationRequests.lastLocation = null;
    }

    /** Starts the program as the launcher does, keeping AMap's controller. */
    void startAMap() {
        // The controller is kept so a test can end and restart the app (showTracks) or pause and
        // resume it (guide).
        controller = startThroughLanding(launcher());
        amap = controller.get();
        // Any dialog left up by start-up is closed, so a test's first menu or choose acts on the
        // screen it expects.
        dismissDialogs();
    }

    /**
     * A GPX file (not written by AMap) in the tracks folder: n points in two segments going east from
     * (lat, lon) 300 m apart, a minute apart from 2024-03-01 01:00 UTC, elevations 100, 110, ..., and
     * the given waypoints 11 km north of its start and end.
     */
    File gpx(String name, double lat, double lon, int n, String... waypointNames) throws Exception {
        // The file declares the GPX 1.1 namespace, so xml() and the program's parser both see
        // namespaced elements.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\" "
            + "xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        // Waypoint i is 0.1° (about 11 km) north and 0.0036·(n−1)·i east of the start, so waypoint
        // 0 sits over the first point and waypoint 1 over the last. Its day of month is i+1
        // printed after a literal 0, so the helper holds for up to nine waypoints.
        for (int i = 0; i < waypointNames.length; i++)
            s.append(String.format(Locale.ROOT, "<wpt lat=\"%.6f\" lon=\"%.6f\"><ele>5</ele><time>2024-03-0%dT00:00:00Z</time>"
                + "<name>%s</name></wpt>\n", lat + 0.1, lon + i * 0.0036 * (n - 1), i + 1, waypointNames[i]));
        // The name is written unescaped into the XML, so it must hold no markup characters; it is
        // also the file name below.
        s.append("<trk><name>").append(name).append("</name><trkseg>\n");
        for (int i = 0; i < n; i++) {
            // With n = 6 the break falls before point 3, giving segments of points 0–2 and 3–5;
            // with n = 4 it falls before point 2.
            if (i == n / 2) s.append("</trkseg><trkseg>\n");
            // Each step is 0.0036° east (about 301 m at 41°S) and the latitude zigzags by 0.0005°
            // (about 56 m), so a leg is about 306 m. The minute field is %02d, so n must stay
            // below 60.
            s.append(String.format(Locale.ROOT, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%d</ele><time>2024-03-01T01:%02d:00Z</time></trkpt>\n",
                lat + (i % 2) * 0.0005, lon + i * 0.0036, 100 + 10 * i, i));
        }
        s.append("</trkseg></trk></gpx>\n");
        // Written straight into the tracks folder; an existing file of the same name is
        // overwritten, so each test's names stay distinct.
        File f = new File(tracksDir, name + ".gpx");
        Files.write(f.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The texts of the text views under v, one a line. */
    static String texts(View v) {
        StringBuilder s = new StringBuilder();
        // The texts come in the order the view walk visits them, one line each, which is what the
        // startsWith and contains checks on panel and dialog text depend on.
        find(v, c -> {
            if (c instanceof TextView) s.append(((TextView) c).getText()).append('\n');
            return false;
        });
        return s.toString();
    }

    void click(int viewId) {
        View v = amap.findViewById(viewId);
        // Asserting the view is shown catches a button clicked while its panel or tab is hidden;
        // the message names the view by its resource entry name.
        assertTrue(amap.getResources().getResourceEntryName(viewId) + " shown", v.isShown());
        v.performClick();
        // The 100 ms idle lets work posted by the click run before the test looks at the result.
        idle(100);
    }

    static void dismissDialogs() {
        AlertDialog d;
        // Dismisses one dialog at a time and idles after each, since dismissing one can bring up
        // another; it stops once the latest dialog is gone or already hidden.
        while ((d = latestAlert()) != null && d.isShowing()) {
            d.dismiss();
            idle(100);
        }
    }

    String infoText() {
        return ((TextView) amap.findViewById(R.id.accuracy)).getText().toString();
    }

    GpxTrack track(String name) {
        // Returns the first loaded track with that name, or null, which tests use to check that a
        // track was closed or replaced.
        for (GpxTrack t : amap.tracks) if (t.name.equals(name)) return t;
        return null;
    }

    /** Waits (bounded) until the number of loaded tracks is n. */
    void waitForTracks(int n) {
        // Gives background loading up to 100 × 50 ms = 5 s, then asserts the count so a slow or
        // failed load fails here with the real count.
        for (int i = 0; i < 100 && amap.tracks.size() != n; i++) idle(50);
        assertEquals(n, amap.tracks.size());
    }

    /** The colour at the middle of the drawable, as drawn. */
    static int drawnColour(Drawable d) {
        // The bitmap takes the drawable's bounds, so the drawable must already be laid out with a
        // non-empty size or createBitmap fails.
        Bitmap b = Bitmap.createBitmap(d.getBounds().width(), d.getBounds().height(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        // Only the centre pixel is read, so the check holds for an icon whose middle is filled
        // with the track colour.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Clicks the item in the track menu of the open track (its panel's File button). */
    void trackMenu(int itemId) {
        click(R.id.fileButton);
        // The menu comes from the File button of the open track's panel, so that panel must be
        // showing.
        row(amap, itemId);
    }

    static TrackPoint pt(GpxTrack t, int i) {
        return (TrackPoint) t.points.get(i);
    }

    /** Lets the clock run on, so the program's delayed tasks (the track auto-save) run. */
    static void later(int seconds) {
        // idleFor also advances the clock, so tasks posted with a delay become due; the tests wait
        // 3 s for the auto-save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** An SRTM3 .hgt file (1201x1201 big-endian shorts) in the elevation folder, all samples the height. */
    static void hgt(String name, int height) throws Exception {
        // 1201 × 1201 samples of 2 bytes each is 2,884,802 bytes; ByteBuffer writes big-endian by
        // default, as the format needs.
        ByteBuffer b = ByteBuffer.allocate(1201 * 1201 * 2);
        while (b.hasRemaining()) b.putShort((short) height);
        // The name follows the SRTM tile naming of the south-west corner, so S44E172 covers
        // 44°S–43°S, 172°E–173°E. Every sample is the same height, so any interpolated elevation
        // inside the tile comes out as that height.
        Files.write(new File(MapFileUtils.getStrmDir(), name + ".hgt").toPath(), b.array());
    }

    /** The file read back as GPX 1.1 (namespace-aware, so it must be well formed). */
    static Document xml(File f) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Parsing fails on a file that is not well formed, so a half-written save makes the test
        // fail here rather than give a wrong count.
        Document d = factory.newDocumentBuilder().parse(f);
        assertEquals("http://www.topografix.com/GPX/1/1", d.getDocumentElement().getNamespaceURI());
        assertEquals("gpx", d.getDocumentElement().getLocalName());
        return d;
    }

    static int count(Document d, String tag) {
        // The "*" namespace matches the elements whatever namespace they are in, so counts work on
        // namespaced GPX.
        return d.getElementsByTagNameNS("*", tag).getLength();
    }

    /**
     * Kept by editPoint for saveEdit, which must hand the result back against the same intent AMap
     * started with.
     */
    ShadowActivity.IntentForResult editStarted;

    /** Builds the EditPointActivity the program started with the request code, as Android would. */
    EditPointActivity editPoint(int requestCode) {
        // Takes the oldest activity AMap started for a result that has not been taken yet, so each
        // editPoint must match exactly one start in the program.
        editStarted = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(EditPointActivity.class.getName(), editStarted.intent.getComponent().getClassName());
        assertEquals(requestCode, editStarted.requestCode);
        // The screen is created from AMap's own intent, so it sees the same extras it would on a
        // device.
        return open(EditPointActivity.class, editStarted.intent).get();
    }

    /** Types into a box of the screen as a user does (the box has the focus; Robolectric's activity is told so). */
    static void type(Activity a, int id, String text) {
        EditText box = a.findViewById(id);
        box.requestFocus();
        // Robolectric does not move the activity's focus by itself, so it is set by hand for the
        // screen to see the box as focused.
        shadowOf(a).setCurrentFocus(box);
        box.setText(text);
    }

    /** Saves in EditPointActivity and hands its result back to AMap. */
    void saveEdit(EditPointActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Save must finish the screen, or there is no result to deliver.
        assertTrue(edit.isFinishing());
        // Delivers the result code and data the edit screen set, with the intent AMap started, as
        // Android would on return.
        shadowOf(amap).receiveResult(editStarted.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle(200);
    }

    /** A finger tap on the map at the point, once the screen shows the map where it is now. */
    void tap(LatLong p) {
        Model model = amap.mapView.getModel();
        Canvas screen = new Canvas(Bitmap.createBitmap(amap.mapView.getWidth(), amap.mapView.getHeight(), Bitmap.Config.ARGB_8888));
        // The tap is only placed right once the frame buffer shows the map at the view's current
        // position. This loop redraws and draws to an off-screen canvas up to 100 times until the
        // two positions agree.
        for (int i = 0; i < 100 && !model.mapViewPosition.getMapPosition().equals(model.frameBufferModel.getMapPosition()); i++) {
            amap.redrawLayers();
            idle(50);
            amap.mapView.draw(screen);
        }
        assertEquals(model.mapViewPosition.getMapPosition(), model.frameBufferModel.getMapPosition());
        // The point is projected with the view's own projection, so the touch lands on the pixel
        // where the point is drawn.
        org.mapsforge.core.model.Point xy = amap.mapView.getMapViewProjection().toPixels(p);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same place 50 ms apart form a tap rather than a drag or a long press.
        amap.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) xy.x, (float) xy.y, 0));
        amap.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) xy.x, (float) xy.y, 0));
        // 400 ms is past Android's 300 ms default double-tap timeout, so the gesture detector
        // reports a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no second tap: a single tap
    }

    /** The texts of the latest dialog (the waypoint dialogs have a title of their own). */
    static String dialogTexts() {
        return texts(latestAlert().getWindow().getDecorView());
    }

    @Test
    public void showTracks() throws Exception {
        // Walk has 6 points in two segments and waypoints Start and End; Ride and Run have 4
        // points and no waypoints.
        File walk = gpx("Walk", -41.29, 174.77, 6, "Start", "End");
        File ride = gpx("Ride", -41.25, 174.70, 4);
        File run = gpx("Run", -41.20, 174.80, 4);

        // one file: loaded, shown with its panel and centred
        menu(amap, R.id.open_track);
        // The picker result is given with the request code 525 that opening tracks uses in these
        // tests.
        pickerReturns(amap, 525, walk);
        GpxTrack t = track("Walk");
        assertNotNull(t);
        assertEquals(6, t.points.size());
        assertEquals(2, t.waypoints.size());
        assertTrue(amap.findViewById(R.id.info_panel).isShown());
        // Each leg is about 306 m, and 4 legs (0–1, 1–2, 3–4, 4–5) make 1.22 km. Points 0–2 and
        // 3–5 each span 2 minutes, which gives 4 min. Both figures only match if the jump between
        // the two segments is left out.
        assertTrue(infoText(), infoText().startsWith("Walk\nTrack : 1.22km 4min"));
        // The compound drawable at index 0 is the left icon of the panel text; its centre must be
        // the track's colour.
        Drawable icon = ((TextView) amap.findViewById(R.id.accuracy)).getCompoundDrawables()[0];
        assertEquals(t.colour, drawnColour(icon));

        // the panel: a point, next/prev, start/end from the track menu
        click(R.id.panel_value);
        // Tapping the value selects the first point, index 0. The panel counts points from 1, so
        // after next, next, prev the selected index is 1 and the panel shows "Point 2 of 6".
        assertEquals(0, t.selectedIndex);
        assertTrue(infoText(), infoText().contains("Point 1 of 6 Elevation 100m"));
        click(R.id.nextButton);
        click(R.id.nextButton);
        assertEquals(2, t.selectedIndex);
        click(R.id.prevButton);
        assertTrue(infoText(), infoText().contains("Point 2 of 6"));
        trackMenu(R.id.track_end);
        // Index 5 is the last of the 6 points.
        assertEquals(5, t.selectedIndex);
        trackMenu(R.id.track_start);
        assertEquals(0, t.selectedIndex);

        // restore: the next start loads the tracks that were shown, in their colours
        int walkColour = t.colour;
        // Ending and restarting the activity tests that the shown tracks and their colours are
        // saved and loaded again.
        end(controller);
        startAMap();
        // Restored tracks load in the background, so the test waits for them before reading the
        // colour.
        waitForTracks(1);
        assertEquals(walkColour, track("Walk").colour);

        // several files load in the background
        menu(amap, R.id.open_track);
        // Two files picked at once; the wait covers Walk plus the two new ones.
        pickerReturns(amap, 525, ride, run);
        waitForTracks(3);

        // the track picker selects one
        menu(amap, R.id.pick_track_waypoint);
        // The picker lists the loaded tracks; item 1 is Ride, second in load order after Walk.
        choose(1);
        assertTrue(track("Ride").showSelection);
        assertTrue(infoText(), infoText().startsWith("Ride"));

        // a view trace is an old track
        amap.displayTrace(new double[] {174.7, -41.3, 10, 174.71, -41.31, 20});
        // The trace is two points and counts as a fourth track until hide_old_tracks removes it.
        assertEquals(4, amap.tracks.size());
        menu(amap, R.id.hide_old_tracks);
        assertEquals(3, amap.tracks.size());

        // hide tracks: tick Run
        menu(amap, R.id.hide_tracks);
        // Position 2 is Run, third in the list; the positive button then closes the ticked tracks.
        latestAlert().getListView().performItemClick(null, 2, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, amap.tracks.size());
        assertEquals(null, track("Run"));
    }

    @Test
    public void editTrack() throws Exception {
        // The tile covers the Edit track at 43.53°S 172.63°E, so inserted points take their
        // elevation from it.
        hgt("S44E172", 321);
        File f = gpx("Edit", -43.53, 172.63, 6);
        File other = gpx("Other", -43.50, 172.60, 4);
        menu(amap, R.id.open_track);
        pickerReturns(amap, 525, f);
        GpxTrack t = track("Edit");

        // point edits at the map centre from the panel's Edit tab; the auto-save writes them
        click(R.id.panel_detail);
        LatLong c1 = new LatLong(-43.531, 172.632), c2 = new LatLong(-43.532, 172.633);
        amap.mapView.setCenter(c1);
        // Insert adds a point at the map centre after the selected point 0, so the track grows to
        // 7 and the new point is index 1.
        click(R.id.insertButton);
        assertEquals(7, t.points.size());
        assertEquals(1, t.selectedIndex);
        assertEquals(c1.latitude, pt(t, 1).latitude, 1e-9);
        // 321 is the height written into the tile, so the altitude came from the elevation file.
        assertEquals(321, pt(t, 1).altitude, 1e-6);
        // The inserted point gets a time strictly between its neighbours.
        assertTrue(pt(t, 1).time > pt(t, 0).time && pt(t, 1).time < pt(t, 2).time);
        click(R.id.insertTimedButton);
        assertEquals(8, t.points.size());
        click(R.id.deletePointButton);
        assertEquals(7, t.points.size());
        amap.mapView.setCenter(c2);
        click(R.id.movePointButton);
        assertEquals(c2.longitude, pt(t, 1).longitude, 1e-9);
        trackMenu(R.id.undo);
        assertEquals(c1.longitude, pt(t, 1).longitude, 1e-9);
        // The auto-save is delayed, so 3 s of clock time let it write the file before it is
        // parsed.
        later(3);
        Document d = xml(f);
        assertEquals(7, count(d, "trkpt"));
        // The file still has two segments after the edits.
        assertEquals(2, count(d, "trkseg"));

        // fudge timestamps from point 0, then elevations from the HGT file for all points
        click(R.id.prevButton);
        trackMenu(R.id.fudge_timestamps);
        press(AlertDialog.BUTTON_POSITIVE);
        // After fudging from point 0, the gap between points 0 and 1 in milliseconds equals 1000
        // times their distance in metres, one second per metre.
        assertEquals((long) (1000 * LatLongUtils.sphericalDistance(pt(t, 0), pt(t, 1))), pt(t, 1).time - pt(t, 0).time);
        trackMenu(R.id.enable_vertical_scale);
        // Item 2 of this menu sets every point's elevation from the tile, so all of them read 321.
        choose(2);
        for (Object p : t.points) assertEquals(321, ((TrackPoint) p).altitude, 1e-6);
        // Item 6 of the ele elements is the seventh, the last track point; the file has no
        // waypoints, so every ele belongs to a track point.
        assertEquals("321", xml(f).getElementsByTagNameNS("*", "ele").item(6).getTextContent());

        // reverse, then trim the point before the selected one
        TrackPoint last = pt(t, 6);
        trackMenu(R.id.reverse_track);
        // After reversing, the old last point is first.
        assertEquals(last.latitude, pt(t, 0).latitude, 1e-9);
        click(R.id.nextButton);
        trackMenu(R.id.show_snapped_markers);
        choose(0);
        // Next selects index 1; item 0 of this menu removes the point before it, leaving 6 of the
        // 7 points in memory and in the file.
        assertEquals(6, t.points.size());
        assertEquals(6, count(xml(f), "trkpt"));

        // split at point 2 into two new files, shown in place of the track
        click(R.id.nextButton);
        click(R.id.nextButton);
        trackMenu(R.id.split_track);
        GpxTrack first = track("Edit_1"), second = track("Edit_2");
        // Split at index 2 gives 3 points to the first part and 4 to the second, 7 from 6, so
        // point 2 ends the first part and starts the second.
        assertEquals(3, first.points.size());
        // Each part is written to its own file named after the track with _1 and _2.
        assertEquals(4, count(xml(new File(tracksDir, "Edit_2.gpx")), "trkpt"));
        assertEquals(null, track("Edit"));

        // append the other loaded part, then a file picked for it
        assertTrue(second.showSelection);
        trackMenu(R.id.track_import);
        choose(0);
        GpxTrack merged = track("Edit_2_1");
        // Appending the other part, Edit_1, adds its 3 points to Edit_2's 4 for 7, and the name
        // gains "_1".
        assertEquals(7, merged.points.size());
        trackMenu(R.id.append_file);
        pickerReturns(amap, 531, other);
        merged = track("Edit_2_1_1");
        // The picked file, Other, has 4 points, so the merged file holds 7 + 4 = 11 and the name
        // gains another "_1".
        assertEquals(11, count(xml(new File(merged.filePath)), "trkpt"));

        // colour, rename, save a copy, delete the file
        trackMenu(R.id.track_colour);
        choose(3);
        assertEquals(amap.colorValues[3], merged.colour);
        trackMenu(R.id.rename_track);
        answer(null, "Renamed", AlertDialog.BUTTON_POSITIVE);
        File renamed = new File(tracksDir, "Renamed.gpx");
        assertTrue(renamed.exists());
        // Renaming moves the file; the old name no longer exists.
        assertTrue(!new File(tracksDir, "Edit_2_1_1.gpx").exists());
        trackMenu(R.id.save_track);
        // The copy is written next to the track as Renamed.copy_1.gpx.
        assertEquals(11, count(xml(new File(tracksDir, "Renamed.copy_1.gpx")), "trkpt"));
        trackMenu(R.id.deleteFileItem);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!renamed.exists());
        assertEquals(null, track("Renamed"));

        // a new track drawn point by point
        menu(amap, R.id.new_track);
        // A new track is named Design_1 and has no points until inserts add them at the map
        // centre.
        GpxTrack drawn = track("Design_1");
        click(R.id.panel_detail);
        amap.mapView.setCenter(c1);
        click(R.id.insertButton);
        amap.mapView.setCenter(c2);
        click(R.id.insertButton);
        assertEquals(2, drawn.points.size());
        later(3);
        assertEquals(2, count(xml(new File(tracksDir, "Design_1.gpx")), "trkpt"));

        // while the tracks folder is away (a card taken out) the save fails; the edit is saved once it is back
        File away = new File(tracksDir.getParentFile(), "away");
        // Renaming the folder away makes the next auto-save fail to write. After the folder is
        // back, a later save writes all three points, which the final count checks.
        assertTrue(tracksDir.renameTo(away));
        click(R.id.insertButton);
        later(3);
        assertTrue(away.renameTo(tracksDir));
        later(3);
        assertEquals(3, count(xml(new File(tracksDir, "Design_1.gpx")), "trkpt"));
    }

    @Test
    public void waypoints() throws Exception {
        File f = gpx("Hike", -41.29, 174.77, 6, "Hut", "Saddle");
        menu(amap, R.id.open_track);
        pickerReturns(amap, 525, f);
        GpxTrack t = track("Hike");
        // Hut is waypoint 0 at the track's start longitude and Saddle waypoint 1 at its end, both
        // 0.1° north of the track.
        TrackPoint hut = (TrackPoint) t.waypoints.get(0), saddle = (TrackPoint) t.waypoints.get(1);
        amap.mapView.setCenter(new LatLong(-41.24, 174.78));
        amap.mapView.setZoomLevel((byte) 10);
        idle(200);

        // a tap by a track point selects it; a tap near a waypoint picks the waypoint first: centre on it
        tap(pt(t, 3));
        // The map is centred between track and waypoints at zoom 10 so both are on screen; a tap
        // on point 3 selects index 3.
        assertEquals(3, t.selectedIndex);
        // A tap 0.002° (about 220 m) north of Saddle still picks it; the dialog names the waypoint
        // and its file.
        tap(new LatLong(saddle.latitude + 0.002, saddle.longitude));
        assertTrue(dialogTexts(), dialogTexts().startsWith("Waypoint Saddle\nIn Hike.gpx"));
        choose(0);
        assertEquals(new LatLong(saddle.latitude, saddle.longitude), amap.mapView.getModel().mapViewPosition.getCenter());

        // edit it in EditPointActivity: the edited waypoint is saved into the file
        tap(saddle);
        choose(2);
        // Item 2 of the waypoint dialog opens the full editor with request code 540.
        EditPointActivity edit = editPoint(540);
        type(edit, R.id.nameBox, "Saddle top");
        saveEdit(edit);
        assertEquals("Saddle top", ((TrackPoint) t.waypoints.get(1)).name);
        // The file still holds two waypoints, and the second name element is the edited
        // waypoint's, after Hut's.
        assertEquals(2, count(xml(f), "wpt"));
        assertEquals("Saddle top", xml(f).getElementsByTagNameNS("*", "name").item(1).getTextContent());

        // the list of all waypoints: delete Hut
        menu(amap, R.id.show_waypoints);
        // The list holds both of the track's waypoints; item 0 is Hut, item 3 of its dialog
        // deletes it, and the positive button confirms.
        assertEquals(2, latestAlert().getListView().getCount());
        choose(0);
        choose(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, t.waypoints.size());
        assertEquals(1, count(xml(f), "wpt"));

        // the track's own list: add a new one at the cursor into the track
        LatLong cursor = new LatLong(-41.2895, 174.775);
        amap.mapView.setCenter(cursor);
        trackMenu(R.id.hide_waypoints);
        // The track's own list has one waypoint left; its positive button adds a new one at the
        // map centre, named Spring.
        assertEquals(1, latestAlert().getListView().getCount());
        press(AlertDialog.BUTTON_POSITIVE);
        answer(null, "Spring", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, count(xml(f), "wpt"));

        // new waypoints at the cursor: into a loaded track, a file of its own, and through the full editor
        menu(amap, R.id.new_waypoint);
        choose(1);
        // Item 1 puts the waypoint into a loaded track and item 0 of the next list is Hike, so the
        // file grows to three waypoints.
        choose(0);
        answer(null, "Bridge", AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, count(xml(f), "wpt"));
        menu(amap, R.id.new_waypoint);
        choose(0);
        answer(null, "Lookout", AlertDialog.BUTTON_POSITIVE);
        // Item 0 alone makes a track of its own named after the waypoint, placed at the map
        // centre.
        TrackPoint lookout = (TrackPoint) track("Lookout").waypoints.get(0);
        assertEquals(cursor, new LatLong(lookout.latitude, lookout.longitude));
        assertEquals(1, count(xml(new File(tracksDir, "Lookout.gpx")), "wpt"));
        menu(amap, R.id.new_waypoint);
        choose(0);
        // The neutral button opens the full editor instead of saving the name straight away.
        answer(null, "Camp", AlertDialog.BUTTON_NEUTRAL);
        edit = editPoint(540);
        type(edit, R.id.nameBox, "Camp/North");
        saveEdit(edit);
        assertEquals("Camp/North", ((TrackPoint) track("Camp/North").waypoints.get(0)).name);
        // The track keeps the name with its slash, but the file name has the slash replaced with
        // an underscore.
        assertEquals(1, count(xml(new File(tracksDir, "Camp_North.gpx")), "wpt"));

        // at the GPS fix into the track being recorded, kept when the recording is saved
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
        // The location permissions are granted before recording starts, and the GPS provider is
        // turned on so the simulated fix reaches the program.
        ShadowLocationManager gps = shadowOf(amap.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.record_button);
        dismissDialogs();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-41.285);
        fix.setLongitude(174.78);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        idle(100);
        click(R.id.record_button);
        // From the record button's menu, navigate_gps adds a waypoint at the GPS fix, named Here.
        row(amap, R.id.navigate_gps);
        answer(null, "Here", AlertDialog.BUTTON_POSITIVE);
        // the full edit of a waypoint makes the recording (no points yet) the current track: its summary
        click(R.id.record_button);
        // Gate goes to the full editor through the neutral button, but no result is returned here,
        // so the saved recording keeps only Here.
        row(amap, R.id.navigate_cursor);
        answer(null, "Gate", AlertDialog.BUTTON_NEUTRAL);
        menu(amap, R.id.track_summary);
        assertTrue(dialogTexts(), dialogTexts().contains("Waypoints : Here"));
        dismissDialogs();
        click(R.id.record_button);
        row(amap, R.id.stop_recording);
        press(AlertDialog.BUTTON_POSITIVE);
        GpxTrack recorded = amap.tracks.get(amap.tracks.size() - 1);
        Document d = xml(new File(recorded.filePath));
        assertEquals(1, count(d, "wpt"));
        // Here was added at the fix's latitude; the file writes it with five decimals.
        assertEquals("-41.28500", ((Element) d.getElementsByTagNameNS("*", "wpt").item(0)).getAttribute("lat"));
    }

    @Test
    public void guide() throws Exception {
        ShadowSensorManager sensors = shadowOf(amap.getSystemService(SensorManager.class));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        // The sensors are added after start-up, so pausing and resuming lets the screen's
        // resume-time setup run again with them present.
        controller.pause().resume();
        ShadowLocationManager gps = shadowOf(amap.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // guide to the cursor: the location permission is asked for first
        LatLong cursor = new LatLong(-41.28, 174.78);
        amap.mapView.setCenter(cursor);
        menu(amap, R.id.load_track);
        ShadowActivity.PermissionsRequest asked = shadowOf(amap).getLastRequestedPermission();
        assertEquals(125, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A result array of zeros means every permission was granted, as PERMISSION_GRANTED is 0.
        amap.onRequestPermissionsResult(125, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle(100);
        assertTrue(amap.findViewById(R.id.guidePanel).isShown());
        assertEquals("Guide to Target", ((TextView) amap.findViewById(R.id.guideTitle)).getText().toString());

        // a fix 1.113 km south, the phone flat: distance, true and magnetic bearing
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 0.01° south of the cursor on the same longitude, so the target is due north.
        fix.setLatitude(-41.29);
        fix.setLongitude(174.78);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        idle(100);
        for (int i = 0; i < 30; i++) {
            // The accelerometer reads gravity on z, the phone lying flat. The magnetic field
            // points along the device's +x axis, so magnetic north lies to the phone's right and
            // its top points to magnetic west. The readings repeat over 4.5 s of clock time.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.8f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {30, 0, -40}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        // The declination at the fix turns the true bearing of 0° into a magnetic one: 360 −
        // declination, rounded.
        double declination = new GeomagneticField(-41.29f, 174.78f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(String.format(Locale.getDefault(), "1.113km @0\u00b0 (%d\u00b0Mag)", Math.round(360 - declination)),
            ((TextView) amap.findViewById(R.id.guideDistance)).getText().toString());
        // the phone's top points to magnetic west: the dial turns back by the true heading, the pointer to north
        assertEquals(90 - declination, amap.findViewById(R.id.guideDial).getRotation(), 5);
        // The true heading is 270° + declination, and turning the dial back by it gives 90 −
        // declination modulo 360. The target lies at true 0°, so the pointer turns by the same
        // amount as the dial.
        assertEquals(amap.findViewById(R.id.guideDial).getRotation(), amap.findViewById(R.id.guidePointer).getRotation(), 1e-3);
        GpxTrack line = track("Guide");
        // The guide draws a two-point line named Guide from the fix to the target.
        assertEquals(-41.29, pt(line, 0).latitude, 1e-9);
        assertEquals(cursor.latitude, pt(line, 1).latitude, 1e-9);

        // guide to a waypoint from its dialog; close
        File f = gpx("Hike", -41.29, 174.77, 4, "Hut");
        menu(amap, R.id.open_track);
        pickerReturns(amap, 525, f);
        menu(amap, R.id.show_waypoints);
        // The last item of the list is the newly loaded Hut; item 1 of its dialog starts the
        // guide.
        choose(latestAlert().getListView().getCount() - 1);
        choose(1);
        assertEquals("Guide to Hut", ((TextView) amap.findViewById(R.id.guideTitle)).getText().toString());
        // Hut lies at −41.29 + 0.1 = −41.19, the new target of the guide line.
        assertEquals(-41.19, pt(track("Guide"), 1).latitude, 1e-9);
        click(R.id.guideClose);
        assertTrue(!amap.findViewById(R.id.guidePanel).isShown());
        assertEquals(null, track("Guide"));
    }

    @Test
    public void shareExport() throws Exception {
        File f = gpx("Walk", -41.29, 174.77, 4, "Hut");
        byte[] gpx = Files.readAllBytes(f.toPath());
        menu(amap, R.id.open_track);
        pickerReturns(amap, 525, f);

        // send to another app: a chooser with SEND and a readable content URI of the file
        trackMenu(R.id.share);
        choose(0);
        // The chooser wraps the real intent in EXTRA_INTENT, so that is read from it.
        Intent send = shadowOf(amap).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("nz.raltaza.AMapViewer.fileprovider", stream.getAuthority());
        // The provider serves the file unchanged, and its query gives the file's name and byte
        // size.
        assertEquals(new String(gpx, StandardCharsets.UTF_8), read(amap.getContentResolver().openInputStream(stream)));
        try (Cursor c = amap.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Walk.gpx", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(gpx.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // view in another app: VIEW of the content URI, typed as GPX
        trackMenu(R.id.share);
        choose(1);
        Intent view = shadowOf(amap).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/gpx+xml", amap.getContentResolver().getType(view.getData()));
        assertEquals(new String(gpx, StandardCharsets.UTF_8), read(amap.getContentResolver().openInputStream(view.getData())));

        // save as a document: the GPX is copied to the place the user chose
        trackMenu(R.id.share);
        choose(2);
        ShadowActivity.IntentForResult create = shadowOf(amap).getNextStartedActivityForResult();
        // Saving as a document starts the system's document creator for a result with request code
        // 544, titled with the file name.
        assertEquals(544, create.requestCode);
        Intent document = create.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, document.getAction());
        assertEquals("Walk.gpx", document.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(Files.createTempDirectory("docs").toFile(), "Walk.gpx");
        // A file URI stands for the place the user chose.
        shadowOf(amap).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The copy runs in the background, so the test waits up to 2 s for the file to reach full
        // length.
        for (int i = 0; i < 100 && chosen.length() < gpx.length; i++) idle(20);
        assertArrayEquals(gpx, Files.readAllBytes(chosen.toPath()));
    }

    /** How many pixels of the chart have the colour. */
    static int pixels(ImageView chart, int colour) {
        // The chart must hold a BitmapDrawable. Colours are compared exactly, alpha included, so
        // anti-aliased edge pixels do not count.
        Bitmap b = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == colour) n++;
        return n;
    }

    @Test
    public void trackStats() throws Exception {
        // 12 points 300 m and a minute apart, with noisy elevations: 100 and 120 m in turn
        StringBuilder s = new StringBuilder("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>\n");
        // Twelve points on one latitude 0.0036° apart make 11 legs of about 301 m, 3.3 km in 11
        // minutes. Elevation alternates 100 and 120, giving 6 climbs and 5 drops of 20 m: 120 m
        // gained, 100 m lost.
        for (int i = 0; i < 12; i++)
            s.append(String.format(Locale.ROOT, "<trkpt lat=\"-41.29\" lon=\"%.4f\"><ele>%d</ele><time>2024-03-01T01:%02d:00Z</time></trkpt>\n",
                174.77 + i * 0.0036, 100 + i % 2 * 20, i));
        File f = new File(tracksDir, "Climb.gpx");
        Files.write(f.toPath(), s.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
        menu(amap, R.id.open_track);
        pickerReturns(amap, 525, f);
        GpxTrack t = track("Climb");

        // the panel's Stats button opens the screen with the totals and the elevation graph over time
        click(R.id.statsButton);
        ShadowActivity.IntentForResult started = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(530, started.requestCode);
        // The filter preference is set before the screen is built, so it opens with the lightest
        // filter and shows the raw totals.
        MapFileUtils.getPrefs(amap).edit().putInt("prefs_ele_filter", TrackStatsActivity.FilterLevel.VERY_LIGHT.ordinal()).apply();
        // The stats screen is built from AMap's intent and given window focus before its text and
        // chart are read.
        TrackStatsActivity stats = open(TrackStatsActivity.class, started.intent).windowFocusChanged(true).get();
        String table = texts(stats.findViewById(R.id.statsroot));
        assertTrue(table, table.contains("Distance\n3.3km\nDuration\n11min\n"));
        assertTrue(table, table.contains("Ele gain\n120m\nEle loss\n100m\n"));
        assertTrue(table, table.contains("Moving\n11min\nStopped\n0min\n"));
        ImageView chart = stats.findViewById(R.id.trackchart);
        assertTrue(pixels(chart, Color.RED) > 50); // unfiltered: the red line covers the black raw one

        // a heavier filter smooths the noise, away from the raw line; distance over time has no elevation line
        shadowOf(stats).clickMenuItem(R.id.statsalg_heavy);
        assertTrue(pixels(chart, Color.BLACK) > 50);
        assertTrue(pixels(chart, Color.RED) > 50);
        table = texts(stats.findViewById(R.id.statsroot));
        // The gain figure is pulled out of the table text, and it must drop below half of the raw
        // 120 m.
        int gain = Integer.parseInt(table.replaceAll("(?s).*Ele gain\n(\\d+)m.*", "$1"));
        assertTrue(table, gain < 60);
        assertEquals(TrackStatsActivity.FilterLevel.HEAVY.ordinal(), MapFileUtils.getPrefs(amap).getInt("prefs_ele_filter", -1));
        shadowOf(stats).clickMenuItem(R.id.statsgraph_etime);
        assertEquals(0, pixels(chart, Color.RED));

        // a tap on the chart selects a point; back returns it, and the map selects it
        shadowOf(stats).clickMenuItem(R.id.statsgraph_distance);
        // xPixels[8] is the chart x of point 8, so the tap selects that point.
        float x = stats.xPixels[8];
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 50, 0));
        // The selected point is marked in 0xff007f00, so more than 20 pixels of that colour mean a
        // point is selected.
        assertTrue(pixels(chart, 0xff007f00) > 20);
        stats.onBackPressed();
        // Back sets the stats screen's result, which is handed to AMap against the intent it
        // started.
        shadowOf(amap).receiveResult(started.intent, shadowOf(stats).getResultCode(), shadowOf(stats).getResultIntent());
        idle(100);
        assertEquals(8, t.selectedIndex);
        // Index 8 is the ninth point and, being even, has elevation 100.
        assertTrue(infoText(), infoText().contains("Point 9 of 12 Elevation 100m"));
    }
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editsPoint() throws Exception {
        File f = gpx("Walk", -41.29, 174.77, 6);
        menu(amap, R.id.open_track);
        pickerReturns(amap, 525, f);
        GpxTrack t = track("Walk");
        click(R.id.panel_detail);
        click(R.id.nextButton);
        click(R.id.nextButton);
        click(R.id.editPointButton);
        EditPointActivity edit = editPoint(528);
        assertEquals("Edit point in track Walk", text(edit, R.id.heading_text));

        // the point in each format: decimal degrees, degrees and minutes, D M S (typing seconds), NZTM grid
        assertEquals("41.290000", text(edit, R.id.v1));
        // Point 2 is at −41.29, 174.77 + 2 × 0.0036 = 174.7772. Latitude shows without its sign,
        // and the hemisphere spinner holds position 1.
        assertEquals("174.777200", text(edit, R.id.v2));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.latSphere)).getSelectedItemPosition());
        Spinner formats = edit.findViewById(R.id.coordsSpinner);
        formats.setSelection(1);
        idle(50);
        // Degrees and minutes: 0.29 × 60 = 17.400 and 0.7772 × 60 = 46.632.
        assertEquals("41 17.400 174 46.632", text(edit, R.id.v1) + " " + text(edit, R.id.v3) + " " + text(edit, R.id.v2) + " " + text(edit, R.id.f1));
        formats.setSelection(2);
        idle(50);
        // D M S: 17.4 minutes is 17 minutes 24.0 seconds; typing 30 seconds then gives 41 + 17/60
        // + 30/3600 = 41.291667.
        assertEquals("41 17 24.0", text(edit, R.id.v1) + " " + text(edit, R.id.v3) + " " + text(edit, R.id.s1));
        type(edit, R.id.s1, "30");
        formats.setSelection(0);
        idle(50);
        assertEquals("41.291667", text(edit, R.id.v1));
        formats.setSelection(3);
        idle(50);
        double[] en = Projections.nzProjection.geoToGrid(174.7772, -41.291667);
        // The grid values are checked against the projection itself, so no grid numbers are fixed
        // in the test; v1 shows en[1] and v2 en[0].
        assertEquals(String.format(Locale.ROOT, "%.0f %.0f", en[1], en[0]), text(edit, R.id.v1) + " " + text(edit, R.id.v2));
        // The chosen format is stored in preferences as its spinner index, 3.
        assertEquals(3, MapFileUtils.getPrefs(edit).getInt("prefs_coords", -1));
        type(edit, R.id.v1, "5430000");
        type(edit, R.id.v2, "1750000");

        // elevation and time, shown in New Zealand summer time
        assertEquals("Time (UTC+1300)", text(edit, R.id.time_label));
        // Point 2 is at 01:02:00 UTC, shown as 14:02:00 at UTC+13; typing 15:30 local is 02:30
        // UTC.
        assertEquals("14 02 00", text(edit, R.id.hour) + " " + text(edit, R.id.minute) + " " + text(edit, R.id.second));
        type(edit, R.id.elevation, "250");
        type(edit, R.id.hour, "15");
        type(edit, R.id.minute, "30");
        saveEdit(edit);

        // the edited point comes back into the track
        TrackPoint p = pt(t, 2);
        LatLong grid = Projections.nzProjection.gridToGeo(1750000, 5430000);
        assertEquals(grid.latitude, p.latitude, 1e-9);
        assertEquals(grid.longitude, p.longitude, 1e-9);
        assertEquals(250, p.altitude, 1e-9);
        assertEquals(Instant.parse("2024-03-01T02:30:00Z").toEpochMilli(), p.time);
        // The whole edit is one undo step with this label.
        assertEquals("Edit trackpoint", t.peekUndoLabel());
        later(3);
        // The third time element is point 2's, as the file has no waypoints; it is written in UTC.
        assertEquals("2024-03-01T02:30:00Z", xml(f).getElementsByTagNameNS("*", "time").item(2).getTextContent());
    }
}
