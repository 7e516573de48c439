package nz.raltaza.AMapViewer;

import app.ids.ColorIds;

import app.ids.GeoMath;

import app.ids.StringIds;

import layers.DefinitionLayer;

import R.g_2;

import Z.e_2;

import a0.b_2;

import h0.o_2;

import k0.c_2;

import k0.d_2;

import n0.h_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AMap extends Activity
{

    static int activityCount;
    static int lastVersion;
    static WeakReference currentInstance;
    static boolean dialogShown;
    f0.a_2 extraOverlay;
    boolean keepScreenOn;
    RecordingState recordingState;
    int minZoom;
    int maxZoom;
    LinearLayout controlsView;
    HgtTileLayer elevationView;
    GpxTrack currentTrack2;
    GpxTrack recordingTrack;
    SharedPreferences prefs;
    boolean fullScreen;
    GpxTrack routeTrack;
    TextView statusText2;
    protected W.a_2 mapView;
    int lastProgress;
    protected d_2 preferenceStore;
    TrackPoint lastPoint;
    protected h_2 currentStyle;
    int fixCount;
    protected SharedPreferences defaultPrefs;
    Location lastLocation;
    SessionInfo sessionInfo;
    e0.a_2 labelLayer;
    e_2 tileLayer;
    boolean gpsActive;
    e_2 overlayLayer;
    boolean alwaysGps;
    String mapFileName;
    int densityDpi;
    String[] mapLanguages;
    long lastUpdateTime;
    int tileSize;
    int cacheSize;
    MapController mapController;
    int activityLevel;
    l0.d_2 mapFile;
    View gpsButton;
    boolean recording;

    protected List activeItems = new ArrayList<>();
    Activity activity = this;
    String currentTitle = "";
    String extraInfo = "";
    String copyrightText = "";
    final int initialZoom;
    List tracks;
    final int[] colorValues;
    final String[] colorNames;
    LocationRequests.LocationCallback changeListener;
    c_2 gpsSink;
    Handler mainHandler;
    View infoView;
    Runnable autoSaveTask;
    GuidePanel fileLoader;

    /**
     * Opens a .map, .amap or tile archive file as the base map layer.
     * An empty or null path opens the bundled low resolution world map.
     *
     * @param path map file to open
     * @return true if the map was loaded
     */
    private boolean loadMapFile(String path)
    {
        String fileName = path == null || path.equals("") ? MapFileUtils.getAppFolder() + "/WorldLowRes.mbtiles" : path;
        // The old base layer is cleared before the new file is checked, so any false return leaves
        // no base map layer.
        clearTileLayer();
        R.c_2 startPosition = null;
        mapFile = null;
        cacheSize = getMinCacheSize();
        // Every early return false leaves mapFileName at this name in the new file's folder, never
        // at the file that failed. The real path is assigned only after a layer has been added.
        mapFileName = new File(fileName).getParent() + "/NoMatch$#$#.###";
        String extension = MapFileUtils.getExtension(fileName);
        R.a_2 boundingBox;
        int startZoom;
        if (extension.equals(".map"))
        {
            b_2 tileCache = new b_2(cacheSize);
            activeItems.add(0, tileCache);
            try
            {
                mapLanguages = (mapFile = new l0.d_2(new File(fileName), prefs.getString("PREFS_MAP_LANGUAGE", null))).o();
                m0.c_2 info = mapFile.n();
                // Zoom levels below 3 are never offered, whatever the file declares.
                if ((minZoom = info.p) < 3)
                    minZoom = 3;
                maxZoom = info.q;
                // The build date prints in UTC with English month names, for example "5 Mar 2021".
                // The Long is read as epoch milliseconds.
                SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                MapFileUtils.logDebug(currentTitle = info.b + "\nBuilt on " + format.format(Long.valueOf(info.h)) + "\nFormat Version " + info.f);
                MapFileUtils.logDebug("Max zoom " + (int) info.q + " min zoom " + (int) info.p);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Error opening that map", Toast.LENGTH_LONG).show();
                mapFile = null;
                return false;
            }
            // activeItems.get(0) is the cache inserted at index 0 just above, so the insert must
            // stay at the front.
            o_2 rendererLayer = new o_2((a0.c_2) activeItems.get(0), mapFile, mapView.getModel().d, false, false, true, T.d_2.c)
            {
                @Override
                public boolean j(R.c_2 tapPosition, g_2 layerXY, g_2 tapXY)
                {
                    return AMap.this.onMapTapped(tapPosition);
                }
            };
            rendererLayer.A(loadTheme(preferenceStore.e("PREFS_LAST_THEME", "")));
            tileLayer = rendererLayer;
            boundingBox = mapFile.a();
            startPosition = mapFile.A();
            startZoom = mapFile.B().byteValue();
            addLayer(tileLayer, 0);
            MapFileUtils.logDebug("Adding labels layer");
            // Labels use order 10, so they are drawn over the base layer at 0. They are built from
            // the renderer's y().
            addLayer(labelLayer = new e0.a_2(T.d_2.c, ((o_2) tileLayer).y()), 10);
            if (currentTitle.contains("openandromaps"))
                setCopyright("\u00a9 OSM Contributors", "");
        }
        else if (extension.equals(".amap"))
        {
            b_2 tileCache = new b_2(cacheSize);
            // This cache is appended rather than put first, because the definition layer receives
            // tileCache directly and never reads activeItems.get(0).
            activeItems.add(tileCache);
            MapDefinition definition = MapDefinition.load(fileName);
            if (definition == null)
            {
                MapFileUtils.toastOnMain("Error in definition file");
                return false;
            }
            DefinitionLayer definitionLayer = new DefinitionLayer(tileCache, mapView.getModel().d, definition, T.d_2.c)
            {
                @Override
                public boolean j(R.c_2 tapPosition, g_2 layerXY, g_2 tapXY)
                {
                    return AMap.this.onMapTapped(tapPosition);
                }
            };
            tileLayer = definitionLayer;
            boundingBox = new R.a_2(definition.getMinLatitude(), definition.getMinLongitude(),
                    definition.getMaxLatitude(), definition.getMaxLongitude());
            currentTitle = definition.getDescription();
            minZoom = definition.getMinZoom();
            maxZoom = definition.getMaxZoom();
            // Definition files and archives start at their minimum zoom.
            startZoom = minZoom;
            setCopyright(definition.getCopyright(), definition.getCopyrightLink());
            addLayer(tileLayer, 0);
            // The layer is activated only after it is in the layer manager.
            definitionLayer.activate();
        }
        else
        {
            b_2 tileCache = new b_2(cacheSize);
            TileArchive archive = TileArchive.open(fileName, false);
            // An archive that fails to open gives no message here.
            if (archive == null)
                return false;
            currentTitle = archive.getDescription();
            minZoom = archive.getMinZoom();
            maxZoom = archive.getMaxZoom();
            // The archive wraps the cache and goes to the front of activeItems, because the layer
            // below reads it back with get(0).
            activeItems.add(0, new a0.d_2(tileCache, archive));
            tileLayer = new i0.a_2((a0.c_2) activeItems.get(0), mapView.getModel().d, T.d_2.c, false)
            {
                @Override
                public boolean j(R.c_2 tapPosition, g_2 layerXY, g_2 tapXY)
                {
                    return AMap.this.onMapTapped(tapPosition);
                }
            };
            boundingBox = archive.getBoundingBox();
            startZoom = archive.getMinZoom();
            addLayer(tileLayer, 0);
            setCopyright(MapFileUtils.formatAttribution(archive.getAttribution()), "");
        }

        mapFileName = fileName;
        MapFileUtils.logDebug("Map file loaded " + mapFileName + " max zoom " + (int) getMaxZoom() + " min zoom " + (int) getMinZoom());
        preferenceStore.a("PREFS_LAST_FILE", fileName);
        preferenceStore.d();
        mapView.setZoomLevelMax(getMaxZoom());
        mapView.setZoomLevelMin(getMinZoom());
        // Clamps the current zoom into the new map's range. For example, zoom 18 on a map with max
        // 14 becomes 14. max is set before min so the view limits are in place before any zoom
        // change.
        if (mapView.getModel().d.s() > getMaxZoom())
            mapView.setZoomLevel(getMaxZoom());
        else if (mapView.getModel().d.s() < getMinZoom())
            mapView.setZoomLevel(getMinZoom());
        else
            mapView.setZoomLevel(mapView.getModel().d.s());
        mapView.getModel().d.F(boundingBox);

        // Jump into the map area when the current position is outside it
        if (!boundingBox.b(mapView.getModel().d.p().a))
        {
            if (startPosition != null)
                mapView.setCenter(startPosition);
            else
                mapView.setCenter(boundingBox.e());
            // The zoom changes to the file's start zoom only when the view had to jump into the
            // map area.
            mapView.setZoomLevel((byte) startZoom);
        }
        // Layout, grid and redraw run last, so they see the final layers and zoom limits.
        setupLayout();
        selectGridLayer();
        redrawLayers();
        return true;
    }

    /**
     * Inserts the layer before the first layer of equal or higher order
     */
    void insertLayer(Z.a_2 layer, int order)
    {
        layer.d = order;
        Z.c_2 layers = getLayerManager();
        for (int i = 0; i < layers.size(); i++)
        {
            // Equal orders insert before the existing layer. For example, orders [0, 10, 35] plus
            // a new 10 give [0, 10new, 10, 35]. With no match, the layer is appended on top.
            if (layers.g(i).d >= order)
            {
                layers.a(i, layer);
                return;
            }
        }
        layers.c(layer);
    }

    void fillElevations()
    {
        if (currentTrack2 == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Trackpoint elevations");
        GpxTrack track = currentTrack2;
        int selected = track.selectedIndex;
        // A selection outside the list counts as none, and only "All Points" and "Cancel" are
        // offered.
        boolean hasSelection = selected >= 0 && selected < track.points.size();
        String[] items = hasSelection ? new String[]{"Before Selected Point", "After Selected Point", "All Points", "Cancel"}
                : new String[]{"All Points", "Cancel"};
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Indexes follow the items array. With a selection they are 0 Before, 1 After, 2
                // All, 3 Cancel. Without one they are 0 All, 1 Cancel.
                int end = AMap.this.currentTrack2.points.size();
                int start;
                if (which == 0 && hasSelection)
                {
                    // "Before" covers [0, selected), and "After" covers (selected, size). The
                    // selected point itself is never changed by either.
                    end = AMap.this.currentTrack2.selectedIndex;
                    start = 0;
                }
                else if (which == 1 && hasSelection)
                {
                    start = AMap.this.currentTrack2.selectedIndex + 1;
                }
                else
                {
                    // only "All Points" is left, anything else is Cancel
                    if (which != 0 && (which != 2 || !hasSelection))
                        return;
                    start = 0;
                }
                // An empty range returns before pushUndo, so no undo step is recorded. Selecting
                // the first point and choosing "Before" gives end 0, start 0.
                if (end <= start)
                    return;

                // A single undo entry covers the whole range.
                AMap.this.currentTrack2.pushUndo("Fill elevations");
                int updated = 0;
                int skipped = 0;
                for (; start < end; start++)
                {
                    TrackPoint point = (TrackPoint) AMap.this.currentTrack2.points.get(start);
                    // elevationAt takes longitude first. The a field is latitude and b is
                    // longitude, as the GPS comparison in promptWaypoint shows.
                    double elevation = GeoMath.elevationAt(point.b, point.a);
                    if (elevation != GeoMath.noDataValue)
                    {
                        // A copy replaces the list entry, and the original point object is not
                        // modified.
                        TrackPoint updatedPoint = new TrackPoint(point);
                        updatedPoint.altitude = elevation;
                        AMap.this.currentTrack2.points.set(start, updatedPoint);
                        updated++;
                    }
                    else
                    {
                        skipped++;
                    }
                }
                String message = updated + " points updated. ";
                MapFileUtils.toastOnMain(skipped != 0 ? message + skipped + " points skipped due to no data file" : message);
                GpxTrack edited = AMap.this.currentTrack2;
                AMap.this.showTrack(edited, edited.selectedIndex, false);
                AMap.this.currentTrack2.save();
            }
        });
        builder.show();
    }

    void loadInBackground(String[] paths, boolean single)
    {
        // loadTrackFiles runs on a new thread, not the UI thread.
        new Thread(() -> loadTrackFiles(paths, single)).start();
    }

    void showGpsInfo()
    {
        R.c_2 centre = mapView.getModel().d.o();
        TrackPoint point = new TrackPoint(centre);
        Intent intent = new Intent(this, GpsInfoActivity.class);
        MapFileUtils.putPointExtras(point, intent);
        startActivityForResult(intent, 532);
    } // showGpsInfo

    void addPointAfter()
    {
        R.c_2 centre = mapView.getModel().d.o();
        // An empty track gets a waypoint instead of a trackpoint.
        if (currentTrack2.points.size() == 0)
        {
            addWaypoint();
            return;
        }

        int index = currentTrack2.selectedIndex;
        if (index < 0)
            return;

        TrackPoint neighbour = getSelectedWaypoint();
        if (null == neighbour) return;

        currentTrack2.pushUndo("Add Point");

        int newIndex = index + 1;
        // The altitude is copied from the selected point. The elevation data replaces it only when
        // it has a value.
        TrackPoint newPoint = new TrackPoint(centre.a, centre.b, neighbour.altitude, 1.0, 0L, false);

        double elev = GeoMath.elevationAt(centre.b, centre.a);
        if (elev != GeoMath.noDataValue)
            newPoint.altitude = elev;

        // The new point goes after the selected one, with time 0 until interpolateTimes sets it.
        currentTrack2.points.add(newIndex, newPoint);
        interpolateTimes(currentTrack2.points, newIndex);
        selectPoint(currentTrack2, newIndex);
        currentTrack2.unsaved = true;
    }

    /**
     * @param track track to show after choosing file
     */
    void focusTrack(GpxTrack track)
    {
        selectPoint(track, -1);
        // The view centres on the first trackpoint, else the first waypoint. An empty track leaves
        // the view where it is.
        if (track.points.size() > 0)
            mapView.setCenter((R.c_2) track.points.get(0));
        else if (track.waypoints.size() > 0)
            mapView.setCenter((R.c_2) track.waypoints.get(0));
        redrawLayers();

    }

    void chooseOverlay(MenuItem item)
    {
        // This works as a toggle. Without an overlay a file is picked, otherwise the overlay is
        // removed. The menu item is not used.
        if (overlayLayer == null)
        {
            Intent intent = new Intent(this, File_picker.class);
            intent.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
            if (mapFileName != null && !mapFileName.equals(""))
                intent.putExtra("highlight_file", mapFileName);
            intent.putExtra("prompt", "Select map overlay file");

            String t = ".mbtiles|.gemf|.map|.amap";
            intent.putExtra("extensions", t);
            startActivityForResult(intent, 527);
            return;
        }

        clearOverlay();
    }

    public boolean isBusy()
    {
        // Any recording, GPS use or active file loading counts as busy.
        return recording || gpsActive || alwaysGps || fileLoader.isActive();
    }

    void addTimedPoint()
    {
        R.c_2 centre = mapView.getModel().d.o();
        if (currentTrack2.points.size() == 0)
        {
            addWaypoint();
            return;
        }

        TrackPoint finalNeighbour;

        TrackPoint neighbour = getSelectedWaypoint();
        if (null == neighbour) return;

        final long ms = 10000;
        // The new point is timed 10 s before the selected point. For example, 1,000,000 ms becomes
        // 990,000 ms before interpolateTimes runs.
        finalNeighbour = new TrackPoint(centre.a, centre.b, neighbour.altitude, 1, neighbour.time - ms, false);

        int index = currentTrack2.selectedIndex;
        if (index < 0)
            return;

        currentTrack2.pushUndo("Add Point");

        double elev2 = GeoMath.elevationAt(centre.b, centre.a);
        if (elev2 != GeoMath.noDataValue)
            finalNeighbour.altitude = elev2;

        // Inserting at index puts the new point before the selected one, and the selection moves
        // to the new point.
        currentTrack2.points.add(index, finalNeighbour);
        interpolateTimes(currentTrack2.points, index);
        selectPoint(currentTrack2, index);
        currentTrack2.unsaved = true;
    }

    /**
     * Stops the recorder, deletes the raw file and saves the recorded track as .gpx.
     * A track without trackpoints or waypoints is dropped.
     *
     * @param quiet true to skip the result message and the redraw
     */
    void stopRecording(boolean quiet)
    {
        recording = false;
        String rawPath = GPSRecorder.recordFilePath;
        FileWriter writer = GPSRecorder.outputWriter;
        // The raw file is deleted and the stored record path emptied only if a writer was still
        // open.
        if (writer != null)
        {
            closeQuietly(writer);
            new File(rawPath).delete();
            GPSRecorder.outputWriter = null;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("prefs_rec_file", "");
            edit.apply();
        }

        if (gpsActive)
            toggleGps();
        clearGpsState();

        recordingTrack.description = String.format("Recorded on %s %s / Android version %s / AMap version %s", Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE, "39.02");

        // The recorder service may already be gone, so the weak reference can be null or cleared.
        Reference recorderRef = GPSRecorder.instanceRef;
        if (recorderRef != null)
        {
            GPSRecorder recorder = (GPSRecorder) recorderRef.get();
            if (recorder != null)
                recorder.tracker.finish();
        }

        recordingTrack.complete();
        // The match ignores case. For example, "walk.RAW.gpx" becomes "walk.gpx". A path without
        // that suffix is left unchanged, so the track would be saved to the raw path that was
        // deleted above.
        String path = rawPath.replaceAll("(?i)\\.raw\\.gpx$", ".gpx");
        GpxTrack track = recordingTrack;
        track.filePath = path;
        track.name = MapFileUtils.getBareFileName(path);
        recordingTrack.recording = false;

        // A recording with neither trackpoints nor waypoints is dropped and never written. The
        // service is stopped on both paths.
        if (recordingTrack.points.size() == 0 && recordingTrack.waypoints.size() == 0)
        {
            removeLayer(recordingTrack.layer);
            if (recordingTrack.current)
                closeCurrentTrack();

            // recordingTrack and recordingState are cleared only when the track was still listed.
            if (tracks.contains(recordingTrack))
            {
                recordingTrack.layer.t(null);
                tracks.remove(recordingTrack);
                redrawLayers();
                recordingTrack = null;
                recordingState = null;
                MapFileUtils.toastOnMain("Track not saved, it has no trackpoints or waypoints");
            }
            Intent intent = new Intent(activity, GPSRecorder.class);
            activity.stopService(intent);
            return;
        }

        GpxTrack finished = recordingTrack;
        // recordingTrack is cleared before saving, so the finished track is no longer treated as
        // the recording.
        recordingTrack = null;
        boolean saved = finished.save();
        // With waypoints but no trackpoints the index is -1, which selects no point.
        selectPoint(finished, finished.points.size() - 1);
        if (!quiet)
        {
            if (saved)
                MapFileUtils.toastOnMain("Track saved as " + MapFileUtils.absoluteToLabel(path));
            else
                MapFileUtils.toastOnMain("Track save error " + MapFileUtils.absoluteToLabel(path));
            redrawLayers();
        }
        Intent intent = new Intent(activity, GPSRecorder.class);
        activity.stopService(intent);
    }

    void showDebugInfo()
    {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        long privateDirty = memoryInfo.getTotalPrivateDirty();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        long elapsed = (SystemClock.elapsedRealtime() - lastElapsedMillis) / 1000L;
        // Elapsed time is in seconds. elapsedRealtime counts deep sleep and uptimeMillis does not,
        // so their difference estimates the time asleep.
        long sleep = elapsed - (SystemClock.uptimeMillis() - lastUpdateTime) / 1000L;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("Elapsed %d\nSleep %d\nRAM %d Mb\nReal dpi %.0f\nGeneral scale %.2f\nFont scale %.2f",
                Long.valueOf(elapsed), Long.valueOf(sleep), Long.valueOf(privateDirty / 1024L), Float.valueOf(metrics.xdpi),
                Float.valueOf(metrics.densityDpi / metrics.xdpi),
                Float.valueOf(metrics.scaledDensity * 160.0F / metrics.xdpi)));
        builder.setPositiveButton("OK", null);
        builder.setNegativeButton("Reset timers", (dialog, which) -> resetTrackingTimes(dialog, which));
        // The flag is reset before showing, and the dismiss listener passes the dialog to
        // markDialogShown.
        dialogShown = false;
        builder.setOnDismissListener(dialog -> markDialogShown(dialog));
        builder.show();
    }

    void promptWaypoint(String how, GpxTrack track, String name)
    {

        Location here = LocationRequests.lastKnown;
        long now = new Date().getTime();

        TrackPoint destination = null;
        if (how.equals("gps"))
        {

            // Location.getTime is compared with wall-clock milliseconds. A fix 30 s old or older
            // counts as unavailable.
            if (here == null || now - here.getTime() >= 30000)
            {
                MapFileUtils.toastOnMain("GPS Location not available");
                return;
            }
            destination = new TrackPoint(here);
        }

        // Any value of how other than "gps" places the waypoint at the screen centre.
        if (null == destination)
        {
            destination = new TrackPoint(mapView.getModel().d.o());
            destination.time = now; // waypoint at screen centre
            double elev;
            // 1e-4 degrees of latitude is about 11 m. When the last fix is that close to the
            // screen centre and has an altitude, the GPS altitude wins over the elevation data.
            if (here != null && Math.abs(destination.a - here.getLatitude()) < 1e-4
                    && Math.abs(destination.b - here.getLongitude()) < 1e-4
                    && here.hasAltitude())
                elev = here.getAltitude();
            else
                elev = GeoMath.elevationAt(destination.b, destination.a);

            if (elev != GeoMath.noDataValue)
                destination.altitude = elev;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Waypoint name");
        final EditText nameEdit = createNameField(name == null ? "" : name);
        builder.setView(nameEdit);
        TrackPoint finalDestination = destination;
        // a lambda can't use a variable that is not effectively final
        builder.setPositiveButton("OK",
                (DialogInterface dialog, int id) ->
                        onWaypointNameEntered(nameEdit, track, finalDestination, how, dialog, id));

        builder.setNegativeButton("Cancel", null);

        builder.setNeutralButton("Full Edit", (DialogInterface dialog, int id) -> {
            onWaypointEditConfirmed(finalDestination, nameEdit, track, dialog, id);
        });
        builder.show();

    }

    void toggleGps()
    {
        if (!gpsActive)
        {
            // Runtime permission is needed from API 23. Without it the request is sent and GPS
            // stays off. Nothing here toggles it again.
            if (Build.VERSION.SDK_INT >= 23
                    && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                    != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(getLocationPermissions(), 123);
                return;
            }

            if (!LocationRequests.isGpsEnabled(this))
            {
                MapFileUtils.toastOnMain("You must enable GPS in android location settings");
                return;
            }

            // The fix count restarts with every new GPS session.
            fixCount = 0;
            gpsActive = true;
            gpsButton.setBackgroundResource(ColorIds.gpsOnBackground);

            LocationRequests.startUpdates(this, changeListener);
            requestLocation();
        }
        else
        {
            gpsActive = false;
            clearGpsState();
            gpsButton.setBackgroundResource(ColorIds.gpsOffBackground);
        }

        redrawLayers();
    }

    /**
     * Load new map file, and when loaded, offer to use its folder as the maps folder
     *
     * @param trialFile map to consider loading
     */
    void askChangeMapsFolder(final String trialFile)
    {
        if (loadFile(trialFile))
        {
            File actualFolder = new File(trialFile);
            final String parentPath = actualFolder.getParent();

            // The folder prompt appears only after a successful load from a folder other than the
            // default maps folder.
            if (!parentPath.equals(MapFileUtils.getMapsDefaultDir()))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Change maps folder ?");
                builder.setMessage("Do you want to use this folder next time ? " + MapFileUtils.absoluteToLabel(parentPath) + " ?");
                builder.setPositiveButton("Yes", (dialog, id) -> saveFolderAndCheckAccess(parentPath, dialog, id));
                builder.setNegativeButton("No", null);
                builder.show();
            }
        }
    }

    void initOverlayView()
    {
        RelativeLayout table = (RelativeLayout) findViewById(StringIds.overlayContainer);
        elevationView = new HgtTileLayer(mapView, this, table);
        // Order 35 puts this layer above the labels at 10 and the base map at 0.
        addLayer(elevationView, 35);

    } // initOverlayView

    void showLanguageDialog()
    {

        h_2 s = currentStyle;
        if (s == null)
            return;

        Map m = s.d();

        List<String> list = new ArrayList<>();

        List ids = new ArrayList<>();

        String selection = prefs.getString(currentStyle.b(), null);

        boolean current = false;
        // Only entries with a non-empty f() list are offered, named by their "en" text.
        for (n0.g_2 ent : (Collection<n0.g_2>) m.values())
        {
            // only entries with categories can be chosen
            if (ent.f() != null && ent.f().size() > 0)
            {
                String name = ent.g("en");
                String id = ent.e();
                if (id.equals(selection))
                {
                    name = "\u2714 " + name;
                    current = true;
                }
                list.add(name);
                // The check mark goes on the entry whose id matches the stored selection. When
                // none matches, "Everything" gets it.
                ids.add(id);
            }
        }

        if (current)
            list.add("Everything");
        else
            list.add("\u2714 Everything");

        // The null id pairs with "Everything", keeping ids parallel to list so that which indexes
        // both.
        ids.add(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(list.toArray(new String[0]), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String id = (String) ids.get(which);
                SharedPreferences.Editor edit = AMap.this.prefs.edit();
                // Storing null for "Everything" removes the key, as SharedPreferences.Editor
                // treats a null value as remove.
                edit.putString(AMap.this.currentStyle.b(), id);
                edit.apply();
                tryLoadTheme(AMap.this, AMap.this.mapFileName);
            }
        });

        builder.show();
    }

    void fudgeTimestamps()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Adjust timestamps from selected point to end?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {

                GpxTrack track = currentTrack2;
                int index = track.selectedIndex;
                // With no selection, adjusting starts after the first point.
                if (index < 0)
                    index = 0;

                track.pushUndo("Fudge timestamps");

                TrackPoint p2, p1;
                double sec;
                // Points are handled in order, so each new time builds on the already adjusted
                // time of the previous point. The f result is treated as seconds. For example, 2.5
                // adds 2500 ms. The point at index itself keeps its time.
                for (int i = index + 1; i < currentTrack2.points.size(); i++)
                {
                    p2 = (TrackPoint) currentTrack2.points.get(i - 1);
                    p1 = new TrackPoint((TrackPoint) currentTrack2.points.get(i));
                    sec = S.c_2.f(p2, p1);
                    p1.time = p2.time + (long) (sec * 1000);
                    currentTrack2.points.set(i, p1);

                }
                // The track is only flagged unsaved here. It is neither redrawn nor saved.
                currentTrack2.unsaved = true;
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * @param usingFile true to open the chosen track, false to append it
     */
    void chooseTrackFile(boolean usingFile)
    {
        Intent intent = new Intent(this, File_picker.class);
        StringBuilder paths = new StringBuilder();
        for (GpxTrack track : (List<GpxTrack>) tracks)
        {
            // The track being recorded is never highlighted or offered for merging.
            if (track == recordingTrack)
                continue;

            if (paths.length() > 0)
                paths.append("\n");

            paths.append(track.filePath);
        }

        intent.putExtra("start_folder", MapFileUtils.getTracksFolderPath());
        intent.putExtra("highlight_file", paths.toString());
        intent.putExtra("prompt", "Select track file");
        intent.putExtra("extensions", ".gpx");
        intent.putExtra("save_search", "track_search");
        intent.putExtra("latitude", mapView.getModel().d.o().c());
        intent.putExtra("longitude", mapView.getModel().d.o().d());
        // Request code 525 opens the chosen file and 531 appends it. The codes must match the
        // result handling.
        startActivityForResult(intent, usingFile ? 525 : 531);
    }

    void showHelp(String page)
    {
        Intent act = new Intent(activity, HelpWindow.class);
        act.putExtra("first_page", page);
        startActivityForResult(act, 543);
    }

    /**
     * Lets the user pick one of the other loaded tracks to merge with this one
     *
     * @param curTrack track to append to
     */
    void appendTrack(GpxTrack curTrack)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> names = new ArrayList<>();
        List<GpxTrack> trackList = new ArrayList<>();
        int count = tracks.size();
        for (int i = 0; i < count; i++)
        {
            GpxTrack track = (GpxTrack) tracks.get(i);
            if (track == recordingTrack)
                continue;
            if (track != curTrack)
            {
                names.add(track.name);
                trackList.add(track);
            }
        }

        // The current and recording tracks are excluded, so a single loaded track leaves nothing
        // to append.
        if (names.size() == 0)
        {
            Toast.makeText(this, "You must have already loaded the track you wish to append", Toast.LENGTH_LONG).show();
            return;
        }

        String array[] = names.toArray(new String[]{});
        builder.setItems(array, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                GpxTrack master = (GpxTrack) trackList.get(item);
                mergeTracks(curTrack, master);
            }
        });

        builder.show();
    }

    /**
     * Replaces any loaded track with the same file and displays the new one
     *
     * @param theTrack     track to add
     * @param path         name shown in the warning
     * @param trackNumber  colour index, 0 for the next free colour
     * @param showOnScreen select the track after displaying it
     */
    GpxTrack addTrackToList(GpxTrack theTrack, String
            path, int trackNumber, boolean showOnScreen)
    {
        for (int i = 0; i < tracks.size(); i++)
        {

            GpxTrack track = (GpxTrack) tracks.get(i);
            if (track.filePath != null && track.filePath.equals(theTrack.filePath))
            {
                undisplayTrack(track);
                // Stepping i back relies on undisplayTrack removing the entry from tracks. If the
                // entry stayed, the same index would match again and the loop would never end.
                --i;
            }
        }

        // An empty track is still displayed after the warning.
        if (theTrack.waypoints.size() == 0 && theTrack.points.size() == 0)
            Toast.makeText(this, "Track " + path + " has no trackpoints or waypoints", Toast.LENGTH_LONG).show();

        // A trackNumber of 0 takes the next free colour.
        displayTrack(theTrack, trackNumber == 0 ? nextColour() : trackNumber, showOnScreen);
        if (showOnScreen)
            selectPoint(theTrack, -1);

        return theTrack;
    }
}
