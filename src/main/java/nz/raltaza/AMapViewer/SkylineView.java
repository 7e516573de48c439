/*
 * Draws a panoramic skyline seen from a viewpoint on the map into a bitmap that has one pixel
 * column per view column, and runs the panel's touch gestures, menu and saved views. The
 * viewpoint, direction, field width, scan distance and vertical offset are kept in the
 * SkylineState shared preferences. Actions write them there and call redraw, which reads them back
 * with loadPrefs, sets the viewport and starts renderInBackground. Rendering computes columns
 * nextColumn up to endColumn in batches of 20 on a worker thread; computeColumn traces terrain
 * outwards and caches SkylinePoints in columns, then control returns to the UI thread to start the
 * next batch or finish. Panning reuses cached columns and computes only the newly exposed ones,
 * while zooming recomputes every column; the busy flag blocks touches and defers redraw requests
 * until a render ends.
 */
package nz.raltaza.AMapViewer;

import app.ids.GeoMath;
import app.R;

import org.mapsforge.core.model.LatLong;

import org.mapsforge.core.util.LatLongUtils;
import util.ProfileBuffer;

import nz.raltaza.AMapViewer.CoordinateParser.LatLonPair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class SkylineView
{

   /**
    * Static, so it is shared by all instances; checkElevationFiles clears it and refills it with
    * the tile names it reports after each finished render.
    */
   static Set<String> missingTiles = new HashSet<>();
   /**
    * Must stay in ascending order: setViewAndRedraw picks the first entry at least as large as the
    * wanted distance. Entries are parsed back by stripping "km".
    */
   static final String[] maxDistOptions = {"100km", "150km", "200km", "250km", "500km"};
   AMap map;
   RelativeLayout container;
   ImageView compassView;
   Bitmap compassBitmap;
   Bitmap skyBitmap;
   /**
    * Scan distance in meters, read from the max_dist preference in km and multiplied by 1000.
    */
   double maxDistance;
   /**
    * Ceiling in meters for the sight line; computeColumn stops tracing a column once the line
    * passes above it.
    */
   final double maxHeight=9000;
   /**
    * Vertical multiplier used by elevationToRow. The local variable of the same name in onTouch is
    * separate and does not change it.
    */
   double scale = 1;
   ImageView skyView;
   boolean sceneDirty = false;
   /**
    * Distance between the offsetPoint calls along each ray. The samples between them are
    * interpolated linearly in lat/lon.
    */
   int stepMeters = 10000;
   int steps;
   int columnCount;
   int columnWidth;
   int samplesPerStep;
   /**
    * Spacing between elevation samples along a ray; meterDist advances by this amount for each
    * sample.
    */
   int sampleMeters = 100;
   /**
    * Set by setViewport. Elevation angles are multiplied by it to get a row offset, so a wider
    * field gives fewer pixels per radian.
    */
   double pixelsPerRadian;
   /**
    * Bearing in degrees of column 0; column c looks at startAngle + c * angleStep.
    */
   double startAngle;
   double angleStep;
   double fieldWidth;
   double direction;     // direction we are looking in

   boolean rendered = false;
   /**
    * The half-open range [nextColumn, endColumn) still to be computed. renderBatch advances
    * nextColumn, and panBy narrows the range to the newly exposed columns.
    */
   int nextColumn;
   int endColumn;
   /**
    * Set when redraw is called while busy; finishRender then clears busy and starts a fresh
    * redraw, so the newer settings are used.
    */
   boolean redrawRequested;
   ProfileBuffer profileBuffer;
   LatLonPair viewpoint;
   int height;
   boolean portrait;
   View menuButton;
   View locateButton;
   View setViewpointButton;
   View currentViewButton;
   View towardsCursorButton;
   View doneButton;
   boolean viewpointMode = false;
   // used by touch events:
   int touchDownX;
   int touchDownY;
   int touchX;
   int touchY;
   boolean dragged;
   boolean pinching;
   /**
    * Any saved direction equal to this means no skyline has been drawn yet: loadPrefs leaves it
    * unnormalised, redraw paints black and the menu hides "Show last skyline".
    */
   final int noDirectionValue=900;  // set with out-of-range value to indicate no last skyline
   /**
    * Parses to noDirectionValue, so a missing "dir" preference yields the no-skyline state.
    */
   final String defaultDirection= "900";  // set with out-of-range value to indicate no last skyline
   double clearanceMeters;
   int lineThickness;
   /**
    * Cached skyline points for each column, reallocated by resize. A null entry means the column
    * has not been computed, and drawColumn and sendProfile skip it.
    */
   SkylinePoint[][] columns;
   TextView statusText;
   /**
    * True while a background batch chain runs. onTouch ignores events and redraw only sets
    * redrawRequested while it is set.
    */
   boolean busy;
   /**
    * Set by panBy so that the finished render keeps the user's vertical offset instead of running
    * adjustYOffset.
    */
   boolean scrolled;
   /**
    * Pixel shift added to every plotted row. It is saved in preferences, reset by setViewAndRedraw
    * and scaled by zoomBy.
    */
   int yOffset;
   View rootView;
   int touchSlop;
   int pinchStartDistance;
   /**
    * Converts the line thickness, column width and touch slop from dp to pixels once, then reads
    * the saved state. loadPrefs needs map and its resources, so it comes last.
    */
   SkylineView(AMap map)
   {
      this.map = map;
      profileBuffer = new ProfileBuffer(8);
      clearanceMeters = 2.0;          // ensures the observerPoint is not exactly on the ground
      lineThickness = dpToPxInt(1.5);
      columnWidth = dpToPxInt(1);
      touchSlop = dpToPxInt(3);
      GeoMath.clearMissingTiles();
      GeoMath.setDataDir(MapFileUtils.getStrmDir());
      loadPrefs();
   }

   private void onDownloadClicked(final String[] names, DialogInterface dialog, int which)
   {
      // The tile names come from the missing-tiles dialog; the dialog and button index are not
      // needed.
      downloadFiles(names);
   }

   private static void deleteFile(final File[] files, DialogInterface dialog, int which)
   {
      // which is the index of the tapped dialog item, which matches files because the name list
      // was built in the same order. Errors from delete are ignored, and the list is not refreshed
      // here.
      File f = files[which];
      try
      {
         f.delete();
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Load the viewpoint, direction and width saved in the chosen file, redraw and centre the map on it.
    */
   private void loadSkyline(final File[] files, DialogInterface dialog, int which)
   {
      // Lines are stored in the order showSaveDialog writes them: lon, lat, direction, width, max
      // km, max height. A file with fewer than six lines throws before apply, so none of its
      // values are stored, and the previous view is redrawn after the toast.
      String[] lines = null;
      File f = files[which];
      int n = 0;
      try
      {
         yOffset = 0;
         Reader reader = new FileReader(f);
         // The buffer is sized from the file length in bytes, and one read call fills it. n is the
         // number of chars actually read, so the string ends there.
         char[] buf = new char[(int) f.length()];
         n = reader.read(buf);
         reader.close();
         String text = new String(buf, 0, n);
         lines = text.split("\n");
         SharedPreferences prefs = map.getSharedPreferences("SkylineState", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("longitude", lines[0]);
         editor.putString("latitude", lines[1]);
         editor.putString("dir", lines[2]);
         editor.putString("width", lines[3]);
         editor.putString("max_dist", lines[4]);
         editor.putString("max_height", lines[5]);
         editor.apply();
      }
      catch (Exception e)
      {
         MapFileUtils.toastOnMain("Could not load " + f.getName());
      }
      redraw();
      // redraw defers to a render in progress without reloading prefs, so they are loaded here
      loadPrefs();
      // Uses the viewpoint reloaded just above, which loadPrefs has already clamped and wrapped.
      map.mapView.setCenter(new LatLong(viewpoint.lat,viewpoint.lon));
   }

   private void onMenuClick(View v)
   {
      showMenu();
   }

   private void onLocateClick(View v)
   {
      // The locate button only closes the map's controls; it does not change the skyline state.
      this.map.closeControls();
   }

   private void onTowardsCursorClick(View v)
   {
      drawTowardsCursor();
   }

   private void onCurrentViewClick(View v)
   {
      drawCurrentView();
   }

   private void onViewpointClick(View v)
   {
      enterViewpointMode();
   }

   private void showHelp()
   {
      map.showHelp("SkylineView.html");
   }

   // Draw the view from the controller's start point towards the target.
   void aimTowards(LatLong target)
   {
      // Both the bearing and the scan distance are measured from the target marker. The scan runs
      // 20% beyond the target, in km: a target 180 km away gives 216, so setViewAndRedraw raises
      // the scan to 250 km.
      LatLong start = map.targetMarker.getLatLong();
      double dir = MapFileUtils.bearingBetween(start, target);
      double dist = LatLongUtils.sphericalDistance(start, target);

      setViewAndRedraw(start, dir, dist/1000.0*1.2);

   }

   public void showScanDistance()
   {
      // Truncates to whole km, e.g. 250000 m shows "Scan to 250km". Also sends the centre column's
      // profile to the map as a trace.
      int km = (int)(maxDistance / 1000);
      statusText.setText("Scan to " + km + "km");
      sendCenterProfile();
   }

   /**
    * Compute the color for a point in the skyline by its distance.
    * <p>
    * fraction: distance as a 0-1 fraction of the scan distance, mapped onto the hue circle
    *
    * @return int color
    */
   int distanceColor(double fraction)
   {
      // The fraction is mapped over the full hue circle: 0.5 gives hue 180 at full saturation.
      // Above hue 300 saturation fades linearly, so 0.9 gives hue 324 and saturation 1 - 24/60 =
      // 0.6.
      float hue = (float)(fraction * 360);
      float value = 1;
      float saturation = (hue > 300) ? (1 - (hue - 300) / 60) : 1;
      // Near blue (210..270) saturation dips to 0.3 at hue 240 and rises back to 1 at the edges.
      // Hue 225 gives |225-240|/30 * 0.7 + 0.3 = 0.65.
      if (hue > 210 && hue < 270)
      {
         saturation = Math.abs(hue - 240) / 30 * 0.7F + 0.3F;
      }
      float[] hsv = new float[]{hue, saturation, value};
      return Color.HSVToColor(hsv);
   }

   File[] listSavedFiles()
   {
      File dir = new File(MapFileUtils.getStorageDir("save_skyline_views"));
      // listFiles returns null when the directory is missing or unreadable; callers always get an
      // array, possibly empty.
      File[] files = dir.listFiles();
      if (files == null)
      {
         files = new File[]{};
      }
      return files;
   }

   View inflateView(LinearLayout container)
   {
      rootView = map.getLayoutInflater().inflate(R.layout.skyline_view, container, false);
      statusText = (TextView)rootView.findViewById(R.id.statusText);
      compassView = (ImageView)rootView.findViewById(R.id.compassView);
      skyView = (ImageView)rootView.findViewById(R.id.skyView);
      this.container = (RelativeLayout)rootView.findViewById(R.id.container);
      menuButton = rootView.findViewById(R.id.menuButton);
      menuButton.setOnClickListener((v) -> onMenuClick(v));
      locateButton = rootView.findViewById(R.id.locateButton);
      locateButton.setOnClickListener((v) -> onLocateClick(v));
      towardsCursorButton = rootView.findViewById(R.id.towardsCursorButton);
      // The towards-cursor and Done buttons appear only in viewpoint mode, which
      // enterViewpointMode turns on.
      towardsCursorButton.setVisibility(View.GONE);
      towardsCursorButton.setOnClickListener((v) -> onTowardsCursorClick(v));
      currentViewButton = rootView.findViewById(R.id.drawCurrentViewButton);
      currentViewButton.setOnClickListener((v) -> onCurrentViewClick(v));
      setViewpointButton = rootView.findViewById(R.id.setViewpointButton);
      setViewpointButton.setOnClickListener((v) -> onViewpointClick(v));
      // size the panel to a quarter of the screen height
      updateLayout(null);
      doneButton = rootView.findViewById(R.id.doneButton);
      doneButton.setVisibility(View.GONE);
      // Done leaves viewpoint mode and shows the skyline again.
      doneButton.setOnClickListener((v) -> redraw());
      return rootView;
   }

   int elevationToRow(double elevationAngle)
   {
      // Angle 0 lands at four fifths of the height, and higher angles move up. With height 400 the
      // horizon row is 320, since 400*4/5 is integer math. yOffset is added later in plotPoint,
      // not here.
      double px1 = elevationAngle * pixelsPerRadian * columnWidth;
      return (int)((height * 4 / 5) - px1 * scale);
   }

   public boolean onTouch(View v, MotionEvent e)
   {
      // Touches are dropped during rendering because panBy and zoomBy rewrite columns and the
      // viewport that the worker thread is using.
      if (busy)
      {
         return false;
      }
      try
      {
         int action = e.getAction();
         if (action == MotionEvent.ACTION_DOWN)
         {
            touchDownX = (int)e.getX();
            touchDownY = (int)e.getY();
            dragged = false;
            pinching = false;
         }
         else if (action == MotionEvent.ACTION_UP)
         {
            int x = (int)e.getX();
            // The gesture is committed only on release: a pinch becomes a zoom by the preview
            // scale, and a drag becomes a pan by the view's current translation.
            if (dragged || pinching)
            {
               if (pinching)
               {
                  zoomBy(skyView.getScaleX());
               }
               else
               {
                  panBy(skyView.getX(), skyView.getY());
               }
            }
            dragged = false;
            pinching = false;
            pinchStartDistance = 0;
            // The preview scale is reset after it has been read, because zoomBy takes its factor
            // from skyView.getScaleX above.
            skyView.setScaleX(1);
            skyView.setScaleY(1);
         }
         else if (action == MotionEvent.ACTION_MOVE)
         {
            if (e.getPointerCount() == 1)
            {
               // Once two fingers have pinched, a leftover single finger does not start a drag
               // until the next ACTION_DOWN resets pinching.
               if (!pinching)
               {
                  touchX = (int)e.getX();
                  touchY = (int)e.getY();
                  if (Math.abs(touchX - touchDownX) > touchSlop
                      || Math.abs(touchY - touchDownY) > touchSlop)
                  {
                     dragged = true;
                  }
                  if (dragged)
                  {
                     // Moves the bitmap with the finger as a preview. panBy later reads this
                     // translation back as its dx and dy.
                     skyView.setX(touchX - touchDownX);
                     skyView.setY(touchY - touchDownY);
                     // Sends the profile of the column now shown at screen centre: dragging right
                     // by 50 columns shows column columnCount/2 - 50 there. An index off either
                     // end throws and is caught below.
                     sendProfile((touchDownX - touchX) / columnWidth + columnCount / 2);
                  }
               }
            }
            else if (e.getPointerCount() == 2)
            {
               pinching = true;
               int dist = pointerDistance(e);
               // The first two-finger move only records the baseline spread; later moves scale the
               // preview by the ratio to it.
               if (pinchStartDistance == 0)
               {
                  pinchStartDistance = dist;
               }
               else
               {
                  float scale = (float)dist / (float)pinchStartDistance;
                  skyView.setPivotY(height / 2);
                  skyView.setPivotX(skyView.getWidth() / 2);
                  skyView.setScaleX(scale);
                  skyView.setScaleY(scale);
               }
               // Horizontal drag preview is cancelled while pinching so that the scaled bitmap
               // stays centred.
               skyView.setX(0);
            }
         }
         else if (action == MotionEvent.ACTION_CANCEL)
         {
            pinchStartDistance = 0;
            skyView.setScaleX(1);
            skyView.setScaleY(1);
            skyView.setX(0);
            skyView.setY(0);
            dragged = false;
            pinching = false;
         }
         else
         {
            // Any other action code, including the pointer down and up codes of a second finger,
            // reports the event as not handled.
            return false;
         }
      }
      catch (Exception ex)
      {

      }
      return true; // indicate event was handled
   }

   /**
    * Set the start angle, angle per column and pixels per radian for rendering.
    */
   public void setViewport(LatLonPair centerPoint, double dir, double w, int columnCount)
   {
      // Direction and width are in degrees. Example: dir 90, width 30, 600 columns gives
      // startAngle 75, angleStep 0.05 degrees, and pixelsPerRadian 600 / 0.5236 ≈ 1146.
      // centerPoint is not used.
      startAngle = dir - w / 2.0;
      angleStep = w/columnCount;
      pixelsPerRadian = columnCount/Math.toRadians(w);
   }

   void resize(int width, int height)
   {
      // Each column is columnWidth pixels of view, but one pixel of bitmap: a 1080 px view with
      // columnWidth 3 gives a 360-pixel-wide bitmap. Cached columns are discarded because their
      // count changes.
      columnCount = width / columnWidth;
      columns = new SkylinePoint[columnCount][];
      this.height = height;
      // A zero size happens before layout; no bitmap is made, so redraw returns early until the
      // view has been measured.
      if (columnCount == 0 || height == 0)
      {
         return;
      }
      // The touch listener is attached only once there is a bitmap, so gestures never reach panBy
      // or zoomBy with skyBitmap null.
      container.setOnTouchListener(this::onTouch);
      skyBitmap = Bitmap.createBitmap(columnCount, this.height, Bitmap.Config.ARGB_8888);
      skyView.setImageBitmap(skyBitmap);
   }

   void redraw()
   {
      towardsCursorButton.setVisibility(View.GONE);
      viewpointMode = false;
      doneButton.setVisibility(View.GONE);
      currentViewButton.setVisibility(View.GONE);
      setViewpointButton.setVisibility(View.GONE);
      towardsCursorButton.setVisibility(View.GONE);
      // Cleared before each render so that checkElevationFiles, which runs when the render
      // finishes, asks GeoMath for the tiles missed during it.
      GeoMath.clearMissingTiles();
      if (skyBitmap == null)
      {
         resize(skyView.getWidth(), skyView.getHeight());
         if (skyBitmap == null)
         {
            return;
         }
      }
      if (busy)
      {
         redrawRequested = true;   // we will trigger a redraw when finishing the computation
         return;
      }
      if (skyView == null)
      {
         return;
      }
      // Recreates the bitmap only if the view size has changed and is non-zero, for example after
      // a rotation.
      if (skyView.getWidth() / columnWidth != columnCount || skyView.getHeight() != height)
      {
         if (skyView.getWidth() != 0 && skyView.getHeight() != 0)
         {
            resize(skyView.getWidth(), skyView.getHeight());
         }
      }
      rendered = true;

      // Preferences are read again on every redraw, so callers change the view by writing
      // SkylineState and then calling redraw.
      loadPrefs();
      skyBitmap.eraseColor(0xff000000);

      if (direction == noDirectionValue)      // we have not done a skyline view yet, just leave it black
      {
         return;
      }
      setViewport(viewpoint, direction, fieldWidth,columnCount);

      // A full redraw computes every column from 0; busy is set before the thread starts so that
      // touches and further redraws are held off at once.
      nextColumn = 0;  // which column to compute next
      endColumn = columnCount;
      busy = true;
      renderInBackground(false);
   }

   public void renderInBackground(boolean scrolling)
   {
      busy = true;
      // compute a batch of columns on a background thread, then continue on the UI thread
      Thread loader = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // Runs on the worker thread and draws into skyBitmap there; the bitmap is shown only
            // after the UI-thread invalidate below.
            renderBatch();
            if (!busy)
            {
               return;  // don't bother notifying if we aren't busy anymore
            }
            final Runnable finishRedraw = new Runnable()
            {
               private void finishRender()
               {
                  // A pending redraw wins over continuing: the remaining columns are dropped and a
                  // fresh render starts with the current preferences.
                  if (redrawRequested)
                  {
                     redrawRequested = false;
                     busy = false;
                     redraw();
                     return;
                  }
                  else if (nextColumn < endColumn)
                  {
                     // Passes true so that the status text and compass are not reset between
                     // batches of the same render.
                     renderInBackground(true);
                  }
                  else
                  {
                     // Automatic vertical centring runs only for renders that were not started by
                     // a pan, so a user's drag is not undone.
                     if (!scrolled) adjustYOffset();
                     scrolled = false;
                     busy = false;
                     checkElevationFiles();
                     showScanDistance();
                  }
                  skyView.invalidate(); // ensure any render changes from the  new thread are displayed
               }

               @Override
               public void run()
               {
                  finishRender();
               }
            };
            map.runOnUiThread(finishRedraw);
         }
      });
      loader.start();
      if (!scrolling)
      {
         statusText.setText("Please wait");
         drawCompass();
      }
   }

   void ensureCompassBitmap()
   {
      if (compassBitmap != null)
      {
         return;
      }
      // The bitmap can only be sized after layout; before that compassBitmap stays null and
      // drawCompass skips drawing.
      if (compassView.getWidth()>0 && compassView.getHeight()>0)
      {
         compassBitmap = Bitmap.createBitmap(compassView.getWidth(), compassView.getHeight(), Bitmap.Config.ARGB_8888);
      }
      compassView.setImageBitmap(compassBitmap);
   }

   void adjustYOffset()
   {
      double maxAngle = -90;
      for (SkylinePoint[] column: columns)
      {
         if (column != null && column.length > 0)
         {
            // The last point of a column has the largest angle, because computeColumn records
            // points only as its running maximum angle rises.
            double topAngleInColumn = column[column.length-1].angle;
            if (topAngleInColumn > maxAngle) {
               maxAngle = topAngleInColumn;
            }
         }
      }
      int yZero = elevationToRow(0);
      int yMax = elevationToRow(maxAngle);
      int maxYOffset = yMax + yOffset;
      // Re-centres only when the highest peak would be above the top edge or below the top
      // quarter. Example, height 400: peak row 250 with offset 0 is at least 100, so yOffset
      // becomes 40 - 250 = -210 and the peak lands at row 40.
      if (maxYOffset <= 0 || maxYOffset >= height/4) {
         yOffset = height/10 - elevationToRow(maxAngle);
         redrawAll();
      }
   }

   public void panBy(double dx, double dy)
   {
      yOffset += (int)dy;
      // Dragging right turns the view left. With width 30, 600 columns and dx 100 px at
      // columnWidth 1, direction drops by 100/600*30 = 5 degrees. Java's % keeps the sign, so a
      // negative result is lifted by 360.
      int colDX = (int)dx / columnWidth;
      direction = (direction - (double)colDX / columnCount * fieldWidth) % 360;
      if (direction < 0) direction += 360;
      setViewport(viewpoint, direction, fieldWidth,columnCount);
      skyBitmap.eraseColor(0xFF000000);
      if (colDX < 0)
      {
         // Dragging left: columns shift left by colDX, and the cached ones are redrawn at their
         // new index, so only the colDX columns exposed on the right need computing.
         colDX = -colDX;
         int length = columnCount - colDX;
         // preserve columns from last render which can be reused
         System.arraycopy(columns, colDX, columns, 0, length);
         for (int column = 0; column < length; ++column)
         {
            drawColumn(column);
         }
         nextColumn = length;
         endColumn = columnCount;
      }
      else
      {
         int length = columnCount - colDX;
         // Dragging right: cached columns move right by colDX and only columns 0..colDX-1 on the
         // left are recomputed. arraycopy handles the overlapping ranges correctly.
         System.arraycopy(columns, 0, columns, colDX, length);
         for (int column = colDX; column < columnCount; ++column)
         {
            drawColumn(column);
         }
         nextColumn = 0;
         endColumn = colDX;
      }
      skyView.setX(0);
      skyView.setY(0);
      busy = true;
      scrolled = true;
      renderInBackground(false);
      // Saves the new direction and yOffset so that the redraw started by later actions keeps
      // them.
      savePrefs();
      drawCompass();
   }

   /**
    * Update the skyline after vertical offset changes
    */
   public void redrawAll()
   {
      // Uses only cached columns and computes nothing, so it is cheap enough to run after each
      // yOffset change.
      skyBitmap.eraseColor(0xFF000000);
      for (int column = 0; column < columnCount; ++column)
      {
         drawColumn(column);
      }
      skyView.invalidate();
   }

   public void drawColumn(int column)
   {
      SkylinePoint[] points = columns[column];
      if (points == null)
      {
         return;
      }
      for (SkylinePoint p : points)
      {
         plotPoint(column, p.angle, p.distance);
      }
      // dotted horizon line
      if (column % 3 == 0)
      {
         // Every third column gets a dot at angle 0, which forms a dotted horizon. Its colour
         // comes from distanceColor with a distance of 500 km.
         plotPoint(column, 0, 500000);
      }
   }

   void loadPrefs()
   {
      SharedPreferences prefs = map.getSharedPreferences("SkylineState", Context.MODE_PRIVATE);
      String lon = prefs.getString("longitude", "");
      String lat = prefs.getString("latitude", "");
      // Missing or unparsable coordinates fall back to the map centre below, so viewpoint always
      // has numeric values afterwards.
      viewpoint = CoordinateParser.parsePair(lon, lat);
      if (Double.isNaN(viewpoint.lon) || (Double.isNaN(viewpoint.lat)))
      {
         // we failed to parse a coordinate; use the map center
         LatLong center = map.mapView.getModel().mapViewPosition.getCenter();
         viewpoint.lon = center.longitude;
         viewpoint.lat = center.latitude;
      }
      // clip the latitude to -85..85
      if (viewpoint.lat > 85.0)
      {
         viewpoint.lat = 85.0;
      }
      if (viewpoint.lat < -85)
      {
         viewpoint.lat = -85;
      }
      // Wraps longitude into -180..180: 190 becomes 370 % 360 - 180 = -170.
      viewpoint.lon = (viewpoint.lon + 180) % 360 - 180;
      String dirStr = prefs.getString("dir", defaultDirection).trim().toUpperCase();
      String[] dirStrings = map.getResources().getStringArray(R.array.screenDirections);
      // A "dir" value that matches a screenDirections entry is turned into evenly spaced bearings:
      // with 8 entries, index 2 gives 90 degrees. Any other value is parsed as a number, with 0 if
      // it fails.
      int dirIdx = new ArrayList(Arrays.asList(dirStrings)).indexOf(dirStr);
      if (dirIdx >= 0)
      {
         direction = ((double)dirIdx) * 360 / dirStrings.length;
      }
      else
      {
         direction = MapFileUtils.parseDoubleOr(dirStr, 0);
      }
      if (direction != noDirectionValue)
      {
         while (direction < 0) direction += 360;
         direction = direction % 360;
      }
      String widthStr = prefs.getString("width", "30").replace(',', '.');  // accept a comma as decimal separator
      fieldWidth = MapFileUtils.parseDoubleOr(widthStr, 30);
      // A negative width resets to 30, and anything over 90 is capped at 90.
      if (fieldWidth < 0) fieldWidth = 30;
      if (fieldWidth > 90) fieldWidth = 90;
      String viewDistStr = prefs.getString("max_dist", "250");
      maxDistance = MapFileUtils.parseDoubleOr(viewDistStr, 250) * 1000;
      yOffset = prefs.getInt("y_offset", 0);
   }

   public void savePrefs()
   {
      SharedPreferences prefs = map.getSharedPreferences("SkylineState", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Written with Locale.US and two decimals so that the value parses back with a period
      // whatever the device locale.
      editor.putString("dir", String.format(Locale.US, "%.2f", direction));
      editor.putString("width", String.format(Locale.US, "%.2f", fieldWidth));
      editor.putInt("y_offset", yOffset);
      editor.apply();
   }

   void showMaxDistanceDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(map);
      builder.setTitle("Max distance to scan");
      final String[] options = maxDistOptions.clone();
      for (int i = 0; i < options.length; ++i)
      {
         // Marks the current distance with a check mark; the mark is stripped again before the
         // chosen text is parsed.
         if (options[i].equals(((int)(maxDistance / 1000)) + "km"))
         {
            options[i] = "\u2714 " + options[i];
         }
      }

      builder.setItems(options, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            String distText = options[which].replace("\u2714 ", "");
            distText = distText.replace("km", "");
            maxDistance = MapFileUtils.parseDoubleOr(distText, 250) * 1000;
            SharedPreferences prefs = map.getSharedPreferences("SkylineState", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("max_dist", "" + (int)(maxDistance / 1000));
            editor.apply();
            // Redraws only when the panel is open and has drawn a skyline before; otherwise the
            // new distance takes effect on the next redraw.
            if (map.controlsView != null && rendered)
            {
               redraw();
            }
         }
      });
      builder.show();
   }

   void enterViewpointMode()
   {
      towardsCursorButton.setVisibility(View.VISIBLE);
      setViewpointButton.setVisibility(View.GONE);
      currentViewButton.setVisibility(View.GONE);
      if (skyBitmap != null)
      {
         // Blanks the skyline while a new viewpoint is being chosen; redraw, through Done,
         // restores it.
         skyBitmap.eraseColor(0xFF000000);
         skyView.invalidate();
      }
      doneButton.setVisibility(View.VISIBLE);
      map.undisplayMarkedTracks();
      map.targetMapCentre();
      viewpointMode = true;
   }

   // In viewpoint mode AMap hands each map tap here: the tapped point becomes the viewpoint.
   void handleTap(LatLong tap)
   {
      map.targetPoint(tap.latitude, tap.longitude);
   }

   void showLastSkyline()
   {
      // Centres the map on the saved viewpoint first; redraw then reloads the same preferences and
      // renders them.
      loadPrefs();
      if (viewpoint!=null)
      {
         map.mapView.setCenter(new LatLong(viewpoint.lat, viewpoint.lon));
      }
      redraw();
   }

   void showMenu()
   {
      MapFileUtils.ListDialogBuilder b = new MapFileUtils.ListDialogBuilder(map);
      b.addActionItem("Draw Current View", this::drawCurrentView);
      b.addActionItem("Set viewpoint at cursor", this::enterViewpointMode);
      // The towards-cursor item is offered only while the target marker is visible on the map.
      if (map.targetMarker.isVisible()) {
         b.addActionItem("Draw view towards cursor", this::drawTowardsCursor);
      }
      b.addActionItem("Set max distance to scan", this::showMaxDistanceDialog);
      if (map.controlsView != null && rendered)
      {
         b.addActionItem("Save file", this::showSaveDialog);
      }
      File[] files = listSavedFiles();
      if (files.length > 0)
      {
         b.addActionItem("Load and display file", this::showLoadDialog);
         b.addActionItem("Delete file", this::showDeleteDialog);
      }
      // Shown only after some skyline direction has been saved.
      if (direction != noDirectionValue) {
         b.addActionItem("Show last skyline", this::showLastSkyline);
      }
      b.addActionItem("Help", this::showHelp);
      b.show();
   }

   public int pointerDistance(MotionEvent e)
   {
      // getX and getY take a pointer index, so the first two pointers are indexes 0 and 1.
      int x0 = (int)e.getX(0);
      int y0 = (int)e.getY(0);
      int x1 = (int)e.getX(1);
      int y1 = (int)e.getY(1);
      // Uses Manhattan distance, which is enough for a scale ratio: pointers at (0,0) and (30,40)
      // give 70.
      return Math.abs(x0 - x1) + Math.abs(y0 - y1);
   }

   /**
    * Send a profile of the skyline at the given column to the map.
    */
   void sendProfile(int column)
   {
      if (columns == null)
      {
         return;
      }
      SkylinePoint[] points = columns[column];
      if (points == null)
      {
         return;
      }
      int n = points.length;
      // Flat triples of lon, lat, height: the viewpoint with its ground elevation first, then each
      // skyline point. Four points give (4+1)*3 = 15 doubles.
      double[] table = new double[(n + 1) * 3];
      {
         table[0] = viewpoint.lon;
         table[1] = viewpoint.lat;
         double h = GeoMath.getElevation(table[0], table[1], profileBuffer);
         table[2] = h;
      }
      for (int i = 0; i < n; ++i)
      {
         table[i * 3 + 3] = points[i].lon;
         table[i * 3 + 4] = points[i].lat;
         table[i * 3 + 5] = points[i].height;
      }
      map.replaceSelectedPoints(table);
   }

   public void zoomBy(double factor)
   {
      double oldWidth = fieldWidth;
      // A factor above 1 (spreading the fingers) narrows the field: 2x turns 30 degrees into 15.
      // The result is clamped to 2..90 degrees.
      fieldWidth = fieldWidth / factor;
      if (fieldWidth > 90) fieldWidth = 90;
      if (fieldWidth < 2) fieldWidth = 2;
      setViewport(viewpoint, direction, fieldWidth,columnCount);
      skyBitmap.eraseColor(0xFF000000);
      skyView.setX(0);
      skyView.setScaleX(1);
      skyView.setScaleY(1);
      nextColumn = 0;
      endColumn = columnCount;
      busy = true;
      // pixelsPerRadian grows by oldWidth/fieldWidth, so the offset is scaled by the same ratio to
      // keep the same features near the same rows.
      yOffset = (int)(yOffset * (oldWidth / fieldWidth));
      renderInBackground(false);
      savePrefs();
   }

   void updateLayout(Configuration config)
   {
      if (config == null)
      {
         config = map.getResources().getConfiguration();
      }
      portrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
      ViewGroup.LayoutParams vgParams = rootView.getLayoutParams();
      if (vgParams == null) return;
      // Panel height is a quarter of the screen in dp, at least 80 dp, converted to pixels at
      // densityDpi/160. Example: 640 dp at 480 dpi gives 160 dp = 480 px.
      vgParams.height = config.screenHeightDp / 4;
      if (vgParams.height < 80) vgParams.height = 80;
      vgParams.height = vgParams.height * config.densityDpi / 160;
      rootView.invalidate();
      rootView.requestLayout();
   }

   void onConfigurationChanged(Configuration config)
   {
      updateLayout(config);
      if (rendered)
      {
         // redraw once the new layout has been applied
         container.postDelayed(this::redraw, 100);
      }
   }

   public void checkElevationFiles()
   {
      missingTiles.clear();
      List<String> names = GeoMath.getMissingTiles();
      if (names.size() == 0)
      {
         return;
      }
      Bitmap b;
      try
      {
         AssetManager assets = map.getAssets();
         // The asset is used as a lookup bitmap indexed by whole-degree tile lon + 180 and 179 -
         // (lat + 90). A tile whose pixel has zero RGB is left out of the report.
         InputStream is = assets.open("testj.png");
         b = BitmapFactory.decodeStream(is);
         is.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return;
      }
      String text = "";
      for (String name : names)
      {
         int[] lonLat = HgtTileLayer.parseHgtName(name);
         // Names that do not parse as tile names are always listed.
         if (lonLat != null)
         {
            int rgbValue = b.getPixel(lonLat[0] + 180, 179 - (lonLat[1] + 90));
            int rgb = rgbValue & 0xFFFFFF;
            boolean empty = rgb == 0;
            if (empty)
            {
               continue;
            }
         }
         text += name + "\n";
         missingTiles.add(name);
      }
      if (text.equals(""))
      {
         return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(map);
      builder.setTitle("You need to download some elevation files:");
      builder.setMessage(text);
      // The dialog's list is split back out of the text, so it holds only the tiles that were
      // kept.
      final String[] names2 = text.split("\n");
      builder.setNegativeButton("Close", null);
      builder.setPositiveButton("Download", (dialog, which) -> onDownloadClicked(names2, dialog, which));
      builder.show();
   }

   public void sendCenterProfile()
   {
      if (columns == null)
      {
         return;
      }
      // The middle column is the one the compass wedge centres on. Its profile is shown as a
      // trace, while sendProfile uses replaceSelectedPoints.
      SkylinePoint[] points = columns[columns.length / 2];
      if (points == null)
      {
         return;
      }
      int n = points.length;
      double[] table = new double[(n + 1) * 3];
      {
         table[0] = viewpoint.lon;
         table[1] = viewpoint.lat;
         double h = GeoMath.getElevation(table[0], table[1], profileBuffer);
         table[2] = h;
      }
      for (int i = 0; i < n; ++i)
      {
         table[i * 3 + 3] = points[i].lon;
         table[i * 3 + 4] = points[i].lat;
         table[i * 3 + 5] = points[i].height;
      }
      map.displayTrace(table);
   }

   public void showDeleteDialog()
   {
      File dir = new File(MapFileUtils.getStorageDir("save_skyline_views"));
      final File[] files = dir.listFiles();
      if (files == null || files.length == 0)
      {
         return;
      }
      final String[] names = new String[files.length];
      for (int i = 0; i < files.length; ++i)
      {
         names[i] = files[i].getName();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(map);
      builder.setTitle("Select file to delete");
      // which indexes files in the same order as names, so the tapped name is the file that gets
      // deleted.
      builder.setItems(names, (dialog, which) -> deleteFile(files, dialog, which));
      builder.show();
   }

   public void showLoadDialog()
   {
      final File[] files = listSavedFiles();
      final String[] names = new String[files.length];
      for (int i = 0; i < files.length; ++i)
      {
         names[i] = files[i].getName();
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(map);
      builder.setTitle("Select name");
      builder.setItems(names, (dialog, which) -> loadSkyline(files, dialog, which));
      builder.show();
   }

   /**
    * Show a dialog in which the user will specify the name of a new skyline file to
    * write.  The current state of the view will be written into this named file, so that
    * it may be recreated with this same view again in the future.
    */
   void showSaveDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(map);
      builder.setTitle("NAME");
      builder.setMessage("Enter Name");
      final EditText input = new EditText(map);
      builder.setView(input);
      final File dir = new File(MapFileUtils.getStorageDir("save_skyline_views"));
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            String text = input.getText().toString();
            // The typed text is used directly as the file name in the save directory. The six
            // lines match the order that loadSkyline reads.
            File file = new File(dir, text);
            try (Writer writer = new FileWriter(file))
            {
               writer.write(viewpoint.lon + "\n");
               writer.write(viewpoint.lat + "\n");
               writer.write(direction + "\n");
               writer.write(fieldWidth + "\n");
               // The integer cast applies before the division, so the distance is saved as whole
               // km.
               writer.write(((int)maxDistance) / 1000 + "\n");
               writer.write(((int)maxHeight) + "\n");
            }
            catch (Exception ex)
            {
               MapFileUtils.toastOnMain("IO Error " + ex.getMessage());
            }
         }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.cancel();
         }
      });
      builder.show();
   }

   /**
    * Start a download from the viewfinderpanoramas map site of the zip files
    * covering the given tile names, each zip only once.
    *
    * @param filesToGet names of the missing elevation tiles
    */
   public void downloadFiles(String[] filesToGet)
   {
      // compose a set of file names of the underlying zips:
      Set<String> names = new TreeSet<>();
      boolean downloading = false;
      for (String f : filesToGet)
      {
         int[] lonLat = HgtTileLayer.parseHgtName(f);
         if (lonLat == null)
         {
            continue;
         }
         String latLonZip = AMap.getDemZipName(lonLat[0], lonLat[1]);
         // Several tiles can share one zip; the set makes sure each zip is requested only once.
         if (names.contains(latLonZip))
         {
            continue;
         }
         names.add(latLonZip);
         String viewSitePage0 = "https://viewfinderpanoramas.org/dem3/";
         // downloading becomes true if any checkAndStart call reports a start; only then is the
         // download screen opened.
         downloading |= download.checkAndStart(Uri.parse(viewSitePage0 + latLonZip), latLonZip, map, "skyline", true);
      }

      if (downloading)
      {
         Intent intent = new Intent(map, DownloadControl.class);
         intent.putExtra("sky", filesToGet.length);
         map.startActivityForResult(intent, 541);
      }
   }

   int dpToPxInt(double dp)
   {
      return Math.round(dpToPxFloat(dp));
   }

   float dpToPxFloat(double dp)
   {
      return MapFileUtils.dpToPx(map, dp);
   }

   /**
    * Compute the skyline points of the given column and draw them.
    */
   public void computeColumn(int column)
   {
      // Walk outwards from the viewpoint in sampleMeters steps, keeping the highest elevation
      // angle seen so far. When the angle drops clearly below that maximum, the best point
      // is recorded as a skyline point.

      steps = (int)Math.ceil(maxDistance / stepMeters);
      // With 250 km: steps = 25 and samplesPerStep = 250000/25/100 = 100, so each 10 km step is
      // sampled every 100 m. The cast applies to maxDistance alone, so the divisions are integer
      // divisions.
      samplesPerStep = (int)maxDistance/steps / sampleMeters;       // collect this many samples when advancing by one step
      ArrayList<SkylinePoint> points = new ArrayList<>();
      // Starts at -10 so that a sample whose slope is above -10 becomes the first best point.
      double elevationAngle = -10;
      double aboveGround = 0;
      double curvature = 0;

      // Bearing of this column in degrees; it hides the direction field inside this method.
      double direction = startAngle + angleStep * column;

      boolean inGroup = true;     // true until the current best point has been recorded
      LatLonPair thisPoint = viewpoint;
      double bestSightLon = 0;
      double bestSightLat = 0;
      double bestSightDist = 0;
      double bestSightHeight = 0;
      double meterDist = 0;
      for (int meterDistStep = 1; meterDistStep <= steps; ++meterDistStep)
      {
         double distance = maxDistance / steps * meterDistStep;    // distance from viewpoint
         LatLonPair nextPoint = MapFileUtils.offsetPoint(viewpoint, distance, direction);
         double dLon = (nextPoint.lon - thisPoint.lon) / samplesPerStep;
         double dLat = (nextPoint.lat - thisPoint.lat) / samplesPerStep;
         // stop once the sight line is above maxHeight
         if (elevationAngle*meterDist + aboveGround + curvature > maxHeight)
         {
            break;
         }
         double lon = thisPoint.lon;
         double lat = thisPoint.lat;
         for (int step = 0; step < samplesPerStep; ++step)
         {
            double h = GeoMath.getElevation(lon, lat, profileBuffer);
            // The drop grows with distance squared: 10 km gives (10000/3870)^2 ≈ 6.7 m and 100 km
            // about 668 m. It is lowered from terrain height before the angle is taken.
            double ratio = meterDist / 3870;
            curvature = ratio * ratio;                       // earth curvature drop in meters
            if (meterDist == 0)
            {
               // The first sample, at the viewpoint, sets the eye height: ground plus
               // clearanceMeters.
               aboveGround = h + clearanceMeters;
            }
            else if (!(meterDist < 250))                     // ignore the first quarter km
            {
               // The angle is rise over distance, a slope that elevationToRow treats as radians;
               // this is close to exact for the small angles seen across terrain.
               double newElevation = (h - aboveGround - curvature) / meterDist;
               if (newElevation > elevationAngle)
               {
                  // A new maximum reopens the group, so the next clear fall-off records this
                  // point.
                  inGroup = true;
                  bestSightLon = lon;
                  bestSightLat = lat;
                  bestSightDist = meterDist;
                  bestSightHeight = h;
                  elevationAngle = newElevation;
               }
               else if (inGroup)
               {
                  // The fall-off is measured in meters below the best sight line extended to this
                  // distance. Example: best 0.02, sample 0.0197 at 20 km gives -0.0003*20000 = -6
                  // < -5, so the best point is recorded. A best point that no fall-off follows
                  // before the loop ends is not recorded.
                  if ((newElevation - elevationAngle) * meterDist < -5)
                  {
                     // we have a deep enough fall off from previous altitude angle to treat as end of group
                     // save the last best point now
                     SkylinePoint skylinePoint = new SkylinePoint();
                     skylinePoint.lon = bestSightLon;
                     skylinePoint.lat = bestSightLat;
                     skylinePoint.angle = elevationAngle;
                     skylinePoint.distance = bestSightDist;
                     skylinePoint.height = (int)bestSightHeight;
                     points.add(skylinePoint);
                     inGroup = false;
                  }
               }
            }
            lon += dLon;
            lat += dLat;
            meterDist += sampleMeters;
         }
         thisPoint = nextPoint;
      }
      // Points are stored in order of increasing angle and distance; drawColumn plots them at once
      // on the calling thread.
      columns[column] = points.toArray(new SkylinePoint[0]);
      drawColumn(column);
   }

   void drawCurrentView()
   {
      Location currentLoc = map.lastLocation;
      // Refuses to draw if the fix is older than 2E10 ns (20 s) or GPS is not running.
      if (currentLoc == null || (SystemClock.elapsedRealtimeNanos() - currentLoc.getElapsedRealtimeNanos() > 2E10) || !map.isGpsBusy())
      {
         MapFileUtils.toastOnMain("Make sure GPS is on");
         return;
      }
      if (map.locationOverlay == null)
      {
         return;
      }
      LatLong point = new LatLong(currentLoc.getLatitude(), currentLoc.getLongitude());
      // Bearing plus declination, wrapped into 0..360; the scan distance requested is 250 km.
      double dir = map.locationOverlay.bearing + LocationOverlay.declination(point.latitude, point.longitude);
      dir = (dir + 360) % 360;
      setViewAndRedraw(point, dir, 250);
      map.mapView.setCenter(point);
   }

   void drawCompass()
   {
      if (compassBitmap == null)
      {
         ensureCompassBitmap();
         if (compassBitmap == null)
         {
            return;
         }
      }
      float compassWidth = compassView.getWidth();
      compassBitmap.eraseColor(Color.TRANSPARENT);
      Canvas canvas = new Canvas(compassBitmap);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);
      // draw a filled wedge:
      RectF oval = new RectF(0, 0, compassWidth, compassWidth);
      // drawArc measures 0 at three o'clock, going clockwise, so adding 270 puts bearing 0 at the
      // top. Direction 90 with width 30 starts at 345 and sweeps 30, giving a wedge centred on the
      // right side.
      canvas.drawArc(oval, (float)(direction - fieldWidth / 2 + 270), (float)fieldWidth, true, paint);
      // draw a hollow circle
      paint.setStyle(Paint.Style.STROKE);
      float strokeWidth = dpToPxFloat(2);
      paint.setStrokeWidth(strokeWidth);
      canvas.drawCircle(compassWidth / 2, compassWidth / 2, compassWidth / 2 - strokeWidth / 2, paint);
      // draw N, S, E, W in green letters
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.GREEN);
      float fontSize = dpToPxFloat(12);
      paint.setTextSize(fontSize);
      paint.setTextAlign(Paint.Align.CENTER);
      Rect bounds = new Rect();
      // The height of all four letters together sets the vertical centring of E and W.
      paint.getTextBounds("NSEW", 0, 4, bounds);
      canvas.drawText("N", compassWidth / 2, fontSize, paint);
      canvas.drawText("S", compassWidth / 2, compassWidth - strokeWidth, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText("E", compassWidth - strokeWidth, compassWidth / 2 + bounds.height() / 2.0F, paint);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText("W", strokeWidth, compassWidth / 2 + bounds.height() / 2.0F, paint);
      compassView.bringToFront();
      compassView.invalidate();
      Drawable bd = compassView.getDrawable();
      if (bd instanceof BitmapDrawable)
      {
         Bitmap b = ((BitmapDrawable)bd).getBitmap();
      }
   }

   void plotPoint(int column, double angleRadians, double meterDistance)
   {
      // The colour fraction is the point's distance over the scan distance, so the colours stretch
      // to fit whichever distance is chosen.
      int pix = distanceColor(meterDistance / maxDistance);  // color according to distance
      int row = elevationToRow(angleRadians) + yOffset;
      // Rows off the top or bottom are clamped to the edge rather than dropped, so points out of
      // range still show as a line along the border.
      if (row < lineThickness * 2)
      {
         row = lineThickness * 2;
      }
      if (row >= height - 1)
      {
         row = height - 2;
      }
      for (int i = 0; i < lineThickness; ++i)
      {
         // The line is lineThickness pixels thick, growing upwards from row. The lower clamp of
         // lineThickness*2 keeps row - i inside the bitmap.
         skyBitmap.setPixel(column, row - i, pix);
      }
   }

   /**
    * Compute up to 20 columns at a time.
    */
   public void renderBatch()
   {
      // Twenty columns per batch, so a UI-thread check for redraws, pans and the end of the render
      // happens between short pieces of work.
      int stop = nextColumn + 20;
      if (stop > endColumn)
      {
         stop = endColumn;
      }
      for (; nextColumn < stop; ++nextColumn)
      {
         computeColumn(nextColumn);
      }
   }

   void setViewAndRedraw(LatLong point, double dir, double dist)
   {
      SharedPreferences prefs = map.getSharedPreferences("SkylineState", Context.MODE_PRIVATE);
      String viewDistStr = prefs.getString("max_dist", "250");
      // Compares the wanted distance with the saved max_dist in km, with 0 if it cannot be parsed.
      double lastDist = MapFileUtils.parseIntOr(viewDistStr, 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("longitude", ""+point.getLongitude());
      editor.putString("latitude", ""+point.getLatitude());
      editor.putString("dir", ""+dir);
      // A new aim resets the field to 30 degrees and the vertical offset to 0.
      editor.putString("width", "30");
      editor.putInt("y_offset", 0);
      // The scan distance is only ever raised here, to the smallest option that covers dist; if
      // dist exceeds 500 km it stays unchanged.
      if (dist > lastDist)
      {
         for (String option: maxDistOptions)
         {
            int distOpt = MapFileUtils.parseIntOr(option.replace("km", ""), 0);
            if (distOpt >= dist)
            {
               editor.putString("max_dist", ""+distOpt);
               break;
            }
         }
      }
      editor.apply();
      map.undisplayMarkedTracks();
      redraw();
   }

   // Draw the view towards the centre of the map.
   void drawTowardsCursor()
   {
      // Uses the map centre as the target, and the target marker as the start.
      aimTowards(map.mapView.getModel().mapViewPosition.getCenter());
   }

   // A convenient format for incorporating in elevation profiles, as well as drawing.
   static class SkylinePoint
   {
      double lon;
      double lat;
      /**
       * Elevation slope (rise over distance) of this point as seen from the viewpoint.
       */
      double angle;
      /**
       * Ground distance in meters from the viewpoint, counted in sampleMeters steps.
       */
      double distance;
      int height;        // ground height
   }

}
