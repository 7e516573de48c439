package nz.raltaza.AMapViewer;
import common.Elevation;
import common.ViewIds;

import Z.e_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import k0.c_2;
import k0.d_2;

import n0.f_2;
import n0.h_2;

public class AMap extends Activity {

    /**
     * This is a fixed-size list view over MAP_EXTENSIONS, used for membership tests.
     */
    static final List MAP_EXTENSION_LIST = Arrays.asList(AMap.MAP_EXTENSIONS);


	LinearLayout infoPanel;
	LinearLayout rightPanel;
	LinearLayout alphaBar;
	SharedPreferences prefs;
	protected W.a_2 mapView;
	protected d_2 mapLayer;
	protected h_2 currentStyle;
    protected List activeItems = new ArrayList();
    String copyrightText = "";
    LocationOverlay geoUtils;
    /**
     * Inner classes and listeners use this to reach the activity as a Context.
     */
    Activity activity = this;
    boolean recording;
    String mapFilePath;
    TextView statusText2;
    long lastElapsedMillis;
    LocationRequests.LocationCallback changeListener;
    int lastProgress;
    int tileSize;
    f0.a_2 mapController;
    TrackPoint lastPoint;
    Location lastLocation;
    View crosshairView;
    List tracks;
    e_2 tileLayer;
    final String[] colorNames;
    Handler delayHandler;
    View controlsView;
    Track currentTrack2;
    OverlayThemeCallback overlayThemeCallback;
    LinearLayout controlsContainer;
    c_2 gpsSink;
    String[] dataFiles;
    ControlPanel controlPanel;

