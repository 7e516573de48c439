/*
 * Reads GPX tracks, routes and waypoints into lists of TrackPoint, builds HTML summaries of them,
 * and writes them back as GPX 1.1. load fills points, waypoints and the name, description and
 * comment texts. It thins points from files without the app's creator mark, then calls
 * buildPolyline. The polyline array and its bounds are derived from points and change only when
 * buildPolyline runs. The newSegment flag on each TrackPoint carries segment breaks through
 * loading, distance sums, reversal, drawing and saving, and reverse snapshots state with pushUndo
 * so undo can restore it.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one GPX file's track points, waypoints and texts, plus a polyline for drawing and an undo
 * stack. Loads and saves GPX 1.1.
 */
class GpxTrack {
	String filePath;
	/**
	 * When set, describe returns describeSkyline's ridge summary instead of the distance and time
	 * summary.
	 */
	boolean skylineMode;
	/**
	 * Set by load when the creator attribute contains " hd". save then writes the "hd" variant
	 * into the creator, so the flag survives a save and reload.
	 */
	boolean isHdFile;
	boolean haveRange;
	boolean loaded;
	/**
	 * Replaced rather than edited by load's thinning, reverse, filterTrack and undo, so code
	 * holding the old list reference will not see those changes.
	 */
	List points = new ArrayList(100);	// contains TrackPoint
	Vector waypoints = new Vector(100); // contains TrackPoint
	String name = "";
	String metadataDesc = "";
	String comment = "";
	String trackDesc = "";
	String summary;
	/**
	 * Index into points of the selected point. describe treats a negative value as no selection
	 * and clamps a value past the end to the last point.
	 */
	int selectedIndex;
	boolean isAmapFile;
	/**
	 * Saved into each undo entry and restored by undo.
	 */
	boolean flagged;
	boolean dirty;
	boolean hasTimes;
	/**
	 * Set by reverse and cleared only after save has written the whole file.
	 */
	boolean unsaved;
	int pendingCount;
	/** Display state: ARGB line colour, dashed line, left out of lists and drawing, shown on the
	 * map, the live recording (joined to the current location), outline and selected point. */
	int colour;
	boolean dashed, hidden, displayed, live, showSelection;
	/** Drawn as separate segments, each clipped to the view. */
	boolean segmented;

