/*
 * Draws a latitude and longitude grid with labels over the map. On each draw a step in degrees is
 * picked by zoom level, and the visible box is widened outward to multiples of that step. Each
 * multiple becomes a line spanning the widened box: solid on a whole minute (DMS) or a hundredth
 * of a degree (decimal), dashed otherwise. All lines are drawn first. Latitude labels then go in a
 * left column, and longitude labels run upward from a bottom row; formatCoordinate renders each
 * label in the chosen notation.
 */
package app.ids;

import android.graphics.Color;

import org.mapsforge.map.model.DisplayModel;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;

import org.mapsforge.map.layer.Layer;

import org.mapsforge.core.util.MercatorProjection;

import org.mapsforge.map.android.view.MapView;

public class CoordinateGridOverlay extends Layer {

	/**
	 * Height of "A" in the label paint, written by createLabelPaint on every construction; being
	 * static, it holds the value from the most recently built overlay.
	 */
	private static int labelHeight;

	/**
	 * Step in degrees, indexed by zoom level; zooms past the end reuse the last entry, and a step
	 * of zero or less draws nothing.
	 */
	private final double[] gridSteps;

	private final Paint gridPaint;
	private final Paint labelPaint;
	private final Paint dashedGridPaint;
	private final MapView referenceView;
	/**
	 * Selects degrees-minutes-seconds over decimal degrees for both the label text and the
	 * solid/dashed test.
	 */
	private boolean useDms;

	public CoordinateGridOverlay(GraphicFactory paintFactory, DisplayModel displayScale,
								 double[] gridSteps, MapView referenceView,
								 boolean useDms) {
		// displayModel is inherited from Layer; draw reads its tile size to get the map size in
		// pixels.
		this.displayModel = displayScale;
		this.gridSteps = gridSteps;
		this.gridPaint = createLinePaint(paintFactory, displayScale);
		this.labelPaint = createLabelPaint(paintFactory, displayScale);
		this.dashedGridPaint = createDashedPaint(paintFactory, displayScale);
		this.referenceView = referenceView;
		this.useDms = useDms;
	}

	/**
	 * In DMS mode 12.5083 rounds to 45030 seconds: 12 degrees, 1830 seconds left, 30 minutes, 30
	 * seconds, giving "12°30′30″". Zero parts at the end are dropped, so 12.5 gives "12°30′" and
	 * 12.0 gives "12°", while 30 seconds past 12° gives "12°00′30″".
	 */
	private String formatCoordinate(double coordinate) {
		String coordinateString;
		String formattedCoordinate;

		StringBuilder stringBuilder = new StringBuilder();

		// Handle negative coordinates; one that rounds to zero as shown (whole seconds or four
		// decimals) gets no sign, so -0.00000001 reads 0°
		if (coordinate < 0) {
			coordinate = -coordinate;
			if (Math.round(coordinate * (this.useDms ? 3600.0 : 10000.0)) != 0) stringBuilder.append('-');
		}

		// Are we using DMS or decimal degrees?
		if (this.useDms) {
			// Round the coordinate to nearest second.
			int intCoordinate = (int) Math.round((coordinate * 60.0 * 60.0));
			// Calculate the degrees.
			int degrees = intCoordinate / 60 / 60;
			stringBuilder.append(degrees);
			// The degree symbol.
			stringBuilder.append('°');
			// Seconds remaining after the whole degrees.
			int minutes = intCoordinate - (degrees * 3600);
			// Is there anything left after the whole degrees?
			if (minutes != 0) {
				// Get just the minutes.
				minutes /= 60;
				// Single-digit minutes, prefix with '0'.
				if (minutes <= 9) stringBuilder.append('0');
				// Add remaining minutes.
				stringBuilder.append(minutes);
				// Add the minute symbol.
				stringBuilder.append('′');
				// Calculate the seconds (part of a minute) of the coordinate.
				int seconds = intCoordinate - (degrees * 3600) - (minutes * 60);
				// Does the coordinate have whole seconds?
				if (seconds != 0) {
					// Single-digit seconds, prefix with '0'.
					if (seconds <= 9) stringBuilder.append('0');
					// Add seconds.
					stringBuilder.append(seconds);
					// Add the second symbol.
					stringBuilder.append('″');
				}
			}
		} else {
			// Decimal
			coordinateString = String.format("%.4f", coordinate);
			int length = coordinateString.length();
			// Strip trailing zeros and a trailing decimal separator.
			int decimalPosition = length - 1;
			while (coordinateString.charAt(decimalPosition) == '0') decimalPosition--;
			// The zero-stripping loop always halts at the separator, because "%.4f" puts one
			// before the four decimals; so "10.0000" becomes "10." then "10", and "12.5000"
			// becomes "12.5". Both '.' and ',' are checked because String.format follows the
			// default locale.
			if (coordinateString.charAt(decimalPosition) == '.' || coordinateString.charAt(decimalPosition) == ',')
				decimalPosition--;
			formattedCoordinate = coordinateString.substring(0, decimalPosition + 1);
			// Append the degree symbol.
			stringBuilder.append(formattedCoordinate).append('°');
		}
		return stringBuilder.toString();
	}

