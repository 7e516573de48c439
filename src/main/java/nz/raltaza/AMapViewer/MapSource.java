package nz.raltaza.AMapViewer;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.Set;

/**
 * Base for tile files. Subclasses supply readTile and isOpen, and open() picks the subclass from
 * the detected file format.
 */
public abstract class MapSource implements TileCache
{
    private String path;
    protected String description;
    protected String attribution;
    boolean[] zoomLevels;
    protected boolean hiRes = false;
    protected int minZoom = 0; // default depends on the db
    protected int maxZoom = 0;
    private boolean topoMap;
    protected double minLat = -85.0; // default to web mercator range
    protected double minLon = -180.0; // default to web mercator range
    protected double maxLat = 85.0; // default to web mercator range
    protected double maxLon = 180.0; // default to web mercator range

    // Fill tiles which can't be decoded with transparent pixels
    boolean useBlank;

    // Temporary storage
    Bitmap reuseBitmap = null;

    int unusedCounter = 0;

    Paint paint;

    // Cache the last successfully fetched bitmap
    private int cachedZoom = -100;
    private int cachedRow;
    private int cachedCol;
    private Bitmap cachedBitmap;

    // "File not found" tile
    Bitmap fallbackTile;
    Bitmap debugTile;
    Bitmap emptyTile;

