/*
 * Tests the track rules under Robolectric with native graphics. Each test builds GPX text or lists
 * of TrackPoint objects, runs them through GpxTrack loading, saving, describing or polyline
 * building, or through the coordinate helpers, and checks the results. Before each test, storage
 * makes a fresh folder and points the shadowed external storage at an ancestor of it, so save and
 * load paths stay inside the sandbox. The only state the tests share is the dir field, and the
 * tests that open screens rely on close to end them afterwards.
 */
package nz.raltaza.AMapViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.R;

import static org.robolectric.Shadows.shadowOf;

/** The rules the track jobs rest on: GPX reading and writing, distances and times, coordinate formats. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackRulesTest {
    /**
     * Folder for the current test's files, reassigned by storage before every test.
     */
    File dir;

    /**
     * Sets the shadowed external storage directory three parents above getExternalFilesDir(null),
     * so files under the app folder count as external storage, then creates the rules subfolder;
     * the mkdirs result is ignored, so an existing folder is fine.
     */
    @Before
    public void storage() throws Exception {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
        dir = new File(files, "rules");
        dir.mkdirs();
    }

    /**
     * Wraps body in a GPX 1.1 root whose creator is another app, so every loaded file starts out
     * foreign; the body is inserted unchanged, and an existing file of the same name is
     * overwritten.
     */
    File write(String name, String body) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"Other app\" "
            + "xmlns=\"http://www.topografix.com/GPX/1/1\">\n" + body + "</gpx>\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Asserts that load returns true, so a parse failure stops the test here instead of surfacing
     * later as a wrong count.
     */
    static GpxTrack load(File f) {
        GpxTrack t = new GpxTrack();
        assertTrue(t.load(null, f.getPath()));
        return t;
    }

    /** n track points 300 m apart going east in a zigzag, a minute apart, elevations 100.6, 110.6, ... */
    static String trkpts(int from, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + n; i++)
            s.append(String.format(Locale.ROOT, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>2024-03-01T01:%02d:00.5Z</time></trkpt>\n",
                -41.29 + i % 2 * 0.0005, 174.77 + i * 0.0036, 100.6 + 10 * i, i));
        return s.toString();
    }

    /**
     * Turns an ISO-8601 instant ending in Z into epoch milliseconds, the unit TrackPoint.time is
     * compared in.
     */
    static long utc(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    static TrackPoint pt(GpxTrack t, int i) {
        return (TrackPoint) t.points.get(i);
    }

    static TrackPoint wpt(GpxTrack t, int i) {
        return (TrackPoint) t.waypoints.get(i);
    }

    /**
     * Ends the screens TestSupport opened so no activity carries over into the next test.
     */
    @After
    public void close() throws Exception {
        TestSupport.endScreens();
    }

    /**
     * Loads a foreign file, saves it under a new path and reloads it, so every value checked has
     * passed through both the reader and the writer.
     */
    @Test
    public void gpxRoundTripKeepsTimesElevationsWaypointsAndSegments() throws Exception {
        File f = write("Trip.gpx", "<metadata><name>Trip</name><desc>Two days &amp; a night</desc></metadata>\n"
            + "<wpt lat=\"-41.1\" lon=\"174.9\"><ele>812.7</ele><time>2024-03-02T03:04:05.250Z</time><name>Hut &lt;A&gt;</name>"
            + "<desc>Bunks</desc><pdop>4</pdop></wpt>\n"
            + "<wpt lat=\"-41.2\" lon=\"174.8\"><time>2024-03-01T00:00:00Z</time></wpt>\n"
            + "<trk><name>Trip</name><cmt>Note</cmt><desc>Over the hill</desc><trkseg>\n" + trkpts(0, 3)
            + "</trkseg><trkseg>\n" + trkpts(3, 3) + "</trkseg></trk>\n");
        GpxTrack first = load(f);
        // Changing filePath before save sends the output to Again.gpx; Trip.gpx is left as
        // written.
        first.filePath = new File(dir, "Again.gpx").getPath();
        assertTrue(first.save());
        GpxTrack t = load(new File(first.filePath));
        // The reloaded file counts as written by this app even though the source file's creator
        // was another app.
        assertTrue(t.isAmapFile);
        // The name follows the saved file's name, not the metadata or track name Trip.
        assertEquals("Again", t.name);
        assertEquals("Two days & a night", t.metadataDesc);
        assertEquals("Over the hill", t.trackDesc);
        assertEquals("Note", t.comment);
        assertEquals(6, t.points.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(-41.29 + i % 2 * 0.0005, pt(t, i).latitude, 1e-9);
            assertEquals(174.77 + i * 0.0036, pt(t, i).longitude, 1e-9);
            // Elevation 120.6 at i = 2 comes back as exactly 120, so fractions are dropped rather
            // than rounded up.
            assertEquals(100 + 10 * i, pt(t, i).altitude, 0); // whole metres
            assertEquals(utc(String.format("2024-03-01T01:%02d:00Z", i)), pt(t, i).time); // to the second
            assertEquals(i == 3, pt(t, i).newSegment); // the second segment's start
        }
        assertEquals(2, t.waypoints.size());
        assertEquals("Hut <A>", wpt(t, 0).name);
        assertEquals("Bunks", wpt(t, 0).description);
        assertEquals(4, wpt(t, 0).accuracy, 0);
        assertEquals(812, wpt(t, 0).altitude, 0);
        assertEquals(utc("2024-03-02T03:04:05Z"), wpt(t, 0).time);
        // A waypoint without a name element is given the name No name.
        assertEquals("No name", wpt(t, 1).name);
        assertEquals(-41.2, wpt(t, 1).latitude, 1e-9);

        // the quick scan of a file (file list dates): its first waypoint keeps its own time
        GpxTrack.GpxParseResult start = GpxTrack.readGpxStart(new File(t.filePath));
        // The first waypoint's time is later than the first track point's, yet the quick scan
        // keeps it as it is, with its fraction of a second dropped.
        assertEquals(utc("2024-03-02T03:04:05Z"), start.firstWaypoint.time);
        assertEquals(utc("2024-03-01T01:00:00Z"), start.firstTrackPoint.time);
    }

    @Test
    public void loadReadsTextsOnlyWhereTheyBelongAndSplitsRoutes() throws Exception {
        // texts after a track or metadata are not taken for theirs; a stray route point is no point
        GpxTrack t = load(write("A.gpx", "<metadata><desc>About</desc></metadata><trk><name>A</name><trkseg>\n" + trkpts(0, 3)
            + "</trkseg></trk><extensions><desc>ext</desc><cmt>ext</cmt></extensions>\n"));
        // Texts that appear only inside extensions leave trackDesc and comment as empty strings,
        // not null.
        assertEquals("", t.trackDesc);
        assertEquals("", t.comment);
        assertEquals("About", t.metadataDesc);
        t = load(write("B.gpx", "<metadata><desc>About</desc></metadata><wpt lat=\"-41.2\" lon=\"174.8\"><name>W</name></wpt>\n"
            + "<extensions><desc>ext</desc><rtept lat=\"-41\" lon=\"174\"/></extensions>\n"));
        assertEquals("About", t.metadataDesc);
        // The rtept inside extensions adds no point, and the desc there does not replace the
        // metadata description.
        assertEquals(0, t.points.size());
        assertEquals(1, t.waypoints.size());
        // each route starts a segment of its own
        t = load(write("C.gpx", "<rte><rtept lat=\"-41.29\" lon=\"174.77\"/><rtept lat=\"-41.29\" lon=\"174.78\"/></rte>\n"
            + "<rte><rtept lat=\"-41.3\" lon=\"174.77\"/><rtept lat=\"-41.3\" lon=\"174.78\"/></rte>\n"));
        assertEquals(4, t.points.size());
        assertArrayEquals(new boolean[] {false, false, true, false},
            new boolean[] {pt(t, 0).newSegment, pt(t, 1).newSegment, pt(t, 2).newSegment, pt(t, 3).newSegment});
    }

    @Test
    public void distancesAndTimesSkipSegmentJoinsAndBackwardTimes() throws Exception {
        // Point 3 starts a new segment, and point 2's time (300 s) is earlier than point 1's (600
        // s).
        GpxTrack t = new GpxTrack();
        long t0 = utc("2024-03-01T01:00:00Z");
        double[][] p = {{-41.29, 174.77, 0}, {-41.29, 174.78, 600}, {-41.29, 174.79, 300}, {-41.3, 174.79, 1200}, {-41.3, 174.80, 1500}};
        for (int i = 0; i < p.length; i++)
            t.points.add(new TrackPoint(p[i][0], p[i][1], 10 * i, 0, t0 + (long) p[i][2] * 1000, i == 3));
        t.name = "T";
        double leg = LatLongUtils.sphericalDistance(pt(t, 0), pt(t, 1)), leg2 = LatLongUtils.sphericalDistance(pt(t, 1), pt(t, 2));
        double leg4 = LatLongUtils.sphericalDistance(pt(t, 3), pt(t, 4));
        // the join into point 3 and the backward time into point 2 count nothing: 10 + 0 + 5 min
        t.selectedIndex = -1;
        String all = Html.fromHtml(t.describe(true, false)).toString();
        assertTrue(all, all.startsWith(String.format("T\nTrack : %.2fkm 15min", (leg + leg2 + leg4) / 1000)));
        // Index 2 shows as Point 3 of 5 at elevation 20 m; Start sums leg and leg2 over 10 min,
        // End only leg4 over 5 min, and the bearing is 90° because points 1 and 2 share a latitude
        // with longitude increasing.
        t.selectedIndex = 2;
        String at = Html.fromHtml(t.describe(true, false)).toString();
        assertTrue(at, at.contains(String.format("Point 3 of 5 Elevation 20m\nStart %.2fkm 10min. End %.2fkm 5min\n%.0fm @ 90\u00b0 from last",
            (leg + leg2) / 1000, leg4 / 1000, leg2)));
        // a recording window picks its length from the speed over the last two points, to the millisecond:
        // 3.6 m in 1.9 s is under 2 m/s, so samples are averaged over 10 s
        TrackSimplifier averager = new TrackSimplifier(new java.util.ArrayList<>(java.util.Arrays.asList(
            new TrackPoint(-41.29, 174.77, 0, 5, t0, false), new TrackPoint(-41.29, 174.77 + 3.6 / 83600, 0, 5, t0 + 1900, false))));
        // The seeding call's result is not counted; samples is incremented inside the call, so it
        // also counts the call that returns true, and the cap of 20 keeps a never-true addSample
        // from looping forever.
        int samples = 0;
        averager.addSample(new TrackPoint(-41.29, 174.77, 0, 5, t0 + 2000, false));
        while (!averager.addSample(new TrackPoint(-41.29, 174.77, 0, 5, t0 + 3000 + 1000 * samples++, false)) && samples < 20);
        assertEquals(10, samples);
    }

    /**
     * Points are placed by pixel offsets from topLeft and converted back to latitude and
     * longitude, so their positions on screen are exact.
     */
    @Test
    public void offScreenStretchesAreLeftOutOfTheDrawnLine() {
        // points A and D in view, B 50 px and C 5000 px beyond the left edge of a 256 px view at zoom 10
        byte zoom = 10;
        long size = MercatorProjection.getMapSize(zoom, 256);
        Point topLeft = new Point(MercatorProjection.longitudeToPixelX(174.77, size), MercatorProjection.latitudeToPixelY(-41.29, size));
        GpxTrack t = new GpxTrack();
        double[][] xy = {{100, 100}, {-50, 120}, {-5000, 140}, {150, 160}};
        for (double[] q : xy)
            t.points.add(new TrackPoint(MercatorProjection.pixelYToLatitude(topLeft.y + q[1], size),
                MercatorProjection.pixelXToLongitude(topLeft.x + q[0], size)));
        t.buildPolyline();
        ColorDrawable marker = new ColorDrawable(0xff0000ff);
        marker.setBounds(0, 0, 10, 10);
        TrackOverlay overlay = new TrackOverlay(MapFileUtils.createMarker(0xffff0000, 3, Style.STROKE), AndroidGraphicFactory.INSTANCE, 100, marker);
        overlay.setDisplayModel(new DisplayModel());
        overlay.setPath(t);
        RectF drawn = new RectF();
        // Instead of drawing, this canvas keeps the bounds of the last path passed to drawPath; an
        // earlier path's bounds would be overwritten.
        android.graphics.Canvas recorder = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(android.graphics.Path path, android.graphics.Paint paint) {
                path.computeBounds(drawn, true);
            }
        };
        // The bounding box covers nearly the whole world, so only the overlay's own screen test
        // decides what is drawn.
        overlay.draw(new BoundingBox(-85, -180, 85, 180), zoom, AndroidGraphicFactory.createGraphicContext(recorder), topLeft);
        // B, 50 px out and joined to A, stays in the line, but C at -5000 px is left out;
        // otherwise the left bound would be -5000.
        assertEquals(-50, drawn.left, 0.5);
        assertEquals(150, drawn.right, 0.5);
    }

    @Test
    public void coordinateFormats() {
        // typed coordinates: the hemisphere letter in either case, a minus sign, a decimal comma, seconds
        assertEquals(-41.5, CoordinateParser.parseCoordinate("S 41 30", "N", "S"), 1e-9);
        assertEquals(-172.25, CoordinateParser.parseCoordinate(" w 172 15", "E", "W"), 1e-9);
        assertEquals(-41.25, CoordinateParser.parseCoordinate("-41,25", "N", "S"), 1e-9);
        assertEquals(174.0 + 46 / 60.0 + 36 / 3600.0, CoordinateParser.parseCoordinate("174 46 36 e", "E", "W"), 1e-9);
        assertTrue(Double.isNaN(CoordinateParser.parseCoordinate("north", "N", "S")));
        // shown coordinates in each format: minutes and seconds round up into the next degree
        assertEquals("41.290000° S", GpsInfoActivity.formatCoordinate(-41.29, 0, true));
        // 174.9999999 is 174° 59.999994', which rounds to 60.000 and is carried into 175° 00.000'.
        assertEquals("175° 00.000' E", GpsInfoActivity.formatCoordinate(174.9999999, 1, false));
        // -0.99999999 is 0° 59' 59.99996", which rounds to 60.0 and is carried twice into 1° 00'
        // 00.0" W.
        assertEquals("1° 00' 00.0\" W", GpsInfoActivity.formatCoordinate(-0.99999999, 2, false));
        // NZTM both ways (reference values from PROJ's tmerc)
        double[] en = Projections.nzProjection.geoToGrid(174.7762, -41.2865);
        assertEquals(1748735.553, en[0], 0.01);
        assertEquals(5427916.479, en[1], 0.01);
        org.mapsforge.core.model.LatLong back = Projections.nzProjection.gridToGeo(1748735.553, 5427916.479);
        assertEquals(-41.2865, back.latitude, 1e-7);
        assertEquals(174.7762, back.longitude, 1e-7);

        // the point editor: minutes typed for a point within a degree south and west of 0 keep the sign
        TrackPoint p = new TrackPoint(-0.5, -0.25);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditPointActivity.class);
        MapFileUtils.putPointExtras(p, start);
        // The coordinate format preference is written before the activity opens; format 1 shows
        // degrees and minutes, as the 0 30.000 check confirms.
        MapFileUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("prefs_coords", 1).apply();
        EditPointActivity edit = TestSupport.open(EditPointActivity.class, start).get();
        assertEquals("0 30.000", ((EditText) edit.findViewById(R.id.v1)).getText() + " " + ((EditText) edit.findViewById(R.id.v3)).getText());
        for (int id : new int[] {R.id.v3, R.id.f1}) {
            // Each box gets focus, and the shadow reports it as the current focus, before its text
            // is replaced, as when a user types into it.
            EditText box = edit.findViewById(id);
            box.requestFocus();
            shadowOf(edit).setCurrentFocus(box);
            box.setText("45");
        }
        // Saving through the menu item sets the result intent, which readPointExtras turns back
        // into a point; both coordinates coming back as -0.75 show that the degree box showing 0
        // did not drop the southern and western signs.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        TrackPoint edited = MapFileUtils.readPointExtras(shadowOf(edit).getResultIntent());
        assertEquals(-0.75, edited.latitude, 1e-9);
        assertEquals(-0.75, edited.longitude, 1e-9);
    }
}