	/**
	 * Same colour and width as the solid paint, with 4-on, 4-off dashes scaled by the display
	 * factor; used for minor lines.
	 */
	private static Paint createDashedPaint(GraphicFactory paintFactory, DisplayModel displayScale) {
		Paint dashedPaint = paintFactory.createPaint();
		dashedPaint.setColor(Color.BLUE);
		dashedPaint.setStrokeWidth(1.0f * displayScale.getScaleFactor());
		dashedPaint.setStyle(Style.STROKE);
		dashedPaint.setDashPathEffect(new float[]{(4f * displayScale.getScaleFactor()), (4f * displayScale.getScaleFactor())});

		return dashedPaint;
	}

	private static Paint createLinePaint(GraphicFactory paintFactory, DisplayModel displayScale) {
		Paint linePaint = paintFactory.createPaint();
		linePaint.setColor(Color.BLUE);
		linePaint.setStrokeWidth(1.0f * displayScale.getScaleFactor());
		linePaint.setStyle(Style.STROKE);

		return linePaint;
	}

	private static Paint createLabelPaint(GraphicFactory paintFactory, DisplayModel displayScale) {
		Paint labelPaint = paintFactory.createPaint();
		labelPaint.setColor(Color.BLUE);
		labelPaint.setTypeface(FontFamily.DEFAULT, FontStyle.NORMAL);
		labelPaint.setTextSize(9 * displayScale.getScaleFactor());

		labelHeight = labelPaint.getTextHeight("A");

		return labelPaint;
	}

