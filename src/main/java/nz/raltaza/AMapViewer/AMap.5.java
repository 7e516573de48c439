package nz.raltaza.AMapViewer;

import res.DrawableIds;
import app.ids.StringIds;

import P.q_2;
import P.u_2;

import R.g_2;

import Z.e_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import k0.c_2;

public class AMap extends Activity {

    static int lastVersion;
    static Handler uiHandler;
    static WeakReference activityRef;
    static boolean dialogShown;
    static boolean batteryWarningShown;
    static final String[] MAP_EXTENSIONS = new String[]{".map", ".mbtiles", ".gemf", ".amap"};
    static final List MAP_EXTENSION_LIST = Arrays.asList(MAP_EXTENSIONS);

    TrackOverlay currentTrack;
    LinearLayout infoPanel;
    TextView statusText;
    Track currentTrack2;
    Track recordingTrack;
    SharedPreferences prefs;
    boolean selectionActive;
    boolean trackOpen;
    Track statsTrack;
    Track statsTrackCopy;
    TextView statusText2;
    protected W.a_2 mapView;
    int activityLevel;
    boolean permissionRequested;
    Location lastLocation;
    e0.a_2 overlayLayer;
    e_2 tileLayer;
    boolean hasFix;
    String mapFilePath;
    int extraState;
    int lastProgress;
    Z.a_2 selectionLayer;
    l0.d_2 baseMapFile;
    l0.d_2 fallbackLayer;
    boolean recording;
    protected List activeItems = new ArrayList();
    Activity activity = this;
    String currentTitle = "";
    String copyrightText = "";
    String extraInfo = "";
    List tracks;
    Map activityCallbacks;
    final String[] colorNames;
    SeekBar.OnSeekBarChangeListener seekBarListener;
    OverlayThemeCallback overlayThemeCallback;
    LocationRequests.LocationCallback changeListener;
    c_2 helper;
    Handler mainHandler;
    SkylineView seekListener;
    Runnable barInvalidateRunnable;
    GuidePanel fileLoader;

    interface ActivityResultHandler {
        void handle(Intent data);
    }

