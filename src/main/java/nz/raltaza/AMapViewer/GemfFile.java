/*
 * Opens a GEMF archive together with its numbered continuation files, parses the header into
 * sources, zoom levels and tile ranges, and keeps every file open for reads. getTileData finds the
 * range that holds a tile and reads its 12-byte index entry from the first file. It then walks the
 * file sizes to turn the archive-wide offset into a file and a local offset. The bounds are built
 * up from the ranges as they are read.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.util.MercatorProjection;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

// Reader for GEMF tile archives (big-endian). The header holds the version, tile size, the
// sources and the tile ranges; each range points at an index of (offset, length) entries, x
// outer and y inner. Offsets count across the data files name, name-1, name-2 ... in turn.
public class GemfFile implements Closeable
{
	// The bounds are not stored in the file, so they are the union of all ranges.
	double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;

	private final Map<Integer, String> sources = new LinkedHashMap<>();
	private final Set<Integer> zoomLevels = new TreeSet<>();
	private final List<int[]> ranges = new ArrayList<>(); // zoom, xMin, xMax, yMin, yMax
	/**
	 * rangeOffsets.get(i) is where the index of ranges.get(i) starts in the first file; the two
	 * lists must stay parallel.
	 */
	private final List<Long> rangeOffsets = new ArrayList<>();
	private final List<RandomAccessFile> files = new ArrayList<>();
	/**
	 * Same order as files; used to turn an archive-wide offset into a position within one file.
	 */
	private final List<Long> fileSizes = new ArrayList<>();

	public GemfFile(String path) throws IOException
	{
		RandomAccessFile header = new RandomAccessFile(path, "r");
		files.add(header);
		fileSizes.add(header.length());
		// Continuation files are picked up while name-1, name-2 ... exist; the first gap ends the
		// list.
		for (int i = 1; new File(path + "-" + i).isFile(); i++)
		{
			RandomAccessFile part = new RandomAccessFile(path + "-" + i, "r");
			files.add(part);
			fileSizes.add(part.length());
		}
		try
		{
			int version = header.readInt();
			if (version != 4)
				throw new IOException("Unsupported GEMF version " + version);
			header.readInt(); // tile size
			int sourceCount = header.readInt();
			for (int i = 0; i < sourceCount; i++)
			{
				int index = header.readInt();
				// Each source name is length-prefixed UTF-8.
				byte[] name = new byte[header.readInt()];
				header.readFully(name);
				sources.put(index, new String(name, "UTF-8"));
			}
			int rangeCount = header.readInt();
			for (int i = 0; i < rangeCount; i++)
			{
				int[] r = { header.readInt(), header.readInt(), header.readInt(), header.readInt(), header.readInt() };
				header.readInt(); // source index
				ranges.add(r);
				rangeOffsets.add(header.readLong());
				zoomLevels.add(r[0]);
				byte z = (byte) r[0];
				minLon = Math.min(minLon, MercatorProjection.tileXToLongitude(r[1], z));
				// xMax + 1 gives the east edge of the last tile column, and yMax + 1 the south
				// edge of the last row, since tile y grows southward.
				maxLon = Math.max(maxLon, MercatorProjection.tileXToLongitude(r[2] + 1L, z));
				minLat = Math.min(minLat, MercatorProjection.tileYToLatitude(r[4] + 1L, z));
				maxLat = Math.max(maxLat, MercatorProjection.tileYToLatitude(r[3], z));
			}
		}
		catch (IOException e)
		{
			// Every file opened so far is closed before the error propagates.
			close();
			throw e;
		}
	}

	public Set<Integer> getZoomLevels()
	{
		// Returns the live set, not a copy; levels are kept in ascending order.
		return zoomLevels;
	}

	public Map<Integer, String> getSources()
	{
		return sources;
	}

	// Returns null when no range holds the tile or it cannot be read
	public synchronized byte[] getTileData(int x, int y, int z)
	{
		// Synchronized because all reads share the files' seek positions. The first range that
		// contains the tile is used.
		for (int i = 0; i < ranges.size(); i++)
		{
			int[] r = ranges.get(i);
			if (r[0] != z || x < r[1] || x > r[2] || y < r[3] || y > r[4])
				continue;
			try
			{
				RandomAccessFile header = files.get(0);
				// Each entry is 12 bytes (a long offset and an int length), x outer: for x 10..12
				// and y 20..24, tile (11, 22) lies (1 * 5 + 2) * 12 = 84 bytes into the index.
				header.seek(rangeOffsets.get(i) + ((long) (x - r[1]) * (r[4] - r[3] + 1) + (y - r[3])) * 12);
				long offset = header.readLong();
				byte[] data = new byte[header.readInt()];
				int part = 0;
				// With sizes 1000 and 500, offset 1200 moves to part 1 at 200; the loop never
				// steps past the last file.
				while (part < files.size() - 1 && offset >= fileSizes.get(part))
					offset -= fileSizes.get(part++);
				RandomAccessFile file = files.get(part);
				file.seek(offset);
				file.readFully(data);
				return data;
			}
			catch (IOException e)
			{
				// A failed seek or short read reports the tile as absent.
				return null;
			}
		}
		return null;
	}

	@Override
	public void close() throws IOException
	{
		for (RandomAccessFile f : files)
			f.close();
		// Clearing the list makes a second close do nothing.
		files.clear();
	}
}
