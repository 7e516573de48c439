package nz.raltaza.AMapViewer;

import graphics.DrawSurface;
import graphics.FontFamily;
import graphics.FontStyle;
import graphics.PaintFactory;
import graphics.PaintSpec;
import graphics.PaintStyle;

import model.BoundingBox;
import model.GeoPoint;
import model.TileOffset;

import util.MathUtils;

import view.MapView;

import layer.MapLayer;

import display.DisplayScale;

import nz.raltaza.AMapViewer.TransverseMercator;

import android.graphics.Color;

/**
 * Draws a transverse Mercator grid over the map: northing lines labelled "N", easting lines
 * labelled "E", and solid or dashed strokes by value.
 */
public class GridOverlay extends MapLayer {
    private final int[] gridSpacings;
    private final PaintSpec gridPaint;
    private final PaintSpec dashedPaint;
    private final PaintSpec labelPaint;
    /**
     * Static, so every instance shares it; each construction overwrites it through
     * createLabelPaint.
     */
    static int labelHeight;
    private final MapView marker;

    public GridOverlay(PaintFactory inputPaint, DisplayScale scaleUtil, int[] gridSpacings, MapView marker) {
        displayModel = scaleUtil;
        this.gridSpacings = gridSpacings;
        this.gridPaint = createGridPaint(inputPaint,scaleUtil);
        this.labelPaint = createLabelPaint(inputPaint,scaleUtil);
        this.dashedPaint = createDashedPaint(inputPaint,scaleUtil);
        this.marker = marker;
    }

    private static PaintSpec createDashedPaint(PaintFactory inputPaint, DisplayScale scale) {
        PaintSpec paint = inputPaint.createPaint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(scale.getScaleFactor() * 1f);
        paint.setStyle(PaintStyle.STROKE);
        paint.setDashPathEffect(new float[] { scale.getScaleFactor() * 4f, scale.getScaleFactor() * 4f });
        return paint;
    }

    private static PaintSpec createGridPaint(PaintFactory inputPaint, DisplayScale scale) {
        PaintSpec paint = inputPaint.createPaint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(scale.getScaleFactor() * 1f);
        paint.setStyle(PaintStyle.STROKE);
        return paint;
    }