    public void handleMenuItem(MenuItem item) {  // handles menu items and recent selection dialog click
        final int id = item.getItemId();
        if (id == StringIds.open_file) {
            openFilePicker();

        } else if (id == StringIds.map_info) {
            if (activityRef != null) {
                Activity act2 = (Activity) activityRef.get();
                // A previous instance still reachable here means a memory leak
                if (act2 != null) {
                    TrackUtils.logDebug("Previous instance not garbage collected " + act2 + " this " + this);
                }
            }
            File file1 = new File(mapFilePath);

            SpannableStringBuilder builder = new SpannableStringBuilder(currentTitle);
            if (!"".equals(extraInfo)) {
                // Add info on overlay
                File file2 = new File(extraInfo);
                SpannableString message = new SpannableString("\nOverlay :" + file2.getName() + "\n");
                message.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(message);

                builder.append(copyrightText);
            }
            showInfoDialog(file1.getName(), builder);

        } else if (id == StringIds.about) {
            showAboutDialog();

        } else if (id == StringIds.fudge_timestamps) {
            fudgeTimestamps();

        } else if (id == StringIds.language) {
            showLanguageDialog();

        } else if (id == StringIds.overlay_primary
                || id == StringIds.overlay_secondary) {
            chooseOverlay(item);

        } else if (id == StringIds.track_summary) {
            showTrackSummary();

        } else if (id == StringIds.open_track) {
            chooseTrackFile(true);

        } else if (id == StringIds.show_waypoints) {
            showWaypoints(true);

        } else if (id == StringIds.help) {
            showHelp("HelpMain.html");

        } else if (id == StringIds.help_track_data) {
            showHelp("TrackData.html");

        } else if (id == StringIds.reverse_track) {
            currentTrack2.reverse();
            // Undisplay the other copy of this file
            for (Object o : tracks) {
                Track track = (Track) o;
                if (track != currentTrack2 && track.filePath.equals(currentTrack2.filePath)) {
                    undisplayTrack(track);
                    break;
                }
            }

            currentTrack2.update();
            selectPoint(currentTrack2, 0);

            if (currentTrack2.message != null) {
                new AlertDialog.Builder(this).setMessage(currentTrack2.message).show();
            }

        } else if (id == StringIds.settings) {
            // Stored before settings opens, so it holds the scale from before any change.
            lastProgress = prefs.getInt("map_scale_percent", 100);
            startActivity(new Intent(this, Settings2.class));

        } else if (id == StringIds.new_waypoint) {
            showCreateWaypointDialog();

        } else if (id == StringIds.downloads) {
            openDownloads();

        } else if (id == StringIds.download_map) {
            Intent intent = new Intent(this, webview.class);
            intent.putExtra("allow_js", false);
            intent.putExtra("handle_external_links", true);
            intent.putExtra("show_index", false);
            intent.putExtra("first_page", "https://setup-pages.example/AMapSetupOnline.html");

            startActivityForResult(intent, 533);

        } else if (id == StringIds.manage_downloads) {
            Intent intent = new Intent(this, DownloadControl.class);
            startActivityForResult(intent, 541);

        } else if (id == StringIds.download_elevation) {
            downloadElevationForCenter();

        } else if (id == StringIds.select_overlay) {
            initOverlayView();

        } else if (id == StringIds.remove_gps_layer) {
            removeGpsLayer();

        } else if (id == StringIds.rate_app) {
            Intent rateIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            // Restricts the intent to the Play Store app. If that app is absent, the exception is
            // swallowed and nothing happens.
            rateIntent.setPackage("com.android.vending");
            try {
                startActivity(rateIntent);
            } catch (Exception unused) {
                // No store app available
            }

        } else if (id == StringIds.manage_files) {
            Intent fileChooserIntent = new Intent(this, File_picker.class);
            fileChooserIntent.putExtra("manage", true);
            startActivity(fileChooserIntent);

        } else if (id == StringIds.stop_skyline) {
            showSkyline(false);

        } else if (id == StringIds.track_notes) {
            if (currentTrack2 != null) {
                Intent intent = new Intent(this, TrackUserData.class);
                // The track is handed over through a static field, which must be set before the
                // activity starts.
                TrackUserData.track = currentTrack2;
                startActivityForResult(intent, 534);
            }

        } else if (id == StringIds.pick_track_waypoint) {
            showTrackPicker();

        } else if (id == StringIds.save_track) {
            saveTrackCopy();

        } else if (id == StringIds.hide_track) {
            undisplayTrack(currentTrack2);

        } else if (id == StringIds.track_start) {
            if (currentTrack2 != null && currentTrack2.points.size() > 0)
                selectPoint(currentTrack2, 0);

        } else if (id == StringIds.track_end) {
            if (currentTrack2 != null && currentTrack2.points.size() > 0)
                selectPoint(currentTrack2, currentTrack2.points.size() - 1);

        } else if (id == StringIds.hide_tracks) {
            showUndisplayDialog();

        } else if (id == StringIds.place_search) {
            openPlaceNameSearch();

        } else if (id == StringIds.gps_info) {
            showGpsInfo();

        } else if (id == StringIds.load_track) {
            fileLoader.show(mapView.getModel().d.o(), null);

        } else if (id == StringIds.split_track) {
            splitTrack(currentTrack2, currentTrack2.selectedIndex);

        } else if (id == StringIds.rename_track) {
            renameTrack(currentTrack2, null);

        } else if (id == StringIds.track_points) {
            showTrackFromList(currentTrack2);

        } else if (id == StringIds.track_metadata) {
            showTrackMetadata(currentTrack2);

        } else if (id == StringIds.track_colour) {
            showTrackColourDialog(currentTrack2);

        } else if (id == StringIds.track_options) {
            showTrackOptions(currentTrack2);

        } else if (id == StringIds.new_track) {
            showNewTrackDialog();

        } else if (id == StringIds.hide_old_tracks) {
            hideOldTracks();

        } else if (id == StringIds.hide_waypoints) {
            showWaypoints(false);

        } else if (id == StringIds.toggle_gps) {
            toggleGpsOption();

        } else if (id == StringIds.add_trackpoint) {
            addTrackpoint();

        } else if (id == StringIds.share) {
            showShareDialog();

        } else if (id == StringIds.track_menu) {
            prepareTrackMenu();

        } else if (id == StringIds.exit) {
            confirmExit();

        } else if (id == StringIds.recording_stats) {
            showTrackStats(recordingTrack);

        } else if (id == StringIds.recording_centre) {
            // -1 clears the point selection. The map is centred on the last point only when there
            // are at least two points.
            selectPoint(recordingTrack, -1);

            if (recordingTrack.points.size() > 1) {
                List points = recordingTrack.points;
                TrackPoint waypoint = (TrackPoint) points.get(points.size() - 1);
                mapView.setCenter(waypoint);
            }

        } else if (id == StringIds.navigate_cursor) {
            followTrack("cursor", recordingTrack, null);

        } else if (id == StringIds.navigate_gps) {
            followTrack("gps", recordingTrack, null);
        }
    }

