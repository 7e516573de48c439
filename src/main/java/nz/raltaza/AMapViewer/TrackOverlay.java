/*
 * Draws a GPS track as a mapsforge layer: draw() turns each stored polyline point, kept as
 * fractions of the whole map, into screen pixels for the current zoom and builds one Path from
 * them. It builds that path either point by point, with cheap off-screen and short-move filtering,
 * or in segmented mode by clipping every line to the canvas. Waypoints are drawn as tinted marker
 * icons with name labels, the selected track point as a filled circle, and in skyline mode a dot
 * at each non-gap point. setPath and setColor swap the track and paints under the same lock that
 * draw holds, so a frame never sees them half changed.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.graphics.Path;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LineSegment;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;

import org.mapsforge.core.util.MercatorProjection;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import org.mapsforge.map.layer.Layer;

import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Map layer drawing a track path, its waypoints and the selected point.
 * Latitude and longitude values are converted into pixel points for the
 * current zoom level and the path is drawn between those pixel points.
 */
public class TrackOverlay extends Layer {
    /**
     * Stroke paint for the track; while it is null draw() shows nothing. setColor also derives
     * labelColor and the marker tint from it.
     */
    private Paint color;
    /**
     * Wider stroke drawn underneath the track only while path.showSelection is set; its width is 8
     * times strokeWidth.
     */
    private final Paint outlineColor;
    private final Paint dotColor;
    /**
     * Creates the Path that each draw() fills; the fixed paints come from the Android factory
     * directly instead.
     */
    private final GraphicFactory graphicFactory;
    /**
     * The constructor's lineWidth divided by 100; e.g. lineWidth 100 gives 1.0, which makes the
     * outline 8 pixels wide and label text size 20.
     */
    private final float strokeWidth;
    private Paint labelColor;
    private GpxTrack path;
    /**
     * Pixel size used as the selected-point circle radius, as the skyline dot radius after integer
     * division by 3 (8 gives 2), and doubled as the label offset.
     */
    public int lineWidth;
    /**
     * Screen positions gathered during one draw() for skyline dots; cleared at the start of each
     * draw so dots never carry over between frames.
     */
    List dotPoints;
    Drawable marker;
    /**
     * Size of the marker icon, read for width and height when placing it bottom-centre on each
     * waypoint.
     */
    Rect markerBounds;
    /**
     * Android fill paint for the backing rectangles drawn behind waypoint markers and labels.
     */
    android.graphics.Paint paint;

    public TrackOverlay(Paint color, GraphicFactory graphicFactory, float lineWidth, Drawable marker) {
        this(color, graphicFactory, false, lineWidth, marker);
    }

    /**
     * Builds a fill-style copy of the given colour for labels and the selection circle, with text
     * size 20 times strokeWidth; a null colour gives null.
     */
    private Paint createFillPaint(Paint color2) {
        if(color2 == null) {
            return null;
        }
        Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
        p.setColor(color2.getColor());
        p.setStrokeWidth(0f);
        p.setStyle(Style.FILL);
        p.setTextSize(this.strokeWidth*20f);
        return p;
    }

    static double latitudeToY(double latitude, long scale) {
        double sinLatitude = Math.sin(latitude * 0.017453292519943295D);
        double y = 0.5D - Math.log((1.0D + sinLatitude) / (1.0D - sinLatitude)) / 12.566370614359172D;
        return y * scale;
    }