    void showTrackPicker() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle("Touch a track to select it");
        final ArrayList menuList = new ArrayList();
        for(Track t : (List<Track>) tracks) {
            // Hidden tracks, such as the guide track, are left out. menuList positions then match
            // the adapter rows handed to onItemSelected.
            if(t.hidden)
                continue;
            menuList.add(new MenuEntry(t,  t.name, getTrackIcon(t)));
        }
        alertBox.setAdapter(new TrackAdapter(menuList),
                (d,item) -> onItemSelected(menuList,d,item));
        alertBox.show();

    }

    void applyOrientation(Configuration cfg) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) alphaBar.getLayoutParams();
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rightPanel.getLayoutParams();

        if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            infoPanel.setOrientation(LinearLayout.HORIZONTAL);
            // In landscape, weight 1 with width 0 splits the row equally between alphaBar and
            // rightPanel. In portrait, each takes full width and is stacked.
            lp.weight = 1;
            lp.width = 0;
            lp2.weight = 1;
            lp2.width = 0;
        } else {
            // portrait
            infoPanel.setOrientation(LinearLayout.VERTICAL);
            lp.weight = 0;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp2.weight = 0;
            lp2.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    void addCrosshair() {
        // The crosshair is a 30 dp square with 1 dp lines crossing at its centre, on a transparent
        // background so the map shows through.
        int pix = dpToPx(30);
        int pix1 = dpToPx(1);
        // blank bitmap

        Bitmap b = Bitmap.createBitmap(pix, pix,
                Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.TRANSPARENT);
        // draw the crosshair

        Canvas canvas = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStrokeWidth(pix1);
        p.setAntiAlias(true);

        // vertical line
        canvas.drawLine((float)pix / 2, 0,
           (float)pix / 2, (float)pix, p);

        // horizontal line

        canvas.drawLine(0, (float)pix / 2,
                (float)pix, (float)pix / 2, p);


        ImageView overlayImageView = new ImageView(this);
        overlayImageView.setImageBitmap(b);
        RelativeLayout.LayoutParams p_rel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // It is centred in mapFrame so it marks the map centre used by addCentrePoint.
        p_rel.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayImageView.setLayoutParams(p_rel);
        MapFileUtils.logDebug("Height " + mapView.getHeight());
        RelativeLayout layout = findViewById(ViewIds.mapFrame);
        layout.addView(overlayImageView);
        crosshairView = overlayImageView;
    }

    class GuidePanel {
        View panel;
        View closeButton;
        TextView titleText, distanceText;
        ImageView dialImage, pointerImage;
        R.c_2 target;
        Track guideTrack;
        String targetName;
        void bindViews() {
            panel = activity.findViewById(ViewIds.guidePanel);
            closeButton = activity.findViewById(ViewIds.guideClose);
            closeButton.setOnClickListener(v->{
                onCloseClicked(v);
            });

            titleText = activity.findViewById(ViewIds.guideTitle);
            distanceText = activity.findViewById(ViewIds.guideDistance);

            dialImage = activity.findViewById(ViewIds.guideDial);
            pointerImage = activity.findViewById(ViewIds.guidePointer);
            hide();
        }

        boolean isActive() {
            return target != null;
        }

        void hide() {
            panel.setVisibility(View.GONE);
            // Clearing target makes isActive false and makes updateStartPoint a no-op. guideTrack
            // itself is kept, only undisplayed.
            target = null;
            AMap.this.clearGpsState();
            if(guideTrack != null) {
                AMap.this.undisplayTrack(guideTrack);
            }
        }

        void show2(R.c_2 dest, String name) {
            // clear existing
            if(guideTrack != null) {
                AMap.this.undisplayTrack(guideTrack);
            }
            // A null dest keeps the previous target and name. This lets the guide be re-shown, for
            // example after the permission prompt, without passing them again.
            if(dest != null) {
                target = dest;
                targetName = name;
                if(name == null)
                    targetName = "Target";
            }

            if(Build.VERSION.SDK_INT >= 23) {
                if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // check permission
                    requestPermissions(getLocationPermissions(), 125);
                    // This returns before the new guide track is built. The old one has already
                    // been undisplayed above, so nothing is drawn until show2 runs again.
                    return;
                }
            }
            if(target == null || targetName == null)
                return;
            else if(!LocationRequests.isGpsEnabled(activity)) {
                Toast.makeText(activity, "You must enable GPS in android location settings", Toast.LENGTH_LONG).show();
                return;
            }
            panel.setVisibility(View.VISIBLE);
            titleText.setText("Guide to " + targetName);
            distanceText.setText("Waiting for GPS");

            // set up a two point guide track
            // from the last known location (or the target)
            // to the target
            guideTrack = new Track();
            // Without a fix, both points are the target, giving a zero-length track until
            // updateStartPoint replaces point 0.
            if(lastLocation != null) {
                guideTrack.points.add(new TrackPoint(lastLocation));
            } else {
                guideTrack.points.add(new TrackPoint(target));
            }
            guideTrack.points.add(new TrackPoint(target));
            // Hidden keeps the guide out of the track picker and the waypoint list for the current
            // track.
            guideTrack.hidden = true;
            guideTrack.filePath = "Guide";
            guideTrack.name = "Guide";
            // A null name marks a guide to a bare point. Only then is the target also drawn as a
            // waypoint.
            if(name == null) // if we are guiding to a point, display the point
                guideTrack.waypoints.add(new TrackPoint(target));
            AMap.this.showTrack(guideTrack, 0xff006000, false);
            LocationRequests.requestUpdates(AMap.this, changeListener);

            requestLocation();

            redrawLayers();
        }

        private void onCloseClicked(View v) {
            hide();
        }

        void updateDisplay(double bearing) {

            Location where = lastLocation;
            if(target == null || where == null || guideTrack == null ||
                    guideTrack.points == null || guideTrack.points.size() < 1)
                return;
            double lat = where.getLatitude();
            double lng = where.getLongitude();
            double dcl = LocationOverlay.declination(lat, lng);
            // Declination is added to the incoming bearing, which is then compared with the
            // bearing to the target.
            bearing += dcl;

            R.c_2 you = new R.c_2(lat, lng);

            double dist = S.c_2.f(you, target);
            String dists;
            // The bands are over 100 km as whole km, over 10 km with 1 decimal, over 1 km with 3
            // decimals, else whole metres. For example, 123456 gives "123km", 12345 gives
            // "12.3km", 1234 gives "1.234km" and 999 gives "999m". Exactly 100000 falls in the 1
            // decimal band.
            if(dist > 100000)
                dists = String.format(Locale.getDefault(), "%.0fkm", dist / 1000.0); // drop decimals over 100km
            else if(dist > 10000)
                dists = String.format(Locale.getDefault(), "%.1fkm", dist / 1000.0);
            else if(dist > 1000)
                dists = String.format(Locale.getDefault(), "%.3fkm", dist / 1000.0);
            else
                dists = String.format(Locale.getDefault(), "%.0fm", dist);
            double solarBearing = MapFileUtils.bearingBetween(you, target);
            int d1 = (int) Math.round(solarBearing);
            // Java's % keeps the sign, so the add and second modulo bring any rounded bearing into
            // 0..359. For example, -10 becomes 350 and 370 becomes 10.
            d1 %= 360;
            d1 += 360;
            d1 %= 360;
            // Subtracting the declination turns the bearing into the magnetic value shown in
            // brackets.
            int d2 = (int) Math.round(solarBearing - dcl);
            d2 %= 360;
            d2 += 360;
            d2 %= 360;
            String s = String.format(Locale.getDefault(), "%s @%d\u00b0 (%d\u00b0Mag)", dists, d1, d2);
            distanceText.setText(s);
            // note we rotate *IN THE OPPOSITE DIRECTION* to the
            // direction we are traveling
            int w = dialImage.getWidth() / 2;

            // Both pivots use half the width, so the dial and pointer images are expected to be
            // square.
            dialImage.setPivotX(w);
            dialImage.setPivotY(w);
            pointerImage.setPivotX(w);
            pointerImage.setPivotY(w);

            // The dial turns by minus the heading so its north stays aligned. The pointer turns by
            // the target bearing relative to the heading.
            dialImage.setRotation((float) -bearing);
            pointerImage.setRotation((float) (solarBearing - bearing));

            // Redraw only when the fix differs from the guide track's start point.
            // updateStartPoint is what moves that start point.
            if(where.getLatitude() != ((TrackPoint) guideTrack.points.get(0)).a || where.getLongitude()
                    != ((TrackPoint) guideTrack.points.get(0)).b) {
                redrawLayers();
            }
        }

        void updateStartPoint() {
            Location where = lastLocation;
            if(target == null || where == null)
                return;
            guideTrack.points.set(0, new TrackPoint(where));
            guideTrack.update();
        }
    }

    void setMenuItemEnabled(Menu JumpMenu, int id, boolean enabled) {
        MenuItem mi = JumpMenu.findItem(id);
        // An id not present in the menu is ignored.
        if(mi != null)
            mi.setEnabled(enabled);
    }

    void showWaypoints(final boolean allTracks) {
        // display a list of waypoints
        final java.util.List<CharSequence> labels = new java.util.ArrayList<>();
        final List<Track> tracksOut = new ArrayList<>();
        final List<Integer> indexes = new ArrayList<>();

        for(Track t : (List<Track>) tracks) {
            // unless allTracks, only the waypoints of currentTrack2 are listed
            if(!allTracks && t != currentTrack2)
                continue;
            File f1 = new File(t.filePath);
            String displayName = f1.getName();
            List l = t.waypoints;
            for(int i = 0; i < l.size(); ++i) {

                    String str = ((TrackPoint) t.waypoints.get(i)).name;
                    if (str == null || str.length() == 0)
                        str = "No name";
                    SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                    ssb.setSpan(new TypefaceSpan("sans-serif-medium"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new AbsoluteSizeSpan(16, true), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if(allTracks) {
                        int start = ssb.length();
                        ssb.append(" In ").append(displayName);
                        ssb.setSpan(new AbsoluteSizeSpan(14, true), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    int start = ssb.length();
                    String desc = ((TrackPoint) t.waypoints.get(i)).description;
                    if(desc == null)
                        desc = "";
                    // Descriptions are cut to 100 characters only in the all-tracks list. The
                    // single-track list shows them in full.
                    if(desc.length() > 100 && allTracks)
                        desc = desc.substring(0, 100);
                    if(desc.length() > 0) {
                        ssb.append("\n").append(desc);
                        ssb.setSpan(new AbsoluteSizeSpan(14, true), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // labels, tracksOut and indexes are appended together, so a dialog row
                    // position maps back to its track and waypoint index.
                    labels.add(ssb);
                    tracksOut.add(t);
                    indexes.add(Integer.valueOf(i));
                }
        }

        String msg;
        if(allTracks)
            msg = "Waypoints in " + "all loaded tracks";
        else
            msg = "Waypoints in " + currentTrack2.displayName();

        String hint = labels.size() > 0 ? "\nTouch a waypoint name to centre it, show guide to it, edit, or delete it" :
                "\nNo Waypoints. Touch ADD NEW to add one";
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setCustomTitle(MapFileUtils.createTitleView(this, msg,
                hint));
        alertBox.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels),
                (dialog, item) -> {
                onTrackPicked(tracksOut, indexes, dialog, item);
                });
        alertBox.setNegativeButton("Close", null);
        // dont think we would want anything to happen onClose in this case
        alertBox.setPositiveButton("Add New", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int where) {
                if(allTracks) {
                    showCreateWaypointDialog();
                } else {
                    promptWaypoint("cursor", currentTrack2, null);
                }
            }
        });
        if(!allTracks) {
            alertBox.setNeutralButton("Show All", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int where) {
                    showWaypoints(true);
                }
            });
        }
        AlertDialog dlg = alertBox.create();
        ListView lv = dlg.getListView();
        if(lv != null) {
            lv.setDivider(new ColorDrawable(0xffc0c0c0));
            lv.setDividerHeight(dpToPx(1));
            lv.setBackgroundColor(0xfff0f0f0);
        }

        dlg.show();
   }

    void showShareMenu() {
        MapFileUtils.ChoiceDialog choices = new MapFileUtils.ChoiceDialog(this);
        choices.setWidthFraction(0.7);
        choices.setTitle("Share / Export track");
        choices.addChoice("Send to another app\nEmail, Cloud, etc", this::shareTrack);
        choices.addChoice("View in another app\nAnother map app", this::viewTrackExternally);
        choices.addChoice("Save As\nSave on device shared storage", this::saveTrackAs);
        choices.show();
    }

    // add a point at the map centre to the current track, with its elevation where known
    void addCentrePoint() {
        R.c_2 centre = mapView.getModel().d.o();
        long time = new Date().getTime();
        TrackPoint point = new TrackPoint(centre.a, centre.b, 0.0, 1.0, time, false);
        // Elevation.lookup receives the coordinates in b, a order, the reverse of the TrackPoint
        // constructor. The point keeps its default elevation when the lookup returns NO_DATA.
        double elevation = Elevation.lookup(centre.b, centre.a);
        if(elevation != Elevation.NO_DATA)
            point.elevation = elevation;
        currentTrack2.points.add(point);
        Track track = currentTrack2;
        track.selectedIndex = 0;
        focusPoint(track, 0);
        // Marks the track as changed so it is treated as needing a save.
        currentTrack2.unsaved = true;
    }

    void closeControls() {
        // Controls are released before their view is removed. The fields are then nulled so no
        // stale panel is reused.
        releaseControls();
        mapController.m(false);
        controlsContainer.removeView(controlsView);
        controlsView = null;
        controlPanel = null;
    }

    void shareTrack() {
        Uri contentUri = AMapProvider.getUriForFile(this, "nz.example.AMapViewer.fileprovider", new File(currentTrack2.filePath));
        MapFileUtils.logDebug("Share URI : " + contentUri);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        sendIntent.setType("*/*");
        // The read grant lets the receiving app open the content URI for the current track file.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MapFileUtils.logDebug("intent " + MapFileUtils.dumpIntent(sendIntent));
        Intent chooserIntent = Intent.createChooser(sendIntent, "Send To");
        // keep this app's own landing activity out of the chooser
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                    new ComponentName[]{new ComponentName(getPackageName(), Landing.class.getName())});
        try {
            startActivity(chooserIntent);
        } catch(Exception e) {
            MapFileUtils.toastOnMain("No app found");
        }
    }

    // insert the layer before the first layer with a higher sort key
    void addLayer(Z.a_2 layer, int sortKey) {
        layer.d = sortKey;
        Z.c_2 layers = getLayerManager();
        for(int i = 0; i < layers.size(); ++i) {
            // Layers stay ordered by sort key. Because the test is strictly greater, a new layer
            // goes after existing layers with an equal key. For example, with keys 10, 20, 30, a
            // new 20 is inserted at index 2, before the 30. If no key is greater, it is appended.
            if(layers.g(i).d > sortKey) {
                layers.a(i, layer);
                return;
            }
        }
        layers.c(layer);
    }

    void interpolateTimes(List points, int pt) {
        int size = points.size();
        int maxIndex = size - 1;
        // Nothing is done with fewer than two points or an index out of range. Only pt's own time
        // is changed.
        if(pt < 0 || pt > maxIndex || maxIndex < 1)
            return;
        TrackPoint pt1 = (TrackPoint) points.get(pt);
        if(pt > 0 && pt < maxIndex) {
            // interpolate between pt -1 and +1
            TrackPoint pt2 = (TrackPoint) points.get(pt + 1);
            TrackPoint pt0 = (TrackPoint) points.get(pt - 1);
            long dt = pt2.time - pt0.time;
            double d0 = S.c_2.f(pt0, pt1);
            double d2 = S.c_2.f(pt2, pt1);
            // Each middle point's time is split in proportion to distance along the two legs. For
            // example, with pt0 at 0 ms, pt2 at 100000 ms, d0 = 30 and d2 = 70, pt1 gets 30000 ms.
            // If both distances are 0, the ratio is NaN, which casts to 0, so pt1 takes pt0's
            // time.
            pt1.time = pt0.time + (long) (dt * d0 / (d2 + d0));
        } else if(pt == 0) {
            // extrapolate from 1 to 0
            double d = S.c_2.f((R.c_2) points.get(0),
                    (R.c_2) points.get(1));
            // The first point is extrapolated backwards at 1 m/s, so each metre is 1000 ms. A
            // point 25 m before point 1 gets point 1's time minus 25000.
            pt1.time = ((TrackPoint) points.get(1)).time - (long)(d * 1000);
        } else if(pt == maxIndex) {
            // extrapolate from maxIndex - 1 to maxIndex
            R.c_2 last = (R.c_2) points.get(maxIndex);
            R.c_2 penult = (R.c_2) points.get(maxIndex - 1);
            double d = S.c_2.f(last, penult);
            // The last point is extrapolated forwards at the same 1 m/s rate from the point before
            // it.
            pt1.time = ((TrackPoint) points.get(maxIndex - 1)).time + (long)(d * 1000);
        }
    }

    void requestBatteryExemption() {
        // Battery optimisation settings exist only from API 23, so older versions get no prompt.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Recording may work better if you disable Battery Optimisation for AMap in Android settings.");
        b.setNegativeButton("Not Now", (dialog, which) -> onBatteryPromptAccepted(dialog, which));
        b.setPositiveButton("Do it", (dialog, which) -> showBatteryWarning(this, dialog, which));
        b.setNeutralButton("Dont ask again", (dialog, which) -> onBatteryWarningSkipped(dialog, which));
        b.show();
    }

    // internal utility to queue up a series of dialogs
    // to be executed in sequence
    static class DialogQueue {
        private boolean skipNext;
        private final LinkedList queue = new LinkedList();
        public void enqueue(Runnable r) {
            queue.add(r);
        }
        public void skipNext() {
            skipNext = true;
        }
        public void runNext() {

            if(queue.size() == 0) {
                skipNext = false;
                return;
            }
            // skipNext swallows exactly one runNext call and leaves the queued dialog in place. An
            // empty queue also clears the flag, so a skip never outlives an empty queue.
            if(skipNext) {
                skipNext = false;
                return;
            }
            MapFileUtils.logDebug("Run_next_dialog, num left = " + queue.size());
            // Each call runs at most one queued dialog. The next one is started by a later
            // runNext.
            Runnable q = (Runnable) queue.poll();
            if(q != null) {
                MapFileUtils.logDebug("Run_next_dialog Running");
                q.run();
            }
        }
    }

	class StyleThemeCallback implements f_2 {
	    @Override
	    public Set a(h_2 styles) {
        // A null style set only posts a redraw and returns null.
        if(styles == null) {
            AMap.this.postMapRedraw();
            return null;
        }
            currentStyle = styles;
            // The chosen style id is stored in prefs under the key styles.b(). A missing or
            // unknown id returns null.
            String styleID = prefs.getString(styles.b(), null);
            if (styleID == null) {
                return null;
            }

            n0.g_2 style = styles.c(styleID);
            if (style == null) {
                MapFileUtils.logDebug("Invalid style " + styleID);
                return null;
            }

            // Overlays of sub-layers whose h() is true are added into the set returned by
            // style.d().
            Set overlays = style.d();

            // add the overlays of the flagged sub-layers
            for (n0.g_2 overlay : (List<n0.g_2>) style.f()) {
                if (overlay.h()) {
                    overlays.addAll(overlay.d());
                }
            }
            return overlays;
        }
    }

    class OverlayThemeCallback implements f_2 {

        @Override
        public Set a(h_2 styles) {
            if(styles == null) {
                AMap.this.postMapRedraw();
                return null;
            }
            // A TreeSet keeps the union of every layer's overlays sorted and free of duplicates.
            Set style = new TreeSet<>();

            MapFileUtils.logDebug("Overlay Theme Callback " + "OK");
            for(n0.g_2 style2 : (Collection<n0.g_2>) styles.d().values()) {
                style.addAll(style2.d());
            }
            return style;
        }
    }

    static class MenuEntry {
        Track track;
        CharSequence label;
        Drawable icon;
        MenuEntry(Track _track, CharSequence _label, Drawable _icon) {
            track = _track;
            label = _label;
            icon = _icon;
        }
    }

    class TrackAdapter extends BaseAdapter {
        List items;
        TrackAdapter(List _items) {
            items = _items;
        }
        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters defined in the XML file.
         * <p/>
         * You can create or inflate a view to a determine type, which may be more efficient, by using
         * {@link Adapter#getItemViewType(int)} to return the appropriate type for the position, and
         * then determine the appropriate view type within getView().
         * <p/>
         * To load a view from an XML resource, use the {@link LayoutInflater}:
         * <pre>View v = LayoutInflater.from(getContext())
         * .inflate(R.layout.my_layout, parent, false);</pre>
         * <p/>
         * In this example, <code>parent</code> is the ViewGroup object from which the Views
         * are created. This is necessary to correctly apply layout parameters.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         *                    Heterogeneous lists can specify their number of view types, so that this View is
         *                    always of the right type (see {@link #getViewTypeCount()} and
         *                    {@link #getItemViewType(int)}).
         * @param parent      The parent that this view will eventually be attached to
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView etv;
            // Any recycled view that is not a TextView is replaced, so the cast below is always
            // valid.
            if(!(convertView instanceof TextView)) {
                convertView = etv = new TextView(activity);
                etv.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                int pad = dpToPx(7);
                etv.setPadding(pad, pad, pad, pad);
                etv.setTextColor(0xff000000);
            } else
                etv = (TextView) convertView;
            etv.setText(((MenuEntry)items.get(position)).label);
            // setCompoundDrawables draws nothing unless each icon already has its bounds set.
            etv.setCompoundDrawables(((MenuEntry)items.get(position)).icon, null,
                    null, null);
            return etv;
        }
    }

    interface ActivityResultHandler {
        void handle(Intent data);
    }

    static class FileSummary {
        String summary = "";
        int totalCount;
        boolean hasKnownType;
        boolean hasGpx;
        boolean hasHgt;
        int listedCount;
        boolean hasXml;
        public FileSummary(List<Uri> uris, Context c) {
            totalCount = uris.size();
            for(int i = 0; i < uris.size(); ++i) {
                String s1 = uris.get(i).toString();
                s1 = MapFileUtils.getBareFileName(s1);
                String s2 = MapFileUtils.lowerExtension(s1);
                boolean isZip = false;
                if(MAP_EXTENSION_LIST.contains(s2))
                    hasKnownType = true;
                else if(s2.equals(".gpx"))
                    hasGpx = true;
                else if(s2.equals(".hgt"))
                    hasHgt = true;
                else if(s2.equals(".zip")) {
                    isZip = true;
                    // list the contents
                    if(listedCount < 10) {
                        summary += s1 + " ---\n";
                        ++listedCount;
                    }

                    // the zip itself is replaced by its entries in the count
                    --totalCount;
                    List<String> names = AMap.readZipNames(c, uris.get(i));
                    for(String zipName : names) {
                        // Entries ending in "/" are directories and are neither counted nor
                        // listed.
                        if(zipName.endsWith("/"))
                            continue;
                        ++totalCount;
                        if(listedCount < 10) {
                            summary += "  " + zipName + "\n";
                            ++listedCount;
                        }
                        String extension = MapFileUtils.lowerExtension(zipName);
                        if(MAP_EXTENSION_LIST.contains(extension))
                            hasKnownType = true;
                        else if(extension.equals(".gpx"))
                            hasGpx = true;
                        else if(extension.equals(".xml"))
                            hasXml = true;
                        else if(extension.equals(".hgt"))
                            hasHgt = true;
                    }
                }  else if(s2.equals(".xml"))
                    hasXml = true;

                // At most 10 lines are listed in all. Anything beyond that is reported only by the
                // "Plus N more" count.
                if(listedCount < 10 && !isZip) {
                    summary += s1 + "\n";
                    ++listedCount;
                }
            }
            if(totalCount > listedCount)
                summary += "Plus " + (totalCount - listedCount) + " more";
        }
    }
}