	/**
	 * In DMS mode a line is minor unless it lands on a whole minute: 1/120° is 30 s and minor,
	 * while 0.25° is 900 s and major. In decimal mode it is minor unless it lands on a hundredth:
	 * 0.005 is 50 of 100 and minor, while 0.02 is 200 and major. Rounding first absorbs floating
	 * error from the values built up by the draw loops.
	 */
	private boolean isMinorTick(double coordinate) {
		if (this.useDms) {
			return (Math.round((coordinate * 60.0 * 60.0)) % 60 != 0);
		} else {
			return (Math.round(coordinate * 10000) % 100 != 0);
		}
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas drawSurface,
					 Point drawOffset) {
		double gridStepLocal;
		double minLatitude;
		double maxLatitude;
		long sizePixel;
		double minLongitude;
		double maxLongitude;
		double latitude;
		double longitude;
		int startXPixel;
		int endXPixel;
		int startYPixel;
		int endYPixel;
		int referenceExtra;
		int latOffSet;
		int lonOffSet;

		// With a five-entry array, zoom 14 falls back to gridSteps[4].
		if (zoomLevel < this.gridSteps.length) {
			gridStepLocal = this.gridSteps[zoomLevel];
		} else {
			gridStepLocal = this.gridSteps[this.gridSteps.length - 1];
		}
		if (gridStepLocal > 0) {
			// Snaps outward to step multiples. With step 0.01, min longitude 7.123 gives
			// floor(712.3)·0.01 = 7.12 and max 7.456 gives ceil(745.6)·0.01 = 7.46, so the lines
			// cover the whole view.
			minLongitude = Math.floor(boundingBox.minLongitude / gridStepLocal) * gridStepLocal;
			maxLongitude = Math.ceil(boundingBox.maxLongitude / gridStepLocal) * gridStepLocal;
			minLatitude = Math.floor(boundingBox.minLatitude / gridStepLocal) * gridStepLocal;
			maxLatitude = Math.ceil(boundingBox.maxLatitude / gridStepLocal) * gridStepLocal;

			// Map pixels at this zoom minus drawOffset give canvas coordinates; the four extents
			// computed below are the shared endpoints of every line.
			sizePixel = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

			startYPixel = (int) (MercatorProjection.latitudeToPixelY(minLatitude, sizePixel) - drawOffset.y);
			endYPixel = (int) (MercatorProjection.latitudeToPixelY(maxLatitude, sizePixel) - drawOffset.y);
			startXPixel = (int) (MercatorProjection.longitudeToPixelX(minLongitude, sizePixel) - drawOffset.x);
			endXPixel = (int) (MercatorProjection.longitudeToPixelX(maxLongitude, sizePixel) - drawOffset.x);

			for (latitude = minLatitude; latitude <= maxLatitude; latitude += gridStepLocal) {
				// The poles get no line.
				if (latitude == -90.0 || latitude == 90.0) continue;

				latOffSet = (int) (MercatorProjection.latitudeToPixelY(latitude, sizePixel) - drawOffset.y);
				if (this.isMinorTick(latitude)) {
					drawSurface.drawLine(startXPixel, latOffSet, endXPixel, latOffSet, this.dashedGridPaint);
				} else {
					drawSurface.drawLine(startXPixel, latOffSet, endXPixel, latOffSet,
							this.gridPaint);
				}
			}

			for (longitude = minLongitude; longitude <= maxLongitude; longitude += gridStepLocal) {
				lonOffSet = (int) (MercatorProjection.longitudeToPixelX(longitude, sizePixel) - drawOffset.x);
				if (this.isMinorTick(longitude)) {
					drawSurface.drawLine(lonOffSet, startYPixel, lonOffSet, endYPixel, this.dashedGridPaint);
				} else {
					drawSurface.drawLine(lonOffSet, startYPixel, lonOffSet, endYPixel, this.gridPaint);
				}
			}

			// Left inset for the latitude labels is half the width the canvas exceeds the view by,
			// plus 2% of the view width. A 1200 canvas over a 1000 view gives 100 + 20 = 120.
			referenceExtra = (drawSurface.getWidth() - this.referenceView.getWidth()) / 2;
			referenceExtra += this.referenceView.getWidth() / 50;

			// This second pass runs after every line is drawn, so label text paints over the
			// lines; the pole check keeps each label matched to a drawn line.
			for (latitude = minLatitude; latitude <= maxLatitude; latitude += gridStepLocal) {
				if (latitude == -90.0 || latitude == 90.0) continue;

				String latString = this.formatCoordinate(latitude);
				latOffSet = (int) (MercatorProjection.latitudeToPixelY(latitude, sizePixel) - drawOffset.y);

				// The text is raised by half its own height relative to the line's y.
				drawSurface.drawText(latString, referenceExtra,
						latOffSet - this.labelPaint.getTextHeight(latString) / 2, this.labelPaint);
			}

			// The bottom label row is half the height difference plus the view height minus
			// labelHeight. A 1400 canvas, 1000 view and labelHeight 12 give 200 + 988 = 1188.
			referenceExtra = (drawSurface.getHeight() - this.referenceView.getHeight()) / 2;
			referenceExtra += this.referenceView.getHeight() - labelHeight;

			for (longitude = minLongitude; longitude <= maxLongitude; longitude += gridStepLocal) {
				String lonString = this.formatCoordinate(longitude);
				lonOffSet = (int) (MercatorProjection.longitudeToPixelX(longitude, sizePixel) - drawOffset.x);
				// Moving left by half the text height centres the upright text across its
				// meridian.
				lonOffSet -= this.labelPaint.getTextHeight(lonString) / 2;

				// The text follows the path from the bottom row at this x up to y 0, so it reads
				// upward along the line.
				drawSurface.drawTextRotated(lonString, lonOffSet, referenceExtra, lonOffSet,
						0, this.labelPaint);
			}
		}
	}

	/**
	 * @return true if the coordinate grid is drawn in Degree:Minutes:Seconds format,
	 *            otherwise in decimal.
	 */
	public boolean isUseDms() {
		return useDms;
	}

}
