/*
 * Runs the main screen of an Android map viewer built on mapsforge. It opens a base map (a .map
 * file rendered with a theme, an .amap online tile definition, or a tile archive) and an optional
 * overlay, and draws GPX tracks and waypoints as TrackOverlay layers that the user can edit,
 * record, import and share. Startup runs from onCreate through initPrefs and setupMap into
 * initialiseApp, then restoreState, which reopens the saved map, overlay and tracks and queues
 * startup dialogs in a DialogQueue that advances as each one closes. Layers keep a fixed stacking
 * order through the sort keys passed to addLayer and insertLayer: base 0, base labels 10, overlay
 * 20 and 22, grid 30, crosshair 34, location and elevation 35, tracks 40. Child screens report
 * back through onActivityResult, either to a handler stored in activityCallbacks or to a fixed
 * branch for the request code. Background threads hand their results to the UI thread with
 * runOnUiThread or uiHandler.
 */
package nz.raltaza.AMapViewer;

import app.R;
import app.ids.CoordinateGridOverlay;
import app.ids.GeoMath;
import app.ids.MenuIds;

import archive.ZipEntryReader;
import compat.NotificationChannelFactory;
import logging.LogSink;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.graphics.AndroidSvgBitmapStore;
import org.mapsforge.map.android.input.MapZoomControls;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.labels.LabelLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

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
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.os.SystemClock;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import java.io.FileWriter;
import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Date;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.widget.PopupMenu;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import java.io.Closeable;
import java.text.DateFormat;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.text.style.AbsoluteSizeSpan;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import java.io.IOException;
import android.graphics.drawable.ColorDrawable;
import android.text.style.TypefaceSpan;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;

/**
 * Only one AMap instance per process stays alive. onCreate counts instances in activityCount and
 * finishes any instance after the first. The static fields carry state across instances and
 * threads: launch data waiting for onStart, the UI handler used by other components, and weak
 * references kept for leak logging.
 */
public class AMap extends Activity
{
    /**
     * Shows startup dialogs one after another. Each queued Runnable shows a dialog, and that
     * dialog's dismiss listener or result handler calls runNext to start the following one.
     * skipNext is for a dialog whose button opens another screen: the dismiss that follows the
     * button click then consumes the skip, and the other screen calls runNext when it closes.
     */
    static class DialogQueue
    {
        /**
         * Set by skipNext() and cleared by the next runNext call, whether or not that call found
         * anything queued.
         */
        private boolean skipNext;

        /**
         * Raw FIFO list of Runnables. enqueue appends and runNext polls from the head.
         */
        private final LinkedList queue = new LinkedList();

        public void enqueue(Runnable r)
        {
            queue.add(r);
        }

        public void skipNext()
        {
            skipNext = true;
        }

        /**
         * Consumes at most one queued item per call. An empty queue also clears skipNext, so a
         * pending skip never carries over to dialogs queued later.
         */
        public void runNext()
        {
            if (queue.size() == 0)
            {
                skipNext = false;
                return;
            }

            // The skipped call leaves the queue untouched, so the item at the head runs on the
            // following runNext.
            if (skipNext)
            {
                skipNext = false;
                return;
            }

            MapFileUtils.logDebug("Run_next_dialog, num left = "+queue.size());

            Runnable r = (Runnable) queue.poll();
            if (r != null)
            {
                MapFileUtils.logDebug("Run_next_dialog Running");
                r.run();
            }
        }
    }

    /**
     * Render theme menu callback for the base map. It stores the theme's style menu in
     * currentStyle, which showStyleDialog and prepareMenu read. It returns the category tags of
     * the style the user picked, as stored in prefs under the menu's id. It returns null when no
     * style is stored or the stored id is not in the menu.
     */
    class StyleThemeCallback implements XmlRenderThemeMenuCallback
    {
        @Override
        public Set getCategories(XmlRenderThemeStyleMenu themeModel)
        {
            // A null model still posts a theme error and yields no tags.
            if (themeModel == null)
            {
                postThemeError();
                return null;
            }

            // Stored before the style lookup, so the style dialog can be offered even when the
            // user has not chosen a style yet.
            currentStyle = themeModel;
            // showStyleDialog writes the chosen layer id under this key. Its "Everything" entry
            // writes null, which leaves no stored value, so this branch returns null.
            String styleName = prefs.getString(themeModel.getId(), null);
            if (styleName == null)
            {
                return null;
            }

            XmlRenderThemeStyleLayer styleDef = themeModel.getLayer(styleName);
            if (styleDef == null)
            {
                MapFileUtils.logDebug("Invalid style "+styleName);
                return null;
            }

            // Tags of enabled children are added into the set getCategories returned. Disabled children
            // add nothing.
            Set tags = styleDef.getCategories();
            Iterator it = styleDef.getOverlays().iterator();

            XmlRenderThemeStyleLayer child;
            while (it.hasNext())
            {
                child = (XmlRenderThemeStyleLayer)it.next();
                if (child.isEnabled())
                {
                    tags.addAll(child.getCategories());
                }
            }
            return tags;
        }
    }

    /**
     * Menu callback used only when an overlay .map falls back to the built-in theme. It enables
     * the categories of every layer in the style menu, with no user choice, and does not touch
     * currentStyle.
     */
    class OverlayThemeCallback implements XmlRenderThemeMenuCallback
    {
        @Override
        public Set getCategories(XmlRenderThemeStyleMenu themeModel)
        {
            if (themeModel == null)
            {
                postThemeError();
                return null;
            }

            // A TreeSet keeps the union sorted and drops duplicates when several layers share a
            // category.
            Set overlayTags = new TreeSet();

            MapFileUtils.logDebug("Overlay Theme Callback " + "OK");

            Iterator it = themeModel.getLayers().values().iterator();

            XmlRenderThemeStyleLayer styleDef;
            while (it.hasNext())
            {
                styleDef = (XmlRenderThemeStyleLayer)it.next();
                overlayTags.addAll(styleDef.getCategories());
            }
            return overlayTags;
        }
    }

    /**
     * One row of the track pickers. TrackAdapter shows label and icon, and the click handlers read
     * track at the clicked position.
     */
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

    /**
     * Data URI of a launching intent. onCreate stores it and onStart opens it and sets it back to
     * null, so it is opened once.
     */
    static Uri lastUri;
    /**
     * Clip data of a launching intent, handed from onCreate to onStart the same way as lastUri.
     */
    static ClipData clipData;
    /**
     * Number of AMap instances created and not yet destroyed in this process. onCreate increments
     * it and onDestroy decrements it.
     */
    static int activityCount;
    /**
     * Task id of the first instance, recorded when activityCount reaches 1.
     */
    static int rootTaskId;
    /**
     * Main-thread handler created in onCreate. Its messages go to handleUiMessage, and onDestroy
     * empties and clears it.
     */
    static Handler uiHandler;
    /**
     * True between onStart and onStop. onLocationUpdate reads it to decide whether to stop updates
     * while in the background.
     */
    static boolean activityStarted;
    /**
     * Weak reference to the last destroyed root instance. The map_info menu entry logs a message
     * when it can still be reached.
     */
    static WeakReference activityRef;
    /**
     * Weak reference to the live root instance, set in onCreate and cleared in onDestroy.
     */
    static WeakReference currentInstance;
    static boolean permissionsChecked;
    static boolean restartPending;

    /**
     * Extensions that FileSummary counts as maps, for plain files and for zip entries alike.
     */
    static final String[] MAP_EXTENSIONS = {".map", ".mbtiles", ".gemf", ".amap"};

    static final List MAP_EXTENSION_LIST = Arrays.asList(MAP_EXTENSIONS);

    /**
     * Request codes matched in onRequestPermissionsResult. The location requests use the literal
     * codes 123, 124, 125 and 128 instead.
     */
    final private static int MY_STORAGE_PERMISSIONS_REQUEST = 126;
    final private static int NOTIFICATION_PERMISSIONS_REQUEST = 127;

    /**
     * Crosshair marker created hidden in restoreState at order 34. targetPoint and targetMapCentre
     * move it and show it, and closeControls hides it.
     */
    Marker targetMarker;
    /**
     * Created in onCreate, started in onResume and stopped in onPause and unregisterListeners.
     * restoreState adds it at order 35.
     */
    LocationOverlay locationOverlay;
    int screenWidth;
    int screenHeight;
    RelativeLayout rootLayout;
    LinearLayout infoPanel;
    SeekBar alphaSeekBar;
    MapScaleBar scaleBar;
    View overlayControls;
    TextView coordsText;
    LinearLayout bottomPanel;
    View controlsView;
    LinearLayout rightPanel;
    LinearLayout alphaBar;
    GpxTrack pendingTrack;
    SharedPreferences prefs;
    boolean compassOn;
    boolean permissionRequested;
    TextView statusText;
    TextView gpsStatusText;
    TextView infoExtraView;
    GpxTrack lastTrack;
    GpxTrack activeTrack;
    View hintView;
    TextView hintText;
    protected MapView mapView;
    /**
     * Value of activityCount when this instance was created. It is used only in log lines.
     */
    int activityLevel;
    protected PreferencesFacade preferencesFacade;
    protected XmlRenderThemeStyleMenu currentStyle;
    /**
     * Tile count for the in-memory caches, taken from getMinCacheSize each time a base map loads.
     * onConfigurationChanged compares it with the new minimum to decide on a reload.
     */
    int cacheSize;
    boolean mapDirty;
    protected SharedPreferences defaultPrefs;
    Location lastLocation;
    LabelLayer baseLabelLayer;
    LabelLayer labelLayer;
    TileLayer tileLayer;
    TileLayer overlayLayer;
    /**
     * Keeps location updates running without the map following them. onStop saves it as
     * prefs_always_gps and onStart reads it back.
     */
    boolean alwaysGps;
    /**
     * Path of the loaded base map. While loadMapFile runs it holds a placeholder name, and it gets
     * the real path only once a layer has been added.
     */
    String mapFilePath;
    String themeFilePath;
    Thread mainThread;
    String[] mapLanguages;
    /**
     * Baselines for showDebugInfo, reset by resetTrackingTimes. Elapsed realtime keeps counting
     * during deep sleep and uptime does not, so their difference since these values is the time
     * asleep.
     */
    long lastElapsedMillis;
    long lastUpdateTime;
    /**
     * Set when loadTracks finishes its list, or at once when there is no saved list.
     * saveLoadedTracks does nothing before then, so a partly loaded set never overwrites the saved
     * list.
     */
    boolean tracksLoaded;
    /**
     * Set in onPause when the activity is finishing. loadTracks checks it between files and stops
     * early.
     */
    boolean cancelled;
    Layer selectedLayer;
    /**
     * MapFile objects of the open .map base map and .map overlay. openPlaceNameSearch hands one of
     * them to the place search.
     */
    MapFile baseMapFile;
    MapFile overlayMapFile;
    private BroadcastReceiver shutdownReceiver;
    View gpsButton;
    /**
     * Tile caches owned by the open maps. loadMapFile puts the base map's cache at index 0,
     * closeMapFile destroys entry 0, clearOverlay destroys entry 1, and onDestroy clears the list.
     */
    protected List activeItems = new ArrayList();
    Activity activity = this;
    String currentTitle = "";
    String extraInfo = "";
    String overlayFilePath = "";

    final int initialZoom = 3;
    /**
     * Every displayed track in display order, including the recording track, the hidden guide
     * track and skyline traces.
     */
    List<GpxTrack> tracks = new ArrayList();
    /**
     * Result handlers keyed by request code, consulted in onActivityResult before the fixed
     * branches. This file adds entries and never removes them, so an entry stays until the same
     * code is registered again.
     */
    Map activityCallbacks = new TreeMap();

    /**
     * ARGB track colours, parallel to colorNames. The last two have alpha 0x80: nextColour never
     * hands them out, but chooseTrackColour offers them.
     */
    final int[] colorValues = {
            0xffa00000, 0xff00a000, 0xff0000ff,
            0xffa000a0, 0xffff8000, 0xff000000,
            0x80ff0000, 0x80000000};

    final String[] colorNames = {
            "Red", "Green", "Blue",
            "Magenta", "Orange", "Black",
            "Translucent Red", "Translucent Black"};

    /**
     * Runs autoSaveTask, and cancelPendingTasks removes it from this handler.
     */
    Handler delayHandler;

    /**
     * Overlay opacity control. The progress value 0..100 becomes an alpha of progress/100, so 50
     * gives 0.5. It is also saved as PREFS_OVERLAY_ALPHA, which addOverlay reads when an overlay
     * is next opened.
     */
    SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags act. The setProgress call in addOverlay updates the bar without
            // writing the pref or redrawing.
            if (!fromUser)
            {
                return;
            }