	/**
	 * Shared writer format for times: it prints epoch milliseconds as UTC with a literal Z, which
	 * createLocalDateFormat's parser reads back.
	 */
	static DateFormat utcFormat;
	static {
		utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * newSegment starts a new line piece; gap marks a point inserted between distant points.
	 */
	static class PolylinePoint extends Point {
		PolylinePoint(double x, double y) {
			super(x,y);
		}
		PolylinePoint(double x, double y, boolean s) {
			super(x,y);
			newSegment = s;
		}
		boolean gap;
		boolean newSegment;
	}
	PolylinePoint[] polyline = new PolylinePoint[0];
	BoundingBox polylineBounds;
	TrackOverlay overlay;

	/**
	 * Snapshot of the selection, points and waypoints taken when it is created. The lists are new
	 * containers holding the same TrackPoint objects, so the snapshot only covers edits that
	 * replace points, not edits to a point's fields.
	 */
	class UndoEntry {
		public UndoEntry(String label, boolean flag) {
			this.label = label;
			this.flag = flag;
			selectedIndex = GpxTrack.this.selectedIndex;
			points = new ArrayList(GpxTrack.this.points);
			waypoints = new Vector(GpxTrack.this.waypoints);
		}
		String label;
		boolean flag;
		int selectedIndex;
		List points;
		Vector waypoints;
	}

	/**
	 * Oldest entry at the front, newest at the back. pushUndo drops from the front once 10 entries
	 * are held.
	 */
	Deque undoStack = new ArrayDeque();

	/** Simplify a list of points, keeping the first two and the last point as they are */
	static List thin(List points, boolean smooth) {
		// Lists of two points or fewer come back unchanged as the same list object.
		if (points.size() <= 2)
			return points;
		if (smooth)
			smoothElevations(points);
		TrackSimplifier simpl = new TrackSimplifier();
		// The first two points and the last point are copied straight in, so the simplifier always
		// starts from two fixed points and ends on the true end point.
		for (int i = 0; i <= points.size()-1; i++) {
			TrackPoint p = (TrackPoint)points.get(i);
			if (i < 2 || i == points.size()-1)
				simpl.points.add(p);
			else
				simpl.addPoint(p);
		}
		return simpl.points;
	}

	/** Create a DateFormat to parse "2007-07-19T00:00:00Z" style date strings as UTC */
	static DateFormat createLocalDateFormat() {
		// The pattern has no zone letter. parse reads only the leading 19 characters of
		// "2008-07-08T07:37:26Z" and ignores the rest, so the time is taken as UTC.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}
	static class GpxParseResult {
		/**
		 * Each field stays null when no matching element was read before parsing stopped.
		 */
		TrackPoint firstTrackPoint;
		TrackPoint firstWaypoint;
	}
	/** Parse only far enough to return the first trackpoint and/or first waypoint
	 * @param file
	 * @return
	 */
	public static GpxParseResult readGpxStart(File file) {
		// Reads only until the first track or route point closes. A waypoint that comes after that
		// point in the file is never seen.
		DateFormat formatter = createLocalDateFormat();
		int trackPointDepth = 0;
		String previousTagName = "";
		TrackPoint trkpt = null;
		int waypointDepth = 0;
		GpxParseResult result = new GpxParseResult();
		try (FileInputStream fis = new FileInputStream(file)) {
			result.firstTrackPoint = null;
			result.firstWaypoint = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput( fis, null );
			int event = parser.getEventType();
			while (true) {
				if (event == XmlPullParser.START_TAG) {		// Open tag
					String name = parser.getName();
					// Cleared at every end tag, so only text directly inside a time element is
					// treated as a time.
					previousTagName = name;
					if (name.equals("trkpt") || name.equals("rtept")) {
						trackPointDepth = parser.getDepth();
						double lat = MapFileUtils.parseDouble(parser.getAttributeValue("","lat"));
						double lon = MapFileUtils.parseDouble(parser.getAttributeValue("","lon"));
						trkpt = new TrackPoint(lat,lon);
						result.firstTrackPoint = trkpt;
					}
					// Only the first waypoint is recorded. Later wpt elements are skipped because
					// firstWaypoint is no longer null.
					if (name.equals("wpt") && result.firstWaypoint == null) {
						waypointDepth = parser.getDepth();
						double lat = MapFileUtils.parseDouble(parser.getAttributeValue("","lat"));
						double lon = MapFileUtils.parseDouble(parser.getAttributeValue("","lon"));
						result.firstWaypoint = new TrackPoint(lat,lon);
					}
				} else if (event == XmlPullParser.END_TAG) {
					// Stop once the first trackpoint is closed
					if (trackPointDepth == parser.getDepth()) {
						break;
					}
					// Only the first waypoint's own time is read.
					if (waypointDepth == parser.getDepth())
						waypointDepth = 0;
					previousTagName = "";
				} else if (event == XmlPullParser.TEXT) {		// Text
					if (previousTagName.equals("time") && trackPointDepth > 0) {
						String time = parser.getText().trim(); 		//2008-07-08T07:37:26Z
						// 19 is the length of "yyyy-MM-ddTHH:mm:ss". Shorter text is skipped, and
						// text that fails to parse leaves time unchanged.
						if (time.length() >= 19) {
							try {
								Date date = formatter.parse(time);
								trkpt.time = date.getTime();
							} catch (Exception e) {
							}
						}
					}
					if (previousTagName.equals("time") && waypointDepth > 0) {
						String time = parser.getText().trim(); 		//2008-07-08T07:37:26Z
						if (time.length() >= 19) {
							try {
								Date date = formatter.parse(time);
								result.firstWaypoint.time = date.getTime();
							} catch (Exception e) {
							}
						}
					}
				}
				event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT)
					break;
			}	
		} catch (Exception ex) {
			// Any failure is printed and whatever was read so far is still returned.
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Sums great-circle metres between neighbours but skips the jump into a point flagged as a
	 * segment start. For example, A B |C D adds A-B and C-D but not B-C.
	 */
	static String describeDistance(List points) {
		TrackPoint lastp = null;
		double dist = 0;
		for (TrackPoint p : (List<TrackPoint>)points) {
			if (lastp != null && !p.newSegment)
				dist += LatLongUtils.sphericalDistance(lastp,p);		// meters
			lastp = p;
		}
		return String.format("Dist=%.3fkm Points=%d\n",dist/1000,points.size());
	}
	String describe(boolean surfaceDistance, boolean skylineSurfaceDistance) {
		if (skylineMode)
			return describeSkyline(skylineSurfaceDistance);
		double distanceFromStart = 0;
		double timeFromStart = 0;
		double distanceToEnd = 0;
		double timeToEnd = 0;
		TrackPoint lastp = null;
		int pn = 0;
		// Legs ending at or before the selected point count toward the start, and later legs count
		// toward the end. With selectedIndex 2, the legs into points 1 and 2 go to the start and
		// the rest to the end. With no selection (negative index), every leg goes to the end
		// total, which the zoomed-out branch reports as the whole track.
		for (TrackPoint p : (List<TrackPoint>)points) {
			if (lastp != null && !p.newSegment) {
				double d = LatLongUtils.sphericalDistance(lastp,p);
				double time = p.time - lastp.time;
				// Times that run backwards add nothing instead of reducing the total.
				if (time < 0)
					time = 0;
				if (pn > selectedIndex) {
					distanceToEnd += d;
					timeToEnd += time;
				} else {
					distanceFromStart += d;
					timeFromStart += time;										
				}
			}
			lastp = p;
			pn++;
		}
		String desc = "<b>"+TextUtils.htmlEncode(points.size() == 0 ? "File "+displayName() : name)+"</b><br>";
		// A track without points has no point to describe, whatever the stored selection.
		if (selectedIndex >= 0 && points.size() > 0) {
			// The clamp writes back to the field, so a stale selection is corrected for later
			// calls too.
			if (selectedIndex >= points.size())
				selectedIndex = points.size()-1;
			TrackPoint p = (TrackPoint)points.get(selectedIndex);
			desc += "Point "+(selectedIndex+1)+" of "+points.size();
			if (surfaceDistance && p.accuracy != 0)
				desc +=  " Elev "+ (int)p.altitude+"m Accu "+(int)p.accuracy+"m<br>";
			else
				desc +=  " Elevation "+ (int)p.altitude+"m<br>";
			if (!skylineMode) {
				desc += String.format("<font color='blue'>Start %.2fkm %s. End %.2fkm %s<br>", distanceFromStart/1000,MapFileUtils.formatDuration(timeFromStart),distanceToEnd/1000,MapFileUtils.formatDuration(timeToEnd));
				// Distance and bearing from the previous point are only shown when surfaceDistance
				// is requested and a previous point exists.
				if (surfaceDistance && selectedIndex > 0) {
					double distance = LatLongUtils.sphericalDistance((TrackPoint)points.get(selectedIndex-1),p);
					double bearing = MapFileUtils.bearingBetween((TrackPoint)points.get(selectedIndex-1),p); // degrees
					desc += String.format("%.0fm @ %.0f\u00b0 from last<br>", distance, bearing);
				}
				desc += "</font>";
				desc += formatPointTime(p,"EEE d MMM yyyy HH:mm:ss");
			}
		} else {
			if (points.size() > 0) {		// Zoomed out
				desc += String.format("Track : %.2fkm %s%s<br>", distanceToEnd/1000,MapFileUtils.formatDuration(timeToEnd),waypoints.size() == 0 ? "" :  String.format("<font color='blue'>  Waypoints : %d</font>", waypoints.size()));
				String time1 = formatPointTime((TrackPoint)points.get(0),"EEE d MMM yyyy HH:mm");
				String time2 = formatPointTime((TrackPoint)points.get(points.size()-1),"EEE d MMM yyyy HH:mm");
				// Both strings end in "HH:mm", which is 5 characters. If everything before that
				// matches, the two times share a date and only the end clock time is appended, for
				// example "Sat 3 May 2008 07:37 - 09:12".
				if (time1.substring(0,time1.length()-5).equals(time2.substring(0,time2.length()-5))) {
					desc += time1+" - "+time2.substring(time2.length()-5);
				} else
					desc += time1+" - "+time2;
			} else if (waypoints.size() > 0) {
				int wn = waypoints.size();
				desc += "Waypoints : ";
				// Lists at most three waypoint names and counts the rest, so 5 waypoints show 3
				// names and "Plus 2 more".
				if  (wn > 3)
					wn = 3;
				for (int i = 0; i < wn; i++) {
					desc += TextUtils.htmlEncode(((TrackPoint)waypoints.get(i)).name);
					if (i < wn-1)
						desc += "; ";
				}
				if (wn < waypoints.size())
					desc += " Plus "+(waypoints.size()-wn)+" more";
			} else
				desc += "Empty";
		}
		return desc;
	}
	String peekUndoLabel() {
		// Returns the label of the newest entry, the one undo would restore next, or null when the
		// stack is empty.
		UndoEntry e = (UndoEntry)undoStack.peekLast();
		if (e == null)
			return null;
		return e.label;
	}
	String describeSkyline(boolean surfaceDistance) {
		String desc = "<b>"+TextUtils.htmlEncode(name)+"</b><br>";
		if (points.size() < 2)
			return desc;
		// The summary uses the selected point, or the last point when nothing is selected. Points
		// after it count as ridges, so 5 points with selection 2 report 2 ridges.
		int last = selectedIndex;
		if (last < 0)
			last = points.size()-1;
		if (last >= points.size())
			last = points.size()-1;	
		double dist = LatLongUtils.sphericalDistance((TrackPoint)points.get(0),(TrackPoint)points.get(last));
		TrackPoint p = (TrackPoint)points.get(last);
		int ridgesBehind = points.size()-last-1;
		if (ridgesBehind == 1)
			desc += "1 ridge before skyline. ";
		else if (ridgesBehind > 1)
			desc += (ridgesBehind)+" ridges before skyline. ";
		desc += "Elev "+ (int)p.altitude+"m. ";
		desc += String.format("%.1fkm from viewpoint", dist/1000);
		return desc;
	}

	/** Create a timezone object to match the time at p */
	static TimeZone timeZoneAt(LatLong p) {
		String tz = MapFileUtils.getTimezoneNameAt(p);
		// An empty result or "Sea" falls back to an offset estimated from longitude.
		if (!tz.equals("") && !tz.equals("Sea"))
			return TimeZone.getTimeZone(tz);
		// Estimate the offset in whole hours from the longitude
		double hours = Math.round(p.longitude/180*12);
		// Each 15 degrees of longitude is one hour. Longitude 174.8 gives 174.8/180*12 = 11.65,
		// which rounds to 12 hours, or 43,200,000 ms.
		return new SimpleTimeZone((int)(hours*60*60*1000), "abc");
	}

	/** Format time, date or datetime of GpxPoint wrt timezone of position */
	static String formatPointTime(TrackPoint p, String format) {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		TimeZone tz = timeZoneAt(p);
		sdf.setTimeZone(tz);
		return sdf.format(new Date(p.time));
	}

	/** Keep the elevation difference between p and ref within the distance between them */
	static void limitClimb(TrackPoint p, TrackPoint ref) {
		// Caps the slope at one metre of height per metre of ground distance. With ref at 100 m,
		// 30 m away, and p at 150 m, p drops to 130 m.
		double dist = LatLongUtils.sphericalDistance(ref,p);
		if (p.altitude - ref.altitude > dist)
			p.altitude = ref.altitude + dist;
		if (p.altitude - ref.altitude < -dist)
			p.altitude = ref.altitude - dist;
	}

	/** Limit elevation changes, working outwards from the point nearest the
	 * average elevation around the middle of the list */
	static void smoothElevations(List points) {
		if (points.size() == 0)
			return;
		// Averages a window of up to 20 points around the middle, clipped to the list. With 8
		// points, start -6 becomes 0 and end 14 becomes 8.
		int start = points.size()/2 - 10;
		int end = points.size()/2 + 10;
		if (start < 0)
			start = 0;
		if (end > points.size())
			end = points.size();
		double total = 0;
		for (TrackPoint p : (List<TrackPoint>)points.subList(start,end))
			total += p.altitude;
		double average = total/(end-start);
		double bestDiff = 1E06;
		// The anchor is the window point whose altitude is closest to that average. It is never
		// changed, and every other point is clamped against its already clamped neighbour on the
		// anchor side.
		int anchor = start;
		for (int i = start; i < end; i++) {
			double diff = Math.abs(((TrackPoint)points.get(i)).altitude - average);
			if (diff < bestDiff) {
				anchor = i;
				bestDiff = diff;
			}
		}
		TrackPoint next = (TrackPoint)points.get(anchor);
		for (int i = anchor-1; i >= 0; i--) {
			TrackPoint p = (TrackPoint)points.get(i);
			limitClimb(p,next);
			next = p;
		}
		TrackPoint prev = (TrackPoint)points.get(anchor);
		for (int i = anchor+1; i < points.size(); i++) {
			TrackPoint p = (TrackPoint)points.get(i);
			limitClimb(p,prev);
			prev = p;
		}
	}

	static void writeGpxHeader(OutputStreamWriter output, String variant) throws IOException {
		// load recognises the app's own files by a creator starting with "amap " and the hd
		// variant by " hd". Writing the variant here is what lets isHdFile and isAmapFile come
		// back on reload.
		String creator = !variant.equals("") ? "Amap 39.02 "+variant : "Amap 39.02";
		output.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");
		output.write("<gpx version=\"1.1\" creator=\""+creator+"\"\n");
		output.write(" xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
		output.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
		output.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
	}

	static void writeTrackPoint(OutputStreamWriter output, TrackPoint p) throws IOException {
		String time = utcFormat.format(new Date(p.time));
		// Track points are written with 6 decimal places, while save writes waypoints with 5.
		// Elevation is truncated to whole metres.
		output.write(String.format(Locale.ENGLISH, "<trkpt lat=\"%.6f\" lon=\"%.6f\">",p.latitude,p.longitude));
		output.write("<ele>"+((int)p.altitude)+"</ele><time>"+time+"</time>");
		if (p.accuracy != 0)
			output.write("<pdop>"+((int)p.accuracy)+"</pdop>");
		output.write("</trkpt>\n");
	}

	static void writeTrackHeader(OutputStreamWriter output, String path, String desc, String comment) throws IOException {
		// The track name comes from the file name with a trailing .gpx removed, ignoring case. The
		// in-memory name field is not what gets written.
		String trackName = MapFileUtils.escapeXml(new File(path).getName().replaceAll("(?i)\\.gpx$",""));
		output.write("<trk>\n");
		output.write("<name>"+trackName+"</name>\n");
		String cmt = MapFileUtils.nullToEmptyTrim(comment);
		String description = MapFileUtils.nullToEmptyTrim(desc);
		if (cmt.length() > 0)
			output.write("<cmt>"+MapFileUtils.escapeXml(cmt)+"</cmt>\n");
		if (description.length() > 0)
			output.write("<desc>"+MapFileUtils.escapeXml(description)+"</desc>\n");
		output.write("<trkseg>\n");
	}

	/**
	 * Closes the element opened by writeTrackHeader, then the writer itself. Failures are logged
	 * and not rethrown.
	 */
	static void writeGpxFooter(FileWriter output) {
		try {
			output.write("</trkseg>\n");
			output.write("</trk>\n");
			output.write("</gpx>\n");
			output.close();
		} catch (Exception ex) {
			MapFileUtils.logDebug(ex.getMessage());
			ex.printStackTrace();
		}
	}

	boolean load(Context context, String path) {
		String newPath = path;
		if (path == null || path.equals(""))
			return false;
		DateFormat formatter = createLocalDateFormat();
		int metadataDepth = 0;
		boolean inSeg = false;
		FileInputStream fis = null;
		try {
			// Content URIs are copied into the tracks folder first. From then on, filePath and the
			// displayed name refer to the copy.
			if (path.startsWith("content:") && context != null) {
				// Copy the content into the tracks folder and load the copy
				try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(path))) {
					newPath = MapFileUtils.importEntry(input, MapFileUtils.getDisplayName(path), MapFileUtils.getTracksFolderPath(), null);
					// A leading "|" on the returned path is removed before the path is used.
					if (newPath != null && newPath.startsWith("|"))
						newPath = newPath.substring(1);
				}
				if (newPath == null) {
					MapFileUtils.closeQuietly(null);
					return false;
				}
			}
			fis = new FileInputStream(newPath);
			filePath = newPath;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput( fis, null );
			TrackPoint p = new TrackPoint(0,0);
			String tagName = "";
			boolean isTrkpt = false;
			boolean intrk = false;
			boolean inWpt = false;
			int event = parser.getEventType();
			while (true) {
				int depth = parser.getDepth();
				if (event == XmlPullParser.START_TAG) {		// Open tag
					String name = parser.getName();
					// Depths follow gpx=1, trk or rte=2, trkseg=3, trkpt=4, with rtept at 3.
					// Elements at other depths only update tagName.
					if (depth == 1 && name.equals("gpx")) {
						String creator = parser.getAttributeValue("","creator");
						if (creator != null) {
							creator = creator.toLowerCase();
							if (creator.startsWith("amap ")) {
								isAmapFile = true;
								if (creator.contains(" hd"))
									isHdFile = true;
							}
						}
					}
					// The && operator binds tighter than ||, so this accepts a trkpt at depth 4 or
					// an rtept at depth 3, either one inside a trk or rte.
					if ((depth == 4 && intrk && name.equals("trkpt")) || depth == 3 && intrk && name.equals("rtept")) {
						double lat = MapFileUtils.parseDouble(parser.getAttributeValue("","lat"));
						double lon = MapFileUtils.parseDouble(parser.getAttributeValue("","lon"));
						p = new TrackPoint(lat,lon);
						isTrkpt = true;
						tagName = name;
					} else if (depth == 2 && name.equals("wpt")) {
						double lat = MapFileUtils.parseDouble(parser.getAttributeValue("","lat"));
						double lon = MapFileUtils.parseDouble(parser.getAttributeValue("","lon"));
						p = new TrackPoint(lat,lon);
						inWpt = true;
						tagName = name;
					} else if (depth == 2 && (name.equals("trk") || name.equals("rte"))) {
						tagName = name;
						intrk = true;
					} else if (depth == 2 && name.equals("metadata")) {
						tagName = name;
						metadataDepth = depth;
					} else
						tagName = name;
				} else if (event == XmlPullParser.END_TAG) {
					// At an end tag the parser reports the same depth as the matching start tag,
					// which is why the trkseg check below uses depth 3 and the rte check uses
					// depth 2.
					if (isTrkpt && (parser.getName().equals("trkpt") || parser.getName().equals("rtept"))) {		// Close tag
						points.add(p);
						isTrkpt = false;
						// The newSegment flag on a loaded track point marks the first point of a
						// later trkseg. The first segment's first point stays unflagged because
						// inSeg starts false. Saving splits segments on this flag, and distance
						// sums skip the jump into a segment start.
						p.newSegment = inSeg;
						inSeg = false;
					} else if (inWpt && parser.getName().equals("wpt")) {
						if (p.name == null || p.name.length() == 0)
							p.name = "No name";								
						waypoints.add(p);
						inWpt = false;
					} else if (depth == 2 && (parser.getName().equals("trk") || parser.getName().equals("rte"))) {
						intrk = false;
					} else if (depth == 2 && parser.getName().equals("metadata")) {
						metadataDepth = 0;
					}
					// The next trackpoint (or route point) starts a new segment
					if (depth == 3 && parser.getName().equals("trkseg") || depth == 2 && parser.getName().equals("rte"))
						inSeg = true;
					// Clearing tagName means whitespace between elements is never read as name,
					// desc, time or other values.
					tagName = "";
				} else if (event == XmlPullParser.TEXT) {		// Text
					if (isTrkpt || inWpt) {
						// Handle <time>2008-07-08T07:37:26Z</time>
						if (tagName.equals("time")) {
							String time = parser.getText().trim(); 		//2008-07-08T07:37:26Z
							if (time.length() >= 19) {
								try {
									Date date = formatter.parse(time);
									p.time = date.getTime();
								} catch (Exception e) {
								}
							}
						}
						if (tagName.equals("ele"))
							p.altitude = MapFileUtils.parseDouble(parser.getText());
						if (tagName.equals("pdop"))
							p.accuracy = MapFileUtils.parseDouble(parser.getText());
						if (tagName.equals("desc"))	{
							p.description = parser.getText().trim();
						}
						if (tagName.equals("name")) {
							p.name = parser.getText().trim();
						}
					} else if (intrk && tagName.equals("name")) {
							// Here name is the track-name field, since the tag-name local exists
							// only in the start-tag branch. Only the first name, desc and cmt
							// found inside a trk or rte are kept.
							if (name.equals(""))
								name = parser.getText().trim();
					} else if (intrk && tagName.equals("desc")) {
							if (trackDesc.equals(""))
								trackDesc = parser.getText().trim();
					} else if (intrk && tagName.equals("cmt")) {
						if (comment.equals(""))
							comment = parser.getText().trim();
					} else if (metadataDepth > 0 && tagName.equals("desc")) {
						metadataDesc = parser.getText().trim();
					}
				}
				if ((event = parser.next()) == XmlPullParser.END_DOCUMENT)
					break;
			}	
		} catch (Exception e) {
			MapFileUtils.logDebug("Load track error "+e.getMessage());
			MapFileUtils.closeQuietly(fis);
			return false;
		} catch (Error e) {
			MapFileUtils.closeQuietly(fis);
			throw e;
		}
		MapFileUtils.closeQuietly(fis);
		String simpleName = MapFileUtils.getBareFileName(newPath);
		// A track name that differs from the file's base name is prefixed with it, for example
		// walk.gpx/Morning, but only when the file has points.
		if (name == null || name.length() == 0)
			name = simpleName;
		else if (!MapFileUtils.sameBaseName(name,simpleName) && points.size() > 0)
			name = simpleName+".gpx/"+name;
		// Files not written by this app are thinned without smoothing. The app's own files keep
		// every point.
		if (!isAmapFile && !isHdFile)
			points = thin(points,false);
		// Built after thinning so the polyline matches the final points.
		buildPolyline();
		return true;
	}

	void undo() {
		if (undoStack.size() == 0)
			return;
		UndoEntry e = (UndoEntry)undoStack.removeLast();
		selectedIndex = e.selectedIndex;
		// The saved lists replace the current ones. The snapshot cannot be restored twice because
		// it has been removed from the stack.
		points = e.points;
		waypoints = e.waypoints;
		flagged = e.flag;
	}
	boolean save() {
		if (filePath == null || filePath.length() == 0) {
			MapFileUtils.toastOnMain("Track has no name");
			return false;
		}
		// Any path starting with "content" is refused before any file is opened.
		if (filePath.startsWith("content")) {
			MapFileUtils.toastOnMain("Cant save content uri yet");
			return false;
		}
		File of = new File(filePath);
		try (OutputStream outputStream = Saf.openOutputStream(of.getAbsolutePath());
				 BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
				 OutputStreamWriter output = new OutputStreamWriter(bufferedStream); ) {
			// A null stream from Saf.openOutputStream is turned into an exception so the catch
			// below returns false and unsaved stays set.
			if (outputStream == null) {
				String msg = "Unable to open output file "+of.getAbsolutePath();
				MapFileUtils.toastOnMain(msg);
				throw new Exception(msg);
			}
			writeGpxHeader(output,isHdFile ? "hd" : "");
			metadataDesc = metadataDesc.trim();
			if (metadataDesc.length() > 0)
				output.write("<metadata><desc>"+MapFileUtils.escapeXml(metadataDesc)+"</desc></metadata>\n");
			for (TrackPoint p : (Vector<TrackPoint>)waypoints) {
				output.write(String.format(Locale.ENGLISH, "<wpt lat=\"%.5f\" lon=\"%.5f\">",p.latitude,p.longitude));
				String time = utcFormat.format(new Date(p.time));
				output.write("<ele>"+((int)p.altitude)+"</ele><time>"+time+"</time>");
				String name = p.name;
				if (name == null || name.length() == 0)
					name = "No name";
				output.write("<name>"+MapFileUtils.escapeXml(name)+"</name>");
				String desc = p.description;
				if (desc != null && desc.length() > 0)
					output.write("<desc>"+MapFileUtils.escapeXml(desc)+"</desc>");
				if (p.accuracy != 0)
					output.write("<pdop>"+((int)p.accuracy)+"</pdop>");
				output.write("</wpt>\n");
			}	
			// A trk element is written only when there are points, a track description or a
			// comment. A file with only waypoints gets no empty trk.
			if (points.size() > 0 ||trackDesc.length() > 0 || comment.length() > 0) {
				writeTrackHeader(output,filePath,trackDesc,comment);
				int pointCount = 0;
				for (Iterator iterator = points.iterator(); iterator.hasNext();) {
					TrackPoint p = (TrackPoint)iterator.next();
					// A segment start after at least one written point closes the segment and
					// opens a new one.
					if (p.newSegment && pointCount > 0) {
						output.write("</trkseg>\n<trkseg>\n");
						pointCount = 0;
					}
					writeTrackPoint(output,p);
					pointCount++;		
				}
				output.write("</trkseg>\n");	
				output.write("</trk>\n");
			}
			output.write("</gpx>\n");
		} catch (Exception ex) {
			MapFileUtils.logDebug(ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		// Cleared only once the file is written, so a failed save leaves the track unsaved.
		unsaved = false;
		return true;
	}

	/** Return the file name without its path */
	String displayName() {
		if (filePath == null)
			return "";
		return new File(filePath).getName();
	}

	void pushUndo(String label) {
		pushUndo(label,false);
	}
	void pushUndo(String label, boolean flag) {
		// At most 10 entries are kept. The 11th push discards the oldest.
		if (undoStack.size() >= 10)
			undoStack.removeFirst();
		UndoEntry e = new UndoEntry(label,flag);
		undoStack.addLast(e);
	}

	/** Reverse the point order; segment starts move with their breaks. Undoable. */
	void reverse() {
		pushUndo("Reverse");
		// Works on copies of the points, so the TrackPoint objects in the undo snapshot keep their
		// original flags.
		List reversed = new ArrayList(points.size());
		boolean startsSegment = false;
		for (int i = points.size()-1; i >= 0; i--) {
			TrackPoint p = new TrackPoint((TrackPoint)points.get(i));
			// The flag moves to the point that was just before a break. For A B |C D, the reversed
			// order is D C |B A: B takes C's flag and C takes none.
			boolean next = p.newSegment;
			p.newSegment = startsSegment;
			startsSegment = next;
			reversed.add(p);
		}
		points = reversed;
		unsaved = true;
	}

	/**
	 * Runs every point through TrackSimplifier's sampling, replaces points, and records raw and
	 * final statistics in summary. It also points filePath at a new name, so walk.gpx becomes
	 * walk_filt2.gpx. Nothing is written to disk here.
	 */
	void filterTrack() {
		String msg = "Raw "+describeDistance(points);
		TrackSimplifier tf = new TrackSimplifier();
		for (TrackPoint p : (List<TrackPoint>)points)
			tf.addSample(p);
		tf.finish();
		points = tf.points;
		msg += "Avgs points "+tf.flushCount+"\n";
		msg += "Final "+describeDistance(points);
		filePath = filePath.replaceAll("(?i)[.]gpx$","_filt2.gpx");
		name = displayName();
		summary = msg;
	}

	/** Build the polyline as an array of PolylinePoint and its bounding box
	 * 
	 */
	void buildPolyline() {
		// Works in map units where the world is 1 wide: x runs from 0 to 1 across longitude, and y
		// comes from TrackOverlay.latitudeToY at scale 1.
		class PolylineBuilder {
			void add(TrackPoint p) {
				if (p.latitude > north)
					north = p.latitude;
				if (p.latitude < south)
					south = p.latitude;
				if (p.longitude > east)
					east = p.longitude;
				if (p.longitude < west)
					west = p.longitude;
				double y = TrackOverlay.latitudeToY(p.latitude,1);
				double x = MercatorProjection.longitudeToPixelX(p.longitude,1L);
				// Split the line where it wraps across the edge
				if (previous != null && x < 0.2 && previous.x > 0.8) {
					double y1 = previous.y+(y-previous.y)*((1-previous.x)/(x+1-previous.x));
					polyline.add(new PolylinePoint(1,y1));
					polyline.add(new PolylinePoint(0,y1,true));
					east = 180;
					west = -180;
				} else if (previous != null && x > 0.8 && previous.x < 0.2) {
					double y1 = previous.y+(y-previous.y)*(previous.x/(1+previous.x-x));
					polyline.add(new PolylinePoint(0,y1));
					polyline.add(new PolylinePoint(1,y1,true));
					east = 180;
					west = -180;
				}
				PolylinePoint sp = new PolylinePoint(x,y,p.newSegment);
				previous = sp;						
				// Points inserted by the interpolation below carry time -1, and that is what marks
				// them as gaps.
				if (p.time == -1)
					sp.gap = true;
				polyline.add(sp);
			}
			PolylinePoint previous;
			/**
			 * These start beyond the valid coordinate range, so the first point sets all four
			 * bounds.
			 */
			double north = -200;
			double south = 200;
			double east = -200;
			double west = 200;
			ArrayList polyline = new ArrayList();
		}
		PolylineBuilder w = new PolylineBuilder();
		LatLong p0 = null;
		for (TrackPoint p:  (List<TrackPoint>)points) {
			if (p0 != null && !p.newSegment) {
				// Legs spanning 0.5° of longitude or more get count-1 great-circle points
				// inserted, with count capped at 25. A 1.2° leg gives count 3 and points at 1/3
				// and 2/3 of the distance. Legs into a segment start are never filled.
				double dist = Math.abs(p.longitude-p0.longitude);
				if (dist >= 0.5) {
					int count = (int)Math.ceil(dist/0.5);
					if (count > 25)
						count = 25;
					double gcd = LatLongUtils.sphericalDistance(p0,p);
					double bearing = MapFileUtils.bearingBetween(p0,p);
					// Interpolate along great circle
					for (int i = 1; i < count; i++) {
						LatLong p2 = MapFileUtils.destinationPoint(p0,gcd/count*i,bearing);
						TrackPoint p3 = new TrackPoint(p2);
						p3.time = -1;
						w.add(p3);
					}
				}
			}
			w.add(p);
			p0 = p;
		}
		polyline = (PolylinePoint[]) w.polyline.toArray(new PolylinePoint[0]);
		// A track with no points has no polyline box.
		if (polyline.length == 0) {
			polylineBounds = null;
			return;			
		}
		polylineBounds = new BoundingBox(w.south,w.west,w.north,w.east);
	}
}