    /**
     * Builds all paints once; labelColor has to exist before the marker tint is taken from it.
     * SRC_IN makes the marker keep its own shape while taking the track colour.
     */
    public TrackOverlay(Paint color, GraphicFactory graphicFactory, boolean filled, float lineWidth, Drawable marker) {
        super();
        this.color = color;
        this.graphicFactory = graphicFactory;
        this.strokeWidth = lineWidth/ 100.0f;
        this.labelColor = createFillPaint(color);
        outlineColor = AndroidGraphicFactory.INSTANCE.createPaint();
        outlineColor.setColor(0x80FFFF00);
        outlineColor.setStrokeWidth(strokeWidth*8.0f);
        outlineColor.setStyle(Style.STROKE);

        // dot color for points
        dotColor = AndroidGraphicFactory.INSTANCE.createPaint();
        dotColor.setColor(0xFF000000);
        dotColor.setStyle(Style.FILL);
        dotPoints = new ArrayList();
        this.marker = marker;
        markerBounds = marker.getBounds();
        this.marker.setColorFilter(labelColor.getColor(), PorterDuff.Mode.SRC_IN);
        paint = new android.graphics.Paint();
        paint.setColor(0x60FFFFFF);
        paint.setStyle(android.graphics.Paint.Style.FILL);
    }

