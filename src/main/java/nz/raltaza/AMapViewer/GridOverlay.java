/*
 * Draws a grid of easting and northing lines over the map in the coordinates of
 * Projections.nzProjection, and labels each line with its value. draw clamps the visible
 * longitudes to 165–179, converts the view's corners to grid coordinates, picks a spacing for the
 * zoom level and widens the range outward to whole multiples of that spacing. Both ends of each
 * grid line are converted back to latitude and longitude and then to surface pixels, so the lines
 * follow the projection rather than the screen axes. The label paint sets the static labelHeight,
 * which draw uses for every label offset.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

import org.mapsforge.core.util.MercatorProjection;

import org.mapsforge.map.android.view.MapView;

import org.mapsforge.map.layer.Layer;

import org.mapsforge.map.model.DisplayModel;

import android.graphics.Color;

public class GridOverlay extends Layer {
    /**
     * Grid spacing in grid units, indexed by zoom level. Zooms past the end reuse the last entry,
     * and a value of zero or less turns the grid off.
     */
    private final int[] gridSpacings;
    private final Paint gridPaint;
    private final Paint dashedPaint;
    private final Paint labelPaint;
    /**
     * This field is static, so each new instance's label paint overwrites it for all instances.
     */
    static int labelHeight;
    /**
     * Read only for its width and height, to place labels at the edges of the visible view when
     * the drawing surface is larger than the view.
     */
    private final MapView mapView;

    public GridOverlay(GraphicFactory graphicFactory, DisplayModel displayModel, int[] gridSpacings, MapView mapView) {
        // displayModel is the inherited Layer field, and draw reads its tile size, so it must be
        // set before the layer is drawn.
        this.displayModel = displayModel;
        this.gridSpacings = gridSpacings;
        this.gridPaint = createGridPaint(graphicFactory,displayModel);
        // This call must run before draw because it sets labelHeight.
        this.labelPaint = createLabelPaint(graphicFactory,displayModel);
        this.dashedPaint = createDashedPaint(graphicFactory,displayModel);
        this.mapView = mapView;
    }

    private static Paint createDashedPaint(GraphicFactory graphicFactory, DisplayModel displayModel) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(displayModel.getScaleFactor() * 1f);
        paint.setStyle(Style.STROKE);
        // Dashes and gaps are both 4 units scaled by the display's scale factor, matching the
        // solid line's scaled width.
        paint.setDashPathEffect(new float[] { displayModel.getScaleFactor() * 4f, displayModel.getScaleFactor() * 4f });
        return paint;
    }

    private static Paint createGridPaint(GraphicFactory graphicFactory, DisplayModel displayModel) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(displayModel.getScaleFactor() * 1f);
        paint.setStyle(Style.STROKE);
        return paint;
    }

    private static Paint createLabelPaint(GraphicFactory graphicFactory, DisplayModel displayModel) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(Color.BLUE);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.NORMAL);
        paint.setTextSize(displayModel.getScaleFactor() * 8f);
         // Height of a capital letter at label size, used to offset labels from their lines and
         // from the map view's edges.
         labelHeight = paint.getTextHeight("A");
        return paint;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas surface,
                     Point tileOffset) {
        double lonMin, lonMax;
        lonMin = boundingBox.minLongitude;
        lonMax = boundingBox.maxLongitude;
        // The grid is drawn only within this longitude band. If the view lies wholly outside it,
        // the clamped range is empty and the method returns.
        if (lonMin < 165.0) lonMin = 165.0;
        if (lonMax > 179.0) lonMax = 179.0;
        if (lonMax<=lonMin) return;
        double[] mapWestSouth = Projections.nzProjection.geoToGrid(lonMin, boundingBox.minLatitude);
        double[] mapEastNorth = Projections.nzProjection.geoToGrid(lonMax, boundingBox.maxLatitude);
        int gridSpacing;
        // Example: with five entries, zoom 3 uses entry 3 and zoom 12 uses entry 4.
        if (zoomLevel < gridSpacings.length) {
            gridSpacing = gridSpacings[zoomLevel];
        } else {
            gridSpacing = gridSpacings[gridSpacings.length-1];
        }
        if (gridSpacing > 0) {
            double gridSpacingD = gridSpacing;
            // extend slightly
            double gridEast = Math.floor(mapWestSouth[0] / gridSpacingD) * gridSpacingD;
            double gridEast2 = Math.ceil(mapEastNorth[0] / gridSpacingD) * gridSpacingD;
            double gridSouth = Math.floor(mapWestSouth[1] / gridSpacingD) * gridSpacingD;
            double gridNorth = Math.ceil(mapEastNorth[1] / gridSpacingD) * gridSpacingD;
            // Pixel size of the whole world map at this zoom. Latitudes and longitudes are
            // projected onto it, and tileOffset is subtracted to get surface coordinates.
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            // label centered to align with vertical grid lines but spaced off markers
            int horizontalLabelStart = labelHeight + (surface.getWidth() - mapView.getWidth()) / 2;

            // Northing lines: each runs at a constant northing from the western rounded easting to
            // the eastern one.
            for (double grid_North = gridSouth; grid_North <= gridNorth; grid_North += gridSpacingD) {
                LatLong mapWest = Projections.nzProjection.gridToGeo(gridEast, grid_North);
                LatLong mapEast = Projections.nzProjection.gridToGeo(gridEast2, grid_North);
                int originY, originX, y, x;
                originY = (int) (MercatorProjection.latitudeToPixelY(mapWest.latitude, mapSize) - tileOffset.y);
                originX = (int) (MercatorProjection.longitudeToPixelX(mapWest.longitude, mapSize) - tileOffset.x);
                y = (int) (MercatorProjection.latitudeToPixelY(mapEast.latitude, mapSize) - tileOffset.y);
                x = (int) (MercatorProjection.longitudeToPixelX(mapEast.longitude, mapSize) - tileOffset.x);
                Paint gridLinePaint = gridPaint;
                // Lines at multiples of 1000 are solid and the others dashed, so with spacing 500
                // every second line is dashed.
                if (grid_North % 1000 != 0) gridLinePaint = dashedPaint;
                surface.drawLine(originX, originY, x, y, gridLinePaint);
                String gridlineLabel = Integer.toString((int) grid_North) + "N";
                // Linear interpolation along the line gives its vertical offset from the western
                // end at the label's x position, so the label sits on the line.
                double dy = (horizontalLabelStart - originX) *
                        ((double) (y - originY) / (double) (x - originX));
                // Only lines whose eastern end lies right of the label start get a label.
                if (x > horizontalLabelStart) {
                                    surface.drawTextRotated(gridlineLabel,horizontalLabelStart, (int)dy+ originY - labelHeight, x, y - labelHeight,labelPaint);
                }
            }
            // Just above the bottom edge of the map view centred on the surface.
            int verticalLabelStart = (surface.getHeight() - mapView.getHeight()) / 2 + mapView.getHeight() - labelHeight;
            // Easting lines: each runs at a constant easting from the southern rounded northing to
            // the northern one, and is labelled near the bottom of the view.
            for (double grid_East = gridEast; grid_East <= gridEast2; grid_East += gridSpacingD) {
                LatLong mapSouth = Projections.nzProjection.gridToGeo(grid_East, gridSouth);
                LatLong mapNorth = Projections.nzProjection.gridToGeo(grid_East, gridNorth);
                int originY = (int) (MercatorProjection.latitudeToPixelY(mapSouth.latitude, mapSize) - tileOffset.y);
                int originX = (int) (MercatorProjection.longitudeToPixelX(mapSouth.longitude, mapSize) - tileOffset.x);
                int y = (int) (MercatorProjection.latitudeToPixelY(mapNorth.latitude, mapSize) - tileOffset.y);
                int x = (int) (MercatorProjection.longitudeToPixelX(mapNorth.longitude, mapSize) - tileOffset.x);
                Paint gridLinePaint = gridPaint;
                if (grid_East % 1000 != 0) gridLinePaint = dashedPaint;
                surface.drawLine(originX, originY, x, y, gridLinePaint);
                String gridlineLabel = Integer.toString((int) grid_East) + "E";
                // Horizontal offset from the line's southern end at the label row's y, so the
                // label sits where the line crosses that row.
                double dx = (verticalLabelStart - originY) * ((double) (x - originX) / (double) (y - originY));
                // The text runs toward the line's northern end and is shifted left by one label
                // height so it sits beside the line.
                surface.drawTextRotated(gridlineLabel,originX + (int)dx - labelHeight, verticalLabelStart, x - labelHeight, y, labelPaint);
            }
        }

    }
}