    public MapSource()
    {
        // Holds zoom levels 0 to 19 only, so no other level can be marked as present.
        zoomLevels = new boolean[20];
        description = "";
        attribution = "";

        // Passed as inBitmap, so every decode writes into this same 256×256 bitmap and overwrites
        // the previous tile's pixels.
        reuseBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns null for an unknown format or for a file whose reader failed to open.
     */
    static MapSource open(String path, boolean useBlank)
    {
        // Detect file type
        String filetype = MapFileUtils.detectMapFormat(path);

        MapSource mapdb;

        if (filetype.equals(".mbtiles"))
        {
            mapdb = new MbTilesMap(path, useBlank);
        }
        else if (filetype.equals(".gemf"))
        {
            mapdb = new GemfMap(path, useBlank);
        }
        else
            return null;

        if (!mapdb.isOpen())
            return null;

        return mapdb;
    }

    // Get a maptile bitmap for the given zoom row & col
    private synchronized Bitmap decodeTile(int zoom, int row, int col)
    {
        // Use cached tile
        if ((zoom == cachedZoom) && (col == cachedCol) && (row == cachedRow) && (cachedBitmap != null))
        {
            // This may be reuseBitmap itself, so it is valid only until the next decode of a
            // different tile.
            return cachedBitmap;
        }

        // Try to read the tile
        byte[] data = readTile(col, row, zoom);
        // A missing tile is not cached, so it is read again on every request.
        if (data == null)
        {
            return null;
        }

        try
        {
            // Try to decode into bitmap
            Bitmap bmp;

            if (reuseBitmap != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inBitmap = reuseBitmap;
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            else
            {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            // decodeByteArray returns null on bad data, so this turns that into a
            // NullPointerException, which is caught below.
            bmp.getWidth(); // throws if the data could not be decoded

            // The cache is updated only after a successful decode.
            cachedBitmap = bmp;
            cachedCol = col;
            cachedRow = row;
            cachedZoom = zoom;
            return bmp;
        }
        catch (Exception ex)
        {
            // Tile data could not be decoded
            return null;
        }
    }

    // Get a bitmap for the given row & col at the specified zoom level
    // If the bitmap is null substitute a fallback bitmap
    private synchronized Bitmap getTile(int zoom, int row, int col)
    {
        // Never returns null: a missing or undecodable tile becomes a shared 256×256 placeholder,
        // created once.
        Bitmap tile = decodeTile(zoom, row, col);
        if (tile == null)
        {
            if (useBlank)
            {
                if (emptyTile == null)
                {
                    emptyTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    emptyTile.eraseColor(Color.TRANSPARENT);
                }
                tile = emptyTile;
            }
            else if (MapFileUtils.logToFile)
            {
                if (debugTile == null)
                {
                    debugTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    debugTile.eraseColor(Color.CYAN);
                }
                tile = debugTile;
            }
            else
            {
                if (fallbackTile == null)
                {
                    fallbackTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    fallbackTile.eraseColor(0xFFD1E7F5);
                }
                tile = fallbackTile;
            }
        }

        return tile;
    }

    @Override
    public synchronized int getCapacity()
    {
        return Integer.MAX_VALUE;
    }

    // Render at the nearest available zoom if exact zoom level not available
    // Return null if no data available
    @Override
    public synchronized TileBitmap get(Job job)
    {
        if (!isOpen())
            return null;

        TileBitmap bmp = AndroidGraphicFactory.INSTANCE.createTileBitmap(job.tile.tileSize, true);
        bmp.setBackgroundColor(Color.WHITE);
        Tile tile = job.tile;
        int tileSize = tile.tileSize;
        int zoom = tile.zoomLevel;
        int row = tile.tileY;
        int col = tile.tileX;

        // A zoom deeper than maxZoom keeps maxZoom and is upscaled below.
        int mapZoom = maxZoom; // zoom level supported

        if (zoom <= maxZoom)
        {
            // Zoom out by only one level: the four-tile branch assumes mapZoom is zoom + 1, which
            // getMinZoomOut keeps within range.
            if (zoom < minZoom)
                mapZoom = minZoom;
            else if ((tileSize > 256) && hiRes && (zoom < maxZoom))
                mapZoom = zoom + 1;
            else
                mapZoom = zoom;
        }

        // On a topo map, zoom 13 is always drawn from zoom-12 tiles.
        if ((mapZoom == 13) && (topoMap))
            mapZoom = 12;

        // If the map doesn't have a tile at zoom level loop back a bit
        while ((!zoomLevels[mapZoom]) && (mapZoom > minZoom))
            --mapZoom;

        // If no lower level exists, the loop stops at minZoom even when that level has no tiles.
        if (zoom == mapZoom)
        {
            // Normal operation; draw bitmap 1:1
            Bitmap srcbmp = getTile(zoom, row, col);
            Canvas cv = new Canvas(AndroidGraphicFactory.getBitmap(bmp));

            cv.drawBitmap(srcbmp, null, new Rect(0, 0, tileSize, tileSize), paint);
        }
        else if (zoom < mapZoom)
        {
            // Combine four tiles of the higher zoom level
            Bitmap[] srcbmp = new Bitmap[4];
            // Example: tileSize 512 gives four 256-pixel quadrants, one for each child tile at
            // mapZoom.
            int half = tileSize / 2;
            Canvas cv = new Canvas(AndroidGraphicFactory.getBitmap(bmp));

            // Each child is drawn before the next is fetched, because the next decode can
            // overwrite the shared bitmap.
            srcbmp[0] = getTile(mapZoom, row * 2, col * 2);
            cv.drawBitmap(srcbmp[0], null, new Rect(0, 0, half, half), paint);
            srcbmp[1] = getTile(mapZoom, row * 2, col * 2 + 1);
            cv.drawBitmap(srcbmp[1], null, new Rect(half, 0, tileSize, half), paint);
            srcbmp[2] = getTile(mapZoom, row * 2 + 1, col * 2);
            cv.drawBitmap(srcbmp[2], null, new Rect(0, half, half, tileSize), paint);
            srcbmp[3] = getTile(mapZoom, row * 2 + 1, col * 2 + 1);
            cv.drawBitmap(srcbmp[3], null, new Rect(half, half, tileSize, tileSize), paint);
        }
        else
        {
            // Example: zoom 17 from mapZoom 15 gives mul 4, so each output tile covers a 64×64
            // source region. Past 256 the region would be under one pixel.
            int mul = 1 << (zoom - mapZoom);
            if (mul > 256)
                return null;
            Bitmap srcbmp = getTile(mapZoom, row / mul, col / mul);
            // Position inside the parent block. Example: col 10, mul 4 gives parent col 2 and ox
            // 2.
            int ox = col % mul;
            int oy = row % mul;
            
            // This may happen occasionally...
            if (srcbmp == null)
                return null;
            
            // location of source bitmap
            float scale = mul * tileSize / 256f;
            int iscale = 256 / mul;
            
            // Extend the source area by a pixel to hide tile edges
            int x0 = (ox == 0) ? 0 : 1;
            int y0 = (oy == 0) ? 0 : 1;
            int x1 = (ox == mul-1) ? 0 : 1;
            int y1 = (oy == mul-1) ? 0 : 1;

            Canvas cv = new Canvas(AndroidGraphicFactory.getBitmap(bmp));
            // Each extra source pixel widens the destination by scale pixels, so the mapping stays
            // uniform. Example: mul 4, tileSize 256, ox 1, oy 2 gives source (63,127,129,193) and
            // destination (-4,-4,260,260), 66 × 4 = 264.
            cv.drawBitmap(srcbmp, new Rect(ox * iscale-x0, oy * iscale-y0, (ox + 1) * iscale + x1, (oy + 1) * iscale+y1), new RectF(-x0 * scale, -y0 * scale, tileSize + scale * x1, tileSize + scale * y1), paint);
        }

        return bmp;
    }

    @Override
    public void removeObserver(Observer listener)
    {
    }

    @Override
    public void addObserver(Observer listener)
    {
    }

    @Override
    public void setWorkingSet(Set<Job> set)
    {
    }

    @Override
    public synchronized int getCapacityFirstLevel()
    {
        return getCapacity();
    }

    @Override
    public synchronized void put(Job job, TileBitmap tile)
    {
    }

    @Override
    public void purge()
    {
    }

    // Non-cached tile fetch function
    @Override
    public TileBitmap getImmediately(Job job)
    {
        return get(job);
    }

    @Override
    public synchronized boolean containsKey(Job job)
    {
        return true; //we should always have a tile, even if its from upscaling another tile.
    }

    // Implementation specific
    abstract byte[] readTile(int col, int row, int zoom);
    public abstract boolean isOpen();

    public BoundingBox getBounds()
    {
        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    public int getDisplayZoom()
    {
        return maxZoom + 8;
    }

    /**
     * Allows one level below minZoom, the deepest zoom-out that get() can build from four tiles.
     */
    public int getMinZoomOut()
    {
        if (minZoom == 0)
            return 0;
        return minZoom - 1;
    }

    public String getAttribution()
    {
        return attribution;
    }

    public String getDescription()
    {
        return description;
    }

    boolean init(String filename, boolean useBlank)
    {
        this.path = filename;
        this.useBlank = useBlank;

        // On failure the reader is never opened, so isOpen stays false and open() returns null.
        if (!new File(path).canRead())
        {
            MapFileUtils.toastOnMain("Map file cannot be read");
            MapFileUtils.logDebug("Cannot read map database " + filename);
            return false;
        }

        String basename = new File(path).getName();

        if (basename.startsWith("NZ_Topographic"))
        	hiRes = true;
        // Only the exact base name with an extension gets the topo zoom-13 rule, while any name
        // with the prefix gets hiRes.
        if (basename.startsWith("NZ_Topographic."))
        	topoMap = true;

        paint = new Paint();
        paint.setFilterBitmap(true);
        // SRC replaces destination pixels, alpha included, so transparent blank tiles overwrite
        // the white background rather than blending. Filtering smooths scaled tiles.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        return true;
    }

}