            if (overlayLayer != null)
            {
                overlayLayer.setAlpha(progress/100.0f);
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

    /**
     * Queue of startup dialogs filled by checkStartupTasks. It advances from dialog dismiss
     * listeners, the help screen result (543) and the notification permission result.
     */
    DialogQueue dialogCallbacks = new DialogQueue();

    StyleThemeCallback styleThemeCallback;
    OverlayThemeCallback overlayThemeCallback;
    LocationRequests.LocationCallback changeListener;
    /**
     * Observer of the map position, registered in setupMap. It ends GPS following when the user
     * drags the map away.
     */
    Observer gpsSink;
    /**
     * Holds only the location timeout posted by onLocationUpdate. stopLocationUpdates removes
     * everything on it.
     */
    Handler mainHandler = new Handler();
    View popupView = null;
    SlidingMenuPanel actionBarHelper = null;
    /**
     * Each run calls postDelayedTask, which saves the open track if it is dirty and posts this
     * task again 2 s later. This forms a self-repeating chain that cancelPendingTasks or a true
     * dialogShown stops.
     */
    Runnable autoSaveTask = this::postDelayedTask;
    GuidePanel guidePanel;
    /** Drawing order of the layers added by addLayer and insertLayer */
    final Map<Layer, Integer> layerOrder = new WeakHashMap<>();
    /** Frame captures still being encoded */
    final AtomicInteger pending = new AtomicInteger();

    /**
     * Builds the listeners that need this instance. No views exist yet: gpsSink is attached to the
     * map position in setupMap, and guidePanel binds its views in onCreate.
     */
    public AMap()
    {
        delayHandler = new Handler();
        styleThemeCallback = new StyleThemeCallback();
        overlayThemeCallback = new OverlayThemeCallback();
        changeListener = this::onLocationUpdate;
        // Runs on each map position change. While following is on, a centre that differs from
        // lastLocation means the user dragged the map, so following stops and the button shows the
        // plain background. onLocationUpdate stores the new location in lastLocation before it
        // recentres the map.
        gpsSink = new Observer()
        {
            @Override
            public void onChange()
            {
                // Notifications on any thread other than the one that ran onCreate are ignored, so
                // the button and the redraw below are touched only on that thread.
                if (Thread.currentThread() != mainThread)
                {
                    return;
                }

                if (gpsActive && lastLocation != null)
                {
                    IMapViewPosition position = mapView.getModel().mapViewPosition;
                    if (position == null)
                    {
                        return;
                    }

                    LatLong center = position.getCenter();
                    if (center == null)
                    {
                        return;
                    }

                    // Any move away from the last fix means the user scrolled the map
                    if (center.longitude != lastLocation.getLongitude() || center.latitude != lastLocation.getLatitude())
                    {
                        gpsActive = false;
                        stopGpsIfIdle();
                        gpsButton.setBackgroundResource(R.drawable.button_background);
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
        // Equal-level names compare as 0. Collections.sort is stable, so entries keep their
        // archive order within the top-level group and within the folder group.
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

    /**
     * checked runs parallel to trackList. undisplayTrack removes tracks from the tracks field, not
     * from trackList, so the indexes stay valid during the loop.
     */
    private void onRemoveTracksConfirmed(boolean[] checked, List trackList, DialogInterface dialog, int which)
    {
        for (int i = 0; i < checked.length; i++)
        {
            if (checked[i])
            {
                undisplayTrack((GpxTrack) trackList.get(i));
            }
        }
    }

    private void onImportDialogDismissed(DialogInterface dialog)
    {
        dialogCallbacks.runNext();
    }

    /**
     * Opens a second map above the base map at order 20, with the alpha the user last chose. There
     * are three cases: a .map file rendered with a theme file beside it or the built-in theme, an
     * .amap definition downloaded as tiles, and any other type read through MapSource.
     * PREFS_LAST_OVERLAY is cleared first and set to the path only after the layer exists, so an
     * overlay that fails to open is not retried at the next start.
     */
    private void addOverlay(String path)
    {
        // An empty path returns before any state or pref changes.
        if (path.equals(""))
        {
            return;
        }

        overlayFilePath = path;
        String extension = MapFileUtils.getExtension(path);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFS_LAST_OVERLAY", "");
        editor.apply();
        MapFileUtils.logDebug("Adding overlay " + path);
        // Stored seek bar value, 0..100, default 50. It becomes the alpha once the layer exists.
        int alpha = prefs.getInt("PREFS_OVERLAY_ALPHA", 50);
        overlayMapFile = null;

        if (extension.equals(".map"))
        {
            TileCache cache = new InMemoryTileCache(cacheSize);
            activeItems.add(cache);
            MapFile mapFile;
            try
            {
                MapFileUtils.logDebug("Opening mapfile for overlay");
                mapFile = overlayMapFile = new MapFile(new File(path), prefs.getString("PREFS_MAP_LANGUAGE", null));
            }
            catch (Exception e)
            {
                overlayMapFile = null;
                Toast.makeText(this, "Error opening that map", Toast.LENGTH_LONG).show();
                return;
            }

            MapFileInfo info = mapFile.getMapFileInfo();
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // extraInfo is appended after the overlay name in the map_info message.
            extraInfo = info.comment + "\nBuilt on " + format.format(info.mapDate) + "\nFile Version " + info.fileVersion;

            MapFileUtils.logDebug("Creating overlay layer");
            overlayLayer = new TileRendererLayer(cache, overlayMapFile, mapView.getModel().mapViewPosition, true, false, true, AndroidGraphicFactory.INSTANCE) {};

            MapFileUtils.logDebug("Creating theme");
            // A theme file next to the map is used when there is one
            String themePath = path.replaceAll("(?i)[.]map$", ".theme.xml");
            // For /maps/Alps.map this looks for /maps/Alps.theme.xml. The (?i) flag makes a name
            // ending in .MAP match too.
            File themeFile = new File(themePath);
            XmlRenderTheme theme;
            if (themeFile.exists())
            {
                try
                {
                    theme = new ExternalRenderTheme(themeFile);
                }
                catch (Exception e)
                {
                    // A theme file that fails to parse gets the same built-in theme as a missing
                    // one.
                    theme = null;
                }
            }
            else
            {
                theme = null;
            }

            // ">elevate" names a built-in theme (see loadTheme). overlayThemeCallback turns on all
            // of its categories.
            XmlRenderTheme overlayTheme = theme == null ? new InternalRenderTheme(">elevate", overlayThemeCallback) : theme;
            ((TileRendererLayer) overlayLayer).setXmlRenderTheme(overlayTheme);
            // Order 20 puts the overlay above the base tiles (0) and base labels (10) and below
            // the grid (30) and tracks (40).
            addLayer(overlayLayer, 20);

            MapFileUtils.logDebug("Adding overlay labels layer");
            // Overlay labels come from the overlay renderer's label store at order 22, so they
            // draw over the overlay tiles.
            addLayer(labelLayer = new LabelLayer(AndroidGraphicFactory.INSTANCE, ((TileRendererLayer) overlayLayer).getLabelStore()), 22);
        }
        else if (extension.equals(".amap"))
        {
            TileCache cache = new InMemoryTileCache(cacheSize);
            activeItems.add(cache);
            OnlineTileSource definition = OnlineTileSource.fromConfig(path);
            if (definition == null)
            {
                MapFileUtils.toastOnMain("Error in definition file");
                return;
            }

            TileDownloadLayer amapLayer = new TileDownloadLayer(cache, mapView.getModel().mapViewPosition, definition, AndroidGraphicFactory.INSTANCE);
            overlayLayer = amapLayer;
            extraInfo = definition.getInfo();
            addLayer(overlayLayer, 20);
            // start() begins downloading for the layer. The base-map .amap branch in loadMapFile
            // does the same.
            amapLayer.start();
        }
        else
        {
            TileCache cache = new InMemoryTileCache(cacheSize);
            // null means the archive could not be opened. The method returns with
            // PREFS_LAST_OVERLAY still empty and the overlay controls hidden.
            MapSource source = MapSource.open(path, true);
            if (source == null)
            {
                return;
            }

            extraInfo = source.description;
            // Tiles are looked up in memory first and then in the archive. This combined cache,
            // not the plain memory cache, is what clearOverlay later destroys.
            TwoLevelTileCache sourceCache = new TwoLevelTileCache(cache, source);
            activeItems.add(sourceCache);
            addLayer(overlayLayer = new TileStoreLayer(sourceCache, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE, true), 20);
        }

        // Reached only after one of the three branches added a layer. It shows the controls and
        // matches the bar and layer to the stored alpha.
        overlayControls.setVisibility(View.VISIBLE);
        alphaSeekBar.setProgress(alpha);
        overlayLayer.setAlpha(alpha / 100.0f);
        editor.putString("PREFS_LAST_OVERLAY", path);
        editor.apply();
    }

    /**
     * Runs on the UI thread once the files have been examined. The wait dialog closes after the
     * import dialog has been built.
     */
    private void onFilesExamined(List filePaths, FileSummary fileSummary, AlertDialog dialog)
    {
        showImportDialog(filePaths, fileSummary);
        dialog.dismiss();
    }

    /**
     * Runs on the thread started by scanImportFiles. FileSummary may open every zip through the
     * content resolver, so it is built here, and only the dialog work moves to the UI thread.
     */
    private void examineFiles(List filePaths, AlertDialog dialog)
    {
        FileSummary fileSummary = new FileSummary(filePaths, activity);
        activity.runOnUiThread(() -> onFilesExamined(filePaths, fileSummary, dialog));
    }

    /**
     * A bitmap drawable returns its own bitmap. A vector drawable is drawn into a new bitmap at
     * its intrinsic size. Any other drawable type throws IllegalArgumentException.
     */
    private Bitmap loadBitmap(int resourceId)
    {
        Drawable drawable = getResources().getDrawable(resourceId);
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

    /**
     * OK button of the import dialog. It sends the files to the proposed folder; the dialog
     * arguments are not used.
     */
    private void importToFolder(List list, String folder, boolean maps, boolean themes, boolean elevation, DialogInterface dialog, int which)
    {
        chooseFiles(list, folder, maps, themes, elevation);
    }

    /**
     * The bitmap is sized from the drawable's intrinsic size in pixels, so the result depends on
     * screen density.
     */
    private Bitmap vectorToBitmap(VectorDrawable drawable)
    {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void chooseOtherFolder(List list, boolean maps, boolean themes, boolean elevation, DialogInterface dialog, int which)
    {
        pickFolder(list, maps, themes, elevation);
    }

    /**
     * Explains the request before requestNotificationPermission, which checkStartupTasks queues
     * right after this dialog. Closing the dialog runs the next queued item, which is that
     * request. Both are queued only on API 33 and later.
     */
    private void showNotificationPermissionDialog()
    {
        if (Build.VERSION.SDK_INT < 33 )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notification Permission");
        builder.setMessage("Please allow AMap to display silent notifications so that you can" +
                " see when it is downloading a map or recording your track in the background.");
        builder.setPositiveButton("Next", null);
        builder.setOnDismissListener(dialogInterface -> onDialogCancelled(dialogInterface));
        builder.show();
    }

    /**
     * entries holds the MenuEntry rows in adapter order, so which indexes it directly.
     */
    private void onTrackMenuItemClicked(ArrayList entries, DialogInterface dialog, int which)
    {
        focusTrack(((MenuEntry) entries.get(which)).track);
    }

    // Zip file name of the 6 by 4 degree elevation tile holding the point
    public static String getDemZipName(double longitude, double latitude)
    {
        // Six-degree columns counted east from 180 W. Longitude 174.8 gives (174.8 + 540) % 360 =
        // 354.8, / 6 = 59.13, so column 59, printed as 60. The extra +360 keeps the dividend
        // positive for any longitude from -540 on.
        int column = (int) ((longitude + 180.0 + 360.0) % 360.0 / 6.0);
        // Four-degree rows. North of the equator latitude 46.5 gives row 11, letter 'L' (65 + 11 =
        // 'L'), so with longitude 7.5 (column 31, printed 32) the name is L32.zip.
        int row = (int) Math.floor(latitude / 4.0);
        String prefix;
        if (latitude < 0.0)
        {
            // Southern rows count away from the equator. Latitude -41.3 gives floor(-10.325) =
            // -11, then -1 - (-11) = 10, so the letter is 'K' with prefix S, and with the
            // longitude example above the name is SK60.zip.
            row = -1 - row;
            prefix = "S";
        }
        else
        {
            prefix = "";
        }
        row += 65;
        return prefix + String.format("%c%02d.zip", (char) row, column + 1);
    }

    /**
     * The answer arrives in onRequestPermissionsResult, which stores it and calls runNext, so the
     * startup queue continues after the system prompt.
     */
    private void requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT < 33 )
        {
            return;
        }

        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSIONS_REQUEST);
    }

    private void onWaypointChosen(List trackList, List waypointIndexes, DialogInterface dialog, int which)
    {
        // Choices at or past the end of trackList are ignored. waypointIndexes runs parallel to
        // trackList.
        if (which < trackList.size())
        {
            GpxTrack track = (GpxTrack) trackList.get(which);
            int waypointIndex = (Integer) waypointIndexes.get(which);
            // The whole track is shown first, then the dialog of the chosen waypoint.
            showTrack(track, -1, false);
            // waypointIndexes holds the position inside that track's waypoints list, as recorded
            // by showWaypoints.
            showWaypointDialog(track, (TrackPoint) track.waypoints.get(waypointIndex));
        }
    }

    /**
     * Posted by loadTracks for each track read. It adds the track with its saved colour, where 0
     * means the next palette colour. The toast count is the number of lines given, including blank
     * or failed ones, and it appears only for the last line when zoom was requested.
     */
    private void onTrackLoaded(GpxTrack track, String path, int colour, boolean showCount, String[] lines)
    {
        addTrackToList(track, path, colour, false);
        if (showCount)
        {
            MapFileUtils.toastOnMain("Loaded " + lines.length + " tracks");
        }
    }

    /**
     * Posted once after the whole list when zoom was requested. It selects the first loaded track
     * and moves the map to it if it is off screen.
     */
    private void onAllTracksLoaded(GpxTrack track)
    {
        showTrack(track, -1, true);
    }

    // Each line is a track path, optionally followed by a tab and a colour
    private void loadTracks(String[] lines, boolean zoom)
    {
        // Runs on a background thread started by loadInBackground. Files are parsed here, and each
        // track is passed to the UI thread to join tracks and the layers, so those lists change
        // only there.
        GpxTrack firstTrack = null;
        for (int i = 0; i < lines.length; i++)
        {
            // Checked before and after each file, so a finishing activity stops within one file.
            if (cancelled)
            {
                return;
            }

            String line = lines[i];
            if (line.trim().length() >= 1)
            {
                // For "walk.gpx\t2" the path is walk.gpx and the colour is 2. Without a tab
                // the colour is 0.
                String[] fields = line.split("\t");
                // saveLoadedTracks writes the ARGB colour as a signed decimal int: 0xffa00000 is
                // stored as -6291456 and read back as that value.
                int colour = fields.length > 1 ? MapFileUtils.parseIntOr(fields[1], 0) : 0;
                String path = fields[0];
                // The raw file of an active recording is skipped, because it is shown live as the
                // recording track.
                if (path != null && !path.equals("") && !path.equals(GPSRecorder.rawFileName))
                {
                    GpxTrack track = new GpxTrack();
                    if (track.load(this, path))
                    {
                        if (firstTrack == null)
                        {
                            firstTrack = track;
                        }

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

        if (zoom && firstTrack != null)
        {
            GpxTrack track = firstTrack;
            runOnUiThread(() -> onAllTracksLoaded(track));
        }
        // Not reached when cancelled returns early, so saveLoadedTracks keeps leaving the saved
        // list alone.
        tracksLoaded = true;
    }

    /**
     * Stores the folder in alias form (absoluteToAlias), not as an absolute path. If Saf reports
     * no access, its screen opens and asks for SD card write permission.
     */
    private void onDefaultMapsFolderChosen(String folder, DialogInterface dialog, int which)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFS_MAPS_DEFAULT_FOLDER", MapFileUtils.absoluteToAlias(folder));
        editor.apply();
        if (!Saf.canAccessPath(folder))
        {
            Intent intent = new Intent(activity, Saf.class);
            intent.putExtra("extra_text",
                    "You need to enable SD card write permission so that you can download files to the selected folder.\n\n");
            startActivity(intent);
        }
    }

    /**
     * On API 31 and later fine location is requested together with coarse. Earlier versions ask
     * for fine only.
     */
    static String[] getLocationPermissions()
    {
        if (Build.VERSION.SDK_INT >= 31)
        {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void hideSlidingMenu()
    {
        actionBarHelper.close();
    }

    /**
     * which 0 is Exit: with a recording it asks to stop first, while downloading it refuses, and
     * otherwise it finishes. which 1 opens the home screen and leaves the app running. which 2,
     * Cancel, does nothing. The exit menu entry calls this directly with which 0.
     */
    private void onExitChoice(boolean downloading, DialogInterface dialog, int which)
    {
        if (which == 0)
        {
            if (recording)
            {
                confirmStopRecordingAndExit();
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

    /**
     * Callback of uiHandler. Message 3126 refreshes the recording track. Message 3129 carries a
     * rename as {source path, new name}, where the new name is taken in the source's folder. It
     * returns true for every message, so none reach a further handler.
     */
    private boolean handleUiMessage(Message message)
    {
        int what = message.what;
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
                // When the open map's file is replaced, the map is closed first and reopened from
                // mapFilePath afterwards.
                if (MapFileUtils.isSameFile(new File(new File(paths[0]).getParent(), paths[1]).getPath(), mapFilePath))
                {
                    closeMapFile();
                    Saf.renameOverwrite(paths[0], paths[1]);
                    loadFile(mapFilePath);
                }
                else
                {
                    Saf.renameOverwrite(paths[0], paths[1]);
                }
            }
        }
        return true;
    }

    private void onMenuButtonClicked(View view)
    {
        actionBarHelper.open();
    }

    /**
     * The result arrives with MY_STORAGE_PERMISSIONS_REQUEST. onRequestPermissionsResult calls
     * initialiseApp whether or not access was granted.
     */
    private void requestStoragePermission()
    {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_STORAGE_PERMISSIONS_REQUEST);
    }

    /**
     * Marked as done as soon as it is shown, so it appears once per install. It has no dismiss
     * listener, and it is the last item checkStartupTasks queues.
     */
    private void suggestDownload()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Maps");
        builder.setMessage("Use Menu / Download Maps to download more maps, or Menu / Setup online maps to display maps using the internet.\nOr download a map right now");
        builder.setPositiveButton("Download now", (dialog, which) -> onConfirmClicked(dialog, which));
        builder.setNegativeButton("Later", null);
        builder.show();
        saveBooleanPref("done_suggest_download", true);
    }

    // Names starting with '>' are built-in themes, anything else is a theme file
    private XmlRenderTheme loadTheme(String path)
    {
        // currentStyle is cleared here and set again by StyleThemeCallback when the theme is
        // parsed. A built-in name is saved in PREFS_LAST_THEME; a file theme is saved in both
        // PREFS_LAST_THEME and PREFS_LAST_EXT_THEME.
        XmlRenderTheme theme = null;
        currentStyle = null;
        // The File is built from the path as given. An empty path becomes ">elevate" and never
        // reaches the file branch, so this File is used only for real file names.
        File file = new File(path);
        if (path.equals(""))
        {
            path = ">elevate";
        }

        if (path.charAt(0) == '>')
        {
            themeFilePath = path;
            preferencesFacade.putString("PREFS_LAST_THEME", path);
            preferencesFacade.save();
            theme = new InternalRenderTheme(path, styleThemeCallback);
        }

        if (theme == null)
        {
            try
            {
                // If the file cannot be read or parsed, the catch builds an InternalRenderTheme
                // from the same path and clears themeFilePath. openThemePicker then opens in the
                // maps folder instead of highlighting the file.
                theme = new ExternalRenderTheme(file, styleThemeCallback);
                preferencesFacade.putString("PREFS_LAST_THEME", path);
                preferencesFacade.putString("PREFS_LAST_EXT_THEME", path);
                preferencesFacade.save();
                themeFilePath = path;
            }
            catch (Exception e)
            {
                InternalRenderTheme fallbackTheme = new InternalRenderTheme(path, styleThemeCallback);
                Log.i("AMap", "Could not open theme file " + e.getMessage());
                themeFilePath = "";
                theme = fallbackTheme;
            }
        }
        return theme;
    }

    /**
     * Stores the choice so the lost-permission dialog in onCreate is not shown again while the
     * permission stays off.
     */
    private void ignoreLostStoragePermission()
    {
        saveBooleanPref("prefs_ignore_lost_storage_perm", true);
        initialiseApp();
    }

    private void onStorageDialogDismissed(DialogInterface dialog)
    {
        initialiseApp();
    }

    /**
     * Lists the entry names of a zip behind a content URI without extracting it. ZipEntryReader is
     * given a scratch file in the cache folder. A failure is logged and returns whatever names
     * were read before it, possibly none, and the names are then sorted with top-level entries
     * first.
     */
    static List getZipEntryNames(Context context, Uri uri)
    {
        ArrayList<String> names = new ArrayList<>();
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
             FileInputStream stream = descriptor.createInputStream())
        {
            File file = new File(context.getCacheDir(), "dummy.dat");
            file.createNewFile();
            ZipEntryReader reader = new ZipEntryReader(stream, file);
            for (ZipEntry entry : reader.getEntries())
            {
                names.add(entry.getName());
            }
            reader.close();
        }
        catch (Exception e)
        {
            MapFileUtils.logDebug("get zip names exception " + e.getMessage());
        }

        Collections.sort(names, (first, second) -> compareZipNames(first, second));
        return names;
    }

    /**
     * ".gpx" is added unless the name already ends with it in any case, so "Morning walk" becomes
     * "Morning walk.gpx" before sanitizeFileName. An unchanged name does nothing. An existing
     * target reopens the dialog with the typed name. The track is saved under the new path first,
     * and the old file is deleted only when that save succeeds; on failure the name and path are
     * put back.
     */
    private void onRenameConfirmed(EditText nameField, File file, GpxTrack track, String oldPath, DialogInterface dialog, int which)
    {
        String name = nameField.getText().toString().trim();
        if (name.equals(""))
        {
            return;
        }

        String fileName = MapFileUtils.sanitizeFileName(!name.matches("(?i).*\\.gpx") ? name + ".gpx" : name);
        if (fileName.equals(file.getName()))
        {
            return;
        }

        File newFile = new File(file.getParentFile(), fileName);
        if (newFile.exists())
        {
            Toast.makeText(activity, "File exists", Toast.LENGTH_SHORT).show();
            renameTrack(track, fileName);
            return;
        }

        String oldTitle = track.name;
        track.name = MapFileUtils.getBareFileName(fileName);
        track.filePath = newFile.getPath();
        if (track.save())
        {
            file.delete();
            showTrack(track, -1, false);
        }
        else
        {
            Toast.makeText(activity, "Rename failed", Toast.LENGTH_SHORT).show();
            track.name = oldTitle;
            track.filePath = oldPath;
            renameTrack(track, fileName);
        }
    }

    /**
     * dialogShown gates postDelayedTask, so a true value stops the autosave chain.
     * batteryWarningShown is not read in this file.
     */
    static boolean batteryWarningShown;
    static boolean dialogShown;
    /**
     * Track fed by GPSRecorder while recording, null otherwise. Undisplay, rename, options and
     * colour changes refuse it, and saving to file waits until stopRecording.
     */
    GpxTrack recordingTrack;
    boolean recording;

    /**
     * skipNext comes before showHelp. The dismiss that follows this button click then consumes the
     * skip, and the help result (543) starts the next queued dialog when the user comes back.
     */
    private void onWhatsNewAccepted(DialogInterface dialog, int ignored) {
        dialogCallbacks.skipNext();
        showHelp("WhatsNew.html");
    }

    private void onWhatsNewDismissed(DialogInterface dialog) {
        dialogCallbacks.runNext();
    }

    /**
     * Acts only when no folder is stored under key. If the legacy AMap folder's dirName has more
     * files than the app data copy, or the copy cannot be listed, the legacy folder is stored in
     * alias form. For example, 12 old files against 3 new keeps the old folder. A missing legacy
     * folder changes nothing.
     */
    private void migrateStoragePath(String dirName, String key) {
        if (this.prefs.getString(key, null) != null) return;
        File oldDir = new File(MapFileUtils.getAMapFolder(), dirName);
        File[] oldFiles = oldDir.listFiles();
        if (oldFiles == null) return;
        File[] newFiles = new File(MapFileUtils.getAppDataDir(), dirName).listFiles();
        if (newFiles == null || newFiles.length < oldFiles.length) {
            SharedPreferences.Editor ed = this.prefs.edit();
            ed.putString(key, MapFileUtils.absoluteToAlias(oldDir.getAbsolutePath()));
            ed.apply();
        }
    }

    /**
     * Same pattern as onWhatsNewAccepted: the skip absorbs this dialog's own dismiss, and the
     * dismiss listener of the undisplay dialog starts the next queued dialog.
     */
    private void onManyTracksConfirmed(DialogInterface dialog, int ignored) {
        dialogCallbacks.skipNext();
        showUndisplayDialog();
    }

    private void onManyTracksDismissed(DialogInterface dialog) {
        dialogCallbacks.runNext();
    }

    private void openScreenshot(File file) {
        showShareOptions(file);
    }

    /**
     * Registers three low-importance channels, for downloads, recording and copying. Android
     * updates the name and description of a channel that already exists with the same id, so
     * repeated calls do not add channels.
     */
    static void createNotificationChannels(Context context) {
        // Notification channels exist only from API 26. IMPORTANCE_LOW: shown without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel dlChannel = NotificationChannelFactory.create("NOTIF_CHANNEL_DOWNLOADS", "AMap Download", NotificationManager.IMPORTANCE_LOW);
            dlChannel.setDescription("AMap Downloads");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(dlChannel);
            NotificationChannel recChannel = NotificationChannelFactory.create("NOTIF_CHANNEL_RECORD", "AMap Record", NotificationManager.IMPORTANCE_LOW);
            recChannel.setDescription("AMap Recording");
            manager.createNotificationChannel(recChannel);
            NotificationChannel copyChannel = NotificationChannelFactory.create("NOTIF_CHANNEL_COPY", "AMap Copy", NotificationManager.IMPORTANCE_LOW);
            copyChannel.setDescription("AMap Copying");
            manager.createNotificationChannel(copyChannel);
        }
    }

    /**
     * Runs on the thread started by takeScreenshot and always writes the same file in the external
     * cache, replacing the previous capture. The share options open only after a successful write:
     * the catch returns first, though the finally block still decrements pending and closes the
     * wait dialog.
     */
    private void saveScreenshot(org.mapsforge.core.graphics.Bitmap screenCapture, Dialog dialog) {
        File screenshotFile = new File(getExternalCacheDir(), "AMap_Screen.png");
        try {
            try (OutputStream out = new FileOutputStream(screenshotFile)) {
                MapFileUtils.logDebug("Starting compress");
                screenCapture.compress(out);
                MapFileUtils.logDebug("Done compress");
            }
        } catch (Exception e) {
            MapFileUtils.logDebug(e.getMessage());
            return;
        } finally {
            // Written or not, the count of captures being encoded drops and the dialog closes on the UI thread.
            pending.decrementAndGet();
            runOnUiThread(dialog::dismiss);
        }
        runOnUiThread(() -> openScreenshot(screenshotFile));
    }

    /**
     * Hand-expanded try-with-resources: both streams are closed, and a failure while closing is
     * attached to the first exception as suppressed. Any exception, including a failed copy, is
     * told in a toast. It is started on a background thread, so the toast is posted to the UI.
     */
    private static void copyFileToUri(File file, ContentResolver contentResolver, Uri uri) {
        try {
            InputStream fis = new FileInputStream(file);
            try {
                OutputStream fos = contentResolver.openOutputStream(uri);
                try {
                    MapFileUtils.copyStreamAll(fis, fos, null);
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Throwable th) {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
            } catch (Throwable th3) {
                try {
                    fis.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
            // Reached only after a successful copy. Every failure path has already closed both
            // streams before rethrowing to the outer catch.
            fis.close();
        } catch (Exception e) {
            MapFileUtils.toastOnMain("Save failed: " + e.getMessage());
        }
    }

    /**
     * Handler for request 539, registered by onShareOptionChosen. The copy runs on its own thread,
     * and failures show as a toast from copyFileToUri.
     */
    private void onSaveLocationChosen(File source, Intent result) {
        if (result == null) return;
        Uri destination = result.getData();
        if (destination == null) return;
        MapFileUtils.logDebug("Saving to " + destination);
        ContentResolver resolver = getContentResolver();
        new Thread(() -> copyFileToUri(source, resolver, destination)).start();
    }

    /**
     * Undoes addOverlay. It clears the overlay info and the saved path, destroys the overlay's
     * cache, removes the overlay and overlay label layers, and hides the opacity controls.
     */
    private void clearOverlay() {
        extraInfo = "";
        overlayFilePath = "";
        overlayMapFile = null;
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putString("PREFS_LAST_OVERLAY", "");
        ed.apply();

        // Entry 0 belongs to the base map, so an overlay cache exists only when there is more than
        // one entry. MapSource entries get their own destroy, and other caches get
        // TileCache.destroy.
        if (activeItems.size() > 1) {
            TileCache item = (TileCache) activeItems.get(1);
            if (item instanceof MapSource) {
                ((MapSource) item).destroy();
            } else {
                ((TileCache) activeItems.get(1)).destroy();
            }
            activeItems.remove(1);
        }
        // labelLayer exists only for a .map overlay and is removed only together with an overlay
        // layer.
        if (overlayLayer != null) {
            removeLayer(overlayLayer);
            overlayLayer.onDestroy();
            overlayLayer = null;
            if (labelLayer != null) {
                mapView.getLayerManager().getLayers().remove(labelLayer);
                labelLayer.onDestroy();
                labelLayer = null;
            }
        }
        // Hidden with GONE, so the overlay controls take no layout space.
        overlayControls.setVisibility(View.GONE);
        redrawLayers();
    }

    /**
     * The added "/" stops a sibling with the same prefix from matching: "/a/maps" contains
     * "/a/maps/x.map" but not "/a/maps2/x.map". Either argument being null gives false.
     */
    static boolean isPathWithin(String folder, String path) {
        return folder != null && path != null && (folder.equals(path) || path.startsWith(folder + "/"));
    }

    /**
     * which 0 shares the PNG through a chooser with a FileProvider content URI and leaves this
     * app's Landing activity out of the list. which 1 asks for a save location that starts in
     * Downloads and registers handler 539, which copies the file there. which 2, Cancel, does
     * nothing.
     */
    private void onShareOptionChosen(File file, DialogInterface dialog, int which) {
        if (which == 0) {
            Uri uri = AMapProvider.getUriForFile(this, "nz.raltaza.AMapViewer.fileprovider", file);
            Intent share = new Intent();
            share.setAction("android.intent.action.SEND");
            share.putExtra("android.intent.extra.STREAM", uri);
            share.setType("image/png");
            Intent shareIntent = Intent.createChooser(share, "Send To");
            if (Build.VERSION.SDK_INT >= 24) {
                shareIntent.putExtra("android.intent.extra.EXCLUDE_COMPONENTS", new ComponentName[]{new ComponentName(getPackageName(), Landing.class.getName())});
            }
            startActivity(shareIntent);
        } else if (which == 1) {
            Intent saveIntent = new Intent();
            saveIntent.setAction("android.intent.action.CREATE_DOCUMENT");
            saveIntent.addCategory("android.intent.category.OPENABLE");
            saveIntent.setType("image/png");
            saveIntent.putExtra("android.intent.extra.TITLE", "AMap_Screen.png");
            saveIntent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload"));
            startActivityForResult(Intent.createChooser(saveIntent, "Select Save Location"), 539);
            activityCallbacks.put(539, (ActivityResultHandler) intent -> onSaveLocationChosen(file, intent));
        }
    }

    /**
     * Same close-and-suppress pattern as copyFileToUri, for the path of currentTrack read when
     * the save was requested.
     */
    private void copyPathToUri(String path, ContentResolver contentResolver, Uri uri) {
        try {
            InputStream fis = new FileInputStream(path);
            try {
                OutputStream fos = contentResolver.openOutputStream(uri);
                try {
                    MapFileUtils.copyStreamAll(fis, fos, null);
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Throwable th) {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
            } catch (Throwable th3) {
                try {
                    fis.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
            fis.close();
        } catch (Exception e) {
            MapFileUtils.toastOnMain("Save failed: " + e.getMessage());
        }
    }

    /**
     * "Skip" has no listener of its own; the dismiss listener then starts the next queued dialog.
     */
    private void showWhatsNewDialog() {
        AlertDialog.Builder buider = new AlertDialog.Builder(this);
        buider.setTitle("New Version");
        buider.setMessage("Do you want to review whats new in this version");
        buider.setPositiveButton("Yes", (dialog, which) -> onWhatsNewAccepted(dialog, which));
        buider.setNegativeButton("Skip", null);
        buider.setOnDismissListener(dialog -> onWhatsNewDismissed(dialog));
        buider.show();
    }

    /**
     * Handler for request 544. currentTrack is read when the result arrives, and its path is
     * captured before the thread starts, so later track changes do not alter what is copied.
     */
    private void onSaveTrackResult(Intent result) {
        if (result == null) return;
        Uri destination = result.getData();
        if (destination == null || currentTrack == null || currentTrack.filePath == null)
            return;
        MapFileUtils.logDebug("Saving to " + destination);
        ContentResolver resolver = getContentResolver();
        String path = currentTrack.filePath;
        new Thread(() -> copyPathToUri(path, resolver, destination)).start();
    }

    /**
     * The time shown is stored in prefs_many_tracks, and checkStartupTasks waits seven days from
     * it before asking again.
     */
    private void showManyTracksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Saved Tracks");
        builder.setMessage("You have a large number of tracks displayed.\nDo you want to choose some tracks to remove from the display ?\n(They can be reloaded later with the load track/points file command)");
        builder.setPositiveButton("Yes", (dialog, which) -> onManyTracksConfirmed(dialog, which));
        builder.setNegativeButton("No", null);
        builder.setOnDismissListener(dialog -> onManyTracksDismissed(dialog));
        builder.show();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("prefs_many_tracks", System.currentTimeMillis());
        ed.apply();
    }

    /**
     * index equal to themes.length is the "Choose External File" row that showThemePicker appends.
     * Other rows load the built-in theme and reopen the current map so the new theme takes effect.
     */
    private void onThemeSelected(DialogInterface dialog, int index) {
        if (index == ThemeCatalog.themes.length) { //custom theme
            openThemePicker();
        } else {
            String themeName = ThemeCatalog.themes[index][1];
            loadTheme(themeName);
            MapFileUtils.logDebug("Loading internal render theme " + themeName);
            loadFile(mapFilePath);//load new theme
            redrawLayers();
        }
    }

    private void onToggleRecording(View v) {
        if (!recording) {
            startRecording(false, false);
        } else {
            showRecordingMenu();
        }
    }

    private void openUrl(String url, View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // A missing handler for the URL is ignored.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Without a track, a new file named after the waypoint is made in the tracks folder, so
     * "Summit" becomes Summit.gpx. An empty or taken name reopens the prompt with the typed text.
     * isNewTrack goes to pushUndo. The recording track is not written here; stopRecording saves
     * it.
     */
    private void onWaypointNameEntered(EditText input, GpxTrack track, TrackPoint waypoint, String how, DialogInterface dialog, int which) {
        String fileName = MapFileUtils.sanitizeFileName(input.getText().toString().trim());
        waypoint.name = fileName;
        boolean isNewTrack;
        if (track == null) {
            if (fileName.length() == 0) {
                promptWaypoint(how, track, fileName);
                MapFileUtils.toastOnMain("Waypoint must have a name");
                return;
            }
            File newFile = new File(MapFileUtils.getTracksFolderPath(), fileName + ".gpx");
            if (newFile.exists()) {
                promptWaypoint(how, track, fileName);
                MapFileUtils.toastOnMain("File " + fileName + ".gpx exists, please choose another name");
                return;
            }
            String newPath = newFile.getAbsolutePath();
            GpxTrack newTrack = new GpxTrack();
            newTrack.filePath = newPath;
            newTrack.name = MapFileUtils.getBareFileName(fileName);
            addTrackLayer(newTrack, nextColour(), false);
            isNewTrack = true;
            track = newTrack;
        } else {
            isNewTrack = false;
        }
        track.pushUndo("Add waypoint", isNewTrack);
        if (track.waypoints == null) {
            track.waypoints = new Vector<>();
        }
        track.waypoints.add(waypoint);
        if (track != recordingTrack) {
            track.save();
            showTrack(track, -1, false);
        }
        redrawLayers();
    }

    /**
     * which comes from the colour dialog and is range-checked against colorValues. The new paint
     * is a solid 3 dp stroke.
     */
    private void onStrokeColorSelected(GpxTrack track, DialogInterface dialog, int which) {
        if (which >= 0 && which < colorValues.length) {
            track.colour = colorValues[which];
            Paint paint = MapFileUtils.createMarker(track.colour, toPixels(3.0d), Style.STROKE);
            track.overlay.setColor(paint);
            showTrack(track, track.selectedIndex, false);
            redrawLayers();
        }
    }

    /**
     * "Full Edit" in the waypoint prompt. It opens EditPointActivity with request 540. Without a
     * track the point is marked new, so the 540 result creates a file for it; with a track,
     * currentTrack is set so saveWaypoint adds the point there.
     */
    private void onWaypointEditConfirmed(TrackPoint waypoint, EditText input, GpxTrack track, DialogInterface dialog, int which) {
        String newTitle = MapFileUtils.sanitizeFileName(input.getText().toString().trim());
        waypoint.name = newTitle;
        String title;
        if (track == null) {
            title = "Edit new standalone waypoint";
        } else {
            title = "Add waypoint to track " + track.name;
            currentTrack = track;
        }
        startEditWaypoint(waypoint, title, track == null);
    }

    private void onBatteryPromptDeclined(DialogInterface dialog, int which) {
        showPowerSaveWarning();
    }

    private void onDialogCancelled(DialogInterface dialog) {
        dialogCallbacks.runNext();
    }

    private void openIgnoreBatterySettings(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            MapFileUtils.toastOnMain("Not supported on this device");
        }
    }

    /**
     * Runs on the UI thread after extraction. data_ver 2 stops ensureDataFiles from extracting
     * again while both files exist, and restoreState runs here because initialiseApp skipped it.
     */
    private void finishDataMigration(AlertDialog dialog) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("data_ver", 2);
        prefsEditor.apply();
        dialog.dismiss();
        restoreState();
    }

    private void showBatteryWarning(Activity activity, DialogInterface dialog, int which) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(MenuIds.menuId);
        alertDialogBuilder.setPositiveButton("OK", (dialog1, which2) -> openIgnoreBatterySettings(dialog1, which2));
        alertDialogBuilder.show();
    }

    /**
     * Runs on the thread started by ensureDataFiles. Each asset has the same name as its target
     * file, and the UI work goes back to the UI thread.
     */
    private void migrateDataFiles(File file, AlertDialog dialog, File internalFile) {
        installAsset(file.getName(), file);
        installAsset(internalFile.getName(), internalFile);
        runOnUiThread(() -> finishDataMigration(dialog));
    }

    private void onBatteryWarningSkipped(DialogInterface dialog, int which) {
        saveBooleanPref("PREFS_DONT_SHOW_BATTERY_OPT_WARNING", true);
        MapFileUtils.toastOnMain("You can go to the setting later via AMap settings");
        showPowerSaveWarning();
    }

    /**
     * API 22 and later opens the battery saver screen, and earlier versions open the general
     * settings. A device without the screen gets a toast.
     */
    private void openBatterySaverSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 22) {
            intent.setAction("android.settings.BATTERY_SAVER_SETTINGS");
        } else {
            intent.setAction("android.settings.SETTINGS");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            MapFileUtils.toastOnMain("Not supported on this device");
        }
    }

    /**
     * New baselines for showDebugInfo, so both of its counters restart from zero.
     */
    private void resetTrackingTimes(DialogInterface dialog, int which) {
        lastUpdateTime = SystemClock.uptimeMillis();
        lastElapsedMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Handler for request 536, registered by pickFolder. The folder is passed on as the URI
     * string.
     */
    private void onImportFolderChosen(List list, boolean maps, boolean themes, boolean elevation, Intent resultData) {
        if (resultData.getData() != null) {
            Uri uri = resultData.getData();
            if (uri == null) return;
            String filePath = uri.toString();
            chooseFiles(list, filePath, maps, themes, elevation);
        }
    }

    private static void markDialogShown(DialogInterface dialog) {
        dialogShown = true;
    }

    /**
     * A quiet stop: no toast and no redraw, since the activity finishes right after.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        stopRecording(true);
        finish();
    }

    private void showThemeError() {
        AlertDialog.Builder mapError = new AlertDialog.Builder(activity);
        mapError.setMessage("Error in theme file");
        mapError.setPositiveButton("OK", null);
        mapError.show();
    }

    private void onStopRecordingConfirmed(DialogInterface dialog, int which) {
        stopRecording(false);
        updateRecordButton();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        openDownloads();
    }

    /**
     * Runs on a background thread started by initialiseApp. It deletes only plain files named
     * svg-*.png and leaves other files and folders alone.
     */
    private static void clearSvgCache() {
        String appPath = MapFileUtils.getStorageDir("internal_data");
        // While the legacy AMap folder is in use, the app data folder is cleared instead of the
        // internal_data storage folder.
        if (AMapApplication.useLegacyAMapFolder) {
            appPath = MapFileUtils.getAppDataDir().getAbsolutePath();
        }
        File dataDir = new File(appPath);
        File[] files = dataDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(".png") && name.startsWith("svg-")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Posted by onLocationUpdate and fires when no location arrives within the timeout. It turns
     * the GPS icon red.
     */
    private void onLocationTimeout() {
        setButtonTint(Color.RED);
        redrawLayers();
    }

    private void onCentreClicked(View view) {
        actionBarHelper.open();
    }

    private void centreMapOn(TrackPoint waypoint) {
        mapView.setCenter(waypoint);
    }

    /**
     * Starts the waypoint name prompt for a standalone waypoint at the map centre.
     */
    private void centreOnLocation() {
        promptWaypoint("centre", null, null);
    }

    private void guideToWaypoint(TrackPoint waypoint) {
        guidePanel.show(waypoint, waypoint.name);
    }

    /**
     * Reopens the current map so changed theme, style or language prefs take effect. It is the
     * same as loadFile, including the fallback.
     */
    static boolean tryLoadTheme(AMap mapActivity, String mapFilePath) {
        return mapActivity.loadFile(mapFilePath);
    }

    private void addWaypointToRecording() {
        promptWaypoint("centre", recordingTrack, null);
    }

    private void editWaypoint(TrackPoint point, GpxTrack track) {
        startEditWaypoint(point, "Edit waypoint in " + track.displayName(), false);
    }

    /**
     * Action for the Cancel row. The list dialog needs a callback, and closing is all that should
     * happen.
     */
    private static void cancelDialog() {
    }

    private void deleteWaypoint(GpxTrack track, TrackPoint point) {
        confirmDeleteWaypoint(track, point);
    }

    private void addWaypointToTrack(ArrayList<MenuEntry> newList, DialogInterface dialog, int which) {
        promptWaypoint("centre", newList.get(which).track, null);
    }

    private void onTrackRemoveConfirmed(GpxTrack track, DialogInterface dialog, int which) {
        removeTrackFile(track);
    }

    /**
     * A file left with neither waypoints nor trackpoints is deleted instead of saved. The
     * recording track is only redrawn.
     */
    private void deleteWaypointFromTrack(GpxTrack track, TrackPoint point, DialogInterface dialog, int which) {
        track.pushUndo("Delete waypoint");
        track.waypoints.remove(point);
        if (track != recordingTrack) {
            if (track.waypoints.size() == 0 && track.points.size() == 0) {
                removeTrackFile(track);
            } else {
                track.save();
            }
        }
        redrawLayers();
    }

    /** Loads the given map file, falling back to the previous one on failure */
    private boolean loadFile(String path) {
        // If the fallback fails too, mapFilePath keeps the placeholder that loadMapFile sets. A
        // null old path makes the fallback open the bundled world map.
        String oldMapFilePath = mapFilePath;
        if (loadMapFile(path)) {
            return true;
        }
        loadMapFile(oldMapFilePath);
        return false;
    }

    /**
     * Completion callback for startCopyDialog in chooseFiles; the copied set is not used.
     */
    private static void ignoreSet(Set set) {
    }

    Marker extraOverlay;
    boolean keepScreenOn;
    /**
     * Zoom limits of the open map, set in loadMapFile. They are still 0 when setupMap reads them.
     */
    int minZoom;
    int maxZoom;
    HgtTileLayer elevationView;
    GpxTrack currentTrack;
    boolean fullScreen;
    GpxTrack routeTrack;
    int lastScalePercent;
    TrackPoint lastPoint;
    /**
     * True while the map follows each new location. gpsSink clears it when the user drags the map.
     */
    boolean gpsActive;
    int densityDpi;
    /**
     * Fixed tile size in pixels from getTileSize, also used for the cache size.
     */
    int tileSize;

    View infoView;

    /**
     * Opens a .map, .amap or tile archive file as the base map layer.
     * An empty or null path opens the bundled low resolution world map.
     *
     * @param path map file to open
     * @return true if the map was loaded
     */
    private boolean loadMapFile(String path)
    {
        // Null or empty means the bundled world map in the default maps folder.
        String fileName = path == null || path.equals("") ? MapFileUtils.getMapsDefaultDir() + "/WorldLowRes.mbtiles" : path;
        // Closing first destroys the old base cache at activeItems index 0 and removes the old
        // tile and label layers.
        closeMapFile();
        LatLong startPosition = null;
        baseMapFile = null;
        cacheSize = getMinCacheSize();
        // Every early return false leaves mapFilePath at this name in the new file's folder, never
        // at the file that failed. The real path is assigned only after a layer has been added.
        mapFilePath = new File(fileName).getParent() + "/NoMatch$#$#.###";
        String extension = MapFileUtils.getExtension(fileName);
        BoundingBox boundingBox;
        int startZoom;
        if (extension.equals(".map"))
        {
            InMemoryTileCache tileCache = new InMemoryTileCache(cacheSize);
            // Inserted at index 0, so closeMapFile finds it as the base map's cache next time.
            activeItems.add(0, tileCache);
            try
            {
                mapLanguages = (baseMapFile = new MapFile(new File(fileName), prefs.getString("PREFS_MAP_LANGUAGE", null))).getMapLanguages();
                MapFileInfo info = baseMapFile.getMapFileInfo();
                // A map that allows zoom 0 still stops zooming out at 3.
                if ((minZoom = info.zoomLevelMin) < 3)
                    minZoom = 3;
                maxZoom = info.zoomLevelMax;
                SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                MapFileUtils.logDebug(currentTitle = info.comment + "\nBuilt on " + format.format(info.mapDate) + "\nFormat Version " + info.fileVersion);
                MapFileUtils.logDebug("Max zoom " + info.zoomLevelMax + " min zoom " + info.zoomLevelMin);
            }
            catch (Exception e)
            {
                Toast.makeText(this, "Error opening that map", Toast.LENGTH_LONG).show();
                baseMapFile = null;
                return false;
            }
            // Only the base tile layer overrides onTap, so map taps reach onMapTapped for track
            // and waypoint selection.
            TileRendererLayer rendererLayer = new TileRendererLayer((TileCache) activeItems.get(0), baseMapFile, mapView.getModel().mapViewPosition, false, false, true, AndroidGraphicFactory.INSTANCE)
            {
                @Override
                public boolean onTap(LatLong tapPosition, Point layerXY, Point tapXY)
                {
                    return AMap.this.onMapTapped(tapPosition);
                }
            };
            // Uses the last theme saved in PREFS_LAST_THEME; an empty value gives the built-in
            // ">elevate".
            rendererLayer.setXmlRenderTheme(loadTheme(preferencesFacade.getString("PREFS_LAST_THEME", "")));
            tileLayer = rendererLayer;
            boundingBox = baseMapFile.boundingBox();
            startPosition = baseMapFile.startPosition();
            startZoom = baseMapFile.startZoomLevel().byteValue();
            addLayer(tileLayer, 0);
            MapFileUtils.logDebug("Adding labels layer");
            // Labels use order 10, so they are drawn over the base layer at 0. They are built from
            // the renderer's getLabelStore().
            addLayer(baseLabelLayer = new LabelLayer(AndroidGraphicFactory.INSTANCE, ((TileRendererLayer) tileLayer).getLabelStore()), 10);
            if (currentTitle.contains("openandromaps"))
                setStatusLine("\u00a9 OSM Contributors", "");
        }
        else if (extension.equals(".amap"))
        {
            InMemoryTileCache tileCache = new InMemoryTileCache(cacheSize);
            activeItems.add(tileCache);
            OnlineTileSource definition = OnlineTileSource.fromConfig(fileName);
            if (definition == null)
            {
                MapFileUtils.toastOnMain("Error in definition file");
                return false;
            }
            TileDownloadLayer definitionLayer = new TileDownloadLayer(tileCache, mapView.getModel().mapViewPosition, definition, AndroidGraphicFactory.INSTANCE)
            {
                @Override
                public boolean onTap(LatLong tapPosition, Point layerXY, Point tapXY)
                {
                    return AMap.this.onMapTapped(tapPosition);
                }
            };
            tileLayer = definitionLayer;
            // The definition's latitude and longitude limits become the map limit and the bounds
            // tested below.
            boundingBox = new BoundingBox(definition.getLatMin(), definition.getLonMin(),
                    definition.getLatMax(), definition.getLonMax());
            currentTitle = definition.getInfo();
            minZoom = definition.getZoomLevelMin();
            maxZoom = definition.getZoomLevelMax();
            // Online maps open at their minimum zoom when the view is outside their area.
            startZoom = minZoom;
            setStatusLine(definition.getCopyright(), definition.getCopyrightLink());
            addLayer(tileLayer, 0);
            definitionLayer.start();
        }
        else
        {
            InMemoryTileCache tileCache = new InMemoryTileCache(cacheSize);
            MapSource archive = MapSource.open(fileName, false);
            if (archive == null)
                return false;
            currentTitle = archive.getDescription();
            minZoom = archive.getMinZoomOut();
            maxZoom = archive.getDisplayZoom();
            // Memory cache in front of the archive, put at index 0 as the base map's entry.
            activeItems.add(0, new TwoLevelTileCache(tileCache, archive));
            tileLayer = new TileStoreLayer((TileCache) activeItems.get(0), mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE, false)
            {
                @Override
                public boolean onTap(LatLong tapPosition, Point layerXY, Point tapXY)
                {
                    return AMap.this.onMapTapped(tapPosition);
                }
            };
            boundingBox = archive.getBounds();
            startZoom = archive.getMinZoomOut();
            addLayer(tileLayer, 0);
            setStatusLine(MapFileUtils.stripHtml(archive.getAttribution()), "");
        }

        // The real path is recorded and saved as PREFS_LAST_FILE only here, after a layer has been
        // added, so restoreState reopens only a map that loaded.
        mapFilePath = fileName;
        MapFileUtils.logDebug("Map file loaded " + mapFilePath + " max zoom " + getMaxZoom() + " min zoom " + getMinZoom());
        preferencesFacade.putString("PREFS_LAST_FILE", fileName);
        preferencesFacade.save();
        // Limits are set first and the current zoom is then pulled into range. A view at 18 on a
        // map with a maximum of 14 moves to 14; a level already in range is applied again
        // unchanged.
        mapView.setZoomLevelMax(getMaxZoom());
        mapView.setZoomLevelMin(getMinZoom());
        if (mapView.getModel().mapViewPosition.getZoomLevel() > getMaxZoom())
            mapView.setZoomLevel(getMaxZoom());
        else if (mapView.getModel().mapViewPosition.getZoomLevel() < getMinZoom())
            mapView.setZoomLevel(getMinZoom());
        else
            mapView.setZoomLevel(mapView.getModel().mapViewPosition.getZoomLevel());
        mapView.getModel().mapViewPosition.setMapLimit(boundingBox);

        // Jump into the map area when the current position is outside it
        if (!boundingBox.contains(mapView.getModel().mapViewPosition.getMapPosition().latLong))
        {
            if (startPosition != null)
                mapView.setCenter(startPosition);
            else
                mapView.setCenter(boundingBox.getCenterPoint());
            // The map's own start zoom is used only when the view was outside the new map's area.
            mapView.setZoomLevel((byte) startZoom);
        }
        // Rebuilds the scale bar and grid for the new map, then redraws.
        setupLayout();
        selectGridLayer();
        redrawLayers();
        return true;
    }

    /**
     * Inserts the layer before the first layer of equal or higher order
     */
    void insertLayer(Layer layer, int order)
    {
        layerOrder.put(layer, order);
        Layers layers = getLayerManager();
        // Inserts before the first layer of equal or higher order. With [base 0, labels 10, trackA
        // 40, trackB 40], insertLayer(trackC, 40) gives [base, labels, trackC, trackA, trackB], so
        // trackC draws beneath the other tracks. addLayer would instead put it after trackB.
        for (int i = 0; i < layers.size(); i++)
        {
            if (layerOrder.getOrDefault(layers.get(i), 0) >= order)
            {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }

    /**
     * Sets trackpoint altitudes from the loaded elevation data. With a selected point the dialog
     * rows are before, after, all and cancel; without one they are all and cancel, so which means
     * different things in the two cases. For 10 points with point 4 selected, "before" covers 0-3
     * and "after" covers 5-9, and the selected point changes only with "all".
     */
    void fillElevations()
    {
        if (currentTrack == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Trackpoint elevations");
        GpxTrack track = currentTrack;
        int selected = track.selectedIndex;
        boolean hasSelection = selected >= 0 && selected < track.points.size();
        String[] items = hasSelection ? new String[]{"Before Selected Point", "After Selected Point", "All Points", "Cancel"}
                : new String[]{"All Points", "Cancel"};
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int end = AMap.this.currentTrack.points.size();
                int start;
                if (which == 0 && hasSelection)
                {
                    end = AMap.this.currentTrack.selectedIndex;
                    start = 0;
                }
                else if (which == 1 && hasSelection)
                {
                    start = AMap.this.currentTrack.selectedIndex + 1;
                }
                else
                {
                    // only "All Points" is left, anything else is Cancel
                    if (which != 0 && (which != 2 || !hasSelection))
                        return;
                    start = 0;
                }
                if (end <= start)
                    return;

                AMap.this.currentTrack.pushUndo("Fill elevations");
                int updated = 0;
                int skipped = 0;
                for (; start < end; start++)
                {
                    TrackPoint point = (TrackPoint) AMap.this.currentTrack.points.get(start);
                    // elevationAt takes longitude first.
                    double elevation = GeoMath.elevationAt(point.longitude, point.latitude);
                    // Points without data keep their altitude and are counted as skipped. Updated
                    // points are replaced by a modified copy, and the original object is not
                    // changed.
                    if (elevation != GeoMath.noDataValue)
                    {
                        TrackPoint updatedPoint = new TrackPoint(point);
                        updatedPoint.altitude = elevation;
                        AMap.this.currentTrack.points.set(start, updatedPoint);
                        updated++;
                    }
                    else
                    {
                        skipped++;
                    }
                }
                String message = updated + " points updated. ";
                MapFileUtils.toastOnMain(skipped != 0 ? message + skipped + " points skipped due to no data file" : message);
                GpxTrack edited = AMap.this.currentTrack;
                AMap.this.showTrack(edited, edited.selectedIndex, false);
                AMap.this.currentTrack.save();
            }
        });
        builder.show();
    }

    /**
     * The single argument is passed on as loadTracks' zoom flag.
     */
    void loadInBackground(String[] paths, boolean single)
    {
        // loadTracks runs on a new thread, not the UI thread.
        new Thread(() -> loadTracks(paths, single)).start();
    }

    /**
     * Opens GpsInfoActivity at the map centre. Its 532 result centres the map on the point it
     * returns.
     */
    void showGpsInfo()
    {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        TrackPoint point = new TrackPoint(centre);
        Intent intent = new Intent(this, GpsInfoActivity.class);
        MapFileUtils.putPointExtras(point, intent);
        startActivityForResult(intent, 532);
    } // showGpsInfo

    /**
     * Inserts a point at the map centre right after the selected one and selects it. The altitude
     * comes from the elevation data at the centre, or else from the neighbour. interpolateTimes
     * then sets its time between its neighbours, or extrapolates it at the end of the track.
     * Nothing happens without a selection.
     */
    void addPointAfter()
    {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        // An empty track gets its first trackpoint at the centre instead.
        if (currentTrack.points.size() == 0)
        {
            addCentrePoint();
            return;
        }

        int index = currentTrack.selectedIndex;
        if (index < 0)
            return;

        TrackPoint neighbour = getSelectedPoint();
        if (null == neighbour) return;

        currentTrack.pushUndo("Add Point");

        int newIndex = index + 1;
        TrackPoint newPoint = new TrackPoint(centre.latitude, centre.longitude, neighbour.altitude, 1.0, 0L, false);

        double elev = GeoMath.elevationAt(centre.longitude, centre.latitude);
        if (elev != GeoMath.noDataValue)
            newPoint.altitude = elev;

        currentTrack.points.add(newIndex, newPoint);
        interpolateTimes(currentTrack.points, newIndex);
        selectPoint(currentTrack, newIndex);
        currentTrack.unsaved = true;
    }

    /**
     * @param track track to show after choosing file
     */
    void focusTrack(GpxTrack track)
    {
        selectPoint(track, -1);
        // Centres on the first trackpoint, or else on the first waypoint; a track with neither
        // leaves the map where it is.
        if (track.points.size() > 0)
            mapView.setCenter((LatLong) track.points.get(0));
        else if (track.waypoints.size() > 0)
            mapView.setCenter((LatLong) track.waypoints.get(0));
        redrawLayers();

    }

    /**
     * One menu action with two states. Without an overlay it opens the picker with request 527,
     * which addOverlay handles. With an overlay it removes it. prepareMenu shows overlay_primary
     * or overlay_secondary to match.
     */
    void chooseOverlay(MenuItem item)
    {
        if (overlayLayer == null)
        {
            Intent intent = new Intent(this, File_picker.class);
            intent.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
            if (mapFilePath != null && !mapFilePath.equals(""))
                intent.putExtra("highlight_file", mapFilePath);
            intent.putExtra("prompt", "Select map overlay file");

            intent.putExtra("extensions", ".mbtiles|.gemf|.map|.amap");
            startActivityForResult(intent, 527);
            return;
        }

        clearOverlay();
    }

    public boolean isBusy()
    {
        // Any recording, GPS use or active guide counts as busy.
        return recording || gpsActive || alwaysGps || guidePanel.isActive();
    }

    /**
     * Inserts a point at the map centre before the selected one: the new point takes the selected
     * index and the old point moves to index+1. Its time starts 10 s before the neighbour's and is
     * then recomputed by interpolateTimes. With index 0 that time is extrapolated backwards from
     * point 1.
     */
    void addTimedPoint()
    {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        if (currentTrack.points.size() == 0)
        {
            addCentrePoint();
            return;
        }

        TrackPoint newPoint;

        TrackPoint neighbour = getSelectedPoint();
        if (null == neighbour) return;

        final long ms = 10000;
        newPoint = new TrackPoint(centre.latitude, centre.longitude, neighbour.altitude, 1, neighbour.time - ms, false);

        int index = currentTrack.selectedIndex;
        if (index < 0)
            return;

        currentTrack.pushUndo("Add Point");

        double elevation = GeoMath.elevationAt(centre.longitude, centre.latitude);
        if (elevation != GeoMath.noDataValue)
            newPoint.altitude = elevation;

        currentTrack.points.add(index, newPoint);
        interpolateTimes(currentTrack.points, index);
        selectPoint(currentTrack, index);
        currentTrack.unsaved = true;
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
        String rawPath = GPSRecorder.rawFileName;
        FileWriter writer = GPSRecorder.outputWriter;
        // The raw file is deleted once its writer is closed, and prefs_rec_file is cleared, so
        // restoreState does not treat the recording as interrupted.
        if (writer != null)
        {
            closeQuietly(writer);
            new File(rawPath).delete();
            GPSRecorder.outputWriter = null;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("prefs_rec_file", "");
            edit.apply();
        }

        // Following is switched off, and stopGpsIfIdle stops updates unless alwaysGps or the guide
        // still need them; recording is already false.
        if (gpsActive)
            toggleGps();
        stopGpsIfIdle();

        recordingTrack.trackDesc = String.format("Recorded on %s %s / Android version %s / AMap version %s", Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.RELEASE, "39.02");

        Reference recorderRef = GPSRecorder.recorderRef;
        if (recorderRef != null)
        {
            GPSRecorder recorder = (GPSRecorder) recorderRef.get();
            if (recorder != null)
                recorder.tracker.finish();
        }

        recordingTrack.buildPolyline();
        // A name of the form yyyy-MM-dd_HH-mm.raw.gpx becomes yyyy-MM-dd_HH-mm.gpx, and the track
        // takes that path and bare name.
        String path = rawPath.replaceAll("(?i)\\.raw\\.gpx$", ".gpx");
        GpxTrack track = recordingTrack;
        track.filePath = path;
        track.name = MapFileUtils.getBareFileName(path);
        recordingTrack.live = false;

        // An empty recording is removed from the display and never written. The service is stopped
        // in this branch too.
        if (recordingTrack.points.size() == 0 && recordingTrack.waypoints.size() == 0)
        {
            removeLayer(recordingTrack.overlay);
            if (recordingTrack.showSelection)
                closeCurrentTrack();

            // recordingTrack and recordingOverlay are cleared only when the track was still listed.
            if (tracks.contains(recordingTrack))
            {
                recordingTrack.overlay.setPath(null);
                tracks.remove(recordingTrack);
                redrawLayers();
                recordingTrack = null;
                recordingOverlay = null;
                MapFileUtils.toastOnMain("Track not saved, it has no trackpoints or waypoints");
            }
            Intent intent = new Intent(activity, GPSRecorder.class);
            activity.stopService(intent);
            return;
        }

        // recordingTrack is cleared before saving, so the finished track counts as an ordinary
        // track from here on: save, edit and undisplay no longer skip it.
        GpxTrack finished = recordingTrack;
        recordingTrack = null;
        boolean saved = finished.save();
        // Selecting the last point shows where the recording ended.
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

    /**
     * elapsed is wall time in seconds since the baselines, and sleep is the part of it the device
     * spent asleep. With 3600 s elapsed and uptime up 3000 s, sleep is 600. The dpi ratios compare
     * reported density with measured xdpi.
     */
    void showDebugInfo()
    {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        long privateDirty = memoryInfo.getTotalPrivateDirty();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        long elapsed = (SystemClock.elapsedRealtime() - lastElapsedMillis) / 1000L;
        long sleep = elapsed - (SystemClock.uptimeMillis() - lastUpdateTime) / 1000L;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("Elapsed %d\nSleep %d\nRAM %d Mb\nReal dpi %.0f\nGeneral scale %.2f\nFont scale %.2f",
                elapsed, sleep, privateDirty / 1024L, metrics.xdpi,
                metrics.densityDpi / metrics.xdpi,
                metrics.scaledDensity * 160.0F / metrics.xdpi));
        builder.setPositiveButton("OK", null);
        builder.setNegativeButton("Reset timers", (dialog, which) -> resetTrackingTimes(dialog, which));
        // dialogShown is false while this dialog is up and becomes true when it closes, which
        // stops the postDelayedTask chain.
        dialogShown = false;
        builder.setOnDismissListener(dialog -> markDialogShown(dialog));
        builder.show();
    }

    void promptWaypoint(String how, GpxTrack track, String name)
    {

        // LocationRequests.lastLocation is read rather than this activity's lastLocation field.
        Location here = LocationRequests.lastLocation;
        long now = new Date().getTime();

        TrackPoint destination = null;
        if (how.equals("gps"))
        {

            // "gps" needs a location less than 30 s old. Every other how value ("centre",
            // "cursor") uses the map centre.
            if (here == null || now - here.getTime() >= 30000)
            {
                MapFileUtils.toastOnMain("GPS Location not available");
                return;
            }
            destination = new TrackPoint(here);
        }

        if (null == destination)
        {
            destination = new TrackPoint(mapView.getModel().mapViewPosition.getCenter());
            destination.time = now; // waypoint at screen centre
            double elev;
            // Within 1e-4 degrees (about 11 m in latitude) of the last location, that location's
            // altitude is used when it has one; otherwise the elevation data at the centre.
            if (here != null && Math.abs(destination.latitude - here.getLatitude()) < 1e-4
                    && Math.abs(destination.longitude - here.getLongitude()) < 1e-4
                    && here.hasAltitude())
                elev = here.getAltitude();
            else
                elev = GeoMath.elevationAt(destination.longitude, destination.latitude);

            if (elev != GeoMath.noDataValue)
                destination.altitude = elev;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Waypoint name");
        final EditText nameEdit = createEditText(name == null ? "" : name);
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

    /**
     * Turning on needs fine location permission, and the result with code 123 calls this again
     * once granted; GPS must also be enabled. fixCount restarts for the asleep check. Turning off
     * leaves updates running while recording, alwaysGps or the guide still use them.
     */
    void toggleGps()
    {
        if (!gpsActive)
        {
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

            fixCount = 0;
            gpsActive = true;
            gpsButton.setBackgroundResource(R.drawable.gps_on_background);

            LocationRequests.requestUpdates(this, changeListener);
            requestLocation();
        }
        else
        {
            gpsActive = false;
            stopGpsIfIdle();
            gpsButton.setBackgroundResource(R.drawable.gps_off_background);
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

            // Offers the folder only when the map lies outside the current default maps folder.
            if (!parentPath.equals(MapFileUtils.getMapsDefaultDir()))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Change maps folder ?");
                builder.setMessage("Do you want to use this folder next time ? " + MapFileUtils.absoluteToLabel(parentPath) + " ?");
                builder.setPositiveButton("Yes", (dialog, id) -> onDefaultMapsFolderChosen(parentPath, dialog, id));
                builder.setNegativeButton("No", null);
                builder.show();
            }
        }
    }

    /**
     * Adds the elevation layer at order 35 over the tracks' background layers.
     * removeElevationLayer and the back button take it off again.
     */
    void initOverlayView()
    {
        RelativeLayout table = (RelativeLayout) findViewById(R.id.overlayContainer);
        elevationView = new HgtTileLayer(mapView, this, table);
        addLayer(elevationView, 35);

    } // initOverlayView

    /**
     * Lists the style layers that have overlays, ticks the stored choice, and appends
     * "Everything", which stores a null id. ids runs parallel to list. A pick is written under the
     * menu id and the map is reopened, so StyleThemeCallback reads the new choice.
     */
    void showStyleDialog()
    {

        XmlRenderThemeStyleMenu s = currentStyle;
        if (s == null)
            return;

        Map m = s.getLayers();

        List<String> list = new ArrayList<>();

        List ids = new ArrayList<>();

        String selection = prefs.getString(currentStyle.getId(), null);

        boolean current = false;
        // Only entries with a non-empty getOverlays() list are offered, named by their "en" text.
        for (XmlRenderThemeStyleLayer ent : (Collection<XmlRenderThemeStyleLayer>) m.values())
        {
            // only entries with categories can be chosen
            if (ent.getOverlays() != null && ent.getOverlays().size() > 0)
            {
                String name = ent.getTitle("en");
                String id = ent.getId();
                if (id.equals(selection))
                {
                    name = "\u2714 " + name;
                    current = true;
                }
                list.add(name);
                ids.add(id);
            }
        }

        if (current)
            list.add("Everything");
        else
            list.add("\u2714 Everything");

        ids.add(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(list.toArray(new String[0]), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String id = (String) ids.get(which);
                SharedPreferences.Editor edit = AMap.this.prefs.edit();
                edit.putString(AMap.this.currentStyle.getId(), id);
                edit.apply();
                tryLoadTheme(AMap.this, AMap.this.mapFilePath);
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

                GpxTrack track = currentTrack;
                int index = track.selectedIndex;
                // Without a selection the timestamps are rebuilt from point 0.
                if (index < 0)
                    index = 0;

                track.pushUndo("Fudge timestamps");

                TrackPoint p2, p1;
                double sec;
                // Points are handled in order, so each new time builds on the already adjusted
                // time of the previous point. The distance in metres is treated as seconds. For example, 2.5
                // adds 2500 ms. The point at index itself keeps its time.
                for (int i = index + 1; i < currentTrack.points.size(); i++)
                {
                    p2 = (TrackPoint) currentTrack.points.get(i - 1);
                    p1 = new TrackPoint((TrackPoint) currentTrack.points.get(i));
                    sec = LatLongUtils.sphericalDistance(p2, p1);
                    p1.time = p2.time + (long) (sec * 1000);
                    currentTrack.points.set(i, p1);

                }
                // Only flagged unsaved; the autosave task writes the file on its next run.
                currentTrack.unsaved = true;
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
        // Paths of the loaded tracks are joined with newlines so the picker can highlight them;
        // the recording track is left out.
        for (GpxTrack track : tracks)
        {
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
        intent.putExtra("latitude", mapView.getModel().mapViewPosition.getCenter().getLatitude());
        intent.putExtra("longitude", mapView.getModel().mapViewPosition.getCenter().getLongitude());
        startActivityForResult(intent, usingFile ? 525 : 531);
    }

    /**
     * Any return from help, whatever its result, runs the next queued startup dialog through
     * request 543.
     */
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
            GpxTrack track = tracks.get(i);
            if (track == recordingTrack)
                continue;
            if (track != curTrack)
            {
                names.add(track.name);
                trackList.add(track);
            }
        }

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
                // trackList runs parallel to names, so item selects the track whose points and
                // waypoints are appended to curTrack.
                GpxTrack master = trackList.get(item);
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
     * @param colour       ARGB track colour, 0 for the next free colour
     * @param showOnScreen select the track after displaying it
     */
    GpxTrack addTrackToList(GpxTrack theTrack, String
            path, int colour, boolean showOnScreen)
    {
        // Loading a file that is already displayed replaces it. Each track with the same path is
        // undisplayed, and --i re-examines that index after undisplayTrack removes the entry from
        // tracks.
        for (int i = 0; i < tracks.size(); i++)
        {

            GpxTrack track = tracks.get(i);
            if (track.filePath != null && track.filePath.equals(theTrack.filePath))
            {
                undisplayTrack(track);
                --i;
            }
        }

        if (theTrack.waypoints.size() == 0 && theTrack.points.size() == 0)
            Toast.makeText(this, "Track " + path + " has no trackpoints or waypoints", Toast.LENGTH_LONG).show();

        // A colour of 0 takes the next free colour.
        addTrackLayer(theTrack, colour == 0 ? nextColour() : colour, showOnScreen);
        if (showOnScreen)
            selectPoint(theTrack, -1);

        return theTrack;
    }

	/**
	 * True while the Edit tab is active. showTrack drops it when switching to another track or to
	 * the recording track.
	 */
	boolean editMode;

	GpxTrack previousTrack;

	/**
	 * The grid overlay at order 30, replaced by selectGridLayer and removed by
	 * removeSelectionLayer.
	 */
	Layer gridLayer;

	boolean greenTint;

	Handler handler;

	TextView allTab;
	TextView editTab;
	int displayMode;

	/**
	 * Ids missing from the inflated menu are ignored.
	 */
	void setMenuItemVisible(Menu menu, int id, boolean visible)
	{
		MenuItem mi = menu.findItem(id);
		if (mi != null) mi.setVisible(visible);

	}

	/**
	 * Appends source onto target in memory and flags the first appended point as the start of a
	 * new segment. That object is shared with target's list, so setting the flag after addAll
	 * still marks the join. The result is written through prepareTargetFile, both tracks are
	 * undisplayed, and the written file is loaded and selected; the source file stays on disk.
	 */
	void mergeTracks(GpxTrack target, GpxTrack source)
	{
		target.points.addAll(source.points);
		if (source.points.size() > 0)
			((TrackPoint) source.points.get(0)).newSegment = true;
		target.waypoints.addAll(source.waypoints);

		String mergedPath = MapFileUtils.prepareTargetFile(target, target.filePath);
		if (mergedPath == null) {
			Toast.makeText(this, "problem saving", Toast.LENGTH_LONG).show();
			return;
		}

		undisplayTrack(target);
		undisplayTrack(source);
		loadTrack(mergedPath, 0, true);
	}

	/**
	 * Returns null for an empty path, for the raw file of an active recording, and, with a toast,
	 * when loading fails.
	 */
	GpxTrack loadTrack(String path, int colour, boolean select)
	{
		GpxTrack track;
		if (path != null && !path.equals("") && !path.equals(GPSRecorder.rawFileName))
		{
			track = new GpxTrack();
			if (track.load(this, path))
			{
				return addTrackToList(track, path, colour, select);
			}
			else{
				Toast.makeText(this, "Could not load track "+path, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		else
			return null;
	}

	/**
	 * The PopupMenu only inflates track_menu; the sliding panel shows the items. Files without
	 * trackpoints get file-oriented titles, and the "X" at the start of the title is the character
	 * the icon span replaces.
	 */
	void showFileMenu() {
		hideSlidingMenu();
			View anchor = findViewById(R.id.fileButton);
			PopupMenu menu = new PopupMenu( activity, anchor);
			menu.getMenuInflater().inflate(R.menu.track_menu, menu.getMenu());
			Menu m = menu.getMenu();
			if (currentTrack.points.size() == 0)
			{
				if (currentTrack.waypoints.size() > 0)
					setMenuItemTitle(m, R.id.hide_track, "Undisplay waypoints in this file");
				setMenuItemTitle(m, R.id.rename_track, "Rename this file");
				setMenuItemTitle(m, R.id.deleteFileItem, "Delete this file");
			}

			prepareTrackMenu(m);
			
			String title = "XSelected Track : " + currentTrack.name;
			if (currentTrack.points.size() == 0) title = "XSelected file "+currentTrack.displayName();

        Drawable icon = getTrackIcon(currentTrack);
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        // the leading character is replaced by the track icon, or dropped when there is none
        if (icon != null) {
            builder.setSpan(new ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.replace(0, 1, "");
        }

        actionBarHelper.showWithTitle(m, builder);
	}

    /**
     * Sets the content layout, then puts the MapView at index 0 of mapContainer so the container's
     * other children draw over it.
     */
    protected MapView createMapView() {
            AMap.this.setContentView(R.layout.main);
            MapView mv = new MapView(this);
            mv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout v = (RelativeLayout) findViewById(R.id.mapContainer);
            v.addView(mv, 0);
        return mv;
    }

	/**
	 * Creates the skyline view and its controls on first use and adds them to mainLayout; refresh
	 * redraws it.
	 */
	void showSkyline(boolean refresh) {
		MapFileUtils.logDebug("Show skyline");
		if (skylineView == null) {
			skylineView = new SkylineView(this);
		}
		if (controlsView == null) {
			View view = controlsView = skylineView.inflateView(mainLayout);
			mainLayout.addView(view);
		}
		if (refresh) {
			skylineView.redraw();
		}
	}

	public byte getMaxZoom() {
		return (byte)maxZoom;
	}
	/**
	 * Ignored while guide, asleep or recording use the GPS. Otherwise it switches alwaysGps:
	 * startGps turns it on and stopGpsRequest turns it off.
	 */
	void toggleLocationUpdates() {
		if (isGpsInUse()) return;
		if (!alwaysGps)
		{
			startGps();
		}else{
			stopGpsRequest();
		}
	}
	LinearLayout mainLayout;
	SkylineView skylineView;
	/**
	 * restoreState passes the number of saved track lines as launchCount. Each check below may
	 * queue a dialog, and runNext at the end shows the first one.
	 */
	void checkStartupTasks(int launchCount)
	{
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean gotPermission = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED;

			// Defaults to true, meaning the app may ask. A refusal stores false in
			// onRequestPermissionsResult, and then nothing is queued.
			boolean asked = prefs.getBoolean("prefs_granted_notification_permission", true);

			if (!gotPermission && asked) {
				dialogCallbacks.enqueue(this::showNotificationPermissionDialog);
				dialogCallbacks.enqueue(this::requestNotificationPermission);
			}

			//already got permission but stored state is wrong
			if (gotPermission && !asked) {
				saveBooleanPref("prefs_granted_notification_permission", true);
			}
		}

		int version = 3902;
		int lastVersion = prefs.getInt("current_install_version", 0);

		MapFileUtils.logDebug("Version now "+ version+ " Was "+lastVersion);

		if (version != lastVersion) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("current_install_version", version);
			edit.apply();
		}

        // Shows what's new whenever the hundreds part changes (3902 / 100 = 39). A fresh install
        // reads 3902 here: AMapApplication records the version on the first run.
        if (39 != lastVersion / 100)
			dialogCallbacks.enqueue(this::showWhatsNewDialog);

		// Queues the many-tracks question when more than 30 tracks were restored and it was last
		// shown over seven days ago; 7*24*3600*1000 = 604800000 ms still fits in an int. It is
		// skipped while recording.
		if (launchCount > 30 && (System.currentTimeMillis() - prefs.getLong("prefs_many_tracks", 0)) > 7 * 24 * 3600 * 1000) {
			if (!GPSRecorder.recording)
				dialogCallbacks.enqueue(this::showManyTracksDialog);
		}

		if (!prefs.getBoolean("done_suggest_download", false))
		{
			dialogCallbacks.enqueue(this::suggestDownload);
		}

		// Shows the first queued dialog; nothing happens when the queue is empty.
		dialogCallbacks.runNext();
	}

        /**
         * runOnUiThread runs the dialog at once on the UI thread and posts it from any other
         * thread, so theme callbacks can report errors from wherever they run.
         */
        void postThemeError() {
            runOnUiThread(this::showThemeError);
        }

	static int startCount;

	/** Minimum tile cache size for the current display */
	int getMinCacheSize()
	{
		if (mapView == null) return 1;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int hpx = dm.heightPixels;
		int wpx = dm.widthPixels;
		double overdrawFactor = mapView.getModel().frameBufferModel.getOverdrawFactor();
		int expectedTiles = AndroidUtil.getMinimumCacheSize(tileSize, overdrawFactor, wpx, hpx);
		MapFileUtils.logDebug("Min cache required "+expectedTiles);
		return expectedTiles;
	}

	/**
	 * Receives the result of a waypoint edit (540). lastPoint, set by startEditWaypoint,
	 * identifies the waypoint being edited: if it is in currentTrack it is replaced, otherwise wpt
	 * is added. The map then centres on the waypoint, and the file is saved unless it is the
	 * recording track.
	 */
	void saveWaypoint(TrackPoint wpt) {
		GpxTrack t = currentTrack;
		if (currentTrack == null) return;
		int existing = currentTrack.waypoints.indexOf(lastPoint);
		if (existing < 0) {
			currentTrack.pushUndo("Add waypoint");
			if (t.waypoints == null)
				t.waypoints = new Vector<TrackPoint>();
			currentTrack.waypoints.add(wpt);
		} else {
			currentTrack.pushUndo("Edit waypoint");
			currentTrack.waypoints.set(existing, wpt);
		}
		showTrack(currentTrack, -1, false);
		this.mapView.setCenter(wpt);
		if (t != recordingTrack)
			t.save();
	}
	public byte getMinZoom() {
		return (byte)minZoom;
	}

	EditText createEditText(String text) {
		EditText editText = new EditText(this);
		editText.setMaxLines(1);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		editText.setText(text);
		return editText;
	}

	/**
	 * Replaces the trackpoint at the selected index in points, not in waypoints, then reselects it
	 * and flags the track unsaved.
	 */
	void replaceWaypoint(TrackPoint wpt) {
		int idx = currentTrack.selectedIndex;
		if (idx < 0) return;
		currentTrack.points.set(idx, wpt);
		selectPoint(currentTrack, currentTrack.selectedIndex);
		currentTrack.unsaved = true;
	}

	/**
	 * Passes reposition true, so the map moves when the point lies off screen.
	 */
	void selectPoint(GpxTrack track, int i) {
		showTrack(track, i, true);
	}
        void showLanguageDialog() {
            String existingLangCode;
            if (mapLanguages == null) return;
            existingLangCode = prefs.getString("PREFS_MAP_LANGUAGE", "");
            // The check mark goes only on the displayed copy, so the stored choice still comes
            // from the unmarked mapLanguages entry.
            String labels[] = mapLanguages.clone();
            for (int i=0; i<labels.length; i++) {
                if (labels[i].equals(existingLangCode))
                    labels[i] = "\u2714 " + existingLangCode;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select map language");
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("PREFS_MAP_LANGUAGE", mapLanguages[which]);
                    edit.apply();
                    tryLoadTheme(AMap.this, mapFilePath);
                }
            });
            builder.show();
        }
        /**
         * Highlights the current map and overlay, joined with a newline. The 524 result goes to
         * askChangeMapsFolder.
         */
        void openFilePicker() {
            Intent i = new Intent(this, File_picker.class);
            String mapFile = mapFilePath;
            if (mapFile != null && !mapFile.equals("")) {
                String s = mapFile;
                String appInfo = overlayFilePath;
                if (!"".equals(appInfo)) s += "\n" + appInfo;
                i.putExtra("highlight_file", s);
            }
		i.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
		i.putExtra("prompt", "Select map file");
		i.putExtra("extensions", ".map|.mbtiles|.gemf|.amap");
		i.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
		startActivityForResult(i, 524);
	}

	/** Icon showing whether the track has points, waypoints or both, tinted in the track colour */
	Drawable getTrackIcon(GpxTrack t) {
        // Icons are 20 dp high with the width scaled to keep the aspect ratio.
        int px = toPixels(20);
        Drawable icon = null;
        if (t.waypoints.size() > 0) {
            if (t.points.size() > 0)
                icon = getResources().getDrawable(R.drawable.track_and_waypoints_icon).mutate();
            else
                icon = getResources().getDrawable(R.drawable.waypoints_icon).mutate();
        } else if (t.points.size() > 0)
            icon = getResources().getDrawable(R.drawable.track_icon).mutate();
        if (icon != null) {
            // At a height of 60 px, a 48 by 32 drawable gets 60 * 48 / 32 = 90 px width. A track
            // with neither points nor waypoints returns null.
            int width = px * icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
            int height = px;
            icon.setBounds(0, 0, width, height);
            // SRC_IN keeps the icon's shape and paints it in the track colour.
            icon.setColorFilter(t.colour, PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }
    void setMenuItemTitle(Menu m, int id, CharSequence title) {
		MenuItem mi = m.findItem(id);
		if (mi == null) return;
		mi.setTitle(title);
	}
	/**
	 * Central refresh of the info panel. It makes t the current track, clears every other
	 * selection, picks the tab from selectedPointIndex and editMode, clamps the index, recentres
	 * if asked, lifts the overlay above the other tracks, and rebinds each panel button to t. An
	 * index of -1 shows the whole track.
	 */
	void showTrack(final GpxTrack t, int selectedPointIndex, boolean reposto) {
		MapFileUtils.logDebug("Show track " + t.name + " pt index "+selectedPointIndex+" posto "+reposto);

        applyOrientation(getResources().getConfiguration());

		hideSlidingMenu();
		// Switching tracks or showing the recording track ends edit mode; the Edit tab is disabled
		// for the recording track below.
		if (t == recordingTrack || t != currentTrack) {
			editMode = false;
		}
		
		// Only one track shows a selection at a time.
		for (GpxTrack track : tracks) {
			track.showSelection = false;
			track.selectedIndex = -1;			
		}

		// An index of -1 outside edit mode shows the track tab; any point index turns on point
		// view (compassOn).
		if (selectedPointIndex < 0 && !editMode) {
			//show track
			compassOn = false;
			editMode = false;
		}

		if (selectedPointIndex >= 0) {
			//showing a point
			compassOn = true;
		}
		
		if (compassOn) {
			if (editMode) {
				editTab.setSelected(true);
				coordsText.setSelected(false);
				allTab.setSelected(false);
			} else {
				editTab.setSelected(false);
				coordsText.setSelected(true);
				allTab.setSelected(false);
			}
		} else {
			//show track
			editTab.setSelected(false);
			coordsText.setSelected(false);
			allTab.setSelected(true);
		}
		
		editTab.setEnabled(t != recordingTrack);
		
		currentTrack = t;
		trackOpen = true;

		// Clamped to the last point: index 9 on a 5-point track becomes 4, and any index on an
		// empty track becomes -1.
		if (selectedPointIndex >= t.points.size()) selectedPointIndex = t.points.size() - 1;
		
		t.selectedIndex = selectedPointIndex;
		t.showSelection = true;
		int displayedCentreIndex = selectedPointIndex >= 0 ? selectedPointIndex : 0;
		// Moves the map only when asked and the point is off screen. With no selected point, the
		// first point decides.
		if (reposto && displayedCentreIndex < t.points.size() && !mapView.getBoundingBox().contains((LatLong) t.points.get(displayedCentreIndex))) {
			// move centre
				this.mapView.setCenter((LatLong) t.points.get(displayedCentreIndex));
		}
		// Removing and adding again puts the overlay last among the order-40 layers, so it draws
		// above the other tracks.
		removeLayer(t.overlay);
		addLayer(t.overlay, 40);
		final int pointCount = t.points.size();
		// The hint is hidden for skyline traces and for files that hold only waypoints.
		if (t.skylineMode || pointCount == 0 && t.waypoints.size() > 0) {
			hintView.setVisibility(View.GONE);
		} else {
			hintView.setVisibility(View.VISIBLE);
		}
		View prev = infoPanel.findViewById(R.id.prevButton);
		// Listeners are built anew on each call, each capturing this t, so the buttons act on the
		// track shown last.
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				int i = t.selectedIndex;
				if (i > 0)
					selectPoint(t, i - 1);
			}
		});
		prev.setVisibility(compassOn ? View.VISIBLE : View.GONE);
		prev.setEnabled( t.selectedIndex > 0);
		
		View next = infoPanel.findViewById(R.id.nextButton);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.selectedIndex < t.points.size() - 1)
					selectPoint(t, t.selectedIndex + 1);
			}
		});
		next.setVisibility(compassOn ? View.VISIBLE : View.GONE);
		next.setEnabled( t.selectedIndex < t.points.size() - 1);

		View edit = infoPanel.findViewById(R.id.editPointButton);
		edit.setVisibility((editMode && !t.skylineMode)? View.VISIBLE : View.GONE);
		edit.setEnabled(t.selectedIndex >= 0 && t.selectedIndex < t.points.size()); 
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the editor with request 528; its result replaces the point through
				// replaceWaypoint.
				AMap.this.startEditPoint((TrackPoint) t.points.get(t.selectedIndex), "Edit point in track " + t.name);
			}
		});

		View file = infoPanel.findViewById(R.id.fileButton);
		file.setVisibility(View.VISIBLE);
		file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showFileMenu();
			}
		});

		View insertTimed = infoPanel.findViewById(R.id.insertTimedButton);
		insertTimed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addTimedPoint();
			}
		});
		insertTimed.setVisibility((editMode && !t.skylineMode && pointCount > 0) ? View.VISIBLE : View.GONE);

