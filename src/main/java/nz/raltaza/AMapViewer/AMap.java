package nz.raltaza.AMapViewer;

import app.ids.ColorIds;

import geo.GeoPoint;

import graphics.GraphicsFactory;

import mapview.MapView;

import layer.Layer;
import layer.TileLayer;

import cache.SourceTileCache;
import cache.TileCache;

import amaplayer.AmapTileLayer;

import labels.LabelLayer;

import control.MapController;

import render.MapFileLayer;

import raster.RasterLayer;

import model.MapPosition;

import common.MapMoveListener;
import common.SettingsStore;

import reader.MapDataFile;

import header.MapInfo;

import theme.RenderTheme;
import theme.StyleDef;
import theme.ThemeCallback;
import theme.ThemeModel;
import theme.XmlRenderTheme;

import archive.ZipEntryReader;
import zip.ZipEntry;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class AMap extends Activity
{
    static class DialogQueue
    {
        /**
         * When set, the next runNext call is swallowed without running or removing anything.
         */
        private boolean skipNext;

        private final LinkedList queue = new LinkedList();

        public void enqueue(Runnable r)
        {
            queue.add(r);
        }

        public void skipNext()
        {
            skipNext = true;
        }

        public void runNext()
        {
            // An empty queue also clears a pending skip, so a skip never carries over to a later
            // enqueue.
            if (queue.size() == 0)
            {
                skipNext = false;
                return;
            }

            if (skipNext)
            {
                skipNext = false;
                return;
            }

            MapFileUtils.logDebug("Run_next_dialog, num left = "+queue.size());

            // Each call runs at most one queued dialog. The next one waits for another runNext, as
            // onImportDialogDismissed makes.
            Runnable r = (Runnable) queue.poll();
            if (r != null)
            {
                MapFileUtils.logDebug("Run_next_dialog Running");
                r.run();
            }
        }
    }

    /**
     * Builds the base theme's tag set from the style saved under the theme's key, plus that
     * style's enabled children.
     */
    class StyleThemeCallback implements ThemeCallback
    {
        @Override
        public Set loadStyleTags(ThemeModel themeModel)
        {
            // A null model still posts a redraw and yields no tags.
            if (themeModel == null)
            {
                postMapRedraw();
                return null;
            }

            currentStyle = themeModel;
            String styleName = prefs.getString(themeModel.getKey(), null);
            // No saved style, or a name the model doesn't know, yields null.
            if (styleName == null)
            {
                return null;
            }

            StyleDef styleDef = themeModel.getStyle(styleName);
            if (styleDef == null)
            {
                MapFileUtils.logDebug("Invalid style "+styleName);
                return null;
            }

            // Tags of enabled children are added into the set getTags returned. Disabled children
            // add nothing.
            Set tags = styleDef.getTags();
            Iterator it = styleDef.getChildren().iterator();

            StyleDef child;
            while (it.hasNext())
            {
                child = (StyleDef)it.next();
                if (child.isEnabled())
                {
                    tags.addAll(child.getTags());
                }
            }
            return tags;
        }
    }

    /**
     * Overlay themes take the union of every style's tags, enabled or not. The TreeSet drops
     * duplicates and keeps the tags sorted.
     */
    class OverlayThemeCallback implements ThemeCallback
    {
        @Override
        public Set loadStyleTags(ThemeModel themeModel)
        {
            if (themeModel == null)
            {
                postMapRedraw();
                return null;
            }

            Set overlayTags = new TreeSet();

            MapFileUtils.logDebug("Overlay Theme Callback " + "OK");

            Iterator it = themeModel.getStyles().values().iterator();

            StyleDef styleDef;
            while (it.hasNext())
            {
                styleDef = (StyleDef)it.next();
                overlayTags.addAll(styleDef.getTags());
            }
            return overlayTags;
        }
    }

    static class MenuEntry
    {
        GpxTrack track;
        CharSequence label;
        Drawable icon;

        MenuEntry(GpxTrack t, CharSequence l, Drawable i)
        {
            track = t;
            label = l;
            icon = i;
        }
    }

    static Uri sharedUri;
    static ClipData clipData;
    static int activityCount;
    static int lastVersion;
    static Handler uiHandler;
    static boolean activityStarted;
    static WeakReference activityRef;
    static WeakReference currentInstance;
    static boolean permissionsChecked;
    static boolean restartPending;

    static final String[] MAP_EXTENSIONS = {".map", ".mbtiles", ".gemf", ".amap"};

    /**
     * Arrays.asList gives a fixed-size view over MAP_EXTENSIONS.
     */
    static final List MAP_EXTENSION_LIST = Arrays.asList(MAP_EXTENSIONS);

    final private static int MY_STORAGE_PERMISSIONS_REQUEST = 126;
    final private static int NOTIFICATION_PERMISSIONS_REQUEST = 127;

    MapController mapController;
    boolean dialogShown;
    LocationOverlay locationOverlay;
    int screenWidth;
    int screenHeight;
    RelativeLayout mainLayout;
    LinearLayout infoPanel;
    SeekBar alphaSeekBar;
    ScaleBar scaleBar;
    View overlayControls;
    TextView coordsText;
    LinearLayout bottomPanel;
    View controlsView;
    LinearLayout rightPanel;
    LinearLayout alphaBar;
    GpxTrack selectedTrack;
    GpxTrack pendingTrack;
    SharedPreferences prefs;
    boolean compassOn;
    boolean permissionRequested;
    TextView statusText;
    TextView statusText2;
    TextView infoExtraView;
    GpxTrack lastTrack;
    GpxTrack activeTrack;
    View hintView;
    TextView hintText;
    protected MapView mapView;
    int activityLevel;
    protected SettingsStore settingsStore;
    TrackSegment lastSegment;
    protected ThemeModel currentStyle;
    int cacheSize;
    boolean mapDirty;
    protected SharedPreferences defaultPrefs;
    Location lastLocation;
    TrackRecorder trackRecorder;
    LabelLayer baseLabelLayer;
    LabelLayer labelLayer;
    TileLayer tileLayer;
    boolean followGps;
    TileLayer overlayLayer;
    boolean alwaysGps;
    String mapFilePath;
    String themeFilePath;
    Thread mainThread;
    int lineWidth;
    String[] dataFiles;
    long lastElapsedMillis;
    int lineStyle;
    long lastUpdateTime;
    int tileCacheSize;
    boolean tracksLoaded;
    HgtTileLayer elevationLayer;
    boolean cancelled;
    int fixCount;
    Layer selectedLayer;
    MapDataFile baseMapFile;
    MapDataFile overlayMapFile;
    private BroadcastReceiver broadcastReceiver;
    View gpsButton;
    boolean recordingActive;
    protected List activeItems = new ArrayList();
    Activity activity = this;
    String currentTitle = "";
    String extraInfo = "";
    String overlayFilePath = "";

    final int initialZoom = 3;
    List tracks = new ArrayList();
    Map activityCallbacks = new TreeMap();

    /**
     * Indexed together with colorNames, so both arrays must keep the same length and order. Values
     * are ARGB; the last two have alpha 0x80, about half opacity.
     */
    final int[] colorValues = {
            0xffa00000, 0xff00a000, 0xff0000ff,
            0xffa000a0, 0xffff8000, 0xff000000,
            0x80ff0000, 0x80000000};

    final String[] colorNames = {
            "Red", "Green", "Blue",
            "Magenta", "Orange", "Black",
            "Translucent Red", "Translucent Black"};

    Handler delayHandler;

    SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags save the preference and redraw. Programmatic setProgress calls, as
            // in addOverlay, stop here.
            if (!fromUser)
            {
                return;
            }

            if (overlayLayer != null)
            {
                // Progress is read as a percentage, so 50 gives alpha 0.5.
                overlayLayer.setAlpha(progress/100.0f);
            }

            if (labelLayer != null)
            {
                labelLayer.setAlpha(progress/100.0f);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREFS_OVERLAY_ALPHA", progress);
            editor.apply();
            redrawLayers();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    int nextRequestId = 43871;

    DialogQueue dialogCallbacks = new DialogQueue();

    StyleThemeCallback styleThemeCallback;
    OverlayThemeCallback overlayThemeCallback;
    LocationRequests.LocationCallback locationCallback;
    MapMoveListener mapMoveListener;
    Handler delayHandler2 = new Handler();
    View popupView = null;
    SlidingMenuPanel slidingMenu = null;
    Runnable autoSaveTask = this::postDelayedTask;
    GuidePanel guidePanel;

    public AMap()
    {
        delayHandler = new Handler();
        styleThemeCallback = new StyleThemeCallback();
        overlayThemeCallback = new OverlayThemeCallback();
        locationCallback = this::onNewLocation;
        mapMoveListener = new MapMoveListener()
        {
            @Override
            public void onMove()
            {
                // Moves reported off the main thread are ignored.
                if (Thread.currentThread() != mainThread)
                {
                    return;
                }

                if (followGps && lastLocation != null)
                {
                    MapPosition position = mapView.getModel().mapPosition;
                    if (position == null)
                    {
                        return;
                    }

                    GeoPoint center = position.getCenter();
                    if (center == null)
                    {
                        return;
                    }

                    // Any move away from the last fix means the user scrolled the map
                    if (center.longitude != lastLocation.getLongitude() || center.latitude != lastLocation.getLatitude())
                    {
                        followGps = false;
                        refreshGpsState();
                        gpsButton.setBackgroundResource(ColorIds.buttonBackground);
                        redrawLayers();
                        MapFileUtils.logDebug("Map scrolled, ending follow gps");
                    }
                }
            }
        };
        guidePanel = new GuidePanel();
    }

    // Entries inside folders sort after top-level entries
    private static int compareZipNames(String first, String second)
    {
        boolean firstInFolder = first.contains("/");
        boolean secondInFolder = second.contains("/");
        if (firstInFolder && !secondInFolder)
        {
            return 1;
        }

        if (secondInFolder && !firstInFolder)
        {
            return -1;
        }
        return 0;
    }

    private void onRemoveTracksConfirmed(boolean[] checked, List trackList, DialogInterface dialog, int which)
    {
        // checked and trackList are parallel: a set flag removes the track at the same position.
        for (int i = 0; i < checked.length; i++)
        {
            if (checked[i])
            {
                removeTrack((GpxTrack) trackList.get(i));
            }
        }
    }

    private void onImportDialogDismissed(DialogInterface dialog)
    {
        dialogCallbacks.runNext();
    }

    private void addOverlay(String path)
    {
        if (path.equals(""))
        {
            return;
        }

        overlayFilePath = path;
        String extension = MapFileUtils.getExtension(path);
        SharedPreferences.Editor editor = prefs.edit();
        // The stored overlay is cleared first and written back only at the end. Every early return
        // or failed open therefore leaves no overlay recorded.
        editor.putString("PREFS_LAST_OVERLAY", "");
        editor.apply();
        MapFileUtils.logDebug("Adding overlay " + path);
        int alpha = prefs.getInt("PREFS_OVERLAY_ALPHA", 50);
        overlayMapFile = null;

        if (extension.equals(".map"))
        {
            TileCache cache = new TileCache(tileCacheSize);
            activeItems.add(cache);
            MapDataFile mapFile;
            try
            {
                MapFileUtils.logDebug("Opening mapfile for overlay");
                mapFile = overlayMapFile = new MapDataFile(new File(path), prefs.getString("PREFS_MAP_LANGUAGE", null));
            }
            catch (Exception e)
            {
                overlayMapFile = null;
                Toast.makeText(this, "Error opening that map", Toast.LENGTH_LONG).show();
                return;
            }

            MapInfo info = mapFile.getMapInfo();
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            extraInfo = info.comment + "\nBuilt on " + format.format(info.mapDate) + "\nFile Version " + info.fileVersion;

            MapFileUtils.logDebug("Creating overlay layer");
            overlayLayer = new MapFileLayer(cache, overlayMapFile, mapView.getModel().mapPosition, true, false, true, GraphicsFactory.INSTANCE) {};

            MapFileUtils.logDebug("Creating theme");
            // A theme file next to the map is used when there is one
            String themePath = path.replaceAll("(?i)[.]map$", ".theme.xml");
            File themeFile = new File(themePath);
            RenderTheme theme;
            if (themeFile.exists())
            {
                try
                {
                    theme = new XmlRenderTheme(themeFile);
                }
                catch (Exception e)
                {
                    theme = null;
                }
            }
            else
            {
                theme = null;
            }

            // A theme file that is missing or fails to parse falls back to the built-in ">elevate"
            // theme with the overlay callback.
            RenderTheme overlayTheme = theme == null ? new InternalRenderTheme(">elevate", overlayThemeCallback) : theme;
            ((MapFileLayer) overlayLayer).setRenderTheme(overlayTheme);
            // Overlay layers use position 20 in every branch, and the overlay's labels use 22.
            addLayer(overlayLayer, 20);

            MapFileUtils.logDebug("Adding overlay labels layer");
            addLayer(labelLayer = new LabelLayer(GraphicsFactory.INSTANCE, ((MapFileLayer) overlayLayer).getLabelStore()), 22);
            labelLayer.setAlpha(alpha / 100.0f);
        }
        else if (extension.equals(".amap"))
        {
            TileCache cache = new TileCache(tileCacheSize);
            activeItems.add(cache);
            AmapDefinition definition = AmapDefinition.load(path);
            if (definition == null)
            {
                MapFileUtils.toastOnMain("Error in definition file");
                return;
            }

            AmapTileLayer amapLayer = new AmapTileLayer(cache, mapView.getModel().mapPosition, definition, GraphicsFactory.INSTANCE);
            overlayLayer = amapLayer;
            extraInfo = definition.getDescription();
            addLayer(overlayLayer, 20);
            // Loading starts only after the layer has been added.
            amapLayer.startLoading();
        }
        else
        {
            // Any extension other than .map and .amap is opened as a raster source.
            TileCache cache = new TileCache(tileCacheSize);
            RasterMapSource source = RasterMapSource.open(path, true);
            if (source == null)
            {
                // A null source returns before the overlay controls are shown or the alpha is
                // applied.
                return;
            }

            extraInfo = source.description;
            SourceTileCache sourceCache = new SourceTileCache(cache, source);
            activeItems.add(sourceCache);
            addLayer(overlayLayer = new RasterLayer(sourceCache, mapView.getModel().mapPosition, GraphicsFactory.INSTANCE, true), 20);
        }

        overlayControls.setVisibility(View.VISIBLE);
        // This setProgress is not from the user, so the listener neither saves nor redraws. The
        // alpha is set directly on the next line.
        alphaSeekBar.setProgress(alpha);
        overlayLayer.setAlpha(alpha / 100.0f);
        editor.putString("PREFS_LAST_OVERLAY", path);
        editor.apply();
    }

    private void onDialogDismissedFinish(List filePaths, FileSummary fileSummary, AlertDialog dialog)
    {
        showImportDialog(filePaths, fileSummary);
        dialog.dismiss();
    }

    private void examineFiles(List filePaths, AlertDialog dialog)
    {
        FileSummary fileSummary = new FileSummary(filePaths, activity);
        // The summary is built on the calling thread. Showing the import dialog and then
        // dismissing the waiting dialog happen on the UI thread, in that order.
        activity.runOnUiThread(() -> onDialogDismissedFinish(filePaths, fileSummary, dialog));
    }

    private Bitmap loadBitmap(int resourceId)
    {
        Drawable drawable = getResources().getDrawable(resourceId);
        // Only bitmap and vector drawables are handled; any other type throws
        // IllegalArgumentException.
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        if (!(drawable instanceof VectorDrawable))
        {
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return vectorToBitmap((VectorDrawable) drawable);
    }

    private void importToFolder(List list, String folder, boolean hasKml, boolean hasWpt, boolean hasTxt, DialogInterface dialog, int which)
    {
        importFiles(list, folder, hasKml, hasWpt, hasTxt);
    }

    private Bitmap vectorToBitmap(VectorDrawable drawable)
    {
        // The bitmap takes the vector's intrinsic size, and the drawable is drawn to fill it.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void chooseOtherFolder(List list, boolean hasKml, boolean hasWpt, boolean hasTxt, DialogInterface dialog, int which)
    {
        pickImportFolder(list, hasKml, hasWpt, hasTxt);
    }

    private void showNotificationPermissionDialog()
    {
        // Below API 33 there is no notification runtime permission, so nothing is shown and the
        // dismiss handler never runs.
        if (Build.VERSION.SDK_INT < 33 )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notification Permission");
        builder.setMessage("Please allow AMap to display silent notifications so that you can" +
                " see when it is downloading a map or recording your track in the background.");
        builder.setPositiveButton("Next", null);
        builder.setOnDismissListener(dialogInterface -> onNotificationDialogDismissed(dialogInterface));
        builder.show();
    }

    private void onTrackMenuItemClicked(ArrayList entries, DialogInterface dialog, int which)
    {
        selectTrack(((MenuEntry) entries.get(which)).track);
    }

    // Zip file name of the 6 by 4 degree elevation tile holding the point
    public static String getDemZipName(double longitude, double latitude)
    {
        // Adding 540 before the modulo keeps the value positive for any longitude from -180.
        // Columns run 0 to 59, and the name uses column + 1. For longitude 174.8, (174.8 + 540) %
        // 360 = 354.8, and 354.8 / 6 = 59.1, giving column 59 and "60".
        int column = (int) ((longitude + 180.0 + 360.0) % 360.0 / 6.0);
        // Math.floor rather than a cast, so a latitude just south of the equator, such as -0.5,
        // lands in row -1 rather than 0.
        int row = (int) Math.floor(latitude / 4.0);
        String prefix;
        if (latitude < 0.0)
        {
            // Southern rows are mirrored so the band next to the equator is 0 on both sides.
            // Latitude -41.3 gives floor(-10.3) = -11, then -1 - (-11) = 10.
            row = -1 - row;
            prefix = "S";
        }
        else
        {
            prefix = "";
        }
        // 65 is 'A', so row 0 becomes A. Latitude -41.3 at longitude 174.8 yields "SK60.zip", and
        // latitude 51.5 at longitude -0.1 yields "M30.zip".
        row += 65;
        return prefix + String.format("%c%02d.zip", (char) row, column + 1);
    }

    private void requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT < 33 )
        {
            return;
        }

        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSIONS_REQUEST);
    }

    private void onSegmentChosen(List trackList, List segmentIndexes, DialogInterface dialog, int which)
    {
        // Choices at or past the end of trackList are ignored. segmentIndexes runs parallel to
        // trackList.
        if (which < trackList.size())
        {
            GpxTrack track = (GpxTrack) trackList.get(which);
            int segmentIndex = (Integer) segmentIndexes.get(which);
            // The whole track is zoomed to first, then the chosen segment.
            zoomToTrack(track, -1, false);
            zoomToSegment(track, (TrackSegment) track.segments.get(segmentIndex));
        }
    }

    private void onTrackLoaded(GpxTrack track, String path, int colour, boolean showCount, String[] lines)
    {
        addTrack(track, path, colour, false);
        if (showCount)
        {
            MapFileUtils.toastOnMain("Loaded " + lines.length + " tracks");
        }
    }

    private void onAllTracksLoaded(GpxTrack track)
    {
        zoomToTrack(track, -1, true);
    }

    // Each line is a track path, optionally followed by a tab and a colour index
    private void loadTracks(String[] lines, boolean zoom)
    {
        // Tracks load on the calling thread, and each loaded track is handed to the UI thread to
        // be added.
        GpxTrack firstTrack = null;
        for (int i = 0; i < lines.length; i++)
        {
            // Cancellation is checked before each line and after each load. A cancelled run
            // returns without zooming or setting tracksLoaded.
            if (cancelled)
            {
                return;
            }

            String line = lines[i];
            if (line.trim().length() >= 1)
            {
                // For "walk.gpx\t2" the path is walk.gpx and the colour index is 2. Without a tab
                // the index is 0.
                String[] fields = line.split("\t");
                int colour = fields.length > 1 ? MapFileUtils.parseInt(fields[1], 0) : 0;
                String path = fields[0];
                // The file currently being recorded is skipped.
                if (path != null && !path.equals("") && !path.equals(GPSRecorder.recordingPath))
                {
                    GpxTrack track = new GpxTrack();
                    if (track.load(this, path))
                    {
                        if (firstTrack == null)
                        {
                            firstTrack = track;
                        }

                        // The count toast comes only with the last line and only when zoom is
                        // requested. A last line that is blank or fails to load shows none.
                        boolean showCount = i == lines.length - 1 && zoom;
                        runOnUiThread(() -> onTrackLoaded(track, path, colour, showCount, lines));
                    }

                    if (cancelled)
                    {
                        return;
                    }
                }
            }
        }

        // Zooms to the first track that loaded, not the last.
        if (zoom && firstTrack != null)
        {
            GpxTrack track = firstTrack;
            runOnUiThread(() -> onAllTracksLoaded(track));
        }
        tracksLoaded = true;
    }

    private void onDefaultMapsFolderChosen(String folder, DialogInterface dialog, int which)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // The folder is saved even when it isn't writable; the Saf screen then asks for write
        // access.
        editor.putString("PREFS_MAPS_DEFAULT_FOLDER", MapFileUtils.pathToAlias(folder));
        editor.apply();
        if (!Saf.canWrite(folder))
        {
            Intent intent = new Intent(activity, Saf.class);
            intent.putExtra("extra_text",
                    "You need to enable SD card write permission so that you can download files to the selected folder.\n\n");
            startActivity(intent);
        }
    }

    static String[] getLocationPermissions()
    {
        // From API 31, fine location must be requested together with coarse location.
        if (Build.VERSION.SDK_INT >= 31)
        {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void hideSlidingMenu()
    {
        slidingMenu.close();
    }

    private void onExitChoice(boolean downloading, DialogInterface dialog, int which)
    {
        // Choice 0 exits, unless an active recording asks for confirmation first or a download
        // blocks it. Choice 1 goes home.
        if (which == 0)
        {
            if (recordingActive)
            {
                confirmExit();
            }
            else if (downloading)
            {
                Toast.makeText(activity, "You can't exit while downloading", Toast.LENGTH_SHORT).show();
            }
            else
            {
                finish();
            }
        }

        if (which == 1)
        {
            // Go to the home screen and leave the app running
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.addCategory("android.intent.category.HOME");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
    }

    private boolean handleUiMessage(Message message)
    {
        int what = message.what;
        // Every message, known or not, returns true and counts as handled.
        if (what == 3126)
        {
            refreshRecording();
        }
        else if (what == 3129)
        {
            // obj holds the source and destination paths of a file to move
            Object obj = message.obj;
            if (obj instanceof String[])
            {
                String[] paths = (String[]) obj;
                // When the open map's file is moved, the map is closed first and reopened from
                // mapFilePath afterwards.
                if (MapFileUtils.samePath(paths[0], mapFilePath))
                {
                    closeMap();
                    Saf.moveFile(paths[0], paths[1]);
                    openMapFile(mapFilePath);
                }
                else
                {
                    Saf.moveFile(paths[0], paths[1]);
                }
            }
        }
        return true;
    }

    private void onMenuButtonClicked(View view)
    {
        showMenu();
    }

    private void requestStoragePermission()
    {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_STORAGE_PERMISSIONS_REQUEST);
    }

    private void suggestDownload()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Maps");
        builder.setMessage("Use Menu / Download Maps to download more maps, or Menu / Setup online maps to display maps using the internet.\nOr download a map right now");
        builder.setPositiveButton("Download now", (dialog, which) -> onDownloadNowClicked(dialog, which));
        builder.setNegativeButton("Later", null);
        builder.show();
        // The flag is set as soon as the dialog shows, whatever the user picks.
        setPrefBoolean("done_suggest_download", true);
    }

    // Names starting with '>' are built-in themes, anything else is a theme file
    private RenderTheme loadTheme(String path)
    {
        RenderTheme theme = null;
        currentStyle = null;
        File file = new File(path);
        // An empty path selects the built-in ">elevate" theme.
        if (path.equals(""))
        {
            path = ">elevate";
        }

        if (path.charAt(0) == '>')
        {
            themeFilePath = path;
            // Built-in themes update only PREFS_LAST_THEME; theme files also update
            // PREFS_LAST_EXT_THEME.
            settingsStore.putString("PREFS_LAST_THEME", path);
            settingsStore.save();
            theme = new InternalRenderTheme(path, styleThemeCallback);
        }

        if (theme == null)
        {
            try
            {
                theme = new XmlRenderTheme(file, styleThemeCallback);
                settingsStore.putString("PREFS_LAST_THEME", path);
                settingsStore.putString("PREFS_LAST_EXT_THEME", path);
                settingsStore.save();
                themeFilePath = path;
            }
            catch (Exception e)
            {
                // If the file can't be read, an internal theme is built from the same path and
                // themeFilePath is cleared. The stored preferences are left as they were.
                InternalRenderTheme fallbackTheme = new InternalRenderTheme(path, styleThemeCallback);
                Log.i("AMap", "Could not open theme file " + e.getMessage());
                themeFilePath = "";
                theme = fallbackTheme;
            }
        }
        return theme;
    }

    private void ignoreLostStoragePermission()
    {
        setPrefBoolean("prefs_ignore_lost_storage_perm", true);
        nextOnCreate();
    }

    private void onStorageDialogDismissed(DialogInterface dialog)
    {
        nextOnCreate();
    }

    static List getZipEntryNames(Context context, Uri uri)
    {
        ArrayList<String> names = new ArrayList<>();
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
             FileInputStream stream = descriptor.createInputStream())
        {
            // The reader is given a scratch file in the cache directory, and the same name is
            // reused on every call.
            File file = new File(context.getCacheDir(), "dummy.dat");
            file.createNewFile();
            ZipEntryReader reader = new ZipEntryReader(stream, file);
            for (ZipEntry entry : (List<ZipEntry>) reader.getEntries())
            {
                names.add(entry.getName());
            }
            reader.close();
        }
        catch (Exception e)
        {
            MapFileUtils.logDebug("get zip names exception " + e.getMessage());
        }

        // Collections.sort is stable, and entries at the same level compare equal, so each group
        // keeps the reader's order.
        Collections.sort(names, (first, second) -> compareZipNames(first, second));
        return names;
    }

    private void onRenameConfirmed(EditText nameField, File file, GpxTrack track, String oldPath, DialogInterface dialog, int which)
    {
        String name = nameField.getText().toString().trim();
        if (name.equals(""))
        {
            return;
        }

        // ".gpx" is appended unless the name already ends with it in any case: "Walk" becomes
        // "Walk.gpx", and "Walk.GPX" stays.
        String fileName = MapFileUtils.sanitizeFileName(!name.matches("(?i).*\\.gpx") ? name + ".gpx" : name);
        // Compared after sanitising, so a name that sanitises to the current file name does
        // nothing.
        if (fileName.equals(file.getName()))
        {
            return;
        }

        File newFile = new File(file.getParentFile(), fileName);
        // An existing file is never overwritten; the dialog reopens with the proposed name.
        if (newFile.exists())
        {
            Toast.makeText(activity, "File exists", Toast.LENGTH_SHORT).show();
            showRenameDialog(track, fileName);
            return;
        }

        String oldTitle = track.title;
        track.title = MapFileUtils.removeExtension(fileName);
        track.filePath = newFile.getPath();
        // The track is saved at the new path before the old file is deleted. On failure, title and
        // path are restored and the old file is kept.
        if (track.save())
        {
            file.delete();
            refreshTrack(track, track.colourIndex);
        }
        else
        {
            Toast.makeText(activity, "Rename failed", Toast.LENGTH_SHORT).show();
            track.title = oldTitle;
            track.filePath = oldPath;
            showRenameDialog(track, fileName);
        }
    }
}
