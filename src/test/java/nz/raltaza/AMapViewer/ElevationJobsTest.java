/*
 * Tests the elevation features of the map screen: queuing the DEM zip that covers the map centre,
 * drawing which HGT tiles are present in the overlay, and the skyline view computed from HGT data
 * at a map cursor. writeHgt builds synthetic tiles with one known peak in the folder that
 * MapFileUtils.getStrmDir returns, so every result can be checked against that peak. Each test
 * starts the map activity through DownloadJobsTest.start and drives it by menu ids and taps. It
 * then lets the main looper run through settle or waitFor before asserting, and close ends the
 * screens after every test.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.DownloadJobsTest.nextService;
import static nz.raltaza.AMapViewer.DownloadJobsTest.start;
import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;
import app.ids.GeoMath;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Elevation download for the map centre, the HGT tile layer, the skyline view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElevationJobsTest {

    /** Writes a 1201×1201 HGT tile 100 m high, with a 2000 m cone of radius 0.095° at (peakLat, peakLon). */
    static void writeHgt(String name, double peakLat, double peakLon) throws Exception {
        // The tile name gives its south-west corner, and a leading S or W makes the degree count
        // negative, so "S42E174.hgt" gives lat0 = -42 and lon0 = 174.
        int lat0 = (name.charAt(0) == 'S' ? -1 : 1) * Integer.parseInt(name.substring(1, 3));
        int lon0 = (name.charAt(3) == 'W' ? -1 : 1) * Integer.parseInt(name.substring(4, 7));
        // The buffer holds 1201 × 1201 samples of two bytes each, which ByteBuffer writes
        // big-endian by default, row by row from the northern edge.
        ByteBuffer heights = ByteBuffer.allocate(1201 * 1201 * 2);
        for (int row = 0; row < 1201; row++)
            for (int col = 0; col < 1201; col++) {
                // Row 0 lies at latitude lat0 + 1, the northern edge, and each row or column steps
                // 1/1200 of a degree; the longitude difference is scaled by the cosine of the peak
                // latitude, so d is a distance in degrees of latitude.
                double d = Math.hypot(lat0 + 1 - row / 1200.0 - peakLat, (lon0 + col / 1200.0 - peakLon) * Math.cos(Math.toRadians(peakLat)));
                // The cone falls 20000 m per degree from 2000 m and is floored at 100 m, which it
                // reaches at d = (2000 − 100) / 20000 = 0.095°; at d = 0.05 the height is 1000 m.
                heights.putShort((short) Math.max(100, 2000 - 20000 * d));
            }
        // The file goes straight into the elevation folder the app reads, so its presence alone
        // changes what the app shows.
        try (FileOutputStream out = new FileOutputStream(new File(MapFileUtils.getStrmDir(), name))) {
            out.write(heights.array());
        }
    }

    static void settle(long millis) {
        // Runs the main-looper tasks that fall due within the given time, delayed posts included,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String dialogMessage() {
        // Returns the text of the most recent alert dialog, which the tests use to check which
        // question or list the app showed.
        return shadowOf(latestAlert()).getMessage().toString();
    }

    @After
    public void close() throws Exception {
        endScreens();
    }

    @Test
    public void downloadElevationQueuesTheDemZipOfTheMapCentre() throws Exception {
        AMap amap = start(null);
        amap.mapView.setCenter(new LatLong(0, -140));     // Pacific: no file there
        menu(amap, R.id.download_elevation);
        // With no DEM zip for that point the app only shows a toast, and nothing is queued.
        assertEquals("No file available for this point", ShadowToast.getTextOfLatestToast());
        assertNull(nextService());

        // This point lies in the S42E174 tile (latitude −42..−41, longitude 174..175), which the
        // later writeHgt call creates.
        amap.mapView.setCenter(new LatLong(-41.29, 174.78));
        menu(amap, R.id.download_elevation);
        // The queued service intent carries the download URL as its data and the local name and
        // file type as extras; the DownloadControl screen is started alongside it.
        Intent queued = nextService();
        assertEquals("https://viewfinderpanoramas.org/dem3/SK60.zip", queued.getDataString());
        assertEquals("SK60.zip", queued.getStringExtra("extra_local_path"));
        assertEquals("elevation", queued.getStringExtra("extra_file_type"));
        assertEquals(DownloadControl.class.getName(), shadowOf(amap).getNextStartedActivity().getComponent().getClassName());

        writeHgt("S42E174.hgt", -41.5, 174.6);          // the tile is there: asks first
        menu(amap, R.id.download_elevation);
        // Once the tile file exists, the same menu item asks before downloading again, and
        // confirming queues the same zip.
        assertTrue(dialogMessage().startsWith("An elevation file already exists"));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's action runs on the main looper, so the looper must be idled before
        // the service intent appears.
        settle(10);
        assertEquals("SK60.zip", nextService().getStringExtra("extra_local_path"));
    }

    @Test
    public void demZipNamesOnBothSidesOfTheEquatorAndTheDateLine() {
        // The first argument is a longitude, since −180 and 179.9 are only valid as one, and the
        // second is a latitude; the cases sit on either side of the equator, the prime meridian
        // and the date line, plus the origin itself.
        assertEquals("M30.zip", AMap.getDemZipName(-0.1, 51.5));
        assertEquals("SA01.zip", AMap.getDemZipName(-180, -0.5));
        assertEquals("SA60.zip", AMap.getDemZipName(179.9, -3.9));
        assertEquals("A31.zip", AMap.getDemZipName(0, 0));
    }

    @Test
    public void elevationColoursShowTheTilesPresentWithALegend() throws Exception {
        AMap amap = start(null);
        writeHgt("S42E174.hgt", -41.5, 174.6);
        menu(amap, R.id.select_overlay);
        // Choosing the overlay adds the HGT tile layer to the map and a legend view to the overlay
        // container.
        HgtTileLayer layer = amap.elevationView;
        assertTrue(amap.mapView.getLayerManager().getLayers().contains(layer));
        ViewGroup overlay = amap.findViewById(R.id.overlayContainer);
        assertTrue(((TextView) overlay.getChildAt(0)).getText().toString().startsWith("Green indicates downloaded"));

        // drawn over 172°..178° E, 40°..44° S at zoom 6
        byte zoom = 6;
        // The bitmap's pixel grid matches Mercator pixel space at zoom 6, shifted so that (40° S,
        // 172° E) is its top-left corner; y grows southwards, which is why the −44 edge gives the
        // height.
        long mapSize = MercatorProjection.getMapSize(zoom, amap.mapView.getModel().displayModel.getTileSize());
        Point origin = new Point(MercatorProjection.longitudeToPixelX(172, mapSize), MercatorProjection.latitudeToPixelY(-40, mapSize));
        Bitmap bitmap = Bitmap.createBitmap((int) (MercatorProjection.longitudeToPixelX(178, mapSize) - origin.x),
            (int) (MercatorProjection.latitudeToPixelY(-44, mapSize) - origin.y), Bitmap.Config.ARGB_8888);
        // draw takes the top-left pixel as its origin, so the bitmap receives exactly the 6° × 4°
        // box.
        layer.draw(new BoundingBox(-44, 172, -40, 178), zoom, AndroidGraphicFactory.createGraphicContext(new android.graphics.Canvas(bitmap)), origin);
        int present = pixelAt(bitmap, mapSize, origin, -41.5, 174.5);     // S42E174: downloaded
        int absent = pixelAt(bitmap, mapSize, origin, -41.5, 175.5);      // S42E175: land, not downloaded
        int sea = pixelAt(bitmap, mapSize, origin, -42.5, 175.5);         // S43E175: sea
        // A downloaded tile is expected green, a missing land tile strong in both red and green,
        // and a sea tile low in red but not transparent.
        assertTrue(Integer.toHexString(present), Color.green(present) > 200 && Color.red(present) < 50);
        assertTrue(Integer.toHexString(absent), Color.red(absent) > 200 && Color.green(absent) > 200);
        assertTrue(Integer.toHexString(sea), Color.red(sea) < 50 && Color.alpha(sea) > 0);

        // Removing the layer also clears the legend and the activity's reference to the layer.
        menu(amap, R.id.remove_gps_layer);
        assertNull(amap.elevationView);
        assertFalse(amap.mapView.getLayerManager().getLayers().contains(layer));
        assertEquals(0, overlay.getChildCount());
    }

    static int pixelAt(Bitmap bitmap, long mapSize, Point origin, double lat, double lon) {
        // Truncating to int picks the pixel that contains the point, and the test only samples
        // tile centres, so truncation cannot move a sample into a neighbouring tile.
        return bitmap.getPixel((int) (MercatorProjection.longitudeToPixelX(lon, mapSize) - origin.x),
            (int) (MercatorProjection.latitudeToPixelY(lat, mapSize) - origin.y));
    }

    @Test
    public void skylineFromHgtAtTheCursorShowsProfileAndMissingTiles() throws Exception {
        AMap amap = start(null);
        // The peak sits at 174.6° E on the same latitude as the viewpoint and the map centre, so
        // looking from the viewpoint towards the centre crosses it.
        writeHgt("S42E174.hgt", -41.1, 174.6);
        LatLong viewpoint = new LatLong(-41.1, 174.3);
        amap.mapView.setZoomLevel((byte) 7);
        amap.mapView.setCenter(new LatLong(-41.1, 174.9));
        // This menu item opens the skyline view and its controls, and settle lets the setup
        // finish.
        menu(amap, R.id.stop_skyline);
        settle(100);
        SkylineView sky = amap.skylineView;
        assertNotNull(amap.controlsView);

        // set the viewpoint: the cursor starts at the map centre, a tap on the map moves it
        sky.setViewpointButton.performClick();
        assertTrue(sky.viewpointMode);
        // The screen pixel of the viewpoint is computed before the tap so that the touch lands on
        // it.
        Point at = amap.mapView.getMapViewProjection().toPixels(viewpoint);
        Bitmap screen = Bitmap.createBitmap(amap.mapView.getWidth(), amap.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {       // the screen shows frames until the map has drawn one
            amap.mapView.draw(new android.graphics.Canvas(screen));
            return amap.mapView.getModel().mapViewPosition.getMapPosition().equals(amap.mapView.getModel().frameBufferModel.getMapPosition());
        });
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a tap; the settle after them lets the
        // delayed gesture handling run before the cursor is read.
        amap.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        amap.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        settle(400);
        assertEquals(viewpoint.longitude, amap.targetMarker.getLatLong().longitude, 0.01);

        // look from the cursor towards the map centre, over the 2000 m peak at 174.6° E
        sky.towardsCursorButton.performClick();
        // The scan runs in the background, and busy turns false once it ends.
        waitFor(() -> !sky.busy);
        assertEquals("Scan to 250km", sky.statusText.getText().toString());
        GpxTrack trace = amap.currentTrack;
        assertEquals("View Trace", trace.name);
        // The trace must start at the cursor and contain a point above 1900 m within 0.02° of the
        // peak's longitude, which means the top of the cone was reached.
        assertEquals(amap.targetMarker.getLatLong().longitude, ((TrackPoint) trace.points.get(0)).longitude, 1e-9);
        assertTrue(trace.points.stream().anyMatch(p -> ((TrackPoint) p).altitude > 1900 && Math.abs(((TrackPoint) p).longitude - 174.6) < 0.02));

        // the missing tiles on land are offered for download, sea tiles are not
        assertTrue(GeoMath.getMissingTiles().contains("S41E174.hgt"));
        // The dialog lists the missing tiles one per line; S42E174 exists, and S41E174 is missing
        // but not offered.
        String missing = dialogMessage();
        assertTrue(missing, missing.contains("S42E175.hgt\n"));
        assertFalse(missing, missing.contains("S41E174.hgt") || missing.contains("S42E174.hgt"));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(10);
        // Both listed tiles fall in one zip, so confirming queues it a single time.
        assertEquals("https://viewfinderpanoramas.org/dem3/SK60.zip", nextService().getDataString());
        assertNull("each zip once", nextService());
        assertEquals(541, shadowOf(amap).getNextStartedActivityForResult().requestCode);

        // a pinch with pointer ids 1 and 2 spreading to twice the distance halves the field width,
        // on a device in Persian (its own digits and decimal mark); the menu shows it again
        double facing = sky.direction;
        Locale device = Locale.getDefault();
        // The default locale is switched only around the pinch and restored right after it, so
        // only the pinch handling sees Persian number formatting.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        pinch(sky.container, 100, 200);
        Locale.setDefault(device);
        // After the menu's "Show last skyline", both this width and the same facing direction must
        // come back.
        assertEquals(15, sky.fieldWidth, 1e-9);
        waitFor(() -> !sky.busy);
        sky.menuButton.performClick();
        chooseItem("Show last skyline");
        assertEquals(15, sky.fieldWidth, 1e-9);
        assertEquals(facing, sky.direction, 0.01);
        waitFor(() -> !sky.busy);

        // In this state the locate button closes the skyline view, and the activity drops both the
        // view and its controls.
        sky.locateButton.performClick();               // close
        assertNull(amap.controlsView);
        assertNull(amap.skylineView);
    }

    static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer down at (100, 50) opens the gesture before the two-pointer moves.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // There are two moves, first with the pointers 100 px apart and then 200 px apart, so the
        // spread doubles.
        for (float gap : new float[]{from, to}) {
            MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] xy = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            ids[0].id = 1;
            ids[1].id = 2;
            xy[0].x = 100;
            xy[1].x = 100 + gap;
            // Pointer count 2 with ids 1 and 2, both at y = 0; the remaining arguments are meta
            // state, button state, precision 1 × 1, device id, edge flags, source and flags, and
            // all but the precision are zero.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, xy, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The up ends the gesture at its starting point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));
    }
}
