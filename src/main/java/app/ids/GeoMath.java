/*
 * Looks up ground heights from elevation files on disk. A point's 1° cell gives the file name.
 * loadTile memory-maps that file as 16-bit samples and keeps it in a ProfileBuffer, and sample
 * interpolates between the four samples round the point. elevationAt uses one shared four-tile
 * cache and reports noDataValue. getElevation uses the caller's cache, turns no data into 0 and
 * remembers files it could not open, so later calls skip them until clearMissingTiles. The folder
 * comes from MapFileUtils on first use unless setDataDir has set it.
 */
package app.ids;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nz.raltaza.AMapViewer.MapFileUtils;
import util.ProfileBuffer;

/**
 * Ground elevation from the SRTM .hgt files in the elevation folder. A file such as S42E173.hgt
 * covers the 1° cell whose south-west corner is 42° S 173° E, as 1201×1201 (3") or 3601×3601 (1")
 * big-endian 16-bit heights in metres, rows from north to south; -32768 marks a void.
 */
public class GeoMath {

    /**
     * Compared against both shorts and doubles; a short of -32768 widens to exactly this value.
     */
    public static final double noDataValue = -32768;

    private static String dataDir;
    /**
     * Insertion-ordered, so getMissingTiles lists names in the order they were first missed; every
     * access locks on the set itself.
     */
    private static final Set<String> missingTiles = new LinkedHashSet<>();
    /**
     * Shared by every elevationAt call and holds at most four tiles.
     */
    private static final ProfileBuffer recentTiles = new ProfileBuffer(4);

    public static void init() {
        setDataDir(MapFileUtils.getStrmDir());
    }

    public static synchronized void setDataDir(String folder) {
        dataDir = folder;
    }

    /** Elevation in metres at the point, or noDataValue where no file or only voids cover it. */
    public static double elevationAt(double lon, double lat) {
        ShortBuffer tile = loadTile(lon, lat, recentTiles, false);
        return tile == null ? noDataValue : sample(tile, lon, lat);
    }

    /** Elevation for a scan: 0 where there is no data, and a missing file's name is recorded. */
    public static double getElevation(double lon, double lat, ProfileBuffer buffer) {
        ShortBuffer tile = loadTile(lon, lat, buffer, true);
        double h = tile == null ? noDataValue : sample(tile, lon, lat);
        return h == noDataValue ? 0 : h;
    }

    public static boolean exists(double lon, double lat) {
        return tileFile(lon, lat).exists();
    }

    public static void clearMissingTiles() {
        synchronized (missingTiles) {
            missingTiles.clear();
        }
    }

    /** Names of the files getElevation found missing since the last clear, e.g. "S42E173.hgt". */
    public static List<String> getMissingTiles() {
        synchronized (missingTiles) {
            return new ArrayList<>(missingTiles);
        }
    }

    static String tileName(double lon, double lat) {
        // Floor, not truncation, so lat -41.3, lon 173.8 gives cell -42, 173 and the name
        // S42E173.hgt; Locale.ROOT keeps the digits ASCII.
        int latCell = (int) Math.floor(lat);
        int lonCell = (int) Math.floor(lon);
        return String.format(Locale.ROOT, "%s%02d%s%03d.hgt", latCell < 0 ? "S" : "N", Math.abs(latCell),
                lonCell < 0 ? "W" : "E", Math.abs(lonCell));
    }

    private static synchronized File tileFile(double lon, double lat) {
        if (dataDir == null)
            init();
        return new File(dataDir, tileName(lon, lat));
    }

    private static ShortBuffer loadTile(double lon, double lat, ProfileBuffer buffer, boolean record) {
        // Unique key per cell: lat -41.3, lon 173.8 gives (-42 + 90) * 360 + 173 + 180 = 17633.
        int cell = ((int) Math.floor(lat) + 90) * 360 + (int) Math.floor(lon) + 180;
        ShortBuffer tile = buffer.get(cell);
        if (tile != null)
            return tile;
        String name = tileName(lon, lat);
        // Only getElevation checks the missing list, so elevationAt tries the file again on every
        // call that misses the cache.
        synchronized (missingTiles) {
            if (record && missingTiles.contains(name))
                return null;
        }
        File file = tileFile(lon, lat);
        try (FileInputStream in = new FileInputStream(file)) {
            FileChannel channel = in.getChannel();
            // The mapping stays readable after the stream closes; the bytes are read as shorts in
            // big-endian order, the ByteBuffer default.
            tile = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).asShortBuffer();
            int n = (int) Math.round(Math.sqrt(tile.capacity()));
            // Only square grids are accepted, e.g. 1201 × 1201 = 1442401 shorts; anything else
            // counts as missing.
            if (n < 2 || n * n != tile.capacity())
                tile = null;
        } catch (Exception e) {
            tile = null;
        }
        if (tile != null) {
            buffer.put(cell, tile);
        } else if (record) {
            synchronized (missingTiles) {
                missingTiles.add(name);
            }
        }
        return tile;
    }

    /** Bilinear height between the four samples round the point, leaving out voids. */
    private static double sample(ShortBuffer tile, double lon, double lat) {
        int n = (int) Math.round(Math.sqrt(tile.capacity()));
        double x = (lon - Math.floor(lon)) * (n - 1);
        // y counts rows down from the cell's north edge: for n = 1201, lat -41.3 gives (-41 -
        // -41.3) * 1200 = 360.
        double y = (Math.floor(lat) + 1 - lat) * (n - 1);
        int col = Math.max(0, Math.min((int) x, n - 2));
        // Clamping keeps row + 1 and col + 1 inside the grid: at a whole latitude such as -41, y
        // is n - 1, so row becomes n - 2 with fy = 1 and all the weight falls on the last row.
        int row = Math.max(0, Math.min((int) y, n - 2));
        double fx = x - col, fy = y - row, sum = 0, weight = 0;
        for (int i = 0; i < 4; i++) {
            // i / 2 picks the upper or lower row and i % 2 the left or right column of the four
            // corners.
            short h = tile.get((row + i / 2) * n + col + i % 2);
            double w = (i % 2 == 0 ? 1 - fx : fx) * (i / 2 == 0 ? 1 - fy : fy);
            // Voids and zero-weight corners drop out and the remaining weights are renormalised,
            // so a void away from the point does not pull the height toward -32768.
            if (h != noDataValue && w > 0) {
                sum += h * w;
                weight += w;
            }
        }
        // If every contributing sample is a void, the result is noDataValue.
        return weight > 0 ? sum / weight : noDataValue;
    }
}