    void startRecording(boolean alreadyRestored, boolean resuming) {
        // Without fine location permission, the request is sent under code 124 and nothing else
        // changes here. The current track, recording flag and service stay as they were.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Request it, which will be handled in the callback
                requestPermissions(getLocationPermissions(), 124);
                return;
            }
        }
        if (!LocationRequests.isLocationEnabled(this)) {
            Toast.makeText(this, "You must enable GPS in android location settings", Toast.LENGTH_LONG).show();
            return;
        }
        // Any open track selection is cleared before the recording track is added.
        closeCurrentTrack();
        Intent intent = new Intent(this, GPSRecorder.class);
        SharedPreferences.Editor editor;
        // The battery prompt runs only for a fresh start, not when resuming or restoring. If the
        // app is already exempt, the "don't show" flag is cleared and only the power-save warning
        // can appear. If it is not exempt and not opted out, exemption is requested; otherwise
        // only the power-save warning can appear.
        if (Build.VERSION.SDK_INT >= 23 && !resuming && !alreadyRestored) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
                if (prefs.getBoolean("PREFS_DONT_SHOW_BATTERY_OPT_WARNING", false)) {
                    // Reset to show the battery warning again
                    saveBooleanPref("PREFS_DONT_SHOW_BATTERY_OPT_WARNING", false);
                }

                showPowerSaveWarning();
            } else if (!prefs.getBoolean("PREFS_DONT_SHOW_BATTERY_OPT_WARNING", false)) {
                requestBatteryExemption();
            } else {
                showPowerSaveWarning();
            }
        }

        // There are three modes. Resuming reuses the recorder's running state. A restore turns a
        // leftover raw file into a normal track. Otherwise a new raw file is started.
        if (resuming) {
            if (TrackUtils.debuggable) {
                TrackUtils.toastOnMain("Continuing recording");
            }
        } else if (alreadyRestored) {
            GPSRecorder.writer = null;
            // An empty name means no recording was left over. Return before any track is added or
            // the service is started.
            String name = prefs.getString("prefs_rec_file", "");
            if ("".equals(name)) {
                return;
            }
            new File(name);
            new Track();
            File f2 = new File(name);  // old temporary raw name
            // "walk.raw.gpx" becomes "walk.gpx". The pattern is anchored at the end, so other
            // names pass unchanged.
            name = name.replaceAll("[.]raw[.]gpx$", ".gpx");
            // The track is loaded, thinned and named only if the rename succeeds. The preference
            // below is cleared either way, so a failed rename is not retried.
            if (f2.renameTo(new File(name))) {
                // Add to display
                Track track = loadTrack(name, 0, false);

                if (track != null) {
                    track.points = Track.thin(track.points, true);
                    track.name = TrackUtils.getBareFileName(name);
                    track.update();
                }
            }

            // And get rid of the preference
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putString("prefs_rec_file", "");
            editor2.apply();
            if (GPSRecorder.writer == null) {
                return;
            }
            startService(intent);
        } else {
            GPSRecorder.writer = null;
            // Locale.ENGLISH keeps the digits of the file name ASCII whatever the device locale
            // is. The name changes only once a minute.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ENGLISH);  // A format String for creating a filename
            dateFormat.setTimeZone(TimeZone.getDefault());
            String name = dateFormat.format(new Date()) + ".raw.gpx";
            String fullPath = TrackUtils.getTracksFolderPath();
            File file = new File(fullPath, name);
            GPSRecorder.filePath = file.getAbsolutePath();
            try {
                GPSRecorder.writer = new FileWriter(file);
                Track.writeGpxHeader(GPSRecorder.writer, "");
                Track.writeTrackHeader(GPSRecorder.writer, GPSRecorder.filePath, null, null);

                editor = prefs.edit();
                // The raw file path is kept so a later start with alreadyRestored can find, rename
                // and load it.
                editor.putString("prefs_rec_file", GPSRecorder.filePath);
                editor.apply();

            } catch (Exception e) {
                e.printStackTrace();
            }

            TrackUtils.toastOnMain("Starting to record. Touch the pink button to stop or for options");
            startService(intent);
        }

        // Add a new track. The old one is disconnected and stays displayed
        for (Object o : tracks) {
            Track t = (Track) o;
            if (t.colour == Color.RED) {
                t.colour = nextColour();
                q_2 paint = TrackUtils.createMarker(t.colour, dpToPx(3.0), u_2.STROKE);
                t.overlay.setPaint(paint);
            }
        }
        Track newTrack = new Track();
        newTrack.colour = Color.RED;
        tracks.add(newTrack);
        q_2 paint = TrackUtils.createMarker(newTrack.colour, dpToPx(3.0), u_2.STROKE);
        currentTrack = new TrackOverlay(paint, T.d_2.c, dpToPx(100.0), getTrackIcon());
        currentTrack.setTrack(newTrack);
        newTrack.overlay = currentTrack;
        currentTrack.lineWidth = dpToPx(10.0);

        newTrack.filePath = "Track being recorded";
        newTrack.name = "Track being recorded";
        newTrack.live = true;
        recordingTrack = newTrack;

        if (resuming) {
            // This assigns the recorder's own list, not a copy, so points it adds later show on
            // this track.
            newTrack.points = GPSRecorder.points;  // Display recorded points
        }

        addLayer(currentTrack, 40);

        recording = true;
        updateRecordButton();
        hasFix = false;

        toggleGps();
        redrawLayers();
    }

    void showPowerSaveWarning() {
        // Show warning if in power saver mode
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Nothing is shown unless the device is in power save mode.
        boolean powerSave = pm.isPowerSaveMode();

        if (powerSave) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("PowerSave Problem");

            alertDialog.setMessage("Recording is unlikely to work as the device is in Power Save mode");
            alertDialog.setPositiveButton("Go to device settings", (dialog, which) -> openBatterySaverSettings(dialog, which));

            alertDialog.setNegativeButton("Continue recording anyway", null);
            alertDialog.show();
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    // First pass looks for waypoints, second for track points, nearest within reach wins
    boolean onMapTapped(R.c_2 geoPoint) {
        // While the skyline view is active it takes every tap, and no track or waypoint selection
        // happens.
        if (seekListener != null && seekListener.active) {
            seekListener.handleTap(geoPoint);
            return true;
        }

        g_2 point = mapView.getMapViewProjection().b(geoPoint);
        // The tap radius is 40 dp in pixels, compared squared to avoid a square root. For example,
        // 120 px gives a limit of 14400.
        int maxDist = dpToPx(40.0);
        int maxDistSq = maxDist * maxDist;
        Z.c_2 layers = layers();
        boolean found = false;
        Track minTrack = null;
        boolean waypointTapped = false;
        TrackPoint minPoint = null;
        // Layers are scanned from the top of the list down. The nearest point is kept across
        // layers within a pass, and after each layer the nearest so far is tested against the tap
        // radius. The first time it is within reach, the scan stops, so lower layers are never
        // compared even if they hold a nearer point.
        for (int pass = 0; pass < 2 && !found; pass++) {
            double minDist = 1E09;
            minPoint = null;
            for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex--) {
                // The size is read again on every step, so a layer list that shrinks during the
                // scan cannot cause an out-of-range read.
                if (layerIndex < layers.size()) {
                    Z.a_2 layer = layers.g(layerIndex);
                    if (layer instanceof TrackOverlay) {
                        Track track = ((TrackOverlay) layer).getTrack();
                        // The view-box test applies only to the track-point pass, and only when
                        // the track has a box. Waypoints are always searched, and hidden tracks
                        // never are.
                        if (track != null && (track.boundingBox == null || pass != 1 || mapView.getBoundingBox().g(track.boundingBox)) && !track.hidden) {
                            List pointList = track.waypoints;
                            if (pass == 1) {
                                pointList = track.points;
                            }
                            if (pointList != null) {
                                for (TrackPoint waypoint : (List<TrackPoint>) pointList) {
                                    double dist = S.c_2.f(geoPoint, waypoint);
                                    if (dist < minDist) {
                                        minTrack = track;
                                        minPoint = waypoint;
                                        minDist = dist;
                                    }
                                }
                                if (minPoint != null) {
                                    g_2 minScreen = mapView.getMapViewProjection().b(minPoint);
                                    double x1 = point.a;
                                    double x2 = minScreen.a;
                                    double y1 = point.b;
                                    double y2 = minScreen.b;
                                    if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= maxDistSq) {
                                        found = true;
                                        if (pass == 0) {
                                            waypointTapped = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A miss is still reported as handled, and the current selection is left as it was.
        if (!found) {
            return true;
        }
        Track selected = currentTrack2;
        // Any hit on a different track clears the open state, whichever branch follows.
        if (minTrack != selected) {
            trackOpen = false;
        }
        if (waypointTapped) {
            selectTrack(minTrack, -1, false);
            selectWaypoint(minTrack, minPoint);
        } else if (minTrack == selected) {
            selectPoint(minTrack, selected.points.indexOf(minPoint));
        } else {
            selectTrack(minTrack, -1, false);
        }
        return true;
    }

    void stopLocationUpdates() {
        // permissionRequested doubles as the "updates registered" flag, so updates are removed
        // only once.
        if (permissionRequested) {
            LocationRequests.removeUpdates(activity, changeListener);
            permissionRequested = false;
        }
        setButtonTint(Color.BLACK);
        // This removes every pending callback and message on this handler, not only location ones.
        mainHandler.removeCallbacksAndMessages(null);
    }

    void pickFolder(final List files, final boolean merge, final boolean skyview, final boolean query) {
        // The handler is stored under the same code as the request below, so the result can find
        // it. It captures these arguments for use when the folder comes back.
        activityCallbacks.put(536, (ActivityResultHandler) data -> loadTracksFromIntent(files, merge, skyview, query, data));

        Intent fileChooserIntent = new Intent(activity, File_picker.class);

        fileChooserIntent.putExtra("start_folder", TrackUtils.getTracksFolderPath());
        fileChooserIntent.putExtra("prompt", "Select folder");
        fileChooserIntent.putExtra("folder", true); // Only folders may be selected

        startActivityForResult(fileChooserIntent, 536);
    }

    TrackPoint getSelectedPoint() {
        // Clamps an index left past the end after points were removed. An empty list gives -1 and
        // so returns null.
        if (currentTrack2.selectedIndex >= currentTrack2.points.size()) {
            currentTrack2.selectedIndex = currentTrack2.points.size() - 1;
        }
        int index = currentTrack2.selectedIndex;
        if (index < 0) {
            return null;
        }
        return (TrackPoint) currentTrack2.points.get(index);
    }

    void openUri(Uri uri) {
        if (uri == null) {
            return;
        }
        String extension;
        String path;
        if ("file".equals(uri.getScheme())) {
            extension = TrackUtils.getExtension(uri.getPath());
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            extension = TrackUtils.getExtension(TrackUtils.getContentFileName(uri.toString()));
            path = uri.toString();
        } else {
            path = uri.toString();
            extension = TrackUtils.getExtension(path);
        }
        // Only .gpx is loaded as a track. Map, archive and xml types go through openUris only for
        // content URIs.
        if (extension.equals(".gpx")) {
            loadTrack(path, 0, true);
        } else if (!extension.equals(".zip") && !extension.equals(".map") && !extension.equals(".mbtiles") && !extension.equals(".gemf")
                && !extension.equals(".amap") && !extension.equals(".xml")) {
            TrackUtils.toastOnMain("Can't display this file type");
        } else if ("content".equals(uri.getScheme())) {
            List list = new ArrayList<>();
            list.add(uri);
            openUris(list);
        } else {
            "file".equals(uri.getScheme());
        }
    }

    void stopGpsIfIdle() {
        if (!isGpsInUse()) {
            stopLocationUpdates();
        }
        // The button is refreshed whether or not updates were stopped.
        updateGpsButton();
    }

    void removeSelectionLayer() {
        // Nulling the field makes repeated calls harmless.
        if (selectionLayer != null) {
            mapView.getLayerManager().g().h(selectionLayer);
            selectionLayer = null;
        }
    }

    int getTileSize() {
        // Tile size steps up with the pixel size of 160 dp. For example, 480 gives 768, 501 or
        // more gives 1024, and 380 or less gives 512.
        int size = TrackUtils.toPixels(this, 160.0);
        if (size > 500) {
            return 1024;
        }
        if (size > 380) {
            return 768;
        }
        return 512;
    }

    void openPlaceNameSearch() {
        Intent intent = new Intent(this, PlaceNameActivity.class);
        R.c_2 centre = mapView.getModel().d.o();
        intent.putExtra("extra_lat", centre.c());
        intent.putExtra("extra_lon", centre.d());
        l0.d_2 mapFile = baseMapFile;
        // Falls back to fallbackLayer when no base map file is open. The reference is weak, so the
        // static field alone does not keep the map file reachable.
        PlaceNameActivity.mapFileRef = new WeakReference<>(mapFile == null ? fallbackLayer : mapFile);
        startActivityForResult(intent, 526);
    }

    void closeMapFile() {
        currentTitle = "";
        statusText.setVisibility(View.GONE);
        // Only the first active item is released per call.
        if (activeItems.size() > 0) {
            ((a0.c_2) activeItems.get(0)).a();
            activeItems.remove(0);
        }
        if (tileLayer != null) {
            mapView.getLayerManager().g().h(tileLayer);
            tileLayer.g();
            tileLayer = null;
            // The overlay layer is removed only as part of removing a tile layer.
            if (overlayLayer != null) {
                mapView.getLayerManager().g().h(overlayLayer);
                overlayLayer.g();
                overlayLayer = null;
            }
            TrackUtils.logDebug("Destroy Tile layer");
        }
    }

    void closeCurrentTrack() {
        View view = infoPanel;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // Selection state is also cleared on the track itself, so it shows no highlighted point
        // when shown again.
        if (currentTrack2 != null) {
            hideTrackSelection();
            Track track = currentTrack2;
            track.selectedIndex = -1;
            track.highlighted = false;
        }
        currentTrack2 = null;
        trackOpen = false;
        selectionActive = false;
    }

    // Debug check that a file can be written to shared Documents through MediaStore
    void testDocumentWrite() {
        if (TrackUtils.debuggable && Build.VERSION.SDK_INT >= 29) {
            ContentResolver contentResolver = activity.getContentResolver();
            Uri uri;
            OutputStream stream = null;
            try {
                ContentValues values = new ContentValues();
                values.put("_display_name", "abcde");
                values.put("mime_type", "application/octet-stream");
                values.put("relative_path", "Documents/test33");
                uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
                stream = contentResolver.openOutputStream(uri, "w");
                if (stream != null) {
                    stream.write(new byte[]{1, 2, 3, 4});
                    TrackUtils.logDebug("Write documents appeared to work, uri " + uri);
                }
            } catch (Exception e) {
                TrackUtils.logDebug(e.getMessage());
                return;
            } finally {
                TrackUtils.closeQuietly(stream);
            }
            // Reached only when insert and open did not throw; any exception returns early.
            showDocumentUri(uri);
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex("_data");
                    // getColumnIndex returns -1 when the provider has no such column.
                    if (columnIndex >= 0) {
                        showDocumentPath(cursor.getString(columnIndex));
                    }
                }
            } catch (Exception e) {
                TrackUtils.logDebug(e.getMessage());
            } finally {
                TrackUtils.closeQuietly(cursor);
            }
        }
    }

    void closeQuietly(Closeable closeable) {
        TrackUtils.closeQuietly(closeable);
    }

    Drawable getTrackIcon() {
        int height = dpToPx(24.0);
        Drawable drawable = getResources().getDrawable(DrawableIds.track_icon).mutate();
        // Width is scaled to keep the icon's aspect ratio at the target height. Multiplying before
        // dividing keeps integer precision: for example, 48x32 at height 72 gives width 108.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight(), height);
        return drawable;
    }

    void openClipData(ClipData data) {
        List list = new ArrayList<>();
        for (int i = 0; i < data.getItemCount(); i++) {
            Uri uri = data.getItemAt(i).getUri();
            // Items without a URI, such as plain text, are skipped. An empty list is still passed
            // on.
            if (uri != null) {
                list.add(uri);
            }
        }
        openUris(list);
    }

    void showTrackStats(Track track) {
        statsTrack = track;
        // A recording track is shown as a snapshot in a new list, so points appended by the
        // recorder do not change it while stats are open. The last location is added to the
        // snapshot only. statsTrack keeps the original for later comparison.
        if (track == recordingTrack) {
            // Show a copy of the recording track, ending at the last location
            Track copy = new Track();
            statsTrackCopy = copy;
            copy.selectedIndex = track.selectedIndex;
            copy.points = new ArrayList<>(track.points);
            statsTrackCopy.name = track.name;
            if (lastLocation != null) {
                TrackPoint point = new TrackPoint(lastLocation);
                statsTrackCopy.points.add(point);
            }
            track = statsTrackCopy;
        }
        TrackStatsActivity.setTrack(track);
        startActivityForResult(new Intent(this, TrackStatsActivity.class), 530);
        TrackUtils.logDebug(new StringBuilder().append("Started display stats").append(statsTrack == recordingTrack ? " for recording track" : "")
                .toString());
    }

    void confirmStopRecordingAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Please confirm that you want to stop recording and exit AMap");
        builder.setPositiveButton("Stop / Exit", (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    void handleSecondaryMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == StringIds.settings) {
            showSettingsMenu();
        } else if (id == StringIds.language) {
            testDocumentWrite();
        }
    }
}