    private static PaintSpec createLabelPaint(PaintFactory inputPaint, DisplayScale scale) {
        PaintSpec paint = inputPaint.createPaint();
        paint.setColor(Color.BLUE);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.NORMAL);
        paint.setTextSize(scale.getScaleFactor() * 8f);
         // Height of a capital letter at label size, used to offset labels from their lines and
         // from the marker.
         labelHeight = paint.getTextHeight("A");
        return paint;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, DrawSurface surface,
                     TileOffset tileOffset) {
        double lonMin, lonMax;
        lonMin = boundingBox.minLongitude;
        lonMax = boundingBox.maxLongitude;
        // The grid is drawn only between longitudes 165 and 179; a view wholly outside that band
        // leaves lonMax <= lonMin and nothing is drawn.
        if (lonMin < 165.0) lonMin = 165.0;
        if (lonMax > 179.0) lonMax = 179.0;
        if (lonMax<=lonMin) return;
        double[] mapWestSouth = TransverseMercator.geoToGrid(lonMin, boundingBox.minLatitude);
        double[] mapEastNorth = TransverseMercator.geoToGrid(lonMax, boundingBox.maxLatitude);
        int gridSpacing;
        // Zoom levels past the end of gridSpacings reuse the last entry, so the array needs at
        // least one element; a spacing of 0 or less turns the grid off at that zoom.
        if (zoomLevel < gridSpacings.length) {
            gridSpacing = gridSpacings[zoomLevel];
        } else {
            gridSpacing = gridSpacings[gridSpacings.length-1];
        }
        if (gridSpacing > 0) {
            double gridSpacingD = (double) gridSpacing;
            // extend slightly
            double gridEast = Math.floor(mapWestSouth[0] / gridSpacingD) * gridSpacingD;
            double gridEast2 = Math.ceil(mapEastNorth[0] / gridSpacingD) * gridSpacingD;
            double gridSouth = Math.floor(mapWestSouth[1] / gridSpacingD) * gridSpacingD;
            double gridNorth = Math.ceil(mapEastNorth[1] / gridSpacingD) * gridSpacingD;
            long mapSize = MathUtils.getMapSize(zoomLevel, displayModel.getTileSize());
            // label centered to align with vertical grid lines but spaced off markers
            int horizontalLabelStart = labelHeight + (surface.getWidth() - marker.getWidth()) / 2;

            for (double grid_North = gridSouth; grid_North <= gridNorth; grid_North += gridSpacingD) {
                GeoPoint mapWest = TransverseMercator.gridToGeo(gridEast, grid_North);
                GeoPoint mapEast = TransverseMercator.gridToGeo(gridEast2, grid_North);
                int originY, originX, y, x;
                originY = (int) (MathUtils.latitudeToPixelY(mapWest.latitude, mapSize) - tileOffset.y);
                originX = (int) (MathUtils.longitudeToPixelX(mapWest.longitude, mapSize) - tileOffset.x);
                y = (int) (MathUtils.latitudeToPixelY(mapEast.latitude, mapSize) - tileOffset.y);
                x = (int) (MathUtils.longitudeToPixelX(mapEast.longitude, mapSize) - tileOffset.x);
                PaintSpec gridLinePaint = gridPaint;
                // Whole-thousand values are solid and others dashed; at spacing 100, 5 678 000 is
                // solid and 5 678 100 dashed.
                if (grid_North % 1000 != 0) gridLinePaint = dashedPaint;
                surface.drawLine(originX, originY, x, y, gridLinePaint);
                String gridlineLabel = Integer.toString((int) grid_North) + "N";
                // Vertical offset of the line at horizontalLabelStart, taken from the line's slope
                // and its start point.
                double dx = (horizontalLabelStart - originX) *
                        ((double) (y - originY) / (double) (x - originX));
                // The label is drawn only when the line's end lies right of the label start.
                if (x > horizontalLabelStart) {
                                    surface.drawTextRotated(gridlineLabel,horizontalLabelStart, (int)dx+ originY - labelHeight, x, y - labelHeight,labelPaint);
                }
            }
            // Just above the bottom edge of a marker centred on the surface.
            int verticalLabelStart = (surface.getHeight() - marker.getHeight()) / 2 + marker.getHeight() - labelHeight;
            for (double grid_East = gridEast; grid_East <= gridEast2; grid_East += gridSpacingD) {
                GeoPoint mapSouth = TransverseMercator.gridToGeo(grid_East, gridSouth);
                GeoPoint mapNorth = TransverseMercator.gridToGeo(grid_East, gridNorth);
                int originY = (int) (MathUtils.latitudeToPixelY(mapSouth.latitude, mapSize) - tileOffset.y);
                int originX = (int) (MathUtils.longitudeToPixelX(mapSouth.longitude, mapSize) - tileOffset.x);
                int y = (int) (MathUtils.latitudeToPixelY(mapNorth.latitude, mapSize) - tileOffset.y);
                int x = (int) (MathUtils.longitudeToPixelX(mapNorth.longitude, mapSize) - tileOffset.x);
                PaintSpec gridLinePaint = gridPaint;
                if (grid_East % 1000 != 0) gridLinePaint = dashedPaint;
                surface.drawLine(originX, originY, x, y, gridLinePaint);
                String gridlineLabel = Integer.toString((int) grid_East) + "E";
                // Horizontal offset of the line at verticalLabelStart, taken from its slope; this
                // label has no visibility check.
                double dx = (verticalLabelStart - originY) * ((double) (x - originX) / (double) (y - originY));
                surface.drawTextRotated(gridlineLabel,originX + (int)dx - labelHeight, verticalLabelStart, x - labelHeight, y, labelPaint);
            }
        }

    }
}
