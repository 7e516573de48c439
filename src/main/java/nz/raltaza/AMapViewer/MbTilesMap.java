/*
 * Opens an MBTiles SQLite database read-only and hands its raw tile blobs to MapSource, which
 * decodes and scales them. The constructor probes zoom levels 0 to 19 to fill zoomLevels, minZoom
 * and maxZoom, then reads bounds, the HD flag, description, version and attribution through
 * readMetadata. readTile converts each requested row to TMS order before querying. isOpen turns
 * false when opening or zoom probing fails, or after destroy.
 */
package nz.raltaza.AMapViewer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Extract TMS tiles from an MbTiles (sqlite db) file

public class MbTilesMap extends MapSource
{
    // SQLite Database backend
    private SQLiteDatabase database = null;

    public MbTilesMap(String filename, boolean useBlank)
    {
        // If the file is unreadable, database stays null, so isOpen is false and MapSource.open
        // returns null.
        if (!init(filename, useBlank))
            return;
		
        MapFileUtils.logDebug("Opening database " + filename);

        try
        {
            database = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (Exception ex)
		{
			// Bad db file fails here
			database = null;
		}

        if (database == null)
        {
			MapFileUtils.toastOnMain("Error opening map file");
		}
		else
		{
			// Get zoom levels
			boolean minZoomSet = false;
			for (int idx = 0; idx < 20; ++idx)
			{
				try
				{
					// Only whether a row exists matters, so the query is limited to 1. Because idx
					// ascends, the first hit becomes minZoom and the last becomes maxZoom.
					Cursor c = database.query("tiles", new String[] { "tile_row" }, "zoom_level=?", new String[] { "" + idx }, null, null, null, "1");
					if (c.moveToFirst())
					{
						if (!minZoomSet)
						{
							minZoom = idx;
							minZoomSet = true;
						}
						
						zoomLevels[idx] = true;
						maxZoom = idx;
					}

					c.close();
				}
		        catch (Exception ex)
		        {
		        	// Bad db file
		        	database.close();
		        	// A null database makes isOpen false, so the caller drops this source.
		        	database = null;
		        	MapFileUtils.toastOnMain("Error reading map zoom levels");
		        	return;
		        }
			}

			// Get map size
			String bnd = readMetadata("bounds");
			String hd = readMetadata("AMap_HD");
			if (hd.equalsIgnoreCase("true"))
				this.hiRes = true;
			MapFileUtils.logDebug("Hi Res " + hiRes);
			
			// Bounds are stored as lon,lat pairs, so the default "-180, -85, 180, 85" gives minLon
			// -180 and minLat -85. If parsing fails, fields assigned before the failure keep their
			// new values and the rest keep the defaults.
			if (bnd.equals(""))
				bnd = "-180, -85, 180, 85";
			String[] bounds = bnd.split(",");

			try
			{
				minLat = Double.parseDouble(bounds[1]);
				minLon = Double.parseDouble(bounds[0]);
				maxLat = Double.parseDouble(bounds[3]);
				maxLon = Double.parseDouble(bounds[2]);
			}
			catch (Exception ex)
			{
			}

			description = readMetadata("description");
			description += "\nZoom levels ";
			for (int idx = 0; idx < zoomLevels.length; idx++)
			{
				if (zoomLevels[idx])
					description += idx + ",";
			}

			// This removes the trailing comma, e.g. "Zoom levels 3,4," becomes "Zoom levels 3,4".
			// With no levels, it removes the trailing space instead.
			description = description.substring(0, description.length() - 1) + "\nVersion " + readMetadata("version");
			attribution = readMetadata("attribution");
		}
    }

    // Returns the given metadata value
    String readMetadata(String name)
    {
    	// A missing name or a failed query yields "", so callers can compare without null checks.
    	String ret = "";

    	try
    	{
			Cursor c = database.query("metadata", new String[] { "value" }, "name=?", new String[] { name }, null, null, null, "1");
			if (c.moveToFirst())
			{
				ret = c.getString(0);
			}
	
			c.close();
    	}
    	catch (Exception ex)
    	{
    		
    	}

    	return ret;
    }

    @Override
    public synchronized void destroy()
    {
        if (database != null)
        {
			MapFileUtils.logDebug("Closing sqlite db");
            database.close();
        }

        database = null;
    }

    // Get the tile data for the given row & col at the specified zoom level
    // Adjust the row number for the flipped Y coordinate
    // in a TMS tile set 0,0 is lower left, OSM/Google tiles 0,0 is upper left
    @Override
    byte[] readTile(int col, int row, int z)
    {
        // TMS rows count from the bottom: at z=2, requested row 0 becomes tile_row 4-0-1=3.
        Cursor c = database.query("tiles", new String[] { "tile_data" }, "zoom_level=? and tile_row=? and tile_column=?", new String[] { "" + z, "" + ((1 << z) - row - 1), "" + col }, null, null, null);

        if (c.moveToFirst())
        {
            byte[] bitmapdata = c.getBlob(c.getColumnIndex("tile_data"));
            c.close();
            return bitmapdata;
        }

        c.close();
        return null;
    }

    @Override
    public String getDescription()
    {
    	return description;
    }

    @Override
    public boolean isOpen()
    {
        return (database != null);
    }
}
