package nz.raltaza.AMapViewer;

// Read map tiles from a GEMF file

public class GemfMap extends MapSource
{
	GemfFile gemf = null;

	public GemfMap(String filename, boolean useBlank)
	{
		if (!init(filename, useBlank))
			return;
		
		MapFileUtils.logDebug("Opening gemf " + filename);

    	try
    	{
			gemf = new GemfFile(filename);
		}
        catch (Exception ex)
        {
        	// Bad db file
        	gemf = null;
         }
	
		if (gemf == null)
		{
			MapFileUtils.toastOnMain("Error opening map file");
		}
		else
		{
			// Get zoom levels
			for (Integer z : gemf.getZoomLevels())
			{
				// Levels outside 0 to 19 are ignored because the array cannot hold them.
				if ((z >= 0) && (z < zoomLevels.length))
					zoomLevels[z] = true;
			}

			boolean minZoomSet = false;
			// minZoom and maxZoom stay 0 when no level is in range.
			for (int idx = 0; idx < zoomLevels.length; ++idx)
			{
				if (zoomLevels[idx])
				{
					if (!minZoomSet)
					{
						minZoom = idx;
						minZoomSet = true;
					}

					maxZoom = idx;
				}
			}
			
			// Use the first source entry as the description
			for (String s : gemf.getSources().values())
			{
				// Only the first source value is used.
				description = s;
				break;
			}

			description += "\nZoom levels ";

			for (int idx = 0; idx < zoomLevels.length; idx++)
			{
				if (zoomLevels[idx])
					description += idx + ",";
			}

			// Drops the trailing comma, or the space when no level was listed.
			description = description.substring(0, description.length() - 1) + "\n";
				    
        	// Get map size
			minLat = gemf.minLat;
			maxLat = gemf.maxLat;
			minLon = gemf.minLon;
			maxLon = gemf.maxLon;
		}
	}

	@Override
	public synchronized void destroy()
	{
		if (gemf != null)
		{
			MapFileUtils.logDebug("Closing gemf");
			// Any exception thrown while closing is not passed on.
			MapFileUtils.closeQuietly(gemf);
		}

		gemf = null;
	}

    // Get the tile data for the given row & col at the specified zoom level
	@Override
	byte[] readTile(int col, int row, int z)
	{
		return gemf.getTileData(col, row, z);
	}

	@Override
	public boolean isOpen()
	{
		return (gemf != null);
	}
}
