/*
 * Checks four rules the map jobs depend on: how map formats are detected, how tiles are looked up
 * in MBTiles and GEMF archives through MapSource, how OnlineTileSource builds URLs from .amap
 * JSON, and how grid overlays space their lines at each zoom. Fixtures are built in fresh
 * temporary directories, some with MapJobsTest helpers. Grid drawing is recorded by a proxy Canvas
 * instead of being rendered. The tests share only the point P, and each test opens and destroys
 * its own sources and views.
 */
package nz.raltaza.AMapViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.DisplayModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.ids.CoordinateGridOverlay;

/** The rules the map jobs rest on: format detection, archive tile lookup, online URLs, grid spacing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {
    /**
     * Every fixture and every drawn view is centred here. The decimal grid labels -41.3° and
     * 174.8° expected below come straight from these coordinates.
     */
    static final LatLong P = new LatLong(-41.3, 174.8);

    /**
     * Each call makes a new directory, so tests that reuse file names such as x.amap never
     * collide. Nothing is deleted afterwards.
     */
    static File temp() throws Exception {
        return Files.createTempDirectory("rules").toFile();
    }

    @Test
    public void detectsFormatFromContentNotName() throws Exception {
        File dir = temp();
        File mb = MapJobsTest.mbtiles(dir, P, (byte) 3, Color.RED);
        File gemf = MapJobsTest.gemf(dir, P, (byte) 3, Color.RED);
        File map = new File(dir, "a.bin");
        // The real map file is copied under a .bin name, so the .map result can only come from its
        // content.
        Files.copy(new File("target/test-data/nz.map").toPath(), map.toPath());
        File json = new File(dir, "b.txt");
        // The newline and spaces before the brace must not stop the JSON from being recognised as
        // .amap.
        Files.write(json.toPath(), "\n  {\"host\": \"tiles.invalid\", \"path\": \"/\"}".getBytes("UTF-8"));
        File other = new File(dir, "c.GPX");
        Files.write(other.toPath(), "<gpx version=\"1.1\"></gpx>".getBytes("UTF-8"));
        File small = new File(dir, "d.map");
        // A file named .map that holds only this word must yield "", so the name and this short
        // text are not enough for detection.
        Files.write(small.toPath(), "mapsforge".getBytes("UTF-8"));
        // The MBTiles file is given a .gemf name, and detection must still report .mbtiles.
        assertTrue(mb.renameTo(new File(dir, "e.gemf")));
        assertEquals(".mbtiles", MapFileUtils.detectMapFormat(new File(dir, "e.gemf").getPath()));
        assertEquals(".gemf", MapFileUtils.detectMapFormat(gemf.getPath()));
        assertEquals(".map", MapFileUtils.detectMapFormat(map.getPath()));
        assertEquals(".amap", MapFileUtils.detectMapFormat(json.getPath()));
        assertEquals(".gpx", MapFileUtils.detectMapFormat(other.getPath()));
        assertEquals("", MapFileUtils.detectMapFormat(small.getPath()));
        assertEquals("", MapFileUtils.detectMapFormat(new File(dir, "none.map").getPath()));
        // MapSource opens only the two archive kinds
        assertNull(MapSource.open(map.getPath(), false));
    }

    /**
     * Renders a tile through the source's full get path rather than readTile, so fill colours,
     * scaling and joining all apply. It samples pixel (64,64) of the 256-pixel tile to stand for
     * the tile's colour.
     */
    static int colourOf(MapSource source, int x, int y, int z) {
        TileBitmap tile = source.get(new Job(new Tile(x, y, (byte) z, 256), false) {});
        Bitmap b = AndroidGraphicFactory.getBitmap(tile);
        return b.getPixel(64, 64);
    }

    @Test
    public void mbtilesLookupFlipsRowsAndFillsMissingTiles() throws Exception {
        byte z = 10;
        int x = MapJobsTest.tileX(P, z), y = MapJobsTest.tileY(P, z);
        File mb = MapJobsTest.mbtiles(temp(), P, z, Color.RED);
        MapSource source = MapSource.open(mb.getPath(), false);
        assertTrue(source instanceof MbTilesMap);
        assertNotNull(source.readTile(x, y, z));
        // Rows are given in XYZ order. At zoom 10 the TMS row of y is 1023 - y, and asking for it
        // directly must find nothing.
        assertNull(source.readTile(x, (1 << z) - 1 - y, z)); // the TMS row itself is another tile
        assertEquals(Color.RED, colourOf(source, x, y, z));
        assertEquals(0xFFD1E7F5, colourOf(source, x + 5, y, z)); // missing: the "no tile" colour
        // Tile (4x+3, 4y) at zoom 12 lies inside (x, y) at zoom 10, because (4x+3)>>2 = x and
        // 4y>>2 = y.
        assertEquals(Color.RED, colourOf(source, 4 * x + 3, 4 * y, z + 2)); // deeper: the parent scaled up
        assertEquals(Color.RED, colourOf(source, x / 2, y / 2, z - 1)); // one out: four tiles joined
        source.destroy();
        // Passing true opens the same file as an overlay. This changes the fill for missing tiles
        // from the opaque colour checked above to full transparency.
        MapSource overlay = MapSource.open(mb.getPath(), true);
        assertEquals(0, Color.alpha(colourOf(overlay, x + 5, y, z))); // overlays: clear
        overlay.destroy();
    }

    @Test
    public void gemfLookupWithinItsRangeOnly() throws Exception {
        byte z = 10;
        int x = MapJobsTest.tileX(P, z), y = MapJobsTest.tileY(P, z);
        File f = MapJobsTest.gemf(temp(), P, z, Color.GREEN);
        MapSource source = MapSource.open(f.getPath(), false);
        assertTrue(source instanceof GemfMap);
        // From the asserts, the fixture's range holds only x..x+1 and y..y+1 at zoom 10. Stored
        // bytes come back exactly as the PNG encoding.
        byte[] tile = source.readTile(x + 1, y + 1, z);
        assertArrayEquals(MapJobsTest.png(Color.GREEN), tile);
        assertNull(source.readTile(x + 2, y, z));
        assertNull(source.readTile(x, y - 1, z));
        // One zoom deeper is outside the range, so readTile gives null even though get can still
        // draw there.
        assertNull(source.readTile(x, y, z + 1));
        assertEquals(Color.GREEN, colourOf(source, x, y, z));
        // The description begins with the archive's name followed by a line of its zoom levels.
        assertTrue(source.getDescription().startsWith("Test gemf\nZoom levels 10"));
    }

    /**
     * Writes the JSON text unchanged, so truncated or partial configs can be tested too.
     */
    static File amap(String json) throws Exception {
        File f = new File(temp(), "x.amap");
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void onlineTileUrlsFromTheJsonKeys() throws Exception {
        // Hosts are separated by |, and the two tiles below get different hosts. With invert_y,
        // row 3 at zoom 3 becomes 2^3-1-3 = 4. ${key} becomes empty because the config has no key.
        OnlineTileSource s = OnlineTileSource.fromConfig(amap("{\"host\": \"a.tiles.invalid|b.tiles.invalid\", \"port\": 8443,"
            + " \"path\": \"/m/${z}/${x}/${y}.png${key}\", \"invert_y\": true}").getPath());
        assertEquals("https://b.tiles.invalid:8443/m/3/2/4.png", s.getTileUrl(new Tile(2, 3, (byte) 3, 256)).toString());
        assertEquals("https://a.tiles.invalid:8443/m/3/3/4.png", s.getTileUrl(new Tile(3, 3, (byte) 3, 256)).toString());
        // without a path: /z/x/y.png, https on its own port
        OnlineTileSource plain = OnlineTileSource.fromConfig(amap("{\"host\": \"t.invalid\"}").getPath());
        // Without path or port, the URL uses https, port 443 and z/x/y order: 7/1/2.
        assertEquals("https://t.invalid:443/7/1/2.png", plain.getTileUrl(new Tile(1, 2, (byte) 7, 256)).toString());
        // A config without a host, or one with broken JSON, gives null rather than a source.
        assertNull(OnlineTileSource.fromConfig(amap("{\"path\": \"/x\"}").getPath()));
        assertNull(OnlineTileSource.fromConfig(amap("{\"host\": ").getPath()));
    }

    /** The lines and labels a grid layer draws over a view of 400x400 pixels round P. */
    static List<Object[]> draw(Layer grid, byte zoom) {
        List<Object[]> calls = new ArrayList<>();
        // The proxy answers the width and height getters with 400 and records the arguments of
        // every draw* call in call order. Every other method returns null.
        Canvas canvas = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class},
            (proxy, method, args) -> {
                if (method.getName().startsWith("getWidth") || method.getName().startsWith("getHeight")) return 400;
                if (method.getName().startsWith("draw")) calls.add(args);
                return null;
            });
        // Converts P into world pixels at this zoom with 256-pixel tiles.
        long size = org.mapsforge.core.util.MercatorProjection.getMapSize(zoom, 256);
        double px = org.mapsforge.core.util.MercatorProjection.longitudeToPixelX(P.longitude, size);
        double py = org.mapsforge.core.util.MercatorProjection.latitudeToPixelY(P.latitude, size);
        // Pixel y grows southward, so py + 200 gives the south edge. The box is 400 pixels square
        // around P.
        BoundingBox box = new BoundingBox(
            org.mapsforge.core.util.MercatorProjection.pixelYToLatitude(py + 200, size),
            org.mapsforge.core.util.MercatorProjection.pixelXToLongitude(px - 200, size),
            org.mapsforge.core.util.MercatorProjection.pixelYToLatitude(py - 200, size),
            org.mapsforge.core.util.MercatorProjection.pixelXToLongitude(px + 200, size));
        // Using (px - 200, py - 200) as the top-left corner puts P at the canvas centre, (200,
        // 200).
        grid.draw(box, zoom, canvas, new Point(px - 200, py - 200));
        return calls;
    }

    /**
     * Draw calls whose first argument is a String are text draws. Their order is kept for the
     * spacing checks.
     */
    static List<String> labels(List<Object[]> calls) {
        List<String> out = new ArrayList<>();
        for (Object[] c : calls)
            if (c[0] instanceof String) out.add((String) c[0]);
        return out;
    }

    @Test
    public void gridLinesFollowTheSpacingOfTheZoom() {
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        // The view is laid out to the same 400x400 size the proxy canvas reports.
        view.layout(0, 0, 400, 400);
        DisplayModel model = new DisplayModel();
        // NZ metric: none below zoom 11, 1000 m at 13, 500 m at 15 with the off-thousand lines dashed
        int[] nz = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5000, 5000, 1000, 1000, 500, 200, 100, 50};
        GridOverlay metric = new GridOverlay(AndroidGraphicFactory.INSTANCE, model, nz, view);
        assertTrue(draw(metric, (byte) 10).isEmpty());
        List<String> northings = new ArrayList<>();
        for (String l : labels(draw(metric, (byte) 13))) if (l.endsWith("N")) northings.add(l);
        assertTrue(northings.size() >= 3);
        // This assumes northing labels come out in ascending order. Each must be a multiple of
        // 1000 and exactly 1000 above the one before it.
        for (int i = 0; i < northings.size(); i++) {
            int n = Integer.parseInt(northings.get(i).replace("N", ""));
            assertEquals(0, n % 1000);
            if (i > 0) assertEquals(1000, n - Integer.parseInt(northings.get(i - 1).replace("N", "")));
        }
        List<Object> paints = new ArrayList<>();
        // Draw calls with five arguments are taken as lines, and their fifth argument is the
        // paint. At 500 m spacing the lines alternate between thousand lines and in-between lines.
        for (Object[] c : draw(metric, (byte) 15)) if (c.length == 5) paints.add(c[4]);
        assertSame(paints.get(0), paints.get(2)); // lines a thousand metres apart alike
        assertNotSame(paints.get(0), paints.get(1)); // the one between them dashed
        // degrees: DMS at 1 minute (zoom 13), decimal at 0.02 (zoom 13)
        double[] dms = {90, 45, 30, 15, 10, 5, 2, 1, 0.5, 1 / 3d, 1 / 6d, 1 / 12d, 1 / 30d, 1 / 60d, 1 / 120d};
        List<String> dmsLabels = labels(draw(new CoordinateGridOverlay(AndroidGraphicFactory.INSTANCE, model, dms, view, true), (byte) 13));
        // -41.3 is -41°18′ and 174.8 is 174°48′. The -41°19′ line also falls within the 400-pixel
        // view.
        assertTrue(dmsLabels.toString(), dmsLabels.contains("-41°18′") && dmsLabels.contains("-41°19′") && dmsLabels.contains("174°48′"));
        // Index 13 is 0.02. -41.3 and -41.28 are multiples of 0.02, but -41.29 is not, so it must
        // never be labelled.
        double[] dec = {90, 45, 30, 15, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.05, 0.02};
        List<String> decLabels = labels(draw(new CoordinateGridOverlay(AndroidGraphicFactory.INSTANCE, model, dec, view, false), (byte) 13));
        assertTrue(decLabels.toString(), decLabels.contains("-41.3°") && decLabels.contains("-41.28°") && decLabels.contains("174.8°"));
        assertTrue(decLabels.toString(), !decLabels.contains("-41.29°"));
        // Releases the view created at the start of the test.
        view.destroy();
    }
}
