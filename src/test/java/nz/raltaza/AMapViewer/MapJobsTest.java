package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.mapelements.PointTextContainer;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.labels.LabelStore;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.util.LayerUtil;
import org.mapsforge.map.util.MapPositionUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.R;
import app.ids.CoordinateGridOverlay;

/** The map jobs, each run from the menu item or picker result a user reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
    /**
     * MBTiles and GEMF tiles are built around this point, and the online check expects the zoom 9
     * tile that holds it to be requested.
     */
    static final LatLong CENTRE = new LatLong(-41.3, 174.8);
    /**
     * Zoom of the MBTiles and GEMF fixture tiles.
     */
    static final byte Z = 10;
    ActivityController<AMap> screen;
    AMap amap;
    File dir;

    @Before
    public void start() throws Exception {
        screen = startThroughLanding(launcher());
        amap = screen.get();
        // A fresh temporary folder for each test; nzMap copies the test map into it on first use.
        dir = Files.createTempDirectory("maps").toFile();
    }

    @After
    public void close() throws Exception {
        endScreens();
    }

    static byte[] png(int colour) {
        // 256 pixels square in one flat colour, so any pixel drawn from such a tile reads exactly
        // that colour.
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static int tileX(LatLong p, byte z) {
        return MercatorProjection.longitudeToTileX(p.longitude, z);
    }

    static int tileY(LatLong p, byte z) {
        return MercatorProjection.latitudeToTileY(p.latitude, z);
    }

    /** An MBTiles file (TMS rows): the 3x3 tiles round p at zoom z, of the colour. */
    static File mbtiles(File dir, LatLong p, byte z, int colour) {
        File f = new File(dir, "test.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        String[][] meta = {{"description", "Test tiles"}, {"version", "1.1"}, {"attribution", "<b>Test</b> copyright"},
            {"bounds", "174.7,-41.4,174.9,-41.2"}};
        for (String[] m : meta) {
            ContentValues v = new ContentValues();
            v.put("name", m[0]);
            v.put("value", m[1]);
            db.insert("metadata", null, v);
        }
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++) {
                ContentValues t = new ContentValues();
                t.put("zoom_level", z);
                t.put("tile_column", tileX(p, z) + dx);
                // TMS rows count up from the south, so tile y + dy is stored under row 2^z − 1 −
                // (y + dy); at zoom 10 that is 1023 − y − dy.
                t.put("tile_row", (1 << z) - 1 - tileY(p, z) - dy);
                t.put("tile_data", png(colour));
                db.insert("tiles", null, t);
            }
        db.close();
        return f;
    }

    /** A GEMF file with one range: the 2x2 tiles from the one under p at zoom z, all of the colour. */
    static File gemf(File dir, LatLong p, byte z, int colour) throws Exception {
        File f = new File(dir, "test.gemf");
        byte[] tile = png(colour);
        int x0 = tileX(p, z), y0 = tileY(p, z);
        byte[] name = "Test gemf".getBytes("UTF-8");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(4);
            out.writeInt(256);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(name.length);
            out.write(name);
            out.writeInt(1);
            // Offset of the per-tile index. It comes after six header ints (24 bytes), the name,
            // and the range entry of six ints and one long (32 bytes). With the 9-byte name the
            // offset is 65.
            long index = 4 * 6 + name.length + 32;
            out.writeInt(z);
            out.writeInt(x0);
            out.writeInt(x0 + 1);
            out.writeInt(y0);
            out.writeInt(y0 + 1);
            out.writeInt(0);
            out.writeLong(index);
            // Four index entries, each a long offset and an int length (12 bytes), come before the
            // data: 65 + 48 = 113.
            long data = index + 4 * 12;
            for (int i = 0; i < 4; i++) {
                // Tile i starts at the data offset plus i tile lengths. All four are the same PNG,
                // so their order within the range does not change the picture.
                out.writeLong(data + (long) i * tile.length);
                out.writeInt(tile.length);
            }
            for (int i = 0; i < 4; i++) out.write(tile);
        }
        return f;
    }

    /** Serves the tile for every path over HTTPS on 127.0.0.1 (the scheme OnlineTileSource uses). */
    static HttpsServer tileServer(File dir, byte[] tile, List<String> paths) throws Exception {
        File ks = new File(dir, "server.p12");
        // keytool makes a self-signed RSA key whose certificate names the loopback IP as a subject
        // alternative name, so HTTPS host checks against that IP pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "s", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
        // The output is drained before waiting, so a full pipe cannot stall keytool.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so connections trust exactly this certificate.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 takes any free port; callers read the port back from getAddress().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every request gets the same tile whatever its path, and the path is recorded for the
        // caller. The handler runs on the server's thread, not the test's, so the caller passes a
        // thread-safe list.
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, tile.length);
            ex.getResponseBody().write(tile);
            ex.close();
        });
        server.start();
        // the device trusts the server's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // The default factory stays replaced after this returns; opensEachKindOfMapFromThePicker
        // saves the old one and puts it back in finally.
        return server;
    }

    static File amapFile(File dir, int port) throws Exception {
        File f = new File(dir, "online.amap");
        // ${z}, ${x} and ${y} are filled in per tile, giving paths such as /t/9/x/y.png at the
        // minimum zoom 9. The limits and zoom range here are what assertView checks.
        Files.write(f.toPath(), ("{\"host\": \"127.0.0.1\", \"port\": " + port + ", \"path\": \"/t/${z}/${x}/${y}.png\","
            + " \"zoom_level_min\": 9, \"zoom_level_max\": 15, \"lat_min\": -41.4, \"lat_max\": -41.2,"
            + " \"lon_min\": 174.7, \"lon_max\": 174.9, \"info\": \"Online test\", \"copyright\": \"Online copyright\","
            + " \"copyright_link\": \"https://127.0.0.1/c\"}").getBytes("UTF-8"));
        return f;
    }

    /** Opens a map as a user does: menu, File_picker (524) result. */
    void openMap(File f) {
        menu(amap, R.id.open_file);
        pickerReturns(amap, 524, f);
    }

    void assertView(BoundingBox box, int minZoom, int maxZoom, String copyright) {
        IMapViewPosition pos = amap.mapView.getModel().mapViewPosition;
        assertEquals(box, pos.getMapLimit());
        assertTrue(box.contains(pos.getCenter()));
        assertEquals(minZoom, pos.getZoomLevelMin());
        assertEquals(maxZoom, pos.getZoomLevelMax());
        if (copyright != null)
            assertEquals(copyright, ((TextView) amap.findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void opensEachKindOfMapFromThePicker() throws Exception {
        // .amap: an online source, tiles fetched from the server its JSON names
        List<String> paths = new CopyOnWriteArrayList<>();
        // Saved so the process-wide factory that tileServer replaces can be put back even when a
        // check fails.
        SSLSocketFactory deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsServer server = tileServer(dir, png(0xFF0000FF), paths);
        try {
            openMap(amapFile(dir, server.getAddress().getPort()));
            assertTrue(amap.tileLayer instanceof TileDownloadLayer);
            assertView(new BoundingBox(-41.4, 174.7, -41.2, 174.9), 9, 15, "Online copyright");
            // 0xFF0000FF is opaque blue, the colour of the served tile.
            waitForPixel(amap, c -> c == 0xFF0000FF);
            // The zoom 9 tile under CENTRE must have been requested; on failure, the message lists
            // every path that was requested.
            assertTrue(paths.toString(), paths.contains("/t/9/" + tileX(CENTRE, (byte) 9) + "/" + tileY(CENTRE, (byte) 9) + ".png"));
        } finally {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
        }
        // the copyright line links to the source's page
        amap.findViewById(R.id.message_text).performClick();
        assertEquals("https://127.0.0.1/c", shadowOf(amap).getNextStartedActivity().getDataString());
        // the folder is offered as the maps folder
        AlertDialog offer = latestAlert();
        assertEquals("Change maps folder ?", shadowOf(offer).getTitle().toString());
        // Accepting makes the temporary folder the default maps folder.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(dir.getAbsolutePath(), MapFileUtils.getMapsDefaultDir());

        // .mbtiles (TMS rows) under a TileStoreLayer, second level of a TwoLevelTileCache
        File mb = mbtiles(dir, CENTRE, Z, 0xFFFF0000);
        openMap(mb);
        assertTrue(amap.tileLayer instanceof TileStoreLayer);
        assertTrue(amap.activeItems.get(0) instanceof TwoLevelTileCache);
        // The zoom range runs from Z − 1 to Z + 8, that is 9 to 18, although the file holds tiles
        // for zoom 10 only.
        assertView(new BoundingBox(-41.4, 174.7, -41.2, 174.9), Z - 1, Z + 8, "Test copyright");
        waitForPixel(amap, c -> c == 0xFFFF0000);
        // Opening a file also stores it as the last file.
        assertEquals(mb.getAbsolutePath(), amap.preferencesFacade.getString("PREFS_LAST_FILE", ""));

        // .gemf: its bounds are the union of its tile range
        int x = tileX(CENTRE, Z), y = tileY(CENTRE, Z);
        openMap(gemf(dir, CENTRE, Z, 0xFF00FF00));
        // The 2 × 2 range covers columns x and x + 1 and rows y and y + 1. So the south edge is
        // the top of row y + 2 and the east edge is the left of column x + 2.
        assertView(new BoundingBox(MercatorProjection.tileYToLatitude(y + 2, Z), MercatorProjection.tileXToLongitude(x, Z),
            MercatorProjection.tileYToLatitude(y, Z), MercatorProjection.tileXToLongitude(x + 2, Z)), Z - 1, Z + 8, null);
        waitForPixel(amap, c -> c == 0xFF00FF00);

        // .map: rendered with the theme, labels on their own layer
        File map = nzMap();
        openMap(map);
        assertTrue(amap.tileLayer instanceof TileRendererLayer);
        assertTrue(amap.mapView.getLayerManager().getLayers().contains(amap.baseLabelLayer));
        MapFileInfo info = amap.baseMapFile.getMapFileInfo();
        // The minimum zoom is raised to at least 3, whatever the file allows.
        assertView(info.boundingBox, Math.max(3, info.zoomLevelMin), info.zoomLevelMax, null);
        assertEquals(map.getAbsolutePath(), amap.preferencesFacade.getString("PREFS_LAST_FILE", ""));
        // showsRoad looks for coloured pixels, which the plain background lacks.
        waitForImage(amap, MapJobsTest::showsRoad);
    }

    File nzMap() throws Exception {
        File map = new File(dir, "nz.map");
        // Copied from the build's test data once per temporary folder; later calls reuse the copy.
        if (!map.exists()) Files.copy(new File("target/test-data/nz.map").toPath(), map.toPath());
        return map;
    }

    @Test
    public void mapInfoDialog() throws Exception {
        openMap(nzMap());
        menu(amap, R.id.map_info);
        AlertDialog info = latestAlert();
        assertEquals("nz.map", shadowOf(info).getTitle().toString());
        MapFileInfo mf = amap.baseMapFile.getMapFileInfo();
        // The map date is formatted in UTC, so the expected day does not shift with the machine's
        // time zone.
        SimpleDateFormat day = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = shadowOf(info).getMessage().toString();
        // The whole message is the failure text, to show what was found.
        assertTrue(text, text.contains("Built on " + day.format(mf.mapDate) + "\nFormat Version " + mf.fileVersion));
    }

    @Test
    public void overlayWithTransparencyAndRemoveIt() throws Exception {
        openMap(nzMap());
        menu(amap, R.id.overlay_primary);
        File mb = mbtiles(dir, CENTRE, (byte) 12, 0xFFFF0000);
        // The overlay picker's result arrives under code 527; a red MBTiles file at zoom 12 must
        // become a TileStoreLayer over the map.
        pickerReturns(amap, 527, mb);
        assertTrue(amap.overlayLayer instanceof TileStoreLayer);
        SeekBar alpha = amap.findViewById(R.id.alpha_seekbar);
        assertTrue(alpha.isShown());
        assertEquals(50, alpha.getProgress());
        // At the default 50, red over a near-white pixel gives about (255, 128, 128): red above
        // 240 and green between 100 and 150.
        waitForPixel(amap, c -> Color.red(c) > 240 && Color.green(c) > 100 && Color.green(c) < 150);
        // the user drags the bar to 80 %
        touch(alpha, MotionEvent.ACTION_DOWN, 0.8f);
        touch(alpha, MotionEvent.ACTION_UP, 0.8f);
        int saved = MapFileUtils.getPrefs(amap).getInt("PREFS_OVERLAY_ALPHA", -1);
        assertEquals(alpha.getProgress(), saved);
        // A drag to 0.8 of the track must store a value near 80, between 70 and 90, and the
        // preference must equal the bar.
        assertTrue(saved > 70 && saved < 90);
        // At 80 %, green falls to about 255 × 0.2 ≈ 51, under 80.
        waitForPixel(amap, c -> Color.red(c) > 240 && Color.green(c) < 80);
        // map info names the overlay
        menu(amap, R.id.map_info);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("Overlay :test.mbtiles"));
        assertEquals(mb.getAbsolutePath(), MapFileUtils.getPrefs(amap).getString("PREFS_LAST_OVERLAY", ""));
        // remove it
        menu(amap, R.id.overlay_secondary);
        assertNull(amap.overlayLayer);
        assertFalse(alpha.isShown());
        assertEquals("", MapFileUtils.getPrefs(amap).getString("PREFS_LAST_OVERLAY", null));
        // With the overlay gone, the probe pixel loses its red cast: red equals green again.
        waitForPixel(amap, c -> Color.red(c) == Color.green(c));
    }

    static void touch(View v, int action, float at) {
        // x lies at fraction `at` of the track between the paddings, so 0.8 lands four fifths of
        // the way along; y is mid-height.
        float x = v.getPaddingLeft() + at * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
        idle(100);
    }

    /** Waits (bounded) until the map on screen passes the test. */
    static void waitForImage(AMap amap, Predicate<Bitmap> test) {
        // 100 rounds of idle(100), about 10 s, before the AssertionError.
        for (int i = 0; i < 100; i++) {
            idle(100);
            if (test.test(mapImage(amap))) return;
        }
        throw new AssertionError("the map does not show it");
    }

    /** Waits (bounded) until the pixel a little off the map's centre (off the crosshair) passes the test. */
    static void waitForPixel(AMap amap, IntPredicate test) {
        // The probe sits 20 pixels right of and below the centre.
        waitForImage(amap, b -> test.test(b.getPixel(b.getWidth() / 2 + 20, b.getHeight() / 2 + 20)));
    }

    /** Waits (bounded) until the map shows each colour of want somewhere and none of avoid. */
    static void waitForColours(AMap amap, int[] want, int[] avoid) {
        // Collects every distinct colour in the whole image, then requires all of `want` and none
        // of `avoid`. The values are exact ARGB, so blended edge pixels do not count.
        waitForImage(amap, b -> {
            Set<Integer> seen = new HashSet<>();
            for (int px = 0; px < b.getWidth(); px++)
                for (int py = 0; py < b.getHeight(); py++) seen.add(b.getPixel(px, py));
            for (int c : want) if (!seen.contains(c)) return false;
            for (int c : avoid) if (seen.contains(c)) return false;
            return true;
        });
    }

    /**
     * A theme with one style menu. Style roads, the default, shows base plus overlay wide, so ways
     * get both the 12-wide magenta line and the 3-wide cyan one. Style plain shows base plus
     * overlay none, so only cyan is drawn. #ff00ff and #00ffff read back as 0xFFFF00FF and
     * 0xFF00FFFF.
     */
    static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#ffffff\">\n"
        + "<stylemenu id=\"testmenu\" defaultvalue=\"roads\" defaultlang=\"en\">\n"
        + " <layer id=\"base\"><cat id=\"thin\"/></layer>\n"
        + " <layer id=\"wide\" enabled=\"true\"><cat id=\"wide\"/></layer>\n"
        + " <layer id=\"roads\" parent=\"base\" visible=\"true\"><name lang=\"en\" value=\"Wide roads\"/><overlay id=\"wide\"/></layer>\n"
        + " <layer id=\"none\"><cat id=\"none\"/></layer>\n"
        + " <layer id=\"plain\" parent=\"base\" visible=\"true\"><name lang=\"en\" value=\"Thin roads\"/><overlay id=\"none\"/></layer>\n"
        + "</stylemenu>\n"
        + "<rule e=\"way\" k=\"highway\" v=\"*\" cat=\"wide\"><line stroke=\"#ff00ff\" stroke-width=\"12\"/></rule>\n"
        + "<rule e=\"way\" k=\"highway\" v=\"*\" cat=\"thin\"><line stroke=\"#00ffff\" stroke-width=\"3\"/></rule>\n"
        + "</rendertheme>\n";

    @Test
    public void themesStyleMenuAndMapLanguage() throws Exception {
        openMap(nzMap());
        // a built-in theme from the theme menu
        menu(amap, R.id.cloudmade_mapView);
        chooseItem("Osmarender");
        // A built-in theme is stored with a leading >, while an external one is stored by path
        // under PREFS_LAST_EXT_THEME.
        assertEquals(">osmarender", amap.preferencesFacade.getString("PREFS_LAST_THEME", ""));
        waitForImage(amap, MapJobsTest::showsRoad);
        // the map language: Maori names
        menu(amap, R.id.data_folder);
        AlertDialog languages = latestAlert();
        // The map offers exactly two languages.
        assertEquals(2, languages.getListView().getAdapter().getCount());
        chooseItem("mi");
        assertEquals("mi", MapFileUtils.getPrefs(amap).getString("PREFS_MAP_LANGUAGE", null));
        assertTrue(labelShown(amap, "Te Whanganui-a-Tara"));
        // an external theme file, picked with File_picker (523)
        File theme = new File(dir, "test.xml");
        Files.write(theme.toPath(), THEME.getBytes("UTF-8"));
        menu(amap, R.id.cloudmade_mapView);
        chooseItem("Choose External File");
        // The theme picker's result arrives under code 523.
        pickerReturns(amap, 523, theme);
        assertEquals(theme.getAbsolutePath(), amap.preferencesFacade.getString("PREFS_LAST_EXT_THEME", ""));
        // The default style, roads, draws both colours.
        waitForColours(amap, new int[] {0xFFFF00FF, 0xFF00FFFF}, new int[0]);
        // the theme's style menu: thin roads only
        menu(amap, R.id.language);
        chooseItem("Thin roads");
        // The choice is stored under the style menu's id, testmenu, as the layer id plain, and
        // only cyan may remain on the map.
        assertEquals("plain", MapFileUtils.getPrefs(amap).getString("testmenu", null));
        waitForColours(amap, new int[] {0xFF00FFFF}, new int[] {0xFFFF00FF});
    }

    /** Waits (bounded) until the labels the label layer draws over the view hold the text. */
    static boolean labelShown(AMap amap, String text) {
        for (int i = 0; i < 100; i++) {
            idle(100);
            mapImage(amap); // the screen shows the last frame, so the next one can be drawn
            MapPosition pos = amap.mapView.getModel().mapViewPosition.getMapPosition();
            int size = amap.mapView.getModel().displayModel.getTileSize();
            // The label query needs the on-screen box as tile pixels at the current zoom, worked
            // out from the view size and the tile size.
            BoundingBox box = MapPositionUtil.getBoundingBox(pos, amap.mapView.getDimension(), size);
            LabelStore labels = ((TileRendererLayer) amap.tileLayer).getLabelStore();
            for (MapElementContainer e : labels.getVisibleItems(LayerUtil.getUpperLeft(box, pos.zoomLevel, size),
                    LayerUtil.getLowerRight(box, pos.zoomLevel, size)))
                if (e instanceof PointTextContainer && text.equals(((PointTextContainer) e).text)) return true;
        }
        // Returns false after about 10 s, leaving the caller's assert to fail.
        return false;
    }

    @Test
    public void gridsFromTheGridSetting() throws Exception {
        openMap(nzMap());
        waitForImage(amap, MapJobsTest::showsRoad);
        // Blue pixels on the map without a grid, the baseline that grid lines are measured
        // against.
        int plain = bluePixels(mapImage(amap));
        // Indexed by the grid setting; index 0 is never read, since the loop starts at 1. Settings
        // 1 and 3 both give CoordinateGridOverlay, 1 with DMS and 3 without, while 2 gives
        // GridOverlay.
        Class<?>[] kinds = {null, CoordinateGridOverlay.class, GridOverlay.class, CoordinateGridOverlay.class};
        // Each pass must add at least one image height of blue pixels over the plain map, about
        // one full-height line's worth.
        for (int setting = 1; setting <= 3; setting++) {
            menu(amap, R.id.settings);
            ActivityController<Settings2> settings =
                open(Settings2.class, shadowOf(amap).getNextStartedActivity());
            ((Spinner) settings.get().findViewById(R.id.settings3_grid_spinner)).setSelection(setting);
            end(settings);
            // back on the map screen
            screen.pause().stop().restart().start().resume();
            assertTrue(kinds[setting].isInstance(amap.gridLayer));
            if (setting != 2) assertEquals(setting == 1, ((CoordinateGridOverlay) amap.gridLayer).isUseDms());
            // grid lines across the map
            waitForImage(amap, b -> bluePixels(b) - plain >= b.getHeight());
        }
    }

    static int bluePixels(Bitmap b) {
        int n = 0;
        for (int px = 0; px < b.getWidth(); px++)
            for (int py = 0; py < b.getHeight(); py++) {
                int c = b.getPixel(px, py);
                // Strong blue, with red and green both under 160.
                if (Color.blue(c) > 200 && Color.red(c) < 160 && Color.green(c) < 160) n++;
            }
        return n;
    }

    @Test
    public void screenshotSharedAndSaved() throws Exception {
        openMap(nzMap());
        waitForImage(amap, MapJobsTest::showsRoad);
        menu(amap, R.id.screenshot);
        // The capture is written as AMap_Screen.png in the external cache folder; both sharing and
        // saving start from this file.
        File shot = new File(amap.getExternalCacheDir(), "AMap_Screen.png");
        AlertDialog options = latestAlert("Image captured");
        byte[] bytes = Files.readAllBytes(shot.toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The image is as wide as the map view, not the window.
        assertEquals(amap.mapView.getWidth(), png.getWidth());
        assertTrue(showsRoad(png));
        chooseItem("Share / Send it");
        Intent chooser = shadowOf(amap).getNextStartedActivity();
        // Sharing goes through a chooser. The real send intent is its EXTRA_INTENT, which carries
        // the PNG as an EXTRA_STREAM URI read back through the content resolver.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = amap.getContentResolver().openInputStream(shared)) {
            assertEquals(shot.length(), in.readAllBytes().length);
        }
        // saved through CREATE_DOCUMENT (539)
        menu(amap, R.id.screenshot);
        // The second screenshot opens a new options dialog; the loop waits until the latest alert
        // is no longer the first one.
        for (int i = 0; i < 100 && latestAlert() == options; i++) idle(100);
        chooseItem("Save it to an arbitrary location");
        ShadowActivity.IntentForResult create = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(539, create.requestCode);
        File saved = new File(dir, "saved.png");
        // The created document's URI is a file in the temporary folder, so the copy can be
        // measured.
        shadowOf(amap).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // The copy may finish later; poll up to 100 × 50 ms until it is as long as the capture.
        for (int i = 0; i < 100 && saved.length() < shot.length(); i++) idle(50);
        assertEquals(shot.length(), saved.length());
    }

    /** Coloured (not grey) pixels, as roads and labels are drawn. */
    static boolean showsRoad(Bitmap b) {
        // Checks every second pixel in each direction, a quarter of the image. A red-to-blue gap
        // above 60 marks a coloured pixel, since grey has equal channels.
        for (int px = 0; px < b.getWidth(); px += 2)
            for (int py = 0; py < b.getHeight(); py += 2) {
                int c = b.getPixel(px, py);
                if (Math.abs(Color.red(c) - Color.blue(c)) > 60) return true;
            }
        return false;
    }
}
