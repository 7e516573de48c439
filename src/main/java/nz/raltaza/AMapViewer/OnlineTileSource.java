package nz.raltaza.AMapViewer;

import org.mapsforge.core.model.Tile;

import android.text.TextUtils;

import org.mapsforge.map.layer.download.tilesource.AbstractTileSource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineTileSource extends AbstractTileSource {
	private String key;
	private int minZoom, maxZoom;
	private double latMin, latMax, lonMin, lonMax;
	/**
	 * When set, tile rows are flipped before the URL is built, so row y becomes (2^zoom - 1 - y).
	 */
	private boolean invertY;
	/**
	 * Template that may hold ${x}, ${y}, ${z} and ${key}; null or empty falls back to /z/x/y.png.
	 */
	private String
		path;
	private String scheme;
	private String copyright, copyrightLink;
	private String info;
	private String userAgent;
	private String referer;
	private int parallelRequestsLimit;

	public OnlineTileSource(String[] hosts, int port) {
		super(hosts, port);
	}

	/**
	 * Returns null when the file cannot be read or "host" is missing or empty. Without "port" the
	 * https port 443 is used.
	 */
	public static OnlineTileSource fromConfig(String configPath)
	{
		MapFileUtils.logDebug("Opening online map " + configPath);

		JSONObject j = MapFileUtils.readJsonFile(configPath);
		if (j == null) return null;
		// Defaults to 443 because the scheme is always set to https below.
		int port = j.optInt("port", 443);

		/*
			Hosts may be separated by |
		 */
		String t = j.optString("host", "");
		if (t.equals(""))
			return null;
		// The bar is wrapped in a character class because a bare | is regex alternation; "a|b"
		// yields two hosts.
		String[] hosts = t.split("[|]");
		OnlineTileSource tileSource = new OnlineTileSource(hosts, port);
		tileSource.path = j.optString("path", "");
		tileSource.scheme = "https";
		tileSource.parallelRequestsLimit = j.optInt("parallel_requests_limit", 4);
		tileSource.minZoom = j.optInt("zoom_level_min", 0);
		tileSource.maxZoom = j.optInt("zoom_level_max", 16);
		tileSource.latMin = j.optDouble("lat_min", -85);
		tileSource.latMax = j.optDouble("lat_max", 85);
		tileSource.lonMin = j.optDouble("lon_min", -180);
		tileSource.lonMax = j.optDouble("lon_max", 180);
		tileSource.invertY = j.optBoolean("invert_y", false);
		tileSource.key = j.optString("key_enc", "");
		// The encoded key is passed to MapFileUtils.decodeWithCrc with the unsplit host string; an
		// absent key_enc stays empty, so ${key} becomes empty.
		if (tileSource.key.length() > 0) {
			tileSource.key = MapFileUtils.decodeWithCrc(tileSource.key, t);
		}
		// Without an info entry, the config file's own name is used.
		tileSource.info = j.optString("info", new File(configPath).getName());
		tileSource.copyright = j.optString("copyright", "");
		tileSource.copyrightLink = j.optString("copyright_link", "");
		// optString with no default returns an empty string when the key is missing; the header
		// getters turn that into null.
		tileSource.referer = j.optString("referer");
		tileSource.userAgent = j.optString("user_agent");
		// Each entry of the optional array is passed with the host string to
		// MapFileUtils.selfTestCodec; a missing array skips this step.
		JSONArray encodingList = j.optJSONArray("aw12");
		if (encodingList != null) {
			for (int i = 0; i < encodingList.length(); i++) {
				String entry = encodingList.optString(i, "");
				if (entry != null) {
					MapFileUtils.selfTestCodec(entry, t);
				}
			}
		}

		// seconds in the file, ms in mapsforge
		tileSource.defaultTimeToLive = j.optInt("default_time_to_live", 24 * 3600) * 1000L;

		MapFileUtils.logDebug("Opened online map, host = " + hosts[0] + " path= " + tileSource.path);
		return tileSource;
	}

	@Override
	public byte getZoomLevelMax() {
		return (byte) maxZoom;
	}

	@Override
	public URL getTileUrl(Tile tile) throws MalformedURLException
	{
		int tilex = tile.tileX;
		int tiley = tile.tileY;
		if (invertY)
			tiley = (1 << tile.zoomLevel) - tiley - 1;

		String file;
		if (path != null && !"".equals(path)) {
			file = path.replace("${x}", "" + tilex);
			file = file.replace("${y}", "" + tiley);
			file = file.replace("${z}", "" + tile.zoomLevel);
			file = file.replace("${key}", key);
		} else {
			file = "/" + tile.zoomLevel + "/" + tilex + "/" + tiley + ".png";
		}
		// Uses the unflipped coordinates to spread neighbouring tiles over the hosts; with 2
		// hosts, tile (3,5) gives 8 % 2 = 0.
		int hostIndex = (tile.tileX + tile.tileY) % hostNames.length;

		return new URL(scheme, hostNames[hostIndex], port, file);
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	@Override
	public String getUserAgent() {
		// Returns null rather than an empty string when no user agent was configured.
		return TextUtils.isEmpty(userAgent) ? null : userAgent;
	}

	@Override
	public String getReferer() {
		return TextUtils.isEmpty(referer) ? null : referer;
	}

	@Override
	public int getParallelRequestsLimit() {
		return parallelRequestsLimit;
	}

	@Override
	public byte getZoomLevelMin() {
		return (byte) minZoom;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getCopyrightLink() {
		return copyrightLink;
	}

	public String getInfo() {
		return info;
	}

	public double getLatMax() {
		return latMax;
	}

	public double getLatMin() {
		return latMin;
	}

	public double getLonMax() {
		return lonMax;
	}

	public double getLonMin() {
		return lonMin;
	}
}
