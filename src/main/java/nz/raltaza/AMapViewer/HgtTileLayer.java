/*
 * Draws a semi-transparent coverage overlay on a mapsforge map from a bundled asset image. The
 * image is read as one pixel per whole-degree cell: column longitude+180, row 89-latitude. Cells
 * with a matching .hgt file in the elevation folder are painted green on a mutable copy, while the
 * original image stays unmarked. The constructor loads and marks the image and adds a legend view
 * to the given layout, which removeLegend takes off again. draw rebuilds the marked copy when
 * needsRecolor is set, then stretches each visible one-degree row of the image onto its Mercator
 * pixel rectangle.
 */
package nz.raltaza.AMapViewer;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;

import org.mapsforge.core.util.MercatorProjection;

import org.mapsforge.map.layer.Layer;

import org.mapsforge.map.android.view.MapView;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// Overlay showing which elevation (.hgt) tiles have been downloaded
public class HgtTileLayer extends Layer {

    /**
     * When true, the next draw rebuilds overlayBitmap from sourceBitmap so newly found files turn
     * green; draw then clears the flag.
     */
    boolean needsRecolor;
    Bitmap overlayBitmap;
    Bitmap sourceBitmap;
    MapView mapView;

    int textSize;
    Paint labelPaint;
    Paint backgroundPaint;

    TextView legendView;
    public HgtTileLayer(MapView mapView, Activity activity, RelativeLayout overlayLayout) {
        // displayModel belongs to Layer; draw needs it for the tile size.
        this.displayModel = mapView.getModel().displayModel;
        this.mapView = mapView;

        InputStream is = null;
        try {
            is = activity.getAssets().open("testj.png");

            BitmapFactory.Options options = new BitmapFactory.Options();

            sourceBitmap = BitmapFactory.decodeStream(is, null, options);
            overlayBitmap = markDownloadedTiles(sourceBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        textSize = MapFileUtils.dpToPixels(activity, 12.0);
        labelPaint = new Paint();
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(Color.BLACK);

        backgroundPaint = new Paint();  // to go behind the text labels
        backgroundPaint.setColor(Color.WHITE);

        legendView = new TextView(activity);
        legendView.setText("Green indicates downloaded\nWhite available to download\nGrey N/A : sea");
        legendView.setBackgroundColor(0xa0ffffff);
        legendView.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The layout's height is read once here, so the margin is 0 if the layout has not been
        // measured yet.
        layoutParams.topMargin = overlayLayout.getHeight()/4;
        legendView.setLayoutParams(layoutParams);

        overlayLayout.addView(legendView);

    }

    // input N20E123.hgt
    // returns the whole degree coordinates that the file defines. [lon, lat]
    // returns null if the name fails to match
    public static int[] parseHgtName(String filename) {
        // For example, "S41E174.hgt" gives {174, -41}. Any hemisphere letter other than S or W
        // counts as positive.
        if (filename.length() != 11 || !filename.endsWith(".hgt"))
            return null;

        String hemisphere = filename.substring(0, 1);
        String degrees = filename.substring(1, 3);
        // The substring is always two characters, so this only checks that both are digits.
        if (!degrees.matches("[0-9]*"))
            return null;

        int latitude = Integer.parseInt(degrees);
        if (hemisphere.equals("S"))
            latitude = -latitude;

        hemisphere = filename.substring(3, 4);
        degrees = filename.substring(4, 7);
        if (!degrees.matches("[0-9]*"))
            return null;
        int longitude = Integer.parseInt(degrees);
        if (hemisphere.equals("W"))
            longitude = -longitude;

        return new int[]{longitude, latitude};
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas surface, Point displacement) {
        if (needsRecolor) {
            overlayBitmap = markDownloadedTiles(sourceBitmap);
            needsRecolor =false;
        }

        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());

        // Bounds are widened to whole degrees so that partly visible cells are drawn in full.
        int minLongitude = (int) Math.floor(boundingBox.minLongitude);
        int maxLongitude = (int) Math.ceil(boundingBox.maxLongitude);
        int minLatitude = (int) Math.floor(boundingBox.minLatitude);
        int maxLatitude = (int) Math.ceil(boundingBox.maxLatitude);


        if (minLongitude < -180)  // panning and zooming outside world coordinates
            minLongitude = -180;
        if (maxLongitude > 180)
            maxLongitude = 180;

        Paint p = new Paint();
        // An alpha of 120 out of 255 leaves the map visible underneath.
        p.setAlpha(120);
        p.setAntiAlias(false);
        p.setFilterBitmap(false); // no bilinear interpolation, which blurs at edges
        // The horizontal span is computed once and shared by every latitude row.
        int left = (int)(MercatorProjection.longitudeToPixelX(minLongitude, mapSize) - displacement.x);
        int right = (int)(MercatorProjection.longitudeToPixelX(maxLongitude, mapSize) - displacement.x);

        Canvas mapCanvas = AndroidGraphicFactory.getCanvas(surface);
        for (int latitude = minLatitude; latitude < maxLatitude; ++latitude) {

            int y1 = (int)(MercatorProjection.latitudeToPixelY(latitude, mapSize) - displacement.y);
            // The northern edge (latitude+1) has the smaller y, so y2 is the top and y1 the bottom
            // of dst.
            int y2 = (int)(MercatorProjection.latitudeToPixelY(1+latitude, mapSize) - displacement.y);

            Rect dst = new Rect(left, y2, right, y1);

            // The row is 90-(latitude+1), which is 89-latitude; for example, latitude -41 uses row
            // 130, and longitude 174 uses column 354.
            Rect src = new Rect(minLongitude + 180,  (90-(latitude+1)),
                    maxLongitude + 180, (90-latitude));

            mapCanvas.drawBitmap(overlayBitmap, src, dst, p);
        }
    }

    Bitmap markDownloadedTiles(Bitmap input) {
        // A mutable copy is needed for setPixel, and the unmarked source can be coloured again
        // later.
        Bitmap output = input.copy(Bitmap.Config.ARGB_8888, true); // mutable
        String folderString = MapFileUtils.getStrmDir();
        File folder = new File(folderString);

        File[] hgtFiles = folder.listFiles();

        // listFiles returns null when the folder is missing or unreadable; the unmarked copy is
        // then returned.
        if (hgtFiles == null)
            return output;

        for (File file : hgtFiles) {
            int[] coords = parseHgtName(file.getName());
            if (coords != null) {
                int x = 180 + coords[0];
                // Equals 89 - latitude, matching the source row used in draw. For example,
                // -41 gives 130.
                int y = 179 - (90 + coords[1]);
                // Coordinates outside the image are skipped instead of throwing.
                if (x >= 0 && x < output.getWidth() && y >= 0 && y < output.getHeight()) {
                    output.setPixel(x, y, 0xFF00FF00); // green
                }
            }
        }
        return output;
    }

    public void removeLegend() {
        ViewGroup parent = (ViewGroup) legendView.getParent();
        // The legend is removed from whichever parent holds it, normally the layout it was added
        // to.
        parent.removeView(legendView);
    }
}