		TextView insert = (TextView) infoPanel.findViewById(R.id.insertButton);
		insert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				addPointAfter();
			}

		});

		if (editMode) {
			insert.setText(pointCount > 0 ? "Add after" : "Add first point");
		}

		insert.setVisibility((editMode && !t.skylineMode) ? View.VISIBLE : View.GONE);

		View delete = infoPanel.findViewById(R.id.deletePointButton);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				deleteSelectedPoint();
			}

		});
		delete.setVisibility((editMode && !t.skylineMode && pointCount > 0) ? View.VISIBLE : View.GONE);

		View move = infoPanel.findViewById(R.id.movePointButton);
		move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				moveWaypoint();
			}

		});
		move.setVisibility((editMode && !t.skylineMode && pointCount > 0) ? View.VISIBLE : View.GONE);

		View deselect = infoPanel.findViewById(R.id.closeTrackButton);
		deselect.setVisibility(View.VISIBLE);
		deselect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				closeCurrentTrack();
			}

		});

		View stats = infoPanel.findViewById(R.id.statsButton);
		stats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.points.size() > 0) {
					showTrackStats(t);
				}
			}
		});

		coordsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// Point view starts at the first point, or at the newest point of the recording
				// track.
				if (t.selectedIndex < 0 && t.points.size() > 0) {
					t.selectedIndex = 0;
				}
				if (t == recordingTrack && recordingTrack.points.size() > 0) {
					t.selectedIndex = recordingTrack.points.size() - 1;
				}
				compassOn = true;
				editMode = false;
				AMap.this.selectPoint(t, t.selectedIndex);
			}
		});

		editTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				if (t.selectedIndex < 0 && t.points.size() > 0) {
					t.selectedIndex = 0;
				}
				compassOn = true;
				editMode = true;
				AMap.this.selectPoint(t, t.selectedIndex);
			}
		});

		allTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				editMode = false;
				compassOn = false;

				BoundingBox bb = mapView.getBoundingBox();
				boolean isInView = false;
				for(TrackPoint tp: (List<TrackPoint>) t.points)
					if (bb.contains(tp)) {
						isInView = true;
						break;
					}

				// recentre only when no point of the track is in view
				showTrack(t, -1, !isInView);
			}
		});

		TextView infoText = (TextView) infoPanel.findViewById(R.id.accuracy);
		infoText.setText(Html.fromHtml(t.describe(editMode, false)));
		infoText.setCompoundDrawables(getTrackIcon(t), null, null, null);
		infoPanel.setVisibility(View.VISIBLE);        
		t.buildPolyline();

		redrawLayers();
	}

	/**
	 * Works only for .map base maps. Its 523 result loads the chosen theme and reopens the map.
	 */
	void openThemePicker() {
		if (!mapFilePath.endsWith(".map"))
			return;
		Intent i = new Intent(this, File_picker.class);
		if (!TextUtils.isEmpty(themeFilePath) && new File(themeFilePath).exists()) {
			i.putExtra("highlight_file", themeFilePath);
		} else {
			i.putExtra("start_folder", MapFileUtils.getMapsDefaultDir());
		}
		i.putExtra("prompt", "Select theme file");
		i.putExtra("extensions", ".xml");
		startActivityForResult(i, 523);
	}

	Layers getLayerManager() {
		return  mapView.getLayerManager().getLayers();
	}

	/**
	 * Moves the selected trackpoint to the map centre, keeping its time and segment flag. The
	 * altitude comes from the elevation data where available. The time is then recomputed from the
	 * neighbours by interpolateTimes.
	 */
	void moveWaypoint() {
		if (currentTrack.selectedIndex < 0) return;
		LatLong centre = mapView.getModel().mapViewPosition.getCenter();
		TrackPoint wpt = getSelectedPoint();
		if (wpt == null) return;
		currentTrack.pushUndo("Move point");
		wpt = new TrackPoint(centre.latitude, centre.longitude, wpt.altitude, 1.0, wpt.time, wpt.newSegment);
		double elevation = GeoMath.elevationAt(centre.longitude, centre.latitude);
		if (elevation != GeoMath.noDataValue)
			wpt.altitude = elevation;

		replaceWaypoint(wpt);

		interpolateTimes(currentTrack.points, currentTrack.selectedIndex);
	}

	/**
	 * Writes two new files: points 0..selectedIndex and selectedIndex..end, so the split point
	 * belongs to both. Ten points split at 4 give 5 and 6 points. Both files get all the
	 * waypoints. The original track is undisplayed and the second part is selected.
	 */
	void splitTrack(GpxTrack t, int selectedIndex) {
		if (selectedIndex < 0)
		{
			Toast.makeText(this, "No point selected", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (t.filePath == null)
			return;
		GpxTrack svTrack = new GpxTrack();
		svTrack.waypoints = t.waypoints;
		svTrack.points.clear();
		svTrack.points.addAll(t.points.subList(0, selectedIndex + 1));

		String file1 = MapFileUtils.prepareTargetFile(svTrack, t.filePath);

		// the split point ends the first part and starts the second
		svTrack.points.clear();
		svTrack.points.addAll(t.points.subList(selectedIndex, t.points.size()));

		String file2 = MapFileUtils.prepareTargetFile(svTrack, t.filePath);

		if (file1 == null || file2 == null) {
			Toast.makeText(this, "problem saving", Toast.LENGTH_LONG).show();
			return;
		}
		undisplayTrack(t);
		loadTrack(file1, 0, false);
		loadTrack(file2, 0, true);
	}

	/**
	 * Returns true when data_ver is at least 2 and both bundled files exist. Otherwise it starts
	 * extraction on a background thread behind a dialog that cannot be cancelled and returns
	 * false; finishDataMigration then runs restoreState.
	 */
	boolean ensureDataFiles() {
		int dataVersion = prefs.getInt("data_ver", 1);

		File dbF = new File(MapFileUtils.getInternalDataDir(), "NZnamedata.db");
		String mapsDir = MapFileUtils.getMapsDefaultDir();
		File worldF = new File(mapsDir, "WorldLowRes.mbtiles");

		if (dataVersion < 2 || !dbF.exists() || !worldF.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Extracting files from new installation.\nPlease wait (a few seconds).");
			builder.setCancelable(false);
			AlertDialog dialog = builder.show();

			new Thread(()-> migrateDataFiles(worldF, dialog, dbF)).start();

			return false;
		}

		return true;
	}

	/**
	 * insertLayer at order 40 puts the track beneath every other track; the info panel then
	 * closes.
	 */
	void showTrackFromList(GpxTrack track) {
		hideSlidingMenu();
		removeLayer(track.overlay);
		insertLayer(track.overlay, 40);
		closeCurrentTrack();
	}

	/**
	 * permissionRequested stops a second registration. Without fine location permission it turns
	 * alwaysGps off instead of registering. The red tint stays until onLocationUpdate or the
	 * timeout changes it.
	 */
	void requestLocation() {
		if (!permissionRequested) {
			if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				stopGpsRequest();
				return;
			}
			LocationRequests.requestUpdates(this, changeListener);
			permissionRequested = true;
			setButtonTint(0xFFFF0000);
		}
		updateButtonBackground();
	}

	/**
	 * prefs_grid 1 builds a CoordinateGridOverlay in DMS mode with degree spacings down to 1/3600,
	 * 3 builds it in decimal mode, 2 builds a GridOverlay from its int array, and any other value
	 * only removes the grid. Each branch returns early when the wanted kind is already shown.
	 */
	void selectGridLayer() {
		int gridPref = prefs.getInt("prefs_grid", 0);
		if (gridPref == 1)  {
			if (gridLayer instanceof CoordinateGridOverlay && ((CoordinateGridOverlay)gridLayer).isUseDms())  return;
			removeSelectionLayer();
			double[] deg = {90, 45, 30, 15,
					10, 5, 2, 1,
					0.5, 1/3d, 1/6d, 1/12d,
					1/30d, 1/60d, 1/120d, 1/180d,
					1/360d, 1/720d, 1/1800d, 1/3600d};
			addLayer(gridLayer = new CoordinateGridOverlay(AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel, deg, mapView, true), 30);
			return;
		}
		if (gridPref == 3)  {
			if (gridLayer instanceof CoordinateGridOverlay && !((CoordinateGridOverlay)gridLayer).isUseDms())  return;
			removeSelectionLayer();
			double[] deg = {90, 45, 30, 15,
				10, 5, 2, 1,
			0.5, 0.2, 0.1, 0.05,
			0.05, 0.02, 0.01, 0.005,
			0.002, 0.001, 0.0005};
			addLayer(gridLayer = new CoordinateGridOverlay(AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel, deg, mapView, false), 30);
			return;
		}
		if (gridPref == 2)  {
			if (gridLayer instanceof GridOverlay)  return;
			removeSelectionLayer();
			int[] nz = {0, 0, 0, 0, 0,
			0, 0, 0, 0, 0,
			0, 5000, 5000, 1000,
			1000, 500, 200, 100, 50};
			addLayer(gridLayer = new GridOverlay(AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel, nz, mapView), 30);
			return;
		}
		removeSelectionLayer();
	}

	/**
	 * Steps through colorValues from the last index saved in prefs and skips non-opaque entries.
	 * From 5 (Black) it tries 6 and 7, both with alpha 0x80, and lands on 0 (Red). The new index
	 * is saved for the next call.
	 */
	int nextColour()
	{
		int c = prefs.getInt("prefs_last_map_colour", 0);
		do {
			c++;
			c = c % colorValues.length;
		} while ((colorValues[c] & 0xFF000000) != 0xFF000000); //only fully opaque colours

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("prefs_last_map_colour", c);
		editor.apply();
        return colorValues[c];
    }

    boolean selectionActive;
    /**
     * Set by showTrack and cleared by closeCurrentTrack or by a tap on another track. It gates the
     * add_trackpoint and elevation entries in the track menu.
     */
    boolean trackOpen;
    /**
     * Copy of the recording track shown in the stats screen, ending at the latest location.
     */
    GpxTrack statsTrackCopy;
    boolean hasFix;
    int extraState;
    Runnable barInvalidateRunnable;

    /**
     * Dispatches the sliding menu, the track menu and the recording menu. Track-menu entries act
     * on currentTrack, and recording-menu entries act on recordingTrack.
     */
    public void handleMenuItem(MenuItem item) {  // handles menu items and recent selection dialog click
        final int id = item.getItemId();
        if (id == R.id.open_file) {
            openFilePicker();

        } else if (id == R.id.map_info) {
            if (activityRef != null) {
                Activity previous = (Activity) activityRef.get();
                // A previous instance still reachable here means a memory leak
                if (previous != null) {
                    MapFileUtils.logDebug("Previous instance not garbage collected " + previous + " this " + this);
                }
            }
            File mapFile = new File(mapFilePath);

            // The message is currentTitle, followed by the overlay's file name in bold and
            // extraInfo when an overlay is open.
            SpannableStringBuilder builder = new SpannableStringBuilder(currentTitle);
            if (!"".equals(overlayFilePath)) {
                // Add info on overlay
                File overlayFile = new File(overlayFilePath);
                SpannableString message = new SpannableString("\nOverlay :" + overlayFile.getName() + "\n");
                message.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(message);

                builder.append(extraInfo);
            }
            showMessage(mapFile.getName(), builder);

        } else if (id == R.id.about) {
            showAboutDialog();

        } else if (id == R.id.fudge_timestamps) {
            fudgeTimestamps();

        } else if (id == R.id.language) {
            showStyleDialog();

        } else if (id == R.id.overlay_primary
                || id == R.id.overlay_secondary) {
            chooseOverlay(item);

        } else if (id == R.id.track_summary) {
            showTrackSummary();

        } else if (id == R.id.open_track) {
            chooseTrackFile(true);

        } else if (id == R.id.show_waypoints) {
            showWaypoints(true);

        } else if (id == R.id.help) {
            showHelp("HelpMain.html");

        } else if (id == R.id.help_track_data) {
            showHelp("TrackData.html");

        } else if (id == R.id.reverse_track) {
            currentTrack.reverse();
            // Undisplay the other copy of this file
            for (GpxTrack track : tracks) {
                if (track != currentTrack && track.filePath.equals(currentTrack.filePath)) {
                    undisplayTrack(track);
                    break;
                }
            }

            currentTrack.buildPolyline();
            selectPoint(currentTrack, 0);

            if (currentTrack.summary != null) {
                new AlertDialog.Builder(this).setMessage(currentTrack.summary).show();
            }

        } else if (id == R.id.settings) {
            // The scale is recorded before Settings2 opens, so onStart can spot a changed
            // map_scale_percent and reopen a .map file.
            lastScalePercent = prefs.getInt("map_scale_percent", 100);
            startActivity(new Intent(this, Settings2.class));

        } else if (id == R.id.new_waypoint) {
            showCreateWaypointDialog();

        } else if (id == R.id.downloads) {
            openDownloads();

        } else if (id == R.id.download_map) {
            Intent intent = new Intent(this, webview.class);
            intent.putExtra("allow_js", false);
            intent.putExtra("handle_external_links", true);
            intent.putExtra("show_index", false);
            intent.putExtra("first_page", "https://setup-pages.example/AMapSetupOnline.html");

            // Its 533 result opens a returned map file, or else opens DownloadControl.
            startActivityForResult(intent, 533);

        } else if (id == R.id.manage_downloads) {
            Intent intent = new Intent(this, DownloadControl.class);
            startActivityForResult(intent, 541);

        } else if (id == R.id.download_elevation) {
            requestElevationDownload();

        } else if (id == R.id.select_overlay) {
            initOverlayView();

        } else if (id == R.id.remove_gps_layer) {
            removeElevationLayer();

        } else if (id == R.id.rate_app) {
            Intent rateIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            // Restricted to the store app's package. If it is not installed, startActivity throws
            // and nothing happens.
            rateIntent.setPackage("com.android.vending");
            try {
                startActivity(rateIntent);
            } catch (Exception unused) {
                // No store app available
            }

        } else if (id == R.id.manage_files) {
            Intent fileChooserIntent = new Intent(this, File_picker.class);
            fileChooserIntent.putExtra("manage", true);
            startActivity(fileChooserIntent);

        } else if (id == R.id.stop_skyline) {
            showSkyline(false);

        } else if (id == R.id.track_notes) {
            if (currentTrack != null) {
                Intent intent = new Intent(this, TrackUserData.class);
                // The track is handed over through a static field. The 534 result flags it unsaved
                // and saves it.
                TrackUserData.track = currentTrack;
                startActivityForResult(intent, 534);
            }

        } else if (id == R.id.pick_track_waypoint) {
            showTrackPicker();

        } else if (id == R.id.save_track) {
            saveTrackCopy();

        } else if (id == R.id.hide_track) {
            undisplayTrack(currentTrack);

        } else if (id == R.id.track_start) {
            if (currentTrack != null && currentTrack.points.size() > 0)
                selectPoint(currentTrack, 0);

        } else if (id == R.id.track_end) {
            if (currentTrack != null && currentTrack.points.size() > 0)
                selectPoint(currentTrack, currentTrack.points.size() - 1);

        } else if (id == R.id.hide_tracks) {
            showUndisplayDialog();

        } else if (id == R.id.place_search) {
            openPlaceNameSearch();

        } else if (id == R.id.gps_info) {
            showGpsInfo();

        } else if (id == R.id.load_track) {
            // Shows the guide panel towards the map centre. With no name given, the target is
            // called "Target" and gets a waypoint.
            guidePanel.show(mapView.getModel().mapViewPosition.getCenter(), null);

        } else if (id == R.id.split_track) {
            splitTrack(currentTrack, currentTrack.selectedIndex);

        } else if (id == R.id.rename_track) {
            renameTrack(currentTrack, null);

        } else if (id == R.id.track_points) {
            showTrackFromList(currentTrack);

        } else if (id == R.id.track_metadata) {
            showTrackMetadata(currentTrack);

        } else if (id == R.id.track_colour) {
            chooseTrackColour(currentTrack);

        } else if (id == R.id.track_options) {
            showTrackOptions(currentTrack);

        } else if (id == R.id.new_track) {
            createNewTrack();

        } else if (id == R.id.hide_old_tracks) {
            undisplayMarkedTracks();

        } else if (id == R.id.hide_waypoints) {
            showWaypoints(false);

        } else if (id == R.id.toggle_gps) {
            toggleLocationUpdates();

        } else if (id == R.id.add_trackpoint) {
            addPointAfter();

        } else if (id == R.id.share) {
            showShareMenu();

        } else if (id == R.id.track_menu) {
            showTrack(recordingTrack, -1, false);
            showFileMenu();

        } else if (id == R.id.exit) {
            // Behaves as if Exit had been picked in the back-button dialog.
            onExitChoice(download.running, null, 0);

        } else if (id == R.id.recording_stats) {
            showTrackStats(recordingTrack);

        } else if (id == R.id.recording_centre) {
            selectPoint(recordingTrack, -1);

            // Centres on the newest point only once the recording has more than one.
            if (recordingTrack.points.size() > 1) {
                List points = recordingTrack.points;
                TrackPoint waypoint = (TrackPoint) points.get(points.size() - 1);
                mapView.setCenter(waypoint);
            }

        } else if (id == R.id.navigate_cursor) {
            promptWaypoint("cursor", recordingTrack, null);

        } else if (id == R.id.navigate_gps) {
            promptWaypoint("gps", recordingTrack, null);

        } else if (id == R.id.stop_recording) {
            confirmStopRecording();

        } else if (id == R.id.cloudmade_mapView) {
            showThemePicker();

        } else if (id == R.id.data_folder) {
            showLanguageDialog();

        } else if (id == R.id.debug_log) {
            showDebugInfo();

        } else if (id == R.id.screenshot) {
            takeScreenshot();

        } else if (id == R.id.undo) {
            undoTrackEdit();

        } else if (id == R.id.track_import) {
            appendTrack(currentTrack);

        } else if (id == R.id.append_file) {
            chooseTrackFile(false);

        } else if (id == R.id.enable_vertical_scale) {
            fillElevations();

        } else if (id == R.id.show_snapped_markers) {
            showTrackpointDeleteDialog();

        } else if (id == R.id.deleteFileItem) {
            confirmTrackRemoval(currentTrack);

        } else if (id == R.id.maxLock) {
            guidePanel.hide();
        }
    }

    /**
     * Three modes. (false, false) creates a raw file, starts GPSRecorder and shows a new red
     * track. (false, true) resumes when the service is already recording and shows its live lists.
     * (true, false) recovers the raw file of an interrupted run as a finished .gpx track. Each
     * path needs location permission, and code 124 restarts a fresh recording once granted.
     */
    void startRecording(boolean alreadyRestored, boolean resuming) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Request it, which will be handled in the callback
                requestPermissions(getLocationPermissions(), 124);
                return;
            }
        }
        if (!LocationRequests.isGpsEnabled(this)) {
            Toast.makeText(this, "You must enable GPS in android location settings", Toast.LENGTH_LONG).show();
            return;
        }
        closeCurrentTrack();
        Intent intent = new Intent(this, GPSRecorder.class);
        SharedPreferences.Editor editor;
        // Battery prompts appear only for a fresh start. An exempt app gets only the power-save
        // check. A non-exempt app is asked for exemption unless the user opted out, in which case
        // it gets the power-save check.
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

        if (resuming) {
            if (MapFileUtils.debuggable) {
                MapFileUtils.toastOnMain("Continuing recording");
            }
        } else if (alreadyRestored) {
            GPSRecorder.outputWriter = null;
            String name = prefs.getString("prefs_rec_file", "");
            if ("".equals(name)) {
                return;
            }
            File rawFile = new File(name);  // old temporary raw name
            // x.raw.gpx becomes x.gpx; the renamed file is loaded as an ordinary track.
            name = name.replaceAll("[.]raw[.]gpx$", ".gpx");
            if (rawFile.renameTo(new File(name))) {
                // Add to display
                GpxTrack track = loadTrack(name, 0, false);

                if (track != null) {
                    track.points = GpxTrack.thin(track.points, true);
                    track.name = MapFileUtils.getBareFileName(name);
                    track.buildPolyline();
                }
            }

            // And get rid of the preference
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putString("prefs_rec_file", "");
            editor2.apply();
            // After recovery the service starts only when GPSRecorder.outputWriter is non-null.
            if (GPSRecorder.outputWriter == null) {
                return;
            }
            startService(intent);
        } else {
            GPSRecorder.outputWriter = null;
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ENGLISH);  // A format String for creating a filename
            dateFormat.setTimeZone(TimeZone.getDefault());
            String name = dateFormat.format(new Date()) + ".raw.gpx";
            String fullPath = MapFileUtils.getTracksFolderPath();
            File file = new File(fullPath, name);
            GPSRecorder.rawFileName = file.getAbsolutePath();
            try {
                // FileWriter creates or truncates the raw file, and GPX headers go in first. The
                // path is saved in prefs_rec_file so a later start can recover the file.
                GPSRecorder.outputWriter = new FileWriter(file);
                GpxTrack.writeGpxHeader(GPSRecorder.outputWriter, "");
                GpxTrack.writeTrackHeader(GPSRecorder.outputWriter, GPSRecorder.rawFileName, null, null);

                editor = prefs.edit();
                editor.putString("prefs_rec_file", GPSRecorder.rawFileName);
                editor.apply();

            } catch (Exception e) {
                e.printStackTrace();
                MapFileUtils.toastOnMain("Cannot record to " + file);
                return;
            }

            MapFileUtils.toastOnMain("Starting to record. Touch the pink button to stop or for options");
            startService(intent);
        }

        // Add a new track. The old one is disconnected and stays displayed
        for (GpxTrack t : tracks) {
            // Color.RED (0xffff0000) marks the recording track. Any displayed track already red,
            // such as an earlier recording, gets the next palette colour.
            if (t.colour == Color.RED) {
                t.colour = nextColour();
                Paint paint = MapFileUtils.createMarker(t.colour, toPixels(3.0), Style.STROKE);
                t.overlay.setColor(paint);
            }
        }
        GpxTrack newTrack = new GpxTrack();
        newTrack.colour = Color.RED;
        tracks.add(newTrack);
        Paint paint = MapFileUtils.createMarker(newTrack.colour, toPixels(3.0), Style.STROKE);
        recordingOverlay = new TrackOverlay(paint, AndroidGraphicFactory.INSTANCE, toPixels(100.0), getTrackIcon());
        recordingOverlay.setPath(newTrack);
        newTrack.overlay = recordingOverlay;
        recordingOverlay.lineWidth = toPixels(10.0);

        // A placeholder path and name; undisplayTrack, saveLoadedTracks and chooseTrackFile skip
        // the recording track anyway.
        newTrack.filePath = "Track being recorded";
        newTrack.name = "Track being recorded";
        newTrack.live = true;
        recordingTrack = newTrack;

        if (resuming) {
            // This assigns the recorder's own lists, not copies, so points it adds later show on
            // this track.
            newTrack.points = GPSRecorder.trackPoints;  // Display recorded points
            newTrack.waypoints = GPSRecorder.recentPoints;
        }

        // Drawn above the tracks already shown, since equal sort keys are appended after existing
        // layers.
        addLayer(recordingOverlay, 40);

        recording = true;
        updateRecordButton();
        hasFix = false;

        // toggleGps flips following; when following was off, the map now follows the recording.
        toggleGps();
        redrawLayers();
    }

    void showPowerSaveWarning() {
        // Show warning if in power saver mode
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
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
    boolean onMapTapped(LatLong geoPoint) {
        // In skyline viewpoint mode every tap goes to the skyline view.
        if (skylineView != null && skylineView.viewpointMode) {
            skylineView.handleTap(geoPoint);
            return true;
        }

        // Pass 0 checks waypoints and pass 1 checks trackpoints, scanning layers from the top.
        // Pass 1 skips tracks whose polyline bounds lie off screen, and hidden tracks are never
        // checked. Within a pass the nearest point by ground distance is carried across layers,
        // and the search stops at the first layer after which that point is within 40 dp on
        // screen.
        Point point = mapView.getMapViewProjection().toPixels(geoPoint);
        int maxDist = toPixels(40.0);
        // Squared so the screen distance can be compared without a square root: 40 dp at 3 px per
        // dp is 120 px, so the limit is 14400.
        int maxDistSq = maxDist * maxDist;
        Layers layers = getLayerManager();
        boolean found = false;
        GpxTrack minTrack = null;
        boolean waypointTapped = false;
        TrackPoint minPoint = null;
        for (int pass = 0; pass < 2 && !found; pass++) {
            double minDist = 1E09;
            minPoint = null;
            for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex--) {
                if (layerIndex < layers.size()) {
                    Layer layer = layers.get(layerIndex);
                    if (layer instanceof TrackOverlay) {
                        GpxTrack track = ((TrackOverlay) layer).getPath();
                        if (track != null && (track.polylineBounds == null || pass != 1 || mapView.getBoundingBox().intersects(track.polylineBounds)) && !track.hidden) {
                            List pointList = track.waypoints;
                            if (pass == 1) {
                                pointList = track.points;
                            }
                            if (pointList != null) {
                                for (TrackPoint waypoint : (List<TrackPoint>) pointList) {
                                    double dist = LatLongUtils.sphericalDistance(geoPoint, waypoint);
                                    if (dist < minDist) {
                                        minTrack = track;
                                        minPoint = waypoint;
                                        minDist = dist;
                                    }
                                }
                                if (minPoint != null) {
                                    Point minScreen = mapView.getMapViewProjection().toPixels(minPoint);
                                    double x1 = point.x;
                                    double x2 = minScreen.x;
                                    double y1 = point.y;
                                    double y2 = minScreen.y;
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
        // A tap that hits nothing is still reported as handled.
        if (!found) {
            return true;
        }
        GpxTrack selected = currentTrack;
        // Tapping another track ends trackOpen, which hides the edit-only menu entries.
        if (minTrack != selected) {
            trackOpen = false;
        }
        // A waypoint shows its track and the waypoint dialog. A trackpoint on the open track
        // selects that point. A trackpoint on another track shows that track.
        if (waypointTapped) {
            showTrack(minTrack, -1, false);
            showWaypointDialog(minTrack, minPoint);
        } else if (minTrack == selected) {
            selectPoint(minTrack, selected.points.indexOf(minPoint));
        } else {
            showTrack(minTrack, -1, false);
        }
        return true;
    }

    /**
     * Unregisters only if requestLocation registered. The timeout callback on mainHandler is
     * removed with the black tint.
     */
    void stopLocationUpdates() {
        if (permissionRequested) {
            LocationRequests.removeUpdates(activity, changeListener);
            permissionRequested = false;
        }
        setButtonTint(Color.BLACK);
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The 536 handler is registered before the picker opens and receives the chosen folder as a
     * URI.
     */
    void pickFolder(final List files, final boolean maps, final boolean themes, final boolean elevation) {
        activityCallbacks.put(536, (ActivityResultHandler) data -> onImportFolderChosen(files, maps, themes, elevation, data));

        Intent fileChooserIntent = new Intent(activity, File_picker.class);

        fileChooserIntent.putExtra("start_folder", MapFileUtils.getTracksFolderPath());
        fileChooserIntent.putExtra("prompt", "Select folder");
        fileChooserIntent.putExtra("folder", true); // Only folders may be selected

        startActivityForResult(fileChooserIntent, 536);
    }

    /**
     * Pulls a stale index back to the last point, and returns null when nothing is selected or the
     * track is empty.
     */
    TrackPoint getSelectedPoint() {
        if (currentTrack.selectedIndex >= currentTrack.points.size()) {
            currentTrack.selectedIndex = currentTrack.points.size() - 1;
        }
        int index = currentTrack.selectedIndex;
        if (index < 0) {
            return null;
        }
        return (TrackPoint) currentTrack.points.get(index);
    }

    /**
     * file URIs use their path. content URIs take the extension from the display name but keep the
     * URI string as the path. Other schemes use the string for both.
     */
    void openUri(Uri uri) {
        if (uri == null) {
            return;
        }
        String extension;
        String path;
        if ("file".equals(uri.getScheme())) {
            extension = MapFileUtils.getExtension(uri.getPath());
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            extension = MapFileUtils.getExtension(MapFileUtils.getDisplayName(uri.toString()));
            path = uri.toString();
        } else {
            path = uri.toString();
            extension = MapFileUtils.getExtension(path);
        }
        // Only .gpx is loaded as a track. Map, archive and xml types go through scanImportFiles only for
        // content URIs.
        if (extension.equals(".gpx")) {
            // .gpx files load as tracks. Map, zip and xml types are imported only from content
            // URIs, and other schemes with those types are ignored.
            loadTrack(path, 0, true);
        } else if (!extension.equals(".zip") && !extension.equals(".map") && !extension.equals(".mbtiles") && !extension.equals(".gemf")
                && !extension.equals(".amap") && !extension.equals(".xml")) {
            MapFileUtils.toastOnMain("Can't display this file type");
        } else if ("content".equals(uri.getScheme())) {
            List list = new ArrayList<>();
            list.add(uri);
            scanImportFiles(list);
        }
    }

    /**
     * Location updates stop only when nothing counts as busy; the button background is updated in
     * either case.
     */
    void stopGpsIfIdle() {
        if (!isBusy()) {
            stopLocationUpdates();
        }
        updateButtonBackground();
    }

    void removeSelectionLayer() {
        if (gridLayer != null) {
            mapView.getLayerManager().getLayers().remove(gridLayer);
            gridLayer = null;
        }
    }

    int getTileSize() {
        // Picks the tile size from 160 dp in pixels. At density 3 that is 480, giving 768; above
        // 500 it gives 1024; at density 2 (320) it gives 512.
        int size = MapFileUtils.dpToPixels(this, 160.0);
        if (size > 500) {
            return 1024;
        }
        if (size > 380) {
            return 768;
        }
        return 512;
    }

    /**
     * Opens the place search at the map centre. Its 526 result centres on the returned
     * coordinates.
     */
    void openPlaceNameSearch() {
        Intent intent = new Intent(this, PlaceNameActivity.class);
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        intent.putExtra("extra_lat", centre.getLatitude());
        intent.putExtra("extra_lon", centre.getLongitude());
        MapFile mapFile = baseMapFile;
        // Falls back to overlayMapFile when no base map file is open. The reference is weak, so the
        // static field alone does not keep the map file reachable.
        PlaceNameActivity.mapRef = new WeakReference<>(mapFile == null ? overlayMapFile : mapFile);
        startActivityForResult(intent, 526);
    }

    void closeMapFile() {
        currentTitle = "";
        statusText.setVisibility(View.GONE);
        // Entry 0 of activeItems is the base map's cache. Destroying it releases its tiles before
        // the layers go.
        if (activeItems.size() > 0) {
            ((TileCache) activeItems.get(0)).destroy();
            activeItems.remove(0);
        }
        if (tileLayer != null) {
            mapView.getLayerManager().getLayers().remove(tileLayer);
            tileLayer.onDestroy();
            tileLayer = null;
            // The label layer is removed only as part of removing a tile layer.
            if (baseLabelLayer != null) {
                mapView.getLayerManager().getLayers().remove(baseLabelLayer);
                baseLabelLayer.onDestroy();
                baseLabelLayer = null;
            }
            MapFileUtils.logDebug("Destroy Tile layer");
        }
    }

    /**
     * Hides the info panel and clears the selection of the open track; the track stays displayed.
     */
    void closeCurrentTrack() {
        if (infoPanel != null) {
            infoPanel.setVisibility(View.GONE);
        }
        if (currentTrack != null) {
            hideSlidingMenu();
            GpxTrack track = currentTrack;
            track.selectedIndex = -1;
            track.showSelection = false;
        }
        currentTrack = null;
        trackOpen = false;
        selectionActive = false;
    }

    // Debug check that a file can be written to shared Documents through MediaStore
    void testDocumentWrite() {
        // Runs only in debuggable builds on API 29 and later. It is reached by a long press on the
        // language menu entry. It creates a MediaStore entry under Documents, writes four bytes,
        // and shows the URI and the file path reported in the _data column.
        if (MapFileUtils.debuggable && Build.VERSION.SDK_INT >= 29) {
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
                    MapFileUtils.logDebug("Write documents appeared to work, uri " + uri);
                }
            } catch (Exception e) {
                MapFileUtils.logDebug(e.getMessage());
                return;
            } finally {
                MapFileUtils.closeQuietly(stream);
            }
            showMessage("Document URI", uri.toString());
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex("_data");
                    if (columnIndex >= 0) {
                        showMessage("Document path", cursor.getString(columnIndex));
                    }
                }
            } catch (Exception e) {
                MapFileUtils.logDebug(e.getMessage());
            } finally {
                MapFileUtils.closeQuietly(cursor);
            }
        }
    }

    void closeQuietly(Closeable closeable) {
        MapFileUtils.closeQuietly(closeable);
    }

    /**
     * 24 dp high track icon used as the marker bitmap of every TrackOverlay.
     */
    Drawable getTrackIcon() {
        int height = toPixels(24.0);
        Drawable drawable = getResources().getDrawable(R.drawable.track_icon).mutate();
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight(), height);
        return drawable;
    }

    /**
     * Items without a URI, such as plain text, are skipped.
     */
    void openClipData(ClipData data) {
        List list = new ArrayList<>();
        for (int i = 0; i < data.getItemCount(); i++) {
            Uri uri = data.getItemAt(i).getUri();
            if (uri != null) {
                list.add(uri);
            }
        }
        scanImportFiles(list);
    }

    void showTrackStats(GpxTrack track) {
        // statsTrack keeps the original track, so the 530 result selects a point on it and not on
        // the copy.
        statsTrack = track;
        if (track == recordingTrack) {
            // Show a copy of the recording track, ending at the last location
            GpxTrack copy = new GpxTrack();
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
        TrackStatsActivity.setTrackRef(track);
        startActivityForResult(new Intent(this, TrackStatsActivity.class), 530);
        MapFileUtils.logDebug(new StringBuilder().append("Started display stats").append(statsTrack == recordingTrack ? " for recording track" : "")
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

    /**
     * Long press on a sliding-menu item.
     */
    void handleSecondaryMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            showSettingsMenu();
        } else if (id == R.id.language) {
            testDocumentWrite();
        }
    }

    void showSettingsMenu() {
        startActivity(new Intent(this, Settings2.class));
    }

    void showAboutDialog() {
        showMessage("About AMap", "AMap version 39.02");
    }

    void showTrackSummary() {
        if (currentTrack != null)
            showMessage(currentTrack.displayName(), Html.fromHtml(currentTrack.describe(false, false)));
    }

    void showTrackMetadata(GpxTrack t) {
        showMessage(t.displayName(), t.metadataDesc + "\n" + t.trackDesc + "\n" + t.comment);
    }

    // The one display option of a track: a dashed or a solid line
    void showTrackOptions(GpxTrack t) {
        // The dash setting lives in the paint that addTrackLayer builds, so the layer is rebuilt.
        // addTrackLayer also puts the track back into tracks. saveLoadedTracks skips dashed
        // tracks.
        if (t == recordingTrack) return;
        t.dashed = !t.dashed;
        undisplayTrack(t);
        addTrackLayer(t, t.colour, false);
        showTrack(t, -1, false);
    }

    // While editing, the undone state is shown and left unsaved
    void clearTrackEdits(GpxTrack t) {
        selectPoint(t, t.selectedIndex);
        t.unsaved = true;
    }

    /**
     * Saves the list of loaded tracks, then ends the autosave chain. Called from onStop and from
     * the shutdown receiver.
     */
    void cancelPendingTasks() {
        saveLoadedTracks();
        delayHandler.removeCallbacks(autoSaveTask);
    }

    void unregisterListeners() {
        locationOverlay.stop();
    }

        /**
         * True between onStop and onStart. onLocationUpdate then stops updates after two
         * locations.
         */
        boolean asleep;
        int fixCount; // used for asleep
        String lastFileName;
        String mapInfo = "";
        String overlayInfo = "";
        int viewMode;
        protected List entries = new ArrayList<>();

        LabelLayer contourLayer;

        /**
         * Track last opened in the stats screen. The 530 result selects a point on it.
         */
        GpxTrack statsTrack;

        int restoredCount;

        // reads the first byte from the URI and logs the result
        void probeUri(Uri uri) {
            MapFileUtils.logDebug("trying media read from " + uri);
            ContentResolver resolver = activity.getContentResolver();
            try (InputStream input = resolver.openInputStream(uri)) {
                MapFileUtils.logDebug("Read first byte " + input.read());
            } catch (Exception e) {
                MapFileUtils.logDebug("Exception " + e.getMessage());
            }
        }

        void confirmStopRecording() {
            AlertDialog.Builder builder = new AlertDialog.Builder(AMap.this);
            builder.setTitle("Confirm Stop Recording");
            builder.setMessage("Please confirm that you want to stop recording");
            builder.setPositiveButton("Stop", this::onStopRecordingConfirmed);
            builder.setNeutralButton("Back", null);
            builder.show();
        }

        /**
         * Hook read by setupMap; subclasses can override it.
         */
        protected boolean isBuiltInZoomEnabled() {
            return true;
        }

        void saveBooleanPref(String key, boolean value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        // reads up to 100 bytes from the file and logs the result
        void probeFileRead(String filePath) {
            MapFileUtils.logDebug("trying file read " + filePath);
            try (FileInputStream tmp = new FileInputStream(filePath)) {
                byte[] buf = new byte[100];
                MapFileUtils.logDebug("Read " + tmp.read(buf) + " bytes");
            } catch (Exception e) {
                MapFileUtils.logDebug(e.getMessage());
            }
        }

        /**
         * /tracks/walk.gpx is copied to /tracks/walk.copy.gpx. Unsaved tracks and files not
         * written by AMap are written from memory through prepareTargetFile. Other files are
         * copied to the next free name.
         */
        void saveTrackCopy() {
            if ((currentTrack == null) || currentTrack.filePath == null) return;
            String filePath = currentTrack.filePath;
            // Replace a trailing .gpx (any case) with .copy.gpx
            String copyPath = filePath.replaceAll("(?i)\\.gpx$", ".copy.gpx");
            // Unsaved or external tracks are written out, other tracks are copied to a free file name
            String target;
            if (currentTrack.unsaved || !currentTrack.isAmapFile) {
                target = MapFileUtils.prepareTargetFile(currentTrack, copyPath);
                if (target == null) {
                    MapFileUtils.toastOnMain("Problem saving track");
                    return;
                }
            } else {
                target = MapFileUtils.nextAvailableName(copyPath, false);
                if (!MapFileUtils.copyFile(currentTrack.filePath, target)) return;
            }
            MapFileUtils.toastOnMain("Track copy saved : " + target);
        }

        void undisplayMarkedTracks() {
            // Iterates over a copy, because undisplayTrack removes entries from tracks; changing
            // the list during a for-each loop over it would throw ConcurrentModificationException.
            for (GpxTrack track : new ArrayList<>(tracks)) {
                if (track.skylineMode) {
                    undisplayTrack(track);
                }
            }
        }

        /**
         * Turns alwaysGps off and stops updates if nothing else needs them.
         */
        void stopGpsRequest() {
            alwaysGps = false;
            stopGpsIfIdle();
            redrawLayers();
        }

        /** Initialize the app. */
        protected void initialiseApp() {
            // set the elevation data folder
            GeoMath.setDataDir(MapFileUtils.getStrmDir());
            // Runs once storage is settled, either straight from onCreate or after the storage
            // dialog or permission result. When extraction is needed, restoreState runs later from
            // finishDataMigration.
            if (ensureDataFiles()) restoreState(); // restore map, overlay, tracks, recording
            MapFileUtils.getTracksFolderPath();
            new Thread(AMap::clearSvgCache).start();
        }

        /**
         * The recording track and hidden tracks such as the guide are not offered. Each name
         * starts with an "x" that the icon span replaces.
         */
        void showUndisplayDialog() {
            // this shows a dialog with ticked list items to choose items to un-display
            AlertDialog.Builder builder = new AlertDialog.Builder(AMap.this);
            builder.setTitle("Tracks to un-display");
            List toUndisplay = new ArrayList();
            // we will use the index into this list as the result value in the listeners
            for (GpxTrack item : tracks)
                if (item != recordingTrack && !item.hidden)
                    toUndisplay.add(item);
            CharSequence[] names = new CharSequence[toUndisplay.size()];
            for (int k = 0; k < toUndisplay.size(); k++) {
                Drawable icon = getTrackIcon((GpxTrack) toUndisplay.get(k));
                String name = ((GpxTrack) toUndisplay.get(k)).name;
                if (icon!= null) {
                    SpannableStringBuilder spans = new SpannableStringBuilder("x" + name);
                    spans.setSpan(new ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    names[k] = spans;
                } else {
                    names[k] = name;
                }
            }
            final boolean[] selected = new boolean[toUndisplay.size()];
            builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    selected[which] = isChecked;
                }
            });
            builder.setPositiveButton("Un-display ticked", (dialog, which) -> onRemoveTracksConfirmed(selected, toUndisplay, dialog, which));
            builder.setNegativeButton("Cancel", null);
            builder.setOnDismissListener(this::onDialogCancelled);
            builder.show();
        }

        /**
         * The PopupMenu only inflates recording_menu; the sliding panel shows it.
         */
        void showRecordingMenu() {
            PopupMenu pm = new PopupMenu(activity, rootLayout);
            MenuInflater menuInflater = pm.getMenuInflater();
            menuInflater.inflate(R.menu.recording_menu, pm.getMenu());
            Menu menu = pm.getMenu();
            actionBarHelper.showWithTitle(menu, "Current recording");
        }

        // GPS request
        void startGps() {
            // ensure GPS permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(getLocationPermissions(), 128);
                    return;
                }
            }
            // ensure GPS switched on?
            if (!LocationRequests.isGpsEnabled(this)) {
                MapFileUtils.toastOnMain("You must enable GPS in android location settings");
                return;
            }
            alwaysGps = true;
            requestLocation();
        }

        /**
         * Order: base map, overlay, background track loading, info panel closed, location overlay,
         * resume or recovery of a recording, crosshair marker, and finally DownloadControl or the
         * startup dialogs. The local tracksLoaded counts the saved lines for checkStartupTasks. It
         * hides the field of the same name, which the no-list branch sets through this.
         */
        protected void restoreState() {
            setupLayout();
            MapFileUtils.getSecondaryMapsDir(this);
            int tracksLoaded = 0;
            String filePath = preferencesFacade.getString("PREFS_LAST_FILE", "");
            String overlayPath = prefs.getString("PREFS_LAST_OVERLAY", "");
            try {
                // Errors from opening the map or the overlay are caught together with the track
                // list, and produce one toast.
                loadFile(filePath);
                if (overlayPath.length() > 0) addOverlay(overlayPath);
                String trackFilesList = prefs.getString("loaded_tracks", null);
                if (trackFilesList != null) {
                    String[] tracks = trackFilesList.split("\n");
                    tracksLoaded = tracks.length;
                    loadInBackground(tracks, false);
                } else {
                    // no saved list: nothing to wait for before saving
                    this.tracksLoaded = true;
                }
            } catch (Exception e) {
                MapFileUtils.toastOnMain("Problem restoring map and tracks");
            }
            closeCurrentTrack();
            locationOverlay.setVisible(true);
            addLayer(locationOverlay, 35);
            // check recording active or not
            if (GPSRecorder.recording) {
                MapFileUtils.logDebug("Recording already active");
                startRecording(false, true);
            }
            else {
                String file = prefs.getString("prefs_rec_file", "");
                if (!"".equals(file)) {
                    MapFileUtils.logDebug("Recording active when app stopped?");
                    startRecording(true, false);
                }
            }
            findViewById(R.id.on_screen_position).setOnClickListener(this::onCentreClicked);
            Bitmap crosshairBitmap = loadBitmap(R.drawable.big_crosshair);
            AndroidBitmap markerBitmap = new AndroidBitmap(crosshairBitmap);
            targetMarker = new Marker(null, markerBitmap, 0, 0);
            targetMarker.setVisible(false);
            addLayer(targetMarker, 34);
            Intent intent = getIntent();
            // With the "dc" extra, DownloadControl opens instead of the startup checks. It uses
            // request code 541, whose result handling covers DownloadControl.
            if (intent.getBooleanExtra("dc", false))
                startActivityForResult(new Intent(this, DownloadControl.class), 541);
            else
                checkStartupTasks(tracksLoaded);
        }

        /**
         * Removes a track from the display; the file is kept. Null or path-less tracks, the
         * recording track and tracks not in the list are ignored. A selected track closes the info
         * panel before the membership check.
         */
        void undisplayTrack(GpxTrack track) {
            if (track == null || track.filePath == null) return;
            MapFileUtils.logDebug("Undisplay " + track.filePath);
            if (track == recordingTrack) {
                return;
            }
            if (track.showSelection) closeCurrentTrack();
            if (tracks.indexOf(track) < 0) return;
            // remove the track's layer and clear its path
            removeLayer(track.overlay);
            track.overlay.setPath(null);
            tracks.remove(track);
            redrawLayers();
        }

        protected void redrawLayers() {
            if (mapView == null) return;
            if (MapFileUtils.debuggable) MapFileUtils.logDebug("AMap requesting redrawLayers");
            mapView.getLayerManager().redrawLayers();
        }

        /**
         * Does nothing if no track is open.
         */
        void undoTrackEdit() {
            // Outside edit mode the undone state is written at once. In edit mode it is only
            // flagged unsaved, and the autosave task writes it on its next run.
            if (currentTrack == null) return;
            currentTrack.undo();
            if (editMode) {
                clearTrackEdits(currentTrack);
            } else {
                selectPoint(currentTrack, currentTrack.selectedIndex);
                currentTrack.save();
            }
        }

        /**
         * Called from onCreate after initPrefs. The view model is restored from preferencesFacade,
         * which onStop saves. The zoom control limits read minZoom and maxZoom, still at their
         * initial 0 here.
         */
        protected void setupMap() {
            mapView = createMapView();
            mapView.getModel().init(preferencesFacade);
            mapView.setClickable(true);
            this.mapView.getMapScaleBar().setVisible(true);
            this.mapView.setBuiltInZoomControls(isBuiltInZoomEnabled());
            this.mapView.getMapZoomControls().setAutoHide(isAutoHideZoom());
            mapView.getMapZoomControls().setZoomLevelMin(getMinZoom());
            mapView.getMapZoomControls().setZoomLevelMax(getMaxZoom());
            mapView.getMapZoomControls().setZoomControlsOrientation(MapZoomControls.Orientation.VERTICAL_IN_OUT);
            mapView.getMapZoomControls().setZoomInResource(R.drawable.android_zoom_in_30);
            mapView.getMapZoomControls().setZoomOutResource(R.drawable.android_zoom_out_30);
            mapView.getMapZoomControls().setMarginHorizontal(getResources().getDimensionPixelOffset(R.dimen.zoom_offset));
            mapView.getMapZoomControls().setMarginVertical(getResources().getDimensionPixelOffset(R.dimen.zoom_offset));
            // Tile size from getTileSize, so tiles have the same pixel size for every map.
            mapView.getModel().displayModel.setFixedTileSize(tileSize);
            int scalePercent = prefs.getInt("map_scale_percent", 100);
            // map_scale_percent of 150 gives a scale factor of 1.5; onStart reopens .map files
            // when it changes.
            mapView.getModel().displayModel.setUserScaleFactor(scalePercent / 100f);
            mapView.getModel().displayModel.setBackgroundColor(0xFFD1E7F5);
            rootLayout = (RelativeLayout) findViewById(R.id.main_layout);
            addCrosshair();
            initGpsButton();
            initRecordButton();
            // gpsSink watches every position change from here on.
            mapView.getModel().mapViewPosition.addObserver(gpsSink);
        }

        /**
         * Shows a modal wait dialog, examines the files on a background thread, then shows the
         * import dialog.
         */
        void scanImportFiles(List files) {
            if (files.size() == 0) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please wait, fetching/examining files");
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.show();
            new Thread(() -> examineFiles(files, dialog)).start();
        }

        /**
         * Runs after storage permission is granted. It refreshes the storage roots and keeps a
         * legacy tracks folder that still holds more files.
         */
        void chooseTracksFolder() {
            MapFileUtils.listStorageRoots(activity, false);
            migrateStoragePath(MapFileUtils.tracksFolderName, "PREFS_TRACKS_FOLDER");
        }

        /**
         * Called for every location from changeListener. It counts locations, moves the guide's
         * start, and centres the map while following or else lets the location overlay redraw
         * itself. In the background (asleep, not started), updates stop after the second location.
         */
        void onLocationUpdate(Location location) {
            if (!(mapView == null || mapView.getLayerManager() == null || location == null)) {
                fixCount++;
                lastLocation = location;
                if (guidePanel.isActive())
                    guidePanel.updateStartPoint();
                if (gpsActive) {
                    TrackPoint tmp = new TrackPoint(location);
                    mapView.getModel().mapViewPosition.setCenter(tmp);
                    redrawLayers();
                } else {
                    locationOverlay.redrawIfNeeded();
                }
                if (asleep && !activityStarted && fixCount >= 2) {
                    MapFileUtils.logDebug("Stopping locations requests as asleep and now got one");
                    stopLocationUpdates();
                }
                BaseBundle extra = location.getExtras();
                boolean gpsDerived = extra != null && extra.containsKey(LocationRequests.extrasKey);
                if (!gpsDerived)
                    setButtonTint(Color.GREEN);
                // Clears the previous timeout so each location restarts it. With an interval of
                // 1000 ms the timeout is (1000 + 2000) * 1.5 = 4500 ms.
                mainHandler.removeCallbacksAndMessages(null);
                int timeOutMs = (int)((LocationRequests.intervalMs + 2000L) * 1.5f);
                mainHandler.postDelayed(this::onLocationTimeout, timeOutMs);

            }
        }

        /**
         * Any .gpx makes it a tracks import. Otherwise known map types, and then xml themes, go to
         * the maps folder, and .hgt files go to the elevation folder. Anything else goes to the
         * tracks folder. For example, a zip holding Alps.map and Alps.theme.xml counts as maps.
         */
        void showImportDialog(List files, FileSummary summary) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(summary.summary);
            boolean maps = summary.hasKnownType && !summary.hasGpx;
            boolean themes = summary.hasXml && !maps && !summary.hasGpx;
            final boolean elevation = summary.hasHgt && !themes && !maps && !summary.hasGpx;
            boolean toMapsFolder = maps || themes;
            final String type = toMapsFolder ? "maps" : (elevation ? "elevation" : "tracks");
            final String directory = toMapsFolder ? MapFileUtils.getMapsDefaultDir()
                    : (elevation ? MapFileUtils.getStrmDir() : MapFileUtils.getTracksFolderPath());
            builder.setTitle("Import " + summary.totalCount + " File" + ((summary.totalCount == 1) ? "" : "s") + " to " + type + " folder?");
            builder.setPositiveButton("OK", (dialog, which) -> importToFolder(files, directory, maps, themes, elevation, dialog, which));
            builder.setNeutralButton("Cancel", null);
            builder.setNegativeButton("Choose another folder", (dialog, which) -> chooseOtherFolder(files, maps, themes, elevation, dialog, which));
            builder.show();
        }

        /**
         * Removes the elevation legend and layer. The back button calls this first when the layer
         * is shown.
         */
        void removeElevationLayer() {
            elevationView.removeLegend();
            removeLayer(elevationView);
            elevationView = null;
            redrawLayers();
        }

        // replace the points of the skyline track with the given triples
        void replaceSelectedPoints(double[] res) {
            // res holds (longitude, latitude, altitude) triples, the same layout displayTrace
            // reads, and needs at least two of them. {174.0, -41.0, 120, ...} makes a point at
            // latitude -41.0, longitude 174.0 and altitude 120.
            if (res == null || res.length < 6) return;
            // find the skyline track, preferring the open one
            GpxTrack current = currentTrack;
            if (current == null || !current.skylineMode) {
                current = null;
                for (GpxTrack w : tracks) {
                    if (w.skylineMode) {
                        current = w;
                        break;
                    }
                }
            }
            if (current == null) return;
            current.points.clear();
            for (int k = 0; k < res.length; k = k + 3) {
                TrackPoint tp = new TrackPoint(res[k+1], res[k]);
                tp.altitude = res[k+2];
                tp.name = "";
                current.points.add(tp);
            }

            current.buildPolyline();
            current.selectedIndex = -1;

            if (currentTrack != null && currentTrack.skylineMode) {
                TextView infoText = (TextView) infoPanel.findViewById(R.id.accuracy);
                infoText.setText(Html.fromHtml(current.describeSkyline(true)));
            }

            redrawLayers();
        }

        protected void initPrefs() {
            // Map model, last file and last theme go to preferences named after the class. Other
            // settings go to the shared app prefs.
            preferencesFacade = new AndroidPreferences(getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE));
            defaultPrefs = MapFileUtils.getPrefs(this);
        }

        /**
         * Two download pages are chosen by logToFile. The 533 result opens the returned map or
         * DownloadControl.
         */
        void openDownloads() {
            Intent intent = new Intent(this, webview.class);
            intent.putExtra("allow_js", true);
            intent.putExtra("handle_external_links", true);
            intent.putExtra("first_page", MapFileUtils.logToFile ? "https://downloads.example/AMapDownloads9.html" : "https://downloads.example/AMapDownloads4.html" );
            startActivityForResult(intent, 533);
        }

        void removeLayer(Layer layer) {
            if (layer == null) return;
            // The false argument skips mapsforge's redraw; callers redraw once after all their
            // changes.
            if (getLayerManager().contains(layer))
                getLayerManager().remove(layer, false);
        }

        /**
         * Handles message 3126 from the recorder. The panel is refreshed only when the recording
         * track is open.
         */
        void refreshRecording() {
            if (recordingTrack == null || GPSRecorder.trackPoints == null) return;
            recordingTrack.buildPolyline();
            if (currentTrack == recordingTrack) {
                showTrack(currentTrack, currentTrack.selectedIndex, false);
            }
            redrawLayers();
            MapFileUtils.logDebug("recording update : Points count " + GPSRecorder.trackPoints.size());
        }

        void showCreateWaypointDialog() {
            MapFileUtils.ListDialogBuilder listDialog = new MapFileUtils.ListDialogBuilder(this);
            TextView titleView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int p10 = toPixels(10);
            titleView.setLayoutParams(layoutParams);
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(p10, p10, p10, p10);
            SpannableStringBuilder sp = new SpannableStringBuilder("Create Waypoint");
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(20, true), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder detail = new SpannableStringBuilder("\nBy default this creates a waypoint at " +
                    "the cursor. For a waypoint at your location, turn on Centre " +
                    "GPS first. Note - also you can type in coordinates later");
            detail.setSpan(new AbsoluteSizeSpan(15, true), 0, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.append(detail);
            titleView.setText(sp);
            listDialog.setCustomTitle(titleView);
            listDialog.addActionItem("Standalone waypoint", this::centreOnLocation);
            // Offered only while recording.
            if (recording) {
                listDialog.addActionItem("Add to track being recorded", this::addWaypointToRecording);
            }
            listDialog.addActionItem("Add to an existing file", this::showAddToTrackDialog);
            listDialog.addActionItem("Cancel", AMap::cancelDialog);
            listDialog.show();
        }

        protected boolean isAutoHideZoom() {
            return false;
        }

        /** View the currently selected track in another app on Android */
        void viewTrackExternally() {
            Uri uri = AMapProvider.getUriForFile(this, "nz.raltaza.AMapViewer.fileprovider", new File(currentTrack.filePath));
            MapFileUtils.logDebug("View URI : " + uri);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MapFileUtils.logDebug("intent " + MapFileUtils.dumpIntent(intent));
            Intent chooser = Intent.createChooser(intent, "View with");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(getPackageName(), Landing.class.getName())});
            }
            try {
                startActivity(chooser);
            } catch (Exception e) {
                MapFileUtils.toastOnMain("No app found");
            }
        }

        /**
         * Lists the displayed tracks except hidden ones. The chosen row starts the waypoint prompt
         * for that track.
         */
        void showAddToTrackDialog() {
            // the user picks one of the loaded tracks
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Add to track / collection");
            ArrayList trackList = new ArrayList();
            for (GpxTrack track : tracks) {
                if (track.hidden)
                    continue;
                trackList.add(new MenuEntry(track, track.name, getTrackIcon(track)));
            }
            if (trackList.size() == 0) {
                adb.setMessage("No tracks loaded. You need to load a track to add waypoints to it.");
                adb.setPositiveButton("OK", null);
            } else
                adb.setAdapter(new TrackAdapter(trackList), (dialog, which) -> addWaypointToTrack(trackList, dialog, which));
            adb.show();

        }

        /**
         * folder, when not null, is the text prefilled in the field. onRenameConfirmed passes the
         * typed file name back here after a failure. A trailing .gpx in any case is removed from
         * the text.
         */
        void renameTrack(GpxTrack track, String folder) {
            if (track == recordingTrack) return;
            String filePath = track.filePath;
            if (filePath == null) return;
            File parent = new File(filePath);
            AlertDialog.Builder rename_dialog = new AlertDialog.Builder(this);
            rename_dialog.setTitle("Rename track / file");
            String currentName = parent.getName();
            if (folder == null) folder = currentName;
            // remove .gpx if it exists
            folder = folder.replaceAll("(?i)\\.gpx$", "");
            final EditText renameText = createEditText(folder);
            rename_dialog.setView(renameText);
            rename_dialog.setPositiveButton("OK", (dialog, which) -> onRenameConfirmed(renameText, parent, track, filePath, dialog, which));
            rename_dialog.setNegativeButton("Cancel", null);
            rename_dialog.setMessage("Enter new file name").show();
        }

        void showWaypointDialog(GpxTrack track, TrackPoint tp) {
            TextView titleView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int p10 = toPixels(10);
            titleView.setLayoutParams(layoutParams);
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(p10, p10, p10, p10);
            String name = tp.name;
            if (name == null) name = "No name";
            SpannableStringBuilder sp = new SpannableStringBuilder("Waypoint " + name);
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(20, true), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = sp.length();
            // Waypoint name in bold at 20 sp, then the file and description at 15 sp.
            sp.append("\nIn ").append(track.displayName());
            if (tp.description != null)
                sp.append("\n").append(tp.description);
            sp.setSpan(new AbsoluteSizeSpan(15, true), start, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(sp);
            MapFileUtils.ListDialogBuilder listDialog = new MapFileUtils.ListDialogBuilder(this);
            listDialog.setCustomTitle(titleView);
            listDialog.addActionItem("Centre waypoint", () -> centreMapOn(tp));
            listDialog.addActionItem("Guide to waypoint", () -> guideToWaypoint(tp));
            listDialog.addActionItem("Edit waypoint", () -> editWaypoint(tp, track));
            listDialog.addActionItem("Delete waypoint", () -> deleteWaypoint(track, tp));
            listDialog.show();
        }

        /**
         * Deletes .zip and .png files in the external cache older than 3600 * 1000 = 3600000 ms,
         * which includes old screenshots.
         */
        void cleanCacheFiles() {
            File cacheDir = this.getExternalCacheDir();
            File[] files = cacheDir.listFiles();
            if (files == null) return;
            long currentTime = System.currentTimeMillis();
            long timeLimit = 3600L * 1000;
            for (File f : files) {
                if ((f.getName().endsWith(".zip") || f.getName().endsWith(".png")) && (currentTime - f.lastModified()) > timeLimit)
                    f.delete();
            }
        }

        /**
         * GPS users other than alwaysGps. isGpsBusy adds alwaysGps, and isBusy also counts
         * following.
         */
        boolean isGpsInUse() {
            return guidePanel.isActive() || asleep || recording;
        }

        /**
         * After deleting the last point the selection moves back: deleting index 4 of 5 selects 3,
         * and deleting the only point selects -1.
         */
        void deleteSelectedPoint() {
            int i = currentTrack.selectedIndex;
            if (i < 0) return;
            if (i < 0) return;
            currentTrack.pushUndo("Delete point");
            currentTrack.points.remove(i);
            if (i >= currentTrack.points.size()) i--;
            selectPoint(currentTrack, i);
            currentTrack.unsaved = true;
        }

        boolean isGpsBusy() {
            return alwaysGps || isGpsInUse();
        }

	boolean creatingTrack;

	// handles the result intent of a started activity
	static interface ActivityResultHandler {
		/**
		 * Receives only RESULT_OK results with non-null data, because onActivityResult filters out
		 * the rest first.
		 */
		void handle(Intent data);
	}

	/**
	 * For 10 points with point 3 selected, "Delete 3 before" removes 0-2 and the old point 3
	 * becomes index 0. "Delete 6 after" removes 4-9. The file is saved at once.
	 */
	void showTrackpointDeleteDialog() {
	  if (currentTrack==null) return;
	  int selPt=currentTrack.selectedIndex;				// index of the selected trackpoint
	  if (selPt<0 || selPt>=currentTrack.points.size()) return;
	  AlertDialog.Builder alert=new AlertDialog.Builder(this);
	  alert.setTitle("Delete Trackpoints");
	  int os, oe;														// number of points to delete
	  os=currentTrack.selectedIndex; oe=currentTrack.points.size()-currentTrack.selectedIndex-1;
	  String [] actions={"Delete "+os+" Points before selected point",
			  "Delete "+oe+" Points after selected point","Cancel"};

	  alert.setItems(actions, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			int s=0, e=currentTrack.points.size();		// range of points to delete
			if (whichButton==0) {						// start, Trim Start at current point
				currentTrack.pushUndo("Delete Start");
				s=0;
				e=currentTrack.selectedIndex;
				currentTrack.selectedIndex=0;				// currently selected point is now element 0
			}
			else if (whichButton==1) {					// end, trim end at current point
				currentTrack.pushUndo("Delete End");
				s=currentTrack.selectedIndex+1;
			}
			else {
				return;
			}
			if (e<=s) return;
			currentTrack.points.subList(s, e).clear();
			showTrack(currentTrack,currentTrack.selectedIndex,false);
			currentTrack.save();	// save points to the file
		}});
	  alert.show();
	}

	// true if the path lies within one of the app's external files folders
	boolean isOnExternalStorage(String path) {
		// getExternalFilesDirs returns null entries for volumes that are not mounted; those are
		// skipped.
		for (File f :getExternalFilesDirs(null)) {
			if (f==null) continue;
			if (isPathWithin(f.getAbsolutePath(), path)) return true;
		}
		return false;
	}

	// copies an asset out to the given file
	void installAsset(String inZip, File out) {
		// A failed copy shows a toast; the caller carries on regardless.
		try (InputStream f = getAssets().open(inZip);
			 OutputStream o = new FileOutputStream(out.getAbsolutePath())) {
			MapFileUtils.logDebug("extracting " + out);
			MapFileUtils.copyStreamAll(f, o, null);
		} catch (Exception e) {
			MapFileUtils.toastOnMain("Failed to install assets");
		}
	}

	// asks before deleting a track file
	void confirmTrackRemoval(GpxTrack trackDelete) {
		AlertDialog.Builder alert;
		alert=new AlertDialog.Builder(this);
		File targetFile=new File(trackDelete.filePath);
		alert.setTitle("Confirm");
		alert.setMessage("Delete track file " +targetFile.getName());
		alert.setPositiveButton("Delete", (dialog, whichButton) -> onTrackRemoveConfirmed(trackDelete, dialog, whichButton));
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	// remember the loaded tracks and their colours in the preferences
	void saveLoadedTracks() {
		// Lines are written as path, tab, colour, and loadTracks reads them back. The recording
		// track, dashed tracks, skyline traces and tracks with nothing in them are left out.
		if (!tracksLoaded) return;
		StringBuilder stLoaded=new StringBuilder();			// file path and colour of each loaded track
		for (GpxTrack t:tracks) {
			if (t==recordingTrack) continue;
			if (t.filePath==null||t.dashed) continue;
			if (t.skylineMode) continue;								// don't save the view trace
			if (t.waypoints.size()>0 || t.points.size()>0) {		// only tracks with points are remembered
				stLoaded.append(t.filePath).append("\t").append(t.colour).append("\n");
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("loaded_tracks", stLoaded.toString());
	    editor.apply();
	}

	/**
	 * Deletes through Saf so paths on SD cards work too, then removes the track from the display.
	 */
	void removeTrackFile(GpxTrack trackDelete) {
		Saf.deletePath(trackDelete.filePath);
		undisplayTrack(trackDelete);
	}

	void takeScreenshot() {
		// pending counts captures being encoded; saveScreenshot decrements it in its finally
		// block.
		pending.incrementAndGet();
		// The frame on screen, drawn as MapView draws it (getDrawingBitmap is the layer manager's
		// next frame: it waits for the swap and clears it).
		Bitmap shot=Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		// The drawing runs on the UI thread; encoding the PNG runs on the new thread.
		mapView.getFrameBuffer().draw(AndroidGraphicFactory.createGraphicContext(new Canvas(shot)));
		final org.mapsforge.core.graphics.Bitmap capture=new AndroidBitmap(shot);
		Dialog waitDialog=new AlertDialog.Builder(this).setMessage("Please wait, encoding file").show();
		new Thread(()->saveScreenshot(capture,waitDialog)).start();
	}

	void confirmDeleteWaypoint(GpxTrack t, TrackPoint w) {
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Confirm");
		alert.setMessage("Please confirm that you want to delete the waypoint "+w.name);
		alert.setPositiveButton("Delete Waypoint", (dialog,whichButton)-> deleteWaypointFromTrack(t,w,dialog,whichButton));
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	void showShareOptions(File out) {
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Image captured");
		String [] actions={"Share / Send it","Save it to an arbitrary location","Cancel"};
		alert.setItems(actions, (dialog,whichButton)-> onShareOptionChosen(out,dialog,whichButton));
		alert.show();
	}

	// create a new track and start editing it
	void createNewTrack() {
		compassOn=true;
		creatingTrack=true;
		// Design.gpx, or the next free variant, is created empty right away so the name is taken.
		// compassOn and creatingTrack are set before the track is selected.
		String trackFolder=MapFileUtils.getTracksFolderPath();
		File writeFile=new File(trackFolder,"Design.gpx");				// our output file
		String writePath=writeFile.getAbsolutePath();
		writePath=MapFileUtils.nextAvailableName(writePath,false);
		try {
			new FileWriter(writePath).close();				//write a blank file
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		GpxTrack nt=new GpxTrack();
		nt.filePath=writePath;
		nt.name=MapFileUtils.getBareFileName(writePath);
		addTrackLayer(nt,nextColour(),false);
		currentTrack=nt;			//setup for editing
		selectPoint(currentTrack,-1);
	}

	// save the current track if it has unsaved changes
	void saveTrackIfDirty() {
		if (currentTrack==null) return;
		if (currentTrack.unsaved&& currentTrack!=recordingTrack && currentTrack.filePath!=null) {
			// Before saving, dirty is set and the name is reset to the file's bare name.
			currentTrack.dirty=true;
			currentTrack.name=MapFileUtils.getBareFileName(currentTrack.filePath);
			currentTrack.save();	// save points to the file
		} else
			// The flag is cleared when nothing is to be written, as for the recording track or a
			// track without a path; save clears it only once the file is written.
			currentTrack.unsaved=false;
	}

	void showMessage(CharSequence title, CharSequence text) {
		AlertDialog.Builder msg=new AlertDialog.Builder(this);
		msg.setTitle(title).setMessage(text);
		msg.setPositiveButton("OK", null);
		msg.show();
	}

	/**
	 * Result 544 goes to onSaveTrackResult, which copies the file to the chosen document.
	 */
	void requestSaveTrack() {
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/gpx+xml");
		intent.putExtra(Intent.EXTRA_TITLE,currentTrack.displayName());
		intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload"));
		startActivityForResult(Intent.createChooser(intent, "Select Save Location"), 544);
		activityCallbacks.put(544,(ActivityResultHandler) result-> onSaveTrackResult(result));
	}

	// shows a trace given as longitude, latitude, altitude triples
	void displayTrace(double [] pts) {
		GpxTrack trk = null;
		boolean updating = false;
		// An open skyline track is refilled in place. Otherwise the old traces are removed and a
		// new red trace is built. Fewer than six values leave nothing displayed, and the last
		// point is selected.
		if (currentTrack != null && currentTrack.skylineMode) { //reuse existing track, reload points from the new data
			trk=currentTrack;
			trk.points.clear();
			updating = true;
		}
		else {
			undisplayMarkedTracks();
			trk = new GpxTrack();
			trk.skylineMode=true;
		}
		if (pts==null ||pts.length<6) return;
		for (int i=0; i<pts.length; i+=3){
				TrackPoint tp = new TrackPoint(pts[i+1],pts[i]);
			tp.altitude=pts[i+2];
			tp.name="";
			trk.points.add(tp);		// points belong to track
		}
		trk.name="View Trace";
		trk.filePath="View Trace";
		// make a layer from the points
		if (!updating) addTrackLayer(trk,0xffff0000,false);		// first time only
		selectPoint(trk,trk.points.size()-1);
	}

	/**
	 * The saved theme is ticked, compared without case. When none matches, the tick falls on
	 * "Choose External File".
	 */
	void showThemePicker() {
		String savedTheme=preferencesFacade.getString("PREFS_LAST_THEME","");
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Select Theme");
		String [][] themes=ThemeCatalog.themes;
		int sel=themes.length;
		String [] actions=new String[themes.length+1];
		for (int i=0; i<themes.length; i++) {
			actions[i]=themes[i][0];
			String fn=themes[i][1];
			if (fn.equalsIgnoreCase(savedTheme)) sel=i;
		}
		actions[themes.length]="Choose External File";
		actions[sel]="\u2714 "+actions[sel];
		alert.setItems(actions, (dialog,whichButton)-> onThemeSelected(dialog, whichButton));
		alert.setNegativeButton("Cancel", null);
		alert.create().show();
	}

	/**
	 * Builds t's TrackOverlay: a 3 dp solid stroke, or for dashed tracks about 2.1 dp with 3 dp
	 * dashes and 6 dp gaps. The overlay goes in at order 40 above other tracks, and t joins
	 * tracks. centreOnTrack moves to the first trackpoint or the first waypoint.
	 */
	void addTrackLayer(GpxTrack t, int col, boolean centreOnTrack) {
		t.colour=col;
		int strokeWidth=toPixels(3);				// line width in dp
		Paint paint= MapFileUtils.createMarker(col,t.dashed?(toPixels(2.0999999999999996)):strokeWidth, Style.STROKE);
		int dashLength=toPixels(3);
		if (t.dashed) paint.setDashPathEffect(new float [] {dashLength, dashLength*2});
		TrackOverlay overlay=new TrackOverlay(paint, AndroidGraphicFactory.INSTANCE, toPixels(100), getTrackIcon());
		t.overlay =overlay;
		overlay.setPath(t);
		overlay.lineWidth=toPixels(10);
		addLayer(overlay,40);
		if (centreOnTrack) {
			if (t.points.size()!=0) {
				mapView.setCenter((LatLong) t.points.get(0));
			} else if (t.waypoints.size()>0) {
				mapView.setCenter((LatLong) t.waypoints.get(0));
			}
		}
		tracks.add(t);
		t.buildPolyline();
		redrawLayers();
	}

	/**
	 * Attaches a metric scale bar to the map view.
	 */
	protected void setupLayout() {
		AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE,null);
	}

	/**
	 * Theme and elevation files are copied straight into folder. Other files go to the picker with
	 * their URIs to fetch into folder: map imports use request 524, which opens the map, and track
	 * imports use 525, which opens the track.
	 */
	void chooseFiles(List lst, String folder, boolean map, boolean themes, boolean elevation)  {		// call with map=true to choose map file
		if (lst.size()==0) return;
		// Theme or elevation files are copied instead of opening the picker.
		if (themes||elevation){			// copy files
			MapFileUtils.startCopyDialog(this,lst,folder,false, p -> ignoreSet(p));
			return;
		}
		List<String> vl = new ArrayList<>();
		for (Uri u : (List<Uri>) lst) vl.add(u.toString());
		Intent fpIntent = new Intent(activity, File_picker.class);
		fpIntent.putExtra("prompt", "Select track file");
		fpIntent.putExtra("extensions", ".gpx");				// default is to allow tracks only
		fpIntent.putExtra("latitude", mapView.getModel().mapViewPosition.getCenter().getLatitude());
		fpIntent.putExtra("longitude", mapView.getModel().mapViewPosition.getCenter().getLongitude());
		int code=525;
		if (map) {
			code=524;
			if (mapFilePath!=null && !mapFilePath.equals("")) fpIntent.putExtra("highlight_file", mapFilePath);
			fpIntent.putExtra("prompt", "Select map file");
			fpIntent.putExtra("extensions", ".map|.mbtiles|.gemf|.amap");
		}
		fpIntent.putExtra("fetch", vl.toArray(new String[0]));
		fpIntent.putExtra("start_folder", folder);
		startActivityForResult(fpIntent, code);
	}

	void setStatusLine(String label, String url) {
		if (TextUtils.isEmpty(label)) return;			// don't hide the bar, just don't update it
		statusText.setText(label);
		statusText.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(url)) return;
		statusText.setOnClickListener(s -> openUrl(url,s));
	}

	@Override
	public void onActivityResult(int rqCode, int resultCode, Intent data) {
		// Help (543) runs the next startup dialog whatever its result, before the OK and data
		// checks.
		if (rqCode==543) {
			dialogCallbacks.runNext();
			return;
		}
		if (resultCode!=Activity.RESULT_OK || data==null)
			return;
		// A registered handler takes the result and no fixed branch runs.
		ActivityResultHandler handler = (ActivityResultHandler) activityCallbacks.get(rqCode);
		if (handler!=null) {
			handler.handle(data);
			return;
		}
		if (rqCode==542) {
			MapFileUtils.logDebug("source selected "+data.getDataString());
			return;
		}
		if (rqCode==524 &&data.getData()!=null) {		// map file result returned
			try {
				String nf=data.getData().toString();
				askChangeMapsFolder(nf);
			}
			catch(Exception e){
				Log.i("AMap","Could not open map file "+e.getMessage());
				StackTraceElement [] sts=e.getStackTrace();
				for (StackTraceElement st:sts) Log.i("AMap",st.toString());
			}
			redrawLayers();
		}
		// A downloaded file whose path contains "overlay" in any case replaces the current
		// overlay; other files become the base map.
		if (rqCode==541) {			// new map file downloaded
			if (data.getBooleanExtra("redraw_sky", false)) {		// asking for redraw
				showSkyline(false);
				skylineView.skyView.post(() -> skylineView.redraw());
				return;
			}
			if (data.getData()==null) return;
			try {
				String newFile= data.getData().toString();
				MapFileUtils.logDebug("Just opened download "+newFile);
				if (newFile.toLowerCase().contains("overlay")) {
					clearOverlay();
					addOverlay(newFile);
				} else {
					loadFile(newFile);
				}
			}
			catch(Exception e){
				Log.i("AMap","Could not open downloaded map file "+e.getMessage());
			}
			redrawLayers();
		}
		if (rqCode==527&&data.getData()!=null) {
			try {
				String nf=data.getData().toString();
				addOverlay(nf);
			}
			catch(Exception e){
				Log.i("AMap","Could not open map file "+e.getMessage());
			}
			redrawLayers();
		}
		if (rqCode==523 &&data.getData()!=null) {		// theme file result returned
			String nf=data.getData().toString();
			loadTheme(nf);
			MapFileUtils.logDebug("Loading new render theme "+nf );
			loadFile(mapFilePath);
			redrawLayers();
		}
		// loading the tracks
		if (rqCode==525|| rqCode==531) {								// file result returned
			String [] files=data.getStringArrayExtra("files");
			if (files==null || files.length==0) return;
			// One file loads on the UI thread. Several files load on a background thread and zoom
			// to the first one.
			if (files.length==1) {
				try {
					GpxTrack loaded = loadTrack(files[0],0,rqCode==525);
					// 531 appends the chosen track to the open one
					if (rqCode==531 && loaded!=null && currentTrack!=null) mergeTracks(currentTrack, loaded);
				} catch (Exception e) {
					MapFileUtils.logDebug("Could not load track " + e.getMessage());
				}
			}
			else {
				loadInBackground(files,true);
			}
		}
		if (rqCode==526) {		// centre the map on a returned location
			try {
				// Bad or missing coordinates are ignored.
				String lat=data.getStringExtra("extra_lat");
				String lon=data.getStringExtra("extra_lon");
				LatLong centre = new LatLong(Double.parseDouble(lat), Double.parseDouble(lon));
				mapView.setCenter(centre);
			}
			catch(Exception e){
			}
		}
		if (rqCode==528) {	//  edited trackpoint in waypoint editor
			if (currentTrack==null) return;
			TrackPoint wp = MapFileUtils.readPointExtras(data);
			currentTrack.pushUndo("Edit trackpoint");
			replaceWaypoint(wp);
		}
		if (rqCode==540) {	// new or edited waypoint
			TrackPoint wp = MapFileUtils.readPointExtras(data);
			boolean isNewTrack= data.getBooleanExtra("is_new", false);
			// A new waypoint gets its own file named after it in the tracks folder. An existing
			// name shows a toast and nothing is created.
			if (isNewTrack) {		// make a new file and track with it
				File wpFile=new File(MapFileUtils.getTracksFolderPath(), MapFileUtils.sanitizeFileName(wp.name)+".gpx");
				if (wpFile.exists()) {
					MapFileUtils.toastOnMain("File exists");
					return;				// tell user to choose another name
				}
				String wpPath=wpFile.getAbsolutePath();
				GpxTrack wt=new GpxTrack();
				wt.filePath=wpPath;
				wt.name=wp.name;
				wt.pushUndo("Edit waypoint");
				wt.waypoints.add(wp);
				wt.save();
				addTrackLayer(wt,this.nextColour(),false);
				showTrack(wt,-1,false);
				mapView.setCenter(wp);
			}
			else {
				if (currentTrack==null) return;
				if (wp.name==null||wp.name.equals("")) wp.name="No name";
				saveWaypoint(wp);				// connect to current track
			}
		}
		// a selected point index returned for the chosen track
		if (rqCode==530) {
			int selPt=data.getIntExtra("sel_pt",-1);
			if (statsTrack==null) return;
			// For the recording track index 0 is ignored as well as -1.
			if (statsTrack==recordingTrack&&selPt<=0) return;
			if (selPt<0||selPt>=statsTrack.points.size()) return;
			selectPoint(statsTrack,selPt);
		}
		if (rqCode==532) {
			TrackPoint wp = MapFileUtils.readPointExtras(data);
			mapView.setCenter(wp);
		}
		// A returned file opens as a map; otherwise the download manager opens with request 541.
		if (rqCode==533) {
			String fn=data.getStringExtra("file");
			if (fn!=null) {
				loadFile(fn);
			} else {
				Intent download = new Intent(this, DownloadControl.class);
				startActivityForResult(download, 541);
			}
		}
		if (rqCode==534) {
			if (currentTrack!=null) {
				currentTrack.unsaved=true;
				saveTrackIfDirty();
			}
		}
		// keep the granted access to the returned document
		if (rqCode==535) {
			if (data.getData()==null) return;
			ContentResolver resolver = getContentResolver();
			resolver.takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			List<UriPermission> persistedPermissions=resolver.getPersistedUriPermissions();
			for (UriPermission up: persistedPermissions) {
				MapFileUtils.logDebug("Permission " + up.getUri());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost UI first: menu, elevation layer, info panel or guide, then controls.
		// Only after all of these does it offer to exit.
		if (actionBarHelper.close()) return;
		if (elevationView!=null) {
			removeElevationLayer();
			return;
		}
		if (infoPanel!=null && infoPanel.getVisibility()==View.VISIBLE) {
			if (currentTrack!=null &&currentTrack.skylineMode && controlsView!=null) {
				closeControls();
				return;
			}
			closeCurrentTrack();
			return;
		}
		if (controlsView!=null) {
			closeControls();
			return;
		}
		boolean downloading=download.running;
		CharSequence [] actions={"Exit", "Show Device Home Screen", "Cancel"};
		if (downloading) actions[0]=Html.fromHtml("<font color='#a0a0a0'>Exit</font>"); // warn about possible loss
		if (recording) actions[0]=Html.fromHtml("<b>Stop Recording</b> and Exit"); // warn about possible loss
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle("Exit AMap?");
		alert.setItems(actions, (dialog, whichButton)->onExitChoice(downloading,dialog,whichButton));
		alert.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is switched first. A larger screen may need more cached tiles: when the new
		// minimum exceeds cacheSize, the base map and overlay are reopened with caches sized
		// afresh.
		applyOrientation(newConfig);
		super.onConfigurationChanged(newConfig);
		if (TextUtils.isEmpty(mapFilePath)) return;
		if (getMinCacheSize() > cacheSize) {
			loadFile(mapFilePath);
			if (!TextUtils.isEmpty(overlayFilePath)) {
				String overlayPath = overlayFilePath;
				clearOverlay();
				addOverlay(overlayPath);
			}
		}
		if (skylineView!=null && controlsView!=null) {
			skylineView.onConfigurationChanged(newConfig);
		}
	}

    static boolean hasRun;
    TrackOverlay recordingOverlay;
    View toolbarView;
    LinearLayout bottomBar;
    LinearLayout topBar;
    TileLayer baseLayer;
    String searchText = "";
    View overlayView;

    @Override
    protected void onCreate(Bundle bundle) {
        MapFileUtils.logDebug("AMap activity started with intent " + MapFileUtils.dumpIntent(getIntent()));
        mainThread = Thread.currentThread();
        prefs = MapFileUtils.getPrefs(this);
        boolean newFolders = prefs.getBoolean("new_folders", false);
        // The legacy folder is used when it exists and the new_folders pref is not set.
        AMapApplication.useLegacyAMapFolder = !newFolders && MapFileUtils.hasAMapFolder();
        MapFileUtils.initStorageDirs(this);
        MapFileUtils.listStorageRoots(this, false);
        MapFileUtils.initDebugFlags(this);
        if (MapFileUtils.logToFile) {
            if (!hasRun) {
                MapFileUtils.toastOnMain("App restart");
            } else {
                MapFileUtils.toastOnMain("Activity restart");
            }
        }
        hasRun = true;
        if (getApplicationContext() != AMapApplication.getContext()) {
            MapFileUtils.logDebug("Apllication context changed");
        }
        // Lists every location provider, enabled or not, for the log only.
        Iterator iterator = ((LocationManager) getSystemService("location")).getProviders(false).iterator();
        String providers = "";
        while (iterator.hasNext()) {
            providers = providers + iterator.next() + " ";
        }
        MapFileUtils.logDebug("Location providers " + providers);
        try {
            // 52428800 bytes, which is 50 MiB, of HTTP cache in the app's cache folder.
            HttpResponseCache.install(new File(activity.getCacheDir(), "http-cache"), 52428800L);
        } catch (IOException e) {
            MapFileUtils.logDebug("HTTP response cache installation failed:" + e);
        }
        LogSink.setLogger(MapFileUtils::logDebug);
        // The first instance records its task id. Later instances finish below.
        int level = activityCount + 1;
        activityCount = level;
        activityLevel = level;
        if (level == 1) {
            rootTaskId = getTaskId();
        }
        MapFileUtils.logDebug("AMap onCreate Level=" + activityLevel + " TaskID=" + getTaskId() + " Process ID=" + android.os.Process.myPid());
        if (GPSRecorder.recorderRef != null) {
            MapFileUtils.logDebug("GPS Recorder active");
        }
        super.onCreate(bundle);
        locationOverlay = new LocationOverlay(this, (SensorManager) getSystemService("sensor"), null);
        // Created before setupMap builds the MapView and before any mapsforge bitmap is made.
        AndroidGraphicFactory.createInstance(getApplication());
        // Launch data is kept in static fields and opened in onStart, after the map exists.
        ClipData clip = getIntent().getClipData();
        Uri data = getIntent().getData();
        if (clip != null) {
            MapFileUtils.logDebug("AMap activity onCreate open clip");
            clipData = clip;
        }
        if (clip == null && data != null) {
            MapFileUtils.logDebug("AMap activity onCreate open file " + data);
            lastUri = data;
        }
        // only the first (root) instance of the activity stays open
        if (activityCount > 1) {
            MapFileUtils.logDebug("!!! not root activity. Exiting");
            if (MapFileUtils.logToFile) {
                MapFileUtils.toastOnMain("Exiting non-root home activity !");
            }
            finish();
            return;
        }
        currentInstance = new WeakReference<>(this);
        // On device shutdown, a recording is stopped quietly and the loaded track list is saved.
        registerReceiver(shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (recording) {
                    stopRecording(true);
                }
                cancelPendingTasks();
            }
        }, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        MapFileUtils.logDebug("densityDpi = " + densityDpi + "  xdpi = " + displayMetrics.xdpi + " scaledDensity ="
                + displayMetrics.scaledDensity + " density =" + displayMetrics.density);
        // Receives messages 3126 and 3129 from other components.
        uiHandler = new Handler(message -> handleUiMessage(message));
        GeoMath.init();
        tileSize = getTileSize();
        MapFileUtils.logDebug("Tile size " + tileSize);
        setTitle(getClass().getSimpleName());
        initPrefs();
        setupMap();
        mainLayout = (LinearLayout) findViewById(R.id.controlsContainer);
        toolbarView = findViewById(R.id.toolbar);
        infoPanel = (LinearLayout) findViewById(R.id.info_panel);
        allTab = (TextView) infoPanel.findViewById(R.id.panel_title);
        coordsText = (TextView) infoPanel.findViewById(R.id.panel_value);
        editTab = (TextView) infoPanel.findViewById(R.id.panel_detail);
        alphaBar = (LinearLayout) infoPanel.findViewById(R.id.alphaBar);
        rightPanel = (LinearLayout) infoPanel.findViewById(R.id.rightPanel);
        hintView = infoPanel.findViewById(R.id.hintView);
        infoPanel.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        alphaSeekBar = (SeekBar) findViewById(R.id.alpha_seekbar);
        overlayControls = findViewById(R.id.seekbar_panel);
        overlayControls.setVisibility(View.GONE);
        alphaSeekBar.setOnSeekBarChangeListener(alphaListener);
        statusText = (TextView) findViewById(R.id.message_text);
        statusText.setVisibility(View.GONE);
        topBar = (LinearLayout) findViewById(R.id.top_bar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        gpsStatusText = (TextView) findViewById(R.id.gps_status);
        gpsStatusText.setOnClickListener(view -> toggleLocationUpdates());
        MapFileUtils.logDebug("Default text size px " + coordsText.getTextSize());
        actionBarHelper = new SlidingMenuPanel(this, R.menu.main_menu, rootLayout, new SlidingMenuPanel.MenuCallback() {
            @Override
            public void onPrepareMenu(Menu menu) {
                AMap.this.prepareMenu(menu);
            }

            @Override
            public void onItemClick(MenuItem item) {
                AMap.this.handleMenuItem(item);
            }

            @Override
            public void onItemLongClick(MenuItem item) {
                AMap.this.handleSecondaryMenuItem(item);
            }
        });
        guidePanel.bindViews();
        AndroidGraphicFactory.INSTANCE.setSvgCacheDir(new File(MapFileUtils.getStorageDir("svg_cache")));
        // Shrinks panel texts larger than xdpi*18/160 px: at xdpi 320 the limit is 36 px. Smaller
        // texts stay as they are.
        scaleTextSizes(infoPanel, displayMetrics.xdpi * 18.0F / 160.0F);
        lastElapsedMillis = SystemClock.elapsedRealtime();
        lastUpdateTime = SystemClock.uptimeMillis();
        int sdk = Build.VERSION.SDK_INT;
        boolean hasStoragePermission = false;
        if (sdk >= 23) {
            hasStoragePermission = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            if (hasStoragePermission && prefs.getBoolean("prefs_ignore_lost_storage_perm", false)) {
                saveBooleanPref("prefs_ignore_lost_storage_perm", false);
            }
        }
        // True when any of the maps, tracks or internal data folders cannot be written.
        boolean foldersMissing = !(MapFileUtils.canWriteFolder(MapFileUtils.getMapsDefaultDir(), false)
                && MapFileUtils.canWriteFolder(MapFileUtils.getTracksFolderPath(), false)
                && MapFileUtils.canWriteFolder(MapFileUtils.getInternalDataDir(), false));
        MapFileUtils.logDebug("First install version " + prefs.getInt("first_install_version", 0));
        // Starts at once when: the first install was version 2200 or later with all folders
        // writable, the API is below 23, the permission is held, or the user chose to ignore it.
        // Otherwise the lost-permission dialog appears, and each of its choices ends in
        // initialiseApp.
        if (prefs.getInt("first_install_version", 0) >= 2200 && !foldersMissing || sdk < 23 || hasStoragePermission
                || prefs.getBoolean("prefs_ignore_lost_storage_perm", false)) {
            initialiseApp();
        } else {
            MapFileUtils.ListDialogBuilder dialog = new MapFileUtils.ListDialogBuilder(this);
            dialog.setTitleWithSubtitle("Storage permission lost ?\n",
                    "It appears Android has disabled your storage permission after AMap was unused for several months.\nThis may affect your ability to retrieve maps, tracks etc");
            dialog.addActionItem("Re-enable storage", this::requestStoragePermission);
            dialog.addActionItem("Ignore for now", this::initialiseApp);
            dialog.addActionItem("Ignore and don't ask again", this::ignoreLostStoragePermission);
            dialog.setOnCancelListener(this::onStorageDialogDismissed);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        MapFileUtils.logDebug("AMap onDestroy level=" + activityLevel + " Finishing=" + isFinishing() + " Configchange="
                + isChangingConfigurations() + " Hash=" + hashCode());
        // A post-decrement: a count of 2 means this was not the root instance, so it only
        // decrements. The root releases the location updates, the handler, the map view, the
        // caches, the receiver and the HTTP cache.
        if (activityCount-- > 1) {
            MapFileUtils.logDebug("AMap onDestroy not root");
            super.onDestroy();
            return;
        }
        currentInstance.clear();
        // Kept weakly so map_info can log when a destroyed instance is still reachable.
        activityRef = new WeakReference<>(this);
        stopLocationUpdates();
        if (null != uiHandler) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;
        if (null != mapView) {
            mapView.destroy();
        }
        AndroidGraphicFactory.clearResourceMemoryCache();
        activeItems.clear();
        AndroidResourceBitmap.clearResourceBitmaps();
        AndroidSvgBitmapStore.clear();
        if (null != shutdownReceiver) {
            try {
                unregisterReceiver(shutdownReceiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            MapFileUtils.closeQuietly(cache);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MapFileUtils.logDebug("AMap activity new intent " + MapFileUtils.dumpIntent(intent));
        super.onNewIntent(intent);
        setIntent(intent);
        if (null != actionBarHelper) {
            actionBarHelper.close();
        }
        // The "dc" extra opens the download screen with request code 541, in addition to the rest
        // of this intent's handling.
        if (intent.getBooleanExtra("dc", false)) {
            startActivityForResult(new Intent(this, DownloadControl.class), 541);
        }
        // A clip on the new intent wins. Otherwise the clip of the intent returned by getIntent()
        // (this one since setIntent above, so a launch clip is not opened again) is used. Only
        // when that has none is the new intent's data URI opened.
        if (intent.getClipData() != null) {
            openClipData(intent.getClipData());
            return;
        }
        ClipData clip = getIntent().getClipData();
        if (clip != null) {
            MapFileUtils.logDebug("AMap activity onNewIntent open clip ");
            openClipData(clip);
        } else {
            final Uri currentUri = intent.getData();
            if (currentUri == null) {
                return;
            }
            MapFileUtils.logDebug("AMap activity new intent opening " + currentUri);
            openUri(currentUri);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationOverlay.stop();
        // cancelled stops background track loading once the activity is finishing.
        if (this.isFinishing())
            cancelled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // initialiseApp runs whether or not storage was granted; chooseTracksFolder runs only when
        // it was granted.
        if (MY_STORAGE_PERMISSIONS_REQUEST == requestCode) {
            int index = Arrays.asList(permissions).indexOf("android.permission.WRITE_EXTERNAL_STORAGE");
            if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                chooseTracksFolder();
            }
            initialiseApp();
        }
        if (NOTIFICATION_PERMISSIONS_REQUEST == requestCode && Build.VERSION.SDK_INT >= 33) {
            int index = Arrays.asList(permissions).indexOf("android.permission.POST_NOTIFICATIONS");
            if (index >= 0) {
                saveBooleanPref("prefs_granted_notification_permission", grantResults[index] == PackageManager.PERMISSION_GRANTED);
            }
            dialogCallbacks.runNext();
        }
        // Each location request code repeats its action once permission is granted: 123 toggleGps,
        // 124 startRecording, 125 the guide, and 128 startGps.
        int locationIndex = Arrays.asList(permissions).indexOf("android.permission.ACCESS_FINE_LOCATION");
        if (locationIndex >= 0 && grantResults[locationIndex] == PackageManager.PERMISSION_GRANTED) {
            if (123 == requestCode) {
                toggleGps();
            } else if (124 == requestCode) {
                startRecording(false, false);
            } else if (125 == requestCode) {
                // show(null, null) keeps the target and name stored by the earlier call that asked
                // for permission.
                guidePanel.show(null, null);
            } else if (128 == requestCode) {
                startGps();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationOverlay.start();
        if (null != elevationView) {
            // Marks the elevation layer for recolouring when it comes back.
            elevationView.needsRecolor = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs; nothing is written to the bundle.
        MapFileUtils.logDebug("On Save Instance State");
    }

    @Override
    protected void onStart() {
        activityStarted = true;
        asleep = false;
        MapFileUtils.initDebugFlags(this);
        MapFileUtils.logDebug("AMap onStart() level " + activityLevel);
        if (null != lastUri) {
            openUri(lastUri);
            lastUri = null;
        }
        if (null != clipData) {
            openClipData(clipData);
            clipData = null;
        }
        super.onStart();
        // alwaysGps is read back from onStop's save. When anything keeps the GPS busy, updates
        // restart with fixCount reset.
        alwaysGps = prefs.getBoolean("prefs_always_gps", false);
        if (isBusy()) {
            fixCount = 0;
            LocationRequests.requestUpdates(this, changeListener);
            requestLocation();
        }
        // Shows the points recorded while the activity was stopped.
        if (GPSRecorder.trackPoints != null && recordingOverlay != null && recording) {
            refreshRecording();
        }
        // lastScalePercent holds the scale percent seen earlier. A non-zero value that differs from
        // the stored pref reloads a .map file. It is reset to 0 below, so the comparison happens
        // only once per value.
        if (lastScalePercent > 0) {
            int currentScale = prefs.getInt("map_scale_percent", 100);
            if (lastScalePercent != currentScale && mapFilePath.endsWith(".map")) {
                mapView.getModel().displayModel.setUserScaleFactor(currentScale / 100f);
                loadFile(mapFilePath);
            }
        }
        selectGridLayer();
        lastScalePercent = 0;
        if (null != mapView) {
            // The FPS counter is shown only when logging to file.
            mapView.getFpsCounter().setVisible(MapFileUtils.logToFile);
        }
        redrawLayers();
        // Starts the autosave chain that onStop cancels.
        postDelayedTask();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        asleep = true;
        MapFileUtils.logDebug("AMap onStop level=" + activityLevel + " isFinishing=" + isFinishing() + " isChangingConfig="
                + isChangingConfigurations() + " locatons_rxd=" + fixCount);
        super.onStop();
        // Map position and zoom are saved to preferencesFacade, and setupMap restores them.
        this.mapView.getModel().save(this.preferencesFacade);
        this.preferencesFacade.save();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefs_always_gps", alwaysGps);
        editor.apply();
        stopLocationUpdates();
        unregisterListeners();
        // The autosave chain ends here, and the loaded track list is saved.
        this.cancelPendingTasks();
        cleanCacheFiles();
        AndroidSvgBitmapStore.clear();
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Saves the open track if it has changes, then posts autoSaveTask again 2 s later. A true
     * dialogShown stops the chain.
     */
    void postDelayedTask() {
        if (dialogShown) return;
        MapFileUtils.logDebug("In handler");
        saveTrackIfDirty();
        delayHandler.postDelayed(autoSaveTask, 2000L);
    }

    void setButtonTint(int color) {
        Drawable icon = this.getDrawable(R.drawable.gps_icon);
        icon.mutate().setTint(color);
        gpsStatusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // greenTint is true only for exactly 0xFF00FF00 (Color.GREEN).
        greenTint = color == 0xFF00FF00;
    }

    public void downloadElevation(double longitude, double latitude) {
        // The zip name comes from getDemZipName. DownloadControl opens when checkAndStart returns
        // true.
        String fileName = getDemZipName(longitude, latitude);
        if (download.checkAndStart(Uri.parse("https://viewfinderpanoramas.org/dem3/" + fileName), fileName, this, "elevation", true)) {
            startActivity(new Intent(this, DownloadControl.class));
        }
    }

    /**
     * Three states: following uses the on background, alwaysGps uses the off background tinted
     * 0xFFFFFF80, and idle uses the untinted off background.
     */
    void updateButtonBackground() {
        if (gpsActive) {
            gpsStatusText.setBackgroundResource(R.drawable.gps_on_background);
        } else if (alwaysGps) {
            gpsStatusText.setBackgroundResource(R.drawable.gps_off_background);
            gpsStatusText.getBackground().mutate().setTint(0xFFFFFF80);
        } else {
            gpsStatusText.setBackgroundResource(R.drawable.gps_off_background);
            gpsStatusText.getBackground().mutate().setTintList(null);
        }
    }

    public void requestElevationDownload() {
        LatLong centre = this.mapView.getModel().mapViewPosition.getCenter();
        // Longitude is normalised to -180..180: 190 gives (190 + 540) % 360 - 180 = -170.
        double longitude = (centre.longitude + 180.0 + 360.0) % 360.0 - 180.0;
        double latitude = centre.latitude;
        Bitmap bitmap;
        try (InputStream stream = getAssets().open("testj.png")) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // the asset holds one pixel per whole degree; black means no elevation file exists there
        if ((bitmap.getPixel((int) (180.0 + longitude), 179 - (int) (90.0 + latitude)) & 0xffffff) == 0) {
            MapFileUtils.toastOnMain("No file available for this point");
            return;
        }
        // An existing elevation file asks before downloading again.
        if (GeoMath.exists(longitude, latitude)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("File exists");
            builder.setMessage("An elevation file already exists for this point\nDo you want to download anyway ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AMap.this.downloadElevation(longitude, latitude);
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
        } else {
            downloadElevation(longitude, latitude);
        }
    }

    /**
     * Walks the whole view tree and caps every TextView's size at targetTextSize in pixels.
     */
    void scaleTextSizes(View view, float targetTextSize) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                scaleTextSizes(group.getChildAt(i), targetTextSize);
        }
        else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            float actual = textView.getTextSize();
            if (actual > targetTextSize)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        }
    }

    /**
     * Converts dp to pixels through MapFileUtils.dpToPixels for this activity.
     */
    int toPixels(double value) {
        return MapFileUtils.dpToPixels(this, value);
    }

    void chooseTrackColour(GpxTrack track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose track display colour");
        CharSequence[] items = new CharSequence[colorValues.length];
        for (int i = 0; i < colorValues.length; i++) {
            SpannableString name = new SpannableString(colorNames[i]);
            // colorNames must be at least as long as colorValues.
            name.setSpan(new ForegroundColorSpan(colorValues[i]), 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            items[i] = name;
        }
        builder.setItems(items, (dialog, which) -> onStrokeColorSelected(track, dialog, which));
        builder.show();
    }

    /**
     * Request 528; its result replaces the selected trackpoint.
     */
    void startEditPoint(TrackPoint input, String source) {
        Intent intent = new Intent(this, EditPointActivity.class);
        MapFileUtils.putPointExtras(input, intent);
        intent.putExtra("heading", source);
        startActivityForResult(intent, 528);
    }

    void targetMapCentre() {
        targetMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());
        targetMarker.setVisible(true, true);
    }

    /**
     * lastPoint lets saveWaypoint find the waypoint being edited when the 540 result arrives.
     */
    void startEditWaypoint(TrackPoint input, String source, boolean isNew) {
        Intent intent = new Intent(this, EditPointActivity.class);
        MapFileUtils.putPointExtras(input, intent);
        lastPoint = input;
        intent.putExtra("waypoint", true);
        intent.putExtra("is_new", isNew);
        intent.putExtra("heading", source);
        startActivityForResult(intent, 540);
    }

    void targetPoint(double latitude, double longitude) {
        targetMarker.setLatLong(new LatLong(latitude, longitude));
        targetMarker.setVisible(true, true);
    }

    void initGpsButton() {
        gpsButton = findViewById(R.id.gps_button);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGps();
            }
        });
    }

    void prepareMenu(Menu menu) {
        setMenuItemEnabled(menu, R.id.hide_tracks, this.tracks.size() > 0);
        // Enabled when any track other than the recording one is loaded.
        setMenuItemEnabled(menu, R.id.pick_track_waypoint, this.tracks.size() > 1 || this.tracks.size() == 1 && this.tracks.get(0) != recordingTrack);
        setMenuItemVisible(menu, R.id.cloudmade_mapView, mapFilePath != null && mapFilePath.endsWith(".map"));
        setMenuItemVisible(menu, R.id.data_folder, mapFilePath != null && mapFilePath.endsWith(".map") && mapLanguages != null);
        setMenuItemVisible(menu, R.id.language, mapFilePath != null && mapFilePath.endsWith(".map") && currentStyle != null);
        setMenuItemVisible(menu, R.id.debug_log, MapFileUtils.logToFile);
        setMenuItemVisible(menu, R.id.overlay_primary, overlayLayer == null);
        setMenuItemVisible(menu, R.id.overlay_secondary, overlayLayer != null);
        setMenuItemVisible(menu, R.id.select_overlay, elevationView == null);
        setMenuItemVisible(menu, R.id.remove_gps_layer, elevationView != null);
    }

    void updateRecordButton() {
        TextView record = (TextView) findViewById(R.id.record_button);
        if (recording) {
            record.setText("Record\nMenu");
            record.getBackground().mutate().setTint(0xFFFFB0B0);
            record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.record_menu_icon, 0, 0, 0);
        } else {
            record.setText("Start\nRecord");
            record.getBackground().setTintList(null);
            record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.record_start_icon, 0, 0, 0);
        }
    }

    void initRecordButton() {
        View record = findViewById(R.id.record_button);
        record.setOnClickListener(v -> onToggleRecording(v));
        updateRecordButton();
    }

    /**
     * Skyline traces are read only and the recording track cannot be edited. enable_vertical_scale
     * appears only when elevation data exists at the first point.
     */
    void prepareTrackMenu(Menu menu) {
        if (currentTrack != null) {
            boolean isRecordingTrack = currentTrack == recordingTrack;
            boolean readonly = currentTrack.skylineMode;
            setMenuItemVisible(menu, R.id.track_import, tracks.indexOf(currentTrack) >= 0 && !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, R.id.track_options, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, R.id.hide_waypoints, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, R.id.track_notes, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, R.id.track_colour, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, R.id.save_track, !readonly);
            setMenuItemEnabled(menu, R.id.fudge_timestamps, !isRecordingTrack);
            String undoText = currentTrack.peekUndoLabel();
            setMenuItemEnabled(menu, R.id.undo, undoText != null);
            if (undoText != null) setMenuItemTitle(menu, R.id.undo, "Undo " + undoText);
            setMenuItemVisible(menu, R.id.share, !isRecordingTrack && !readonly);
            setMenuItemVisible(menu, R.id.add_trackpoint, !isRecordingTrack && trackOpen
                && tracks.indexOf(currentTrack) >= 0 && !readonly);
            setMenuItemVisible(menu, R.id.track_options, !readonly);
            setMenuItemVisible(menu, R.id.hide_waypoints, !readonly);
            setMenuItemVisible(menu, R.id.track_colour, !readonly);
            setMenuItemVisible(menu, R.id.track_points, !readonly);
            setMenuItemVisible(menu, R.id.hide_track, !readonly && !isRecordingTrack);
            setMenuItemVisible(menu, R.id.rename_track, !readonly && !isRecordingTrack);
            setMenuItemVisible(menu, R.id.split_track, !readonly && !isRecordingTrack && tracks.indexOf(currentTrack) >= 0);
            setMenuItemVisible(menu, R.id.enable_vertical_scale, !readonly && !isRecordingTrack && trackOpen && currentTrack.points.size() > 0
                    && GeoMath.exists(((TrackPoint) currentTrack.points.get(0)).longitude, ((TrackPoint) currentTrack.points.get(0)).latitude));
            setMenuItemVisible(menu, R.id.show_snapped_markers, currentTrack.points.size() > 0);
            setMenuItemVisible(menu, R.id.reverse_track, currentTrack.points.size() > 0);
            setMenuItemVisible(menu, R.id.maxLock, currentTrack.hidden);
        }
    }

    View crosshairView;

    void showTrackPicker() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle("Touch a track to select it");
        final ArrayList menuList = new ArrayList();
        for(GpxTrack t : tracks) {
            // Hidden tracks, such as the guide track, are left out. menuList positions then match
            // the adapter rows handed to onTrackMenuItemClicked.
            if(t.hidden)
                continue;
            menuList.add(new MenuEntry(t,  t.name, getTrackIcon(t)));
        }
        alertBox.setAdapter(new TrackAdapter(menuList),
                (d,item) -> onTrackMenuItemClicked(menuList,d,item));
        alertBox.show();

    }

    void applyOrientation(Configuration cfg) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) alphaBar.getLayoutParams();
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rightPanel.getLayoutParams();

        if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            infoPanel.setOrientation(LinearLayout.HORIZONTAL);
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

    /**
     * Draws a 30 dp crosshair with 1 dp lines into a bitmap and centres it as a view over
     * mapFrame. It stays at the screen centre, unlike targetMarker.
     */
    void addCrosshair() {
        int pix = toPixels(30);
        int pix1 = toPixels(1);
        // blank bitmap

        Bitmap b = Bitmap.createBitmap(pix, pix,
                Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.TRANSPARENT);
        // draw the crosshair

        Canvas canvas = new Canvas(b);
        android.graphics.Paint p = new android.graphics.Paint();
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
        p_rel.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayImageView.setLayoutParams(p_rel);
        MapFileUtils.logDebug("Height " + mapView.getHeight());
        RelativeLayout layout = findViewById(R.id.mapFrame);
        layout.addView(overlayImageView);
        crosshairView = overlayImageView;
    }

    /**
     * Guides the user to a target. It shows the panel and a hidden two-point guide track from the
     * latest location to the target in dark green, and keeps location updates running. isActive is
     * true while target is set, which also makes isBusy true.
     */
    class GuidePanel {
        View panel;
        View closeButton;
        TextView titleText, distanceText;
        ImageView dialImage, pointerImage;
        LatLong target;
        GpxTrack guideTrack;
        String targetName;
        void bindViews() {
            panel = activity.findViewById(R.id.guidePanel);
            closeButton = activity.findViewById(R.id.guideClose);
            closeButton.setOnClickListener(v->{
                onCloseClicked(v);
            });

            titleText = activity.findViewById(R.id.guideTitle);
            distanceText = activity.findViewById(R.id.guideDistance);

            dialImage = activity.findViewById(R.id.guideDial);
            pointerImage = activity.findViewById(R.id.guidePointer);
            hide();
        }

        boolean isActive() {
            return target != null;
        }

        /**
         * target is cleared before stopGpsIfIdle, so the guide no longer counts as busy.
         */
        void hide() {
            panel.setVisibility(View.GONE);
            target = null;
            AMap.this.stopGpsIfIdle();
            if(guideTrack != null) {
                AMap.this.undisplayTrack(guideTrack);
            }
        }

        void show(LatLong dest, String name) {
            // clear existing
            if(guideTrack != null) {
                AMap.this.undisplayTrack(guideTrack);
            }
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
                    // been undisplayed above, so nothing is drawn until show runs again.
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
            guideTrack = new GpxTrack();
            if(lastLocation != null) {
                guideTrack.points.add(new TrackPoint(lastLocation));
            } else {
                guideTrack.points.add(new TrackPoint(target));
            }
            guideTrack.points.add(new TrackPoint(target));
            guideTrack.hidden = true;
            guideTrack.filePath = "Guide";
            guideTrack.name = "Guide";
            // With no name, a waypoint marks the target.
            if(name == null) // if we are guiding to a point, display the point
                guideTrack.waypoints.add(new TrackPoint(target));
            AMap.this.addTrackLayer(guideTrack, 0xff006000, false);
            LocationRequests.requestUpdates(AMap.this, changeListener);

            requestLocation();

            redrawLayers();
        }

        private void onCloseClicked(View v) {
            hide();
        }

        /**
         * bearing is corrected by the magnetic declination at the current location. The distance
         * is 150000 m as "150km", 25400 as "25.4km", 2345 as "2.345km", and 850 as "850m". Both
         * angles are normalised to 0..359: a true bearing of -30 shows as 330. With a declination
         * of 22, a true 45 shows 23 Mag.
         */
        void updateDisplay(double bearing) {

            Location where = lastLocation;
            if(target == null || where == null || guideTrack == null ||
                    guideTrack.points == null || guideTrack.points.size() < 1)
                return;
            double lat = where.getLatitude();
            double lng = where.getLongitude();
            double dcl = LocationOverlay.declination(lat, lng);
            bearing += dcl;

            LatLong you = new LatLong(lat, lng);

            double dist = LatLongUtils.sphericalDistance(you, target);
            String dists;
            if(dist > 100000)
                dists = String.format(Locale.getDefault(), "%.0fkm", dist / 1000.0); // drop decimals over 100km
            else if(dist > 10000)
                dists = String.format(Locale.getDefault(), "%.1fkm", dist / 1000.0);
            else if(dist > 1000)
                dists = String.format(Locale.getDefault(), "%.3fkm", dist / 1000.0);
            else
                dists = String.format(Locale.getDefault(), "%.0fm", dist);
            double targetBearing = MapFileUtils.bearingBetween(you, target);
            int d1 = (int) Math.round(targetBearing);
            d1 %= 360;
            d1 += 360;
            d1 %= 360;
            int d2 = (int) Math.round(targetBearing - dcl);
            d2 %= 360;
            d2 += 360;
            d2 %= 360;
            String s = String.format(Locale.getDefault(), "%s @%d\u00b0 (%d\u00b0Mag)", dists, d1, d2);
            distanceText.setText(s);
            // note we rotate *IN THE OPPOSITE DIRECTION* to the
            // direction we are traveling
            int w = dialImage.getWidth() / 2;

            dialImage.setPivotX(w);
            dialImage.setPivotY(w);
            pointerImage.setPivotX(w);
            pointerImage.setPivotY(w);

            // The dial turns by the negative heading and the pointer by target bearing minus
            // heading, so the pointer aims at the target.
            dialImage.setRotation((float) -bearing);
            pointerImage.setRotation((float) (targetBearing - bearing));

            // Redraws only once the location differs from the guide track's start.
            if(where.getLatitude() != ((TrackPoint) guideTrack.points.get(0)).latitude || where.getLongitude()
                    != ((TrackPoint) guideTrack.points.get(0)).longitude) {
                redrawLayers();
            }
        }

        /**
         * Moves the guide's start to the latest location and rebuilds its line; called from
         * onLocationUpdate.
         */
        void updateStartPoint() {
            Location where = lastLocation;
            if(target == null || where == null)
                return;
            guideTrack.points.set(0, new TrackPoint(where));
            guideTrack.buildPolyline();
        }
    }

    void setMenuItemEnabled(Menu menu, int id, boolean enabled) {
        MenuItem mi = menu.findItem(id);
        if(mi != null)
            mi.setEnabled(enabled);
    }

    /**
     * labels, tracksOut and indexes run parallel, so a row maps back to its track and its waypoint
     * index. In the all-tracks view descriptions are cut to 100 characters.
     */
    void showWaypoints(final boolean allTracks) {
        // display a list of waypoints
        final java.util.List<CharSequence> labels = new java.util.ArrayList<>();
        final List<GpxTrack> tracksOut = new ArrayList<>();
        final List<Integer> indexes = new ArrayList<>();

        for(GpxTrack t : tracks) {
            // unless allTracks, only the waypoints of currentTrack are listed
            if(!allTracks && t != currentTrack)
                continue;
            File f1 = new File(t.filePath);
            String displayName = f1.getName();
            List l = t.waypoints;
            for(int i = 0; i < l.size(); ++i) {

                    String name = ((TrackPoint) t.waypoints.get(i)).name;
                    if (name == null || name.length() == 0)
                        name = "No name";
                    SpannableStringBuilder ssb = new SpannableStringBuilder(name);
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
                    if(desc.length() > 100 && allTracks)
                        desc = desc.substring(0, 100);
                    if(desc.length() > 0) {
                        ssb.append("\n").append(desc);
                        ssb.setSpan(new AbsoluteSizeSpan(14, true), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    labels.add(ssb);
                    tracksOut.add(t);
                    indexes.add(i);
                }
        }

        String msg;
        if(allTracks)
            msg = "Waypoints in " + "all loaded tracks";
        else
            msg = "Waypoints in " + currentTrack.displayName();

        String hint = labels.size() > 0 ? "\nTouch a waypoint name to centre it, show guide to it, edit, or delete it" :
                "\nNo Waypoints. Touch ADD NEW to add one";
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setCustomTitle(MapFileUtils.createTitleView(this, msg,
                hint));
        alertBox.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels),
                (dialog, item) -> {
                onWaypointChosen(tracksOut, indexes, dialog, item);
                });
        alertBox.setNegativeButton("Close", null);
        // dont think we would want anything to happen onClose in this case
        alertBox.setPositiveButton("Add New", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int where) {
                if(allTracks) {
                    showCreateWaypointDialog();
                } else {
                    promptWaypoint("cursor", currentTrack, null);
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
            lv.setDividerHeight(toPixels(1));
            lv.setBackgroundColor(0xfff0f0f0);
        }

        dlg.show();
   }

    /**
     * Each row calls one method: shareTrack, viewTrackExternally or requestSaveTrack.
     */
    void showShareMenu() {
        MapFileUtils.ListDialogBuilder choices = new MapFileUtils.ListDialogBuilder(this);
        choices.setTextScale(0.7);
        choices.setTitle("Share / Export track");
        choices.addActionItem("Send to another app\nEmail, Cloud, etc", this::shareTrack);
        choices.addActionItem("View in another app\nAnother map app", this::viewTrackExternally);
        choices.addActionItem("Save As\nSave on device shared storage", this::requestSaveTrack);
        choices.show();
    }

    // add a point at the map centre to the current track, with its elevation where known
    void addCentrePoint() {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        long time = new Date().getTime();
        TrackPoint point = new TrackPoint(centre.latitude, centre.longitude, 0.0, 1.0, time, false);
        // elevationAt receives longitude first, the reverse of the TrackPoint constructor. The
        // point keeps its default elevation when the lookup returns noDataValue.
        double elevation = GeoMath.elevationAt(centre.longitude, centre.latitude);
        if(elevation != GeoMath.noDataValue)
            point.altitude = elevation;
        currentTrack.points.add(point);
        GpxTrack track = currentTrack;
        // Used only for an empty track, so the new point is index 0 and becomes selected.
        track.selectedIndex = 0;
        selectPoint(track, 0);
        currentTrack.unsaved = true;
    }

    /**
     * Saves the skyline settings and removes its controls. The next showSkyline creates both
     * again.
     */
    void closeControls() {
        skylineView.savePrefs();
        targetMarker.setVisible(false);
        mainLayout.removeView(controlsView);
        controlsView = null;
        skylineView = null;
    }

    void shareTrack() {
        Uri contentUri = AMapProvider.getUriForFile(this, "nz.raltaza.AMapViewer.fileprovider", new File(currentTrack.filePath));
        MapFileUtils.logDebug("Share URI : " + contentUri);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        sendIntent.setType("*/*");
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
    void addLayer(Layer layer, int sortKey) {
        // Inserts after every layer of equal order. With [base 0, labels 10, track 40], a grid at
        // 30 goes before the track, and a second track at 40 goes after the first, since an equal
        // key does not stop the scan.
        layerOrder.put(layer, sortKey);
        Layers layers = getLayerManager();
        for(int i = 0; i < layers.size(); ++i) {
            if(layerOrder.getOrDefault(layers.get(i), 0) > sortKey) {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }

    /**
     * Lists with fewer than two points are left alone. A middle point's time is split by distance:
     * neighbours 60 s apart with d0 = 100 m and d2 = 200 m give pt0's time + 20 s. An end point is
     * 1 s per metre from its neighbour: 50 m before point 1 puts point 0 50 s earlier.
     */
    void interpolateTimes(List points, int pt) {
        int size = points.size();
        int maxIndex = size - 1;
        if(pt < 0 || pt > maxIndex || maxIndex < 1)
            return;
        TrackPoint pt1 = (TrackPoint) points.get(pt);
        if(pt > 0 && pt < maxIndex) {
            // interpolate between pt -1 and +1
            TrackPoint pt2 = (TrackPoint) points.get(pt + 1);
            TrackPoint pt0 = (TrackPoint) points.get(pt - 1);
            long dt = pt2.time - pt0.time;
            double d0 = LatLongUtils.sphericalDistance(pt0, pt1);
            double d2 = LatLongUtils.sphericalDistance(pt2, pt1);
            pt1.time = pt0.time + (long) (dt * d0 / (d2 + d0));
        } else if(pt == 0) {
            // extrapolate from 1 to 0
            double d = LatLongUtils.sphericalDistance((LatLong) points.get(0),
                    (LatLong) points.get(1));
            pt1.time = ((TrackPoint) points.get(1)).time - (long)(d * 1000);
        } else if(pt == maxIndex) {
            // extrapolate from maxIndex - 1 to maxIndex
            LatLong last = (LatLong) points.get(maxIndex);
            LatLong penult = (LatLong) points.get(maxIndex - 1);
            double d = LatLongUtils.sphericalDistance(last, penult);
            pt1.time = ((TrackPoint) points.get(maxIndex - 1)).time + (long)(d * 1000);
        }
    }

    /**
     * Three answers: "Not Now" checks power save, "Do it" explains and opens the settings, and
     * "Dont ask again" stores the opt-out.
     */
    void requestBatteryExemption() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Recording may work better if you disable Battery Optimisation for AMap in Android settings.");
        b.setNegativeButton("Not Now", (dialog, which) -> onBatteryPromptDeclined(dialog, which));
        b.setPositiveButton("Do it", (dialog, which) -> showBatteryWarning(this, dialog, which));
        b.setNeutralButton("Dont ask again", (dialog, which) -> onBatteryWarningSkipped(dialog, which));
        b.show();
    }

    /**
     * Shows MenuEntry rows as text with the track icon. getItem returns null, so the click
     * handlers use the position.
     */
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
            if(!(convertView instanceof TextView)) {
                convertView = etv = new TextView(activity);
                etv.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                int pad = toPixels(7);
                etv.setPadding(pad, pad, pad, pad);
                etv.setTextColor(0xff000000);
            } else
                etv = (TextView) convertView;
            etv.setText(((MenuEntry)items.get(position)).label);
            etv.setCompoundDrawables(((MenuEntry)items.get(position)).icon, null,
                    null, null);
            return etv;
        }
    }

    /**
     * Summarises files to import. A zip counts as its non-folder entries instead of itself, and at
     * most 10 lines (names, zip headers and entries) are listed. Example: a zip of 15 entries plus
     * one .gpx gives totalCount 16; the header and 9 entries fill the 10 lines, so "Plus 16 - 10 +
     * 1 = 7 more" covers 6 entries and the .gpx.
     */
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
            int zipLines = 0;  // listed zip names, which the total does not count
            for(int i = 0; i < uris.size(); ++i) {
                String name = uris.get(i).toString();
                String fileExtension = MapFileUtils.lowerExtension(name);
                name = MapFileUtils.getBareFileName(name);
                boolean isZip = false;
                // Top-level .xml counts as a theme too, but only after the zip check, so a
                // top-level zip is never counted as xml.
                if(MAP_EXTENSION_LIST.contains(fileExtension))
                    hasKnownType = true;
                else if(fileExtension.equals(".gpx"))
                    hasGpx = true;
                else if(fileExtension.equals(".hgt"))
                    hasHgt = true;
                else if(fileExtension.equals(".zip")) {
                    isZip = true;
                    // list the contents
                    if(listedCount < 10) {
                        summary += name + " ---\n";
                        ++listedCount;
                        ++zipLines;
                    }

                    // the zip itself is replaced by its entries in the count
                    --totalCount;
                    List<String> names = AMap.getZipEntryNames(c, uris.get(i));
                    for(String zipName : names) {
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
                }  else if(fileExtension.equals(".xml"))
                    hasXml = true;

                if(listedCount < 10 && !isZip) {
                    summary += name + "\n";
                    ++listedCount;
                }
            }
            if(totalCount > listedCount - zipLines)
                summary += "Plus " + (totalCount - listedCount + zipLines) + " more";
        }
    }

}