    /**
     * Runs synchronized with the setters, so path and color stay fixed for the whole frame.
     */
    @Override
    public synchronized void draw(BoundingBox boundingBox, byte drawZoomLevel,
            Canvas canvas, Point drawPosition) {
        if(path == null || color == null) {
            return;
        }
        dotPoints.clear();
        GpxTrack.PolylinePoint[] polyline = path.polyline;
        // Stored points are map fractions, so pixel = fraction times mapSize minus drawPosition;
        // with 256-pixel tiles at zoom 10 mapSize is 262144, and x 0.5 lands at 131072 -
        // drawPosition.x.
        long mapSize = MercatorProjection.getMapSize(drawZoomLevel, displayModel.getTileSize());
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // drawPosition is the top left point on screen in pixels at the current zoom level

        float lastPixelX = -1E06F;
        float lastPixelY = 0.0f;
        // Set to 1 after skipped off-screen lines so the next kept point opens a new subpath with
        // moveTo instead of joining across the gap.
        int moveTo = 0;
        // Becomes 1 once any line is added; draw() paints the path only when it is set.
        int drawn = 0;
        try {
            Path p = this.graphicFactory.createPath();
            Point previousPoint = null;
            // An unsegmented track is skipped entirely when its stored bounds lie outside the
            // view; null bounds mean it is always tried.
            if(!path.segmented && polyline != null && (path.polylineBounds == null || boundingBox.intersects(path.polylineBounds))) {
                // A live track gets one extra pass that appends the last known device location,
                // converted with scale 1 into the same map-fraction units; if no location is known
                // that pass adds nothing.
                for(int i = 0, loops = polyline.length + (path.live && polyline.length > 0 ? 1 : 0); i < loops; i++) {
                    boolean startsSegment;
                    GpxTrack.PolylinePoint point;
                    if(i == polyline.length) {
                        if(LocationRequests.lastLocation == null) {
                            continue;
                        }
                        double lon = MercatorProjection.longitudeToPixelX(LocationRequests.lastLocation.getLongitude(), 1L);
                        double lat = MercatorProjection.latitudeToPixelY(LocationRequests.lastLocation.getLatitude(), 1L);
                        point = new GpxTrack.PolylinePoint(lon, lat);
                    } else {
                        point = polyline[i];
                    }
                    float pixelX = (float) (((point.x * mapSize) - drawPosition.x));
                    float pixelY = (float) (((point.y * mapSize) - drawPosition.y));

                    // A line with both ends beyond the same canvas edge cannot be visible, so it
                    // is skipped; e.g. on a 1080-pixel-high canvas a move from y 1500 to y 1200 is
                    // dropped. The first point always passes because previousPoint is still null.
                    if (previousPoint != null) {
                        // Simple clip tests for lines drawn into borders which can cause wild shapes
                        if ((pixelY < 0.0f && lastPixelY < 0.0)
                                || (pixelY > canvasHeight && lastPixelY > canvasHeight)
                                || (pixelX < 0.0f && lastPixelX < 0.0)
                                || (pixelX > canvasWidth && lastPixelX > canvasWidth)) {
                            previousPoint = point;
                            lastPixelX = pixelX;
                            lastPixelY = pixelY;
                            moveTo = 1;
                            continue;
                        }
                    }
                    // Resumes after skipped lines: the pen moves here and lastPixel is reset so
                    // the debounce below measures from this point.
                    if (moveTo != 0) {
                        moveTo = 0;
                        p.moveTo(pixelX, pixelY);
                        lastPixelX = pixelX;
                        lastPixelY = pixelY;
                    }
                    startsSegment = point.newSegment;
                    // Segment starts and the first point start a subpath instead of drawing a line
                    // to them.
                    if (!startsSegment && i != 0) {
                        // Every non-gap point gets a dot in skyline mode, even when the debounce
                        // below drops its line.
                        if (path.skylineMode && ! point.gap) {
                            dotPoints.add(new PointF(pixelX, pixelY));
                        }
                        // simple debounce to reduce points
                        float distX = pixelX - lastPixelX;
                        float distY = pixelY - lastPixelY;
                        // Lines of 2 pixels or less (squared distance 4) are not added and the
                        // position falls back to the last drawn one, so small moves add up; e.g.
                        // (10,10) to (11,11) gives 2 and is dropped, then (12,12) measured from
                        // (10,10) gives 8 and is drawn.
                        if (distX * distX + distY * distY > 4.0f) {
                            p.lineTo(pixelX, pixelY);
                        } else {
                            pixelX = lastPixelX;
                            pixelY = lastPixelY;
                        }
                        drawn = 1;
                    } else {
                        p.moveTo(pixelX, pixelY);
                    }

                    lastPixelX = pixelX;
                    previousPoint = point;
                    lastPixelY = pixelY;

                }
                // The selection index points into path.points, not into polyline, and out-of-range
                // values draw nothing; latitude and longitude are projected at mapSize so the
                // circle shares the track's pixel space.
                if(path.showSelection) {
                    int selected_index = path.selectedIndex;
                    if(selected_index >= 0 && selected_index < path.points.size()) {
                        TrackPoint selected = (TrackPoint) path.points.get(path.selectedIndex);
                        double x = MercatorProjection.longitudeToPixelX(selected.longitude, mapSize);
                        double y = MercatorProjection.latitudeToPixelY(selected.latitude, mapSize);
                        int eff_x = (int)(x - drawPosition.x);
                        int eff_y = (int)(y - drawPosition.y);
                        canvas.drawCircle(eff_x, eff_y, lineWidth, labelColor);
                    }
                }
            }
            int index = 0;
            // Waypoints are drawn in both modes, but only those inside the current bounding box.
            while(path.waypoints != null && index < path.waypoints.size()) {
                TrackPoint tp = (TrackPoint) path.waypoints.get(index);
                if(boundingBox.contains(tp)) {
                    double wx = MercatorProjection.longitudeToPixelX(tp.longitude, mapSize);
                    double wy = MercatorProjection.latitudeToPixelY(tp.latitude, mapSize);
                    int waypointX = (int)(wx - drawPosition.x), waypointY = (int)(wy - drawPosition.y);

                    // Marker and label are drawn on the Android canvas behind the mapsforge one.
                    android.graphics.Canvas canvasC = AndroidGraphicFactory.getCanvas(canvas);
                    // The marker sits with its bottom centre on the waypoint; e.g. a 40 by 60 icon
                    // at (100,200) spans x 80 to 120 and y 140 to 200.
                    int markerTop = waypointY - markerBounds.height();

                    int halfWidth = markerBounds.width() / 2;
                    int markerLeft = waypointX - halfWidth;
                    canvasC.drawRect(markerLeft, markerTop, markerLeft + markerBounds.width(), markerTop+ markerBounds.height(), paint);
                    marker.setBounds(markerLeft, markerTop, markerLeft + markerBounds.width(), markerTop + markerBounds.height());
                    marker.draw(canvasC);
                    // waypoint name label
                    if(tp.name != null && ! tp.name.equals("")) {
                        android.graphics.Paint lc = AndroidGraphicFactory.getPaint(labelColor);
                        Rect r = new Rect();
                        // getTextBounds returns a box relative to the text baseline, so shifting
                        // it by the label origin gives the backing rectangle behind text whose
                        // baseline is waypointY.
                        lc.getTextBounds(tp.name, 0, tp.name.length(), r);
                        // The label starts twice lineWidth right of the waypoint.
                        int tx = waypointX + 2*lineWidth;
                        r.top += waypointY; r.bottom += waypointY; r.left += tx; r.right += tx;
                        canvasC.drawRect(r, paint);
                        canvas.drawText(tp.name, tx, waypointY, labelColor);
                    }
                }
                index++;
            }
            if(path.segmented) {
                // each segment is clipped to the canvas before it is added to the path
                Point last_segment_point = null;
                // The clip rectangle is the canvas, in the same shifted pixel space as the points.
                Rectangle viewPort = new Rectangle(0, 0, canvasWidth, canvasHeight);
                // Each point is joined to the one before it. A line into a segment start is left
                // out.
                for(int seg_index = 1; polyline != null && seg_index < polyline.length; seg_index++) {
                    if(polyline[seg_index].newSegment) {
                        continue;
                    }
                    Point last_point = polyline[seg_index-1];
                    Point next_point = polyline[seg_index];
                    double last_x = last_point.x * mapSize - drawPosition.x;
                    double last_y = last_point.y * mapSize - drawPosition.y;
                    double next_x = next_point.x * mapSize - drawPosition.x;
                    double next_y = next_point.y * mapSize - drawPosition.y;
                    Point orig_start = new Point(last_x, last_y);
                    Point orig_end = new Point(next_x, next_y);
                    LineSegment s = new LineSegment(orig_start, orig_end);
                    // clipToRectangle gives null when the line lies wholly outside, and that line
                    // is then dropped.
                    s = s.clipToRectangle(viewPort);
                    if(s != null) {
                        // A new subpath starts only when the clipped start differs from the
                        // previous clipped end, so a run of connected visible lines stays one
                        // continuous subpath.
                        if(last_segment_point == null || !last_segment_point.equals(s.start)) {
                            p.moveTo((float) s.start.x, (float) s.start.y);
                        }
                        p.lineTo((float) s.end.x, (float) s.end.y);
                        last_segment_point = s.end;
                        drawn = 1;
                    }
                }
            }
            // The outline is drawn first so the track stroke lies on top of it.
            if(drawn != 0) {
                if(path.showSelection) {
                    canvas.drawPath(p, outlineColor);
                }
                canvas.drawPath(p, color);
            }
            // Dots are drawn last, above the track.
            if(path.skylineMode) {
                Iterator ii = dotPoints.iterator();
                while(ii.hasNext()) {
                    PointF pointF = (PointF)ii.next();
                    canvas.drawCircle((int)pointF.x, (int)pointF.y, lineWidth /3, dotColor);
                }
            }
        } catch(Exception e) {
            // Any failure skips the rest of this frame's drawing and is only logged.
            MapFileUtils.logDebug("Draw Path exception "+e.getMessage());
        }
    }

    /**
     * @return the path currently in use
     */
    public synchronized GpxTrack getPath() {
        return this.path;
    }

    /**
     * @param color the color to be used for the path
     */
    public synchronized void setColor(Paint color) {
        // Rebuilds the label paint and marker tint from the new colour, under the lock that draw()
        // holds.
        this.color = color;
        this.labelColor = createFillPaint(color);
        // marker tint follows the path colour
        marker.setColorFilter(this.labelColor.getColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * @param path the path to display on the map
     */
    public synchronized void setPath(GpxTrack path) {
        // Takes effect on the next draw(); no redraw is requested here.
        this.path = path;
    }
}
