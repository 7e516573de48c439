/*
 * Shows statistics and a chart for one GPS track handed over through a static weak reference that
 * setTrackRef must fill before the activity starts. onCreate takes the points from that track,
 * restores the graph mode from saved state and the filter level from preferences, then
 * populateStats fills per-point arrays (smoothed elevation, cumulative distance and time, spike
 * flags) and adds text rows. The chart waits for the first window focus, when drawGraph renders
 * into a bitmap sized to the chart view; taps on the chart pick a point, which goes back to the
 * caller as the result on back or home. Menu items either switch the graph mode (redraw only) or
 * the filter level (recompute, redraw and save to preferences).
 */
package nz.raltaza.AMapViewer;

import app.R;

import org.mapsforge.core.util.LatLongUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class TrackStatsActivity extends Activity {
		
	enum GraphMode { ELE_VS_TIME, ELE_VS_DIST, DIST_VS_TIME };

	GpxTrack track;
	List<TrackPoint> points;
	String title;
	/**
	 * Index into points of the point marked on the chart; index 0 draws no marker, and the value
	 * is returned under "sel_pt".
	 */
	int selectedIndex;
	double totalDistance;
	/**
	 * Per-point elevation averaged over the point and its two neighbours, leaving out any
	 * neighbour more than 100 m away.
	 */
	double[] movingAvgEle;
	double[] filteredEle;
	/**
	 * Distance in metres from the first point, unchanged across segment starts; cumulativeTime is
	 * the elapsed point time divided by 1000.
	 */
	double[] cumulativeDist;
	double[] cumulativeTime;
	/**
	 * Set for index 0 and wherever the forward filter pass finds a jump; a flagged point pins the
	 * filter to its input and restarts the blend of the two passes.
	 */
	boolean[] spikeFlags;
	double maxRawEle, minRawEle;
	double eleGain, eleLoss;
	double minFilteredEle, maxFilteredEle;
	ImageView chartView;
	/**
	 * Pixel x of each point from the latest drawGraph call, searched by handleTouch to map a tap
	 * to a point index.
	 */
	int[] xPixels;
	Canvas chartCanvas;
	int touchDownX, touchDownY;

	/**
	 * Guards onWindowFocusChanged so the first draw and the touch listener setup happen only once.
	 */
	boolean chartDrawn = false;

	enum FilterLevel { VERY_LIGHT, LIGHT, MEDIUM, HEAVY };

	FilterLevel filterLevel = FilterLevel.MEDIUM;
	GraphMode graphMode = GraphMode.ELE_VS_TIME;
	
	/**
	 * If nothing was stored, or the track has already been collected, onCreate finishes at once.
	 */
	static WeakReference<GpxTrack> trackRef;
	
	static void setTrackRef(GpxTrack t)
	{
		trackRef = new WeakReference<>(t);
	}

	/**
	 * Appends rows to statsroot without clearing it, so a second call needs refreshStats to remove
	 * the old rows first; arrays are replaced on each call.
	 */
	void populateStats(List<TrackPoint> points) {
		ViewGroup parent = findViewById(R.id.statsroot);

	if(points == null || points.size() == 0)
	return;

		movingAvgEle = computeMovingAverage(points);
		filteredEle = new double[points.size()];
		cumulativeDist = new double[points.size()];
		cumulativeTime = new double[points.size()];
		spikeFlags = new boolean[points.size()];
		// Marking the first point as a spike makes both filter passes start exactly on its
		// elevation and the blend loop start at pure forward value.
		spikeFlags[0] = true;

		double movingTime = 0, stoppedTime = 0;
		totalDistance = 0;
		eleGain = 0;
		eleLoss = 0;
		// All four extremes start from the first averaged value; the raw ones are then compared
		// with raw altitudes of later points.
		minFilteredEle = maxFilteredEle = maxRawEle = minRawEle = movingAvgEle[0];
		cumulativeDist[0] = 0;
		cumulativeTime[0] = 0;

		TrackPoint prevPt = null;
		int i = 0;
		for (TrackPoint pt : points) {
			if (prevPt != null) {
				// tally elevation
				if (pt.altitude > maxRawEle)
					maxRawEle = pt.altitude;
				if (pt.altitude < minRawEle)
					minRawEle = pt.altitude;
				
				// segment starts add no distance or time
				if(pt.newSegment) {
					cumulativeDist[i] = cumulativeDist[i-1];
					cumulativeTime[i] = cumulativeTime[i-1];
				} else {
					// tally distance
					double dist = LatLongUtils.sphericalDistance(pt, prevPt);
					totalDistance += dist;
					cumulativeDist[i] = totalDistance;
					
					// tally time moving vs non-moving
					double dT = pt.time - prevPt.time;
					// Out-of-order time stamps count as zero time rather than reducing the totals.
					if (dT < 0)
						dT = 0;
					cumulativeTime[i] = cumulativeTime[i-1]+dT/1000;
					// Below 0.3 distance units per second, only the time needed to cover the
					// distance at 0.3 counts as moving. For example 3 m in 60000 gives 0.05, so
					// 10000 is moving and 50000 stopped. With zero dT nothing is added either way.
					if (dist / (dT / 1000) >= 0.3)
						movingTime += dT;
					else {
						double t = dist / 0.3 * 1000;
						movingTime += t;
						stoppedTime += dT - t;
					}
				}
			}
			prevPt = pt;
			i++;
		}

		double[] forwardFiltered = null;
		double[] backFiltered = null;
		// In this case filteredEle is the same array as movingAvgEle, and the blend below is
		// skipped.
		if (filterLevel == FilterLevel.VERY_LIGHT) {
			// use the moving average unfiltered
			filteredEle = movingAvgEle;
		} else {
			// LIGHT, MEDIUM, HEAVY use filter
			// forward pass
			forwardFiltered = filterElevation(points, movingAvgEle, false);
			// reverse pass
			backFiltered = filterElevation(points, movingAvgEle, true);
		}

		// combine passes with smooth transition around spikes
		int smoothCount = 10;
		// smoothCount drops to 0 at each spike and climbs back to 10, so output moves from pure
		// forward value to the mean of both passes over ten points. Forward 110, back 100,
		// smoothCount 4 gives 110 - 10*4/20 = 108.
		for (i = 0; i < points.size(); i++) {
			if (filterLevel != FilterLevel.VERY_LIGHT) {
				if (spikeFlags[i])
					smoothCount = 0;
				filteredEle[i] = forwardFiltered[i] - (forwardFiltered[i] - backFiltered[i])
						* smoothCount / 20;
				if (smoothCount < 10)
					smoothCount++;
			}
			// The first point has no predecessor for gain or loss, but its value seeded the
			// extremes.
			if (i == 0)
				continue;
			// tally elevation
			if (filteredEle[i] > filteredEle[i - 1])
				eleGain += filteredEle[i] - filteredEle[i - 1];
			else
				eleLoss += filteredEle[i - 1] - filteredEle[i];

			if (filteredEle[i] > maxFilteredEle)
				maxFilteredEle = filteredEle[i];
			if (filteredEle[i] < minFilteredEle)
				minFilteredEle = filteredEle[i];
		}

		// The title is escaped before being wrapped in bold markup, and the row has only a value
		// column.
		parent.addView(makeRow(null, Html.fromHtml("<b>"+ TextUtils.htmlEncode(title)+ "</b>"), null, null));
		String sD = GpxTrack.formatPointTime(points.get(0), "EEE d MMM yyyy HH:mm");
		String eD = GpxTrack.formatPointTime(points.get(points.size() - 1), "EEE d MMM yyyy HH:mm");
		parent.addView(makeRow("Start", sD, null, null));
		parent.addView(makeRow("End", eD, null, null));
		// Duration is moving plus stopped time, so stationary periods are included.
		parent.addView(makeRow("Distance", String.format("%.1fkm", totalDistance / 1000),
				 "Duration",""+MapFileUtils.formatDurationClock(movingTime + stoppedTime)));

		parent.addView(makeRow("Ele gain", String.format("%.0fm", eleGain), "Ele loss",
				String.format("%.0fm", eleLoss)));
		parent.addView(makeRow("Min ele", String.format("%.0fm", minFilteredEle), "Max ele",
				String.format("%.0fm", maxFilteredEle)));
		parent.addView(makeRow("Start ele", String.format("%.0fm", filteredEle[0]), "End ele",
				String.format("%.0fm", filteredEle[filteredEle.length - 1])));

		// moving vs non-moving
		parent.addView(makeRow("Moving", MapFileUtils.formatDurationClock(movingTime),
				"Stopped", MapFileUtils.formatDurationClock(stoppedTime)));

	}

	/**
	 * Called from both back and home, so each exit path returns the current selection with
	 * RESULT_OK.
	 */
	void returnSelection() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("sel_pt", selectedIndex);
		// "sel_pt" carries the index chosen on the chart.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	int dpToPx(double d) {
		return Math.round(MapFileUtils.dpToPx(this, d));
	}

	/**
	 * graphs the elevation and time or distance
	 * 
	 * */
	void drawGraph(ImageView chartView, List<TrackPoint> points) {
		if(points.size() == 0)
			return;
		// Arrays from populateStats must match the point list; a mismatch ends the activity
		// instead of drawing.
		if(points.size() != cumulativeDist.length) {
			finish();
			return;
		}
		xPixels = new int[this.points.size()];
		int bottomSpace = dpToPx(20);

		double totalTime = cumulativeTime[cumulativeTime.length - 1];

		// Time-based modes divide by totalTime, so a track with no time span shows a message and
		// no chart.
		if (graphMode != GraphMode.ELE_VS_DIST && totalTime <= 0) {
			MapFileUtils.toastOnMain("Time stamps invalid. Try elevation vs distance.");
			return;
		}
		// Both distance-based modes divide by totalDistance.
		if (graphMode != GraphMode.ELE_VS_TIME && totalDistance <= 0) {
			MapFileUtils.toastOnMain("Track has no distance. Try elevation vs time.");
			return;
		}

		// Axis limits are the raw extremes rounded out to hundreds of metres, e.g. 134 and 287
		// give 100 and 300; a flat track at 200 gives equal limits, so 100 is added to keep
		// eleRange positive.
		double maxElevation = Math.ceil(maxRawEle / 100.0) * 100.0;
		double minElevation = Math.floor(minRawEle / 100.0) * 100.0;
		if (maxElevation == minElevation)
			maxElevation += 100.0;

		// Five pixels of margin sit left and right; the top bottomSpace pixels hold the legend and
		// selection text, and five pixels stay free below.
		int graphWidth = this.chartView.getWidth() - 10;
		int graphHeight = this.chartView.getHeight() - 5 - bottomSpace;

		MapFileUtils.logDebug("Track stats create bitmap "+this.chartView.getWidth()+" "+this.chartView.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(this.chartView.getWidth(),
		 this.chartView.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		
		this.chartView.setScaleType(ScaleType.FIT_XY);
		this.chartView.setImageBitmap(bitmap);
		chartCanvas = new Canvas(bitmap);

		double eleRange = maxElevation - minElevation;
		double rawY, filteredY;
		int i = 0;
		Path rawPath = new Path();
		Path filteredPath = new Path();

		for (TrackPoint pt : points) {

			// x is the fraction of total distance or total time, so points are spaced by progress,
			// not by index.
			double xPct;
			if (graphMode == GraphMode.ELE_VS_DIST)
				xPct = cumulativeDist[i] / totalDistance;
			else
				xPct = cumulativeTime[i] / totalTime;
			double x = xPct*graphWidth+5;
			xPixels[i] = (int) x;
			// In this mode the black line plots distance fraction against time, and the red
			// elevation line is not drawn.
			if (graphMode == GraphMode.DIST_VS_TIME) {
				rawY = cumulativeDist[i] / totalDistance;
			} else {
				rawY = (pt.altitude - minElevation) / eleRange;
			}
			filteredY = (filteredEle[i] - minElevation) / eleRange;
			// Canvas y grows downward, so fraction 0 lands at bottomSpace + graphHeight and
			// fraction 1 at bottomSpace.
			double ry = bottomSpace + graphHeight - rawY * graphHeight;
			double fy = bottomSpace + graphHeight - (filteredY) * graphHeight;

			if (i == 0) {
				rawPath.moveTo((float) x, (float) ry);
				filteredPath.moveTo((float) x, (float) fy);
			} else {
				rawPath.lineTo((float) x, (float) ry);
				filteredPath.lineTo((float) x, (float) fy);
			}

			// The marker is drawn before the paths, so the track lines are painted over it.
			if (i == selectedIndex && i != 0) {
				drawSelectionLine(chartCanvas, (int)x, bottomSpace,graphHeight+bottomSpace);
				drawSelectionLabel(chartCanvas, i);
			}

			i++;
		}

		Paint rawPaint = new Paint();
		rawPaint.setColor(Color.BLACK);
		rawPaint.setStrokeWidth(dpToPx(2));
		rawPaint.setAntiAlias(true);
		rawPaint.setStrokeCap(Paint.Cap.ROUND);
		rawPaint.setStyle(Paint.Style.STROKE);

		Paint filteredPaint = new Paint(rawPaint);
		filteredPaint.setColor(Color.RED);
		chartCanvas.drawPath(rawPath, rawPaint);
		if (graphMode != GraphMode.DIST_VS_TIME)
			chartCanvas.drawPath(filteredPath, filteredPaint);

		Paint gridPaint = new Paint(rawPaint);
		gridPaint.setStrokeWidth(dpToPx(1));
		gridPaint.setColor(Color.BLUE);
		Paint textPaint = new Paint(gridPaint);
		textPaint.setTextSize(dpToPx(12));
		textPaint.setStyle(Paint.Style.FILL);

		double eleInterval;
		// horizontal lines
		if (graphMode == GraphMode.DIST_VS_TIME) {
			// With 23000 m, steps of 1000 and 2000 give more than ten lines, so 5000 m is chosen.
			eleInterval = niceInterval(1000.0, totalDistance);
			for (double d = 0; d < totalDistance; d += eleInterval) {
				float y = (float) (bottomSpace + graphHeight - d / totalDistance * graphHeight);
				chartCanvas.drawLine(5, y, this.chartView.getWidth() - 5, y, gridPaint);
				chartCanvas.drawText((int) (d / 1000)+"km", dpToPx(5)+5, y-dpToPx(2), textPaint);
			}
		} else {
			eleInterval = niceInterval(100.0, eleRange);
			// The extra 50 lets the top line at maxElevation through despite floating-point steps.
			for (double e = minElevation; e < maxElevation + 50.0; e += eleInterval) {
				float y = (float) (bottomSpace + graphHeight - (e - minElevation) / eleRange
						* graphHeight);
				chartCanvas.drawLine(5, y, this.chartView.getWidth() - 5, y, gridPaint);
				chartCanvas.drawText((int) e+"m", dpToPx(5)+5, y-dpToPx(2), textPaint);
			}
		}


		// vertical lines
		if (graphMode == GraphMode.ELE_VS_DIST) {
			// Labels skip zero so the first vertical line has no text over the corner.
			eleInterval = niceInterval(1000.0, totalDistance);
			for (double d = 0; d < totalDistance; d += eleInterval) {
				double x = d / totalDistance * graphWidth+5;
				chartCanvas.drawLine((float)x, bottomSpace, (float)x, bottomSpace + graphHeight, gridPaint);
				if(d!=0)
					chartCanvas.drawText((int) (d / 1000)+"km", (float)(x + 5), bottomSpace + graphHeight - 5, textPaint);
			}
		} else {
			// Steps are whole hours of the cumulativeTime scale; labels truncate to whole hours.
			eleInterval = niceInterval(60.0 * 60.0, totalTime);
			for (double t = 0; t < totalTime; t += eleInterval) {
				double x = t / totalTime * graphWidth+5;
				chartCanvas.drawLine((float)x, bottomSpace, (float)x, bottomSpace + graphHeight, gridPaint);
				if(t!=0)
				chartCanvas.drawText((int) (t / 60.0 / 60.0)+"H", (float)(x + 5), bottomSpace + graphHeight - 5, textPaint);
			}
		}

		if (graphMode != GraphMode.DIST_VS_TIME) {
			textPaint.setColor(Color.BLACK);
			chartCanvas.drawText("Raw", 5+dpToPx(40), dpToPx(15), textPaint);
			textPaint.setColor(Color.RED);
			
			// Three chained choices map each filter level to its label, with HEAVY as the default.
			String fMode=filterLevel==FilterLevel.MEDIUM?"Medium Filter":"Heavy Filter";
			fMode=filterLevel==FilterLevel.LIGHT?"Light Filter":fMode;
			fMode=filterLevel==FilterLevel.VERY_LIGHT?"Very Light Filter":fMode;
			
			chartCanvas.drawText(fMode, 5+dpToPx(70), dpToPx(15), textPaint);
		}
	}

	/** draw a vertical line down the chart at the selected point */
	void drawSelectionLine(Canvas canvas, int x, int top, int bottom) {
		Paint linePaint = new Paint();

		linePaint.setColor(0xff007f00);//Color.GREEN darker
		linePaint.setStrokeWidth(dpToPx(4));
		linePaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x, top, x, bottom, linePaint);
	}

	/**draw text above the graph */
	void drawSelectionLabel(Canvas canvas, int index) {
		Paint textPaint = new Paint();

		textPaint.setColor(0xff007f00);
		textPaint.setTextSize(dpToPx(12));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);

		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(
				String.format("%s %.2fkm Ele=%.0fm",
						MapFileUtils.formatDurationClock(cumulativeTime[index] * 1000),
						cumulativeDist[index] / 1000.0, points.get(index).altitude),
				canvas.getWidth() - dpToPx(5), dpToPx(15), textPaint);
	}

	/**
	 * Follows elevation with a tolerance band and a brake. The forward pass also writes
	 * spikeFlags, which the reverse pass reads, so forward must run first.
	 */
	double[] filterElevation(List<TrackPoint> points, double[] elevation, boolean reverse) {
		double ramp;
		int brake;
		// MEDIUM uses 15 and 6, LIGHT 8 and 4, any other level 30 and 10.
		if (filterLevel == FilterLevel.MEDIUM) {
			ramp = 15;
			brake = 6;
		} else {
			ramp = 30;
			brake = 10;
		}
		if (filterLevel == FilterLevel.LIGHT) {
			ramp = 8;
			brake = 4;
		}
		double halfRamp = ramp / 2;
		// lastEle changes only when a spike is flagged, so each jump is measured against that
		// reference, not the previous point.
		double lastEle = elevation[0];
		double[] newElevation = new double[points.size()];
		double aheadEle = elevation[0];
		// The reverse pass starts from the raw altitude of the last point.
		if (reverse)
			aheadEle = points.get(points.size() - 1).altitude;

		for (int i = 0; i < points.size(); i++) {

			// the reverse pass walks from the last point back to the first
			int index;
			if (reverse)
				index = points.size() - i - 1;
			else
				index = i;
			double ele = elevation[index];
			TrackPoint p = points.get(index);
			// check for big changes(spikes), including spikes due to no
			// elevation available in track
			if (!reverse) {
				double eleDelta = ele - lastEle;
				if (eleDelta > ramp) {
					spikeFlags[index] = true;
					// Medium example: reference 100, input 116 gives delta 16 > 15, a spike, new
					// reference 101 and ramp 7.5 for the rest of the pass.
					lastEle = ele - ramp;
					ramp = halfRamp;
				} else if (eleDelta < -ramp) {
					spikeFlags[index] = true;
					lastEle = ele + ramp;
					ramp = halfRamp;
				}
			}
			// The band is twice the point's accuracy but at least 15.
			double tolerance = p.accuracy * 2;
			if (tolerance < 15)
				tolerance = 15;
			// Zero tolerance snaps aheadEle onto the input, so spikes and the last point keep
			// their input value.
			if (index == points.size() - 1 || spikeFlags[index])
				tolerance = 0;
			// keep the filtered value within the tolerance band around the input
			if (ele - tolerance > aheadEle)
				aheadEle = ele - tolerance;
			else if (ele + tolerance < aheadEle)
				aheadEle = ele + tolerance;

			// The band clamp comes first, then the brake moves a fraction of the remaining gap.
			// With tolerance 15, aheadEle 100, input 120: clamp to 105, then 105 + 15/6 = 107.5.
			aheadEle += (ele - aheadEle) / brake;

			newElevation[index] = aheadEle;
		}

		return newElevation;
	}

	/**
	 * The centre point is always within 100 m of itself, so count is never zero; altitudes 100,
	 * 110, 130 all close give 113.33 for the middle.
	 */
	double[] computeMovingAverage(List<TrackPoint> points) {
		TrackPoint refPt;
		double[] movingAvg = new double[points.size()];

		for (int i = 0; i < points.size(); i++) {
			// The window shrinks to two points at each end of the list.
			int start = (i - 1);
			int end = (i + 1);
			if (start < 0)
				start = 0;
			if (end > points.size() - 1)
				end = points.size() - 1;

			int count = 0;
			double total = 0;
			TrackPoint pt = points.get(i);
			refPt = pt;
			for (int j = start; j <= end; j++) {
				pt = points.get(j);

				if (LatLongUtils.sphericalDistance(pt, refPt) > 100)
					continue;

				total += pt.altitude;
				count++;
			}
			movingAvg[i] = total / count;
		}
		return movingAvg;
	}

	/**
	 * Returns the first listed multiple of smallestNice that gives at most ten steps over range; a
	 * zero range returns smallestNice itself.
	 */
	double niceInterval(double smallestNice, double range) {
		double[] niceNumbers = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000,
				50000, 100000 };
		double interval = 0;

		for (double v : niceNumbers) {
			double ne = smallestNice * v;
			if (range / ne <= 10) {
				interval = ne;
				break;
			}
		}
		// 200,000 max
		if (interval == 0)
			interval = smallestNice * 200000;

		return interval;
	}

	/**
	 * Labels weigh 1 and values 0.9; a row without a second pair gives its value 2.8 so every row
	 * totals 3.8 and columns line up.
	 */
	View makeRow(CharSequence label1, CharSequence value1, CharSequence label2, CharSequence value2) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		if (label1 != null) {
			TextView tvLable1 = new TextView(this);
			tvLable1.setText(label1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				tvLable1.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
			else
				tvLable1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			tvLable1.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			tvLable1.setGravity(Gravity.RIGHT);
			ll.addView(tvLable1);
		}

		TextView tvValue1 = new TextView(this);
		tvValue1.setText(value1);
		tvValue1.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, label2 == null ? 2.8f : 0.9f));
		tvValue1.setTextColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			tvValue1.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
		else
			tvValue1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		tvValue1.setGravity(Gravity.LEFT);
		tvValue1.setPadding(dpToPx(6), 0, 0, 0);
		ll.addView(tvValue1);

		if (label2 != null) {
			TextView tvLable2 = new TextView(this);
			tvLable2.setText(label2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				tvLable2.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
			else
				tvLable2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			tvLable2.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			tvLable2.setGravity(Gravity.RIGHT);
			ll.addView(tvLable2);

			TextView tvValue2 = new TextView(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				tvValue2.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
			else
				tvValue2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			tvValue2.setText(value2);

			tvValue2.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f));
			tvValue2.setTextColor(Color.BLACK);
			tvValue2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			tvValue2.setGravity(Gravity.LEFT);
			tvValue2.setPadding(dpToPx(6), 0, 0, 0);
			ll.addView(tvValue2);
		}

		return ll;
	}

	/**
	 * A press and release within 10 dp on both axes counts as a tap; anything else is ignored.
	 */
	public boolean handleTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Returning true for the press is needed for the release event to be delivered.
		case MotionEvent.ACTION_DOWN: {
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			return true;
		}
		case MotionEvent.ACTION_UP: {
			int touchUpX = (int) event.getX();
			int touchUpY = (int) event.getY();

			// a tap selects the first point at or right of the touch
			double tolerance = dpToPx(10);
			if (Math.abs(touchUpX - touchDownX) < tolerance
					&& Math.abs(touchUpY - touchDownY) < tolerance) {

				// Picks the first point at or right of the tap; a tap right of every point leaves
				// the selection unchanged.
				for (int i = 0; i < points.size(); i++) {
					if (xPixels[i] >= touchUpX) {

						selectedIndex = i;
						drawGraph(chartView, points);

						break;
					}
				}
			}

			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		// Other actions such as moves are reported as unhandled.
		default:
			return false;
		}

		return true;
	}

	void refreshStats() {
		ViewGroup parent = findViewById(R.id.statsroot);
		// Clearing first stops populateStats from adding a second copy of the rows.
		parent.removeAllViews();
		populateStats(points);
		drawGraph(chartView, points);
	}
	
	void saveFilterPref() {
		SharedPreferences prefs = MapFileUtils.getPrefs(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as the enum ordinal; onCreate range-checks it before use.
		editor.putInt("prefs_ele_filter", filterLevel.ordinal());
		editor.apply();		
	}

	@Override
	public void onBackPressed() {
		returnSelection();
	}

	/**
	 * The track must be stored in trackRef before this runs; its own selectedIndex seeds the chart
	 * marker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MapFileUtils.logDebug("Track Stats onCreate");

		// Feature must be requested before setContentView().
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		super.onCreate(savedInstanceState);

		// Without a stored reference there is no track to show.
		if(trackRef == null) {
			finish();
			return;
		}
		
		track = trackRef.get();
		
		if(track == null) {
			finish();
			return;
		}
		
		points = track.points;
		title = track.name;
		selectedIndex = track.selectedIndex;

		// main view
		setContentView(R.layout.trackstats);
		
		// restore the graph mode
		if(savedInstanceState != null)
		{
			// Only the graph mode is kept across recreation; an out-of-range value keeps the
			// default.
			int saved = savedInstanceState.getInt("mode", 0);
			if(saved < GraphMode.values().length)
				graphMode = GraphMode.values()[saved];
		}
		
		SharedPreferences prefs = MapFileUtils.getPrefs(this);
		int eleFilterSaved = prefs.getInt("prefs_ele_filter", -1);
		
		if(eleFilterSaved >= 0 && eleFilterSaved < FilterLevel.values().length)
			filterLevel = FilterLevel.values()[eleFilterSaved];

		// Statistics fill the rows now, while the chart waits for the window to gain focus.
		populateStats(points);

		// title
		setTitle("Track Stats");

		MapFileUtils.enableHomeUp(this);
		MapFileUtils.forceOverflowMenu(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.trackstats, menu);
	    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                menu.setGroupDividerEnabled(true);
                }
		return true;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Mode items only redraw; filter items recompute all arrays, redraw, then save the new level.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Refetching the view here lets drawGraph, which reads the field, work even if the menu
		// acts first.
		chartView = (ImageView) findViewById(R.id.trackchart);

		int selectId = item.getItemId();
		if (selectId == android.R.id.home) {
			returnSelection();
			return true;
		} else if (selectId == R.id.statsgraph_distance) {
			item.setChecked(true);
			graphMode = GraphMode.ELE_VS_DIST;
			drawGraph(chartView, points);
			return true;
		} else if (selectId == R.id.statsgraph_time) {
			item.setChecked(true);
			graphMode = GraphMode.ELE_VS_TIME;
			drawGraph(chartView, points);
			return true;
		} else if (selectId == R.id.statsgraph_etime) {
			item.setChecked(true);
			graphMode = GraphMode.DIST_VS_TIME;
			drawGraph(chartView, points);
			return true;
		} else if (selectId == R.id.statsalg_veryLight) {
			filterLevel = FilterLevel.VERY_LIGHT;
			item.setChecked(true);
			refreshStats();
			saveFilterPref();
			return true;
		} else if (selectId == R.id.statsalg_light) {
			filterLevel = FilterLevel.LIGHT;
			item.setChecked(true);
			refreshStats();
			saveFilterPref();
			return true;
		} else if (selectId == R.id.statsalg_medium) {
			filterLevel = FilterLevel.MEDIUM;
			item.setChecked(true);
			refreshStats();
			saveFilterPref();
			return true;
		} else if (selectId == R.id.statsalg_heavy) {
			filterLevel = FilterLevel.HEAVY;
			item.setChecked(true);
			refreshStats();
			saveFilterPref();
			return true;
		}
		return false;
	}
	
	/**
	 * Ticks the filter item matching filterLevel, which may have come from preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// restore the menu check status
		if (filterLevel == FilterLevel.VERY_LIGHT)
			menu.findItem(R.id.statsalg_veryLight).setChecked(true);
		if (filterLevel == FilterLevel.LIGHT)
			menu.findItem(R.id.statsalg_light).setChecked(true);
		if (filterLevel == FilterLevel.MEDIUM)
			menu.findItem(R.id.statsalg_medium).setChecked(true);
		if (filterLevel == FilterLevel.HEAVY)
			menu.findItem(R.id.statsalg_heavy).setChecked(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Ordinal of the enum; onCreate checks it against the number of modes.
		outState.putInt("mode", graphMode.ordinal());
	}
	
	/**
	 * By the first focus the chart view has been laid out, so its width and height are usable for
	 * the bitmap.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && !chartDrawn) {
			chartDrawn = true;

			chartView = (ImageView) findViewById(R.id.trackchart);

			drawGraph(chartView, points);
			
			// The listener is attached after the first draw, so xPixels is filled before any tap
			// is handled.
			chartView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return handleTouch(v, event);
				}
			});
		}
	}

}
