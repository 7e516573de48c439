package nz.raltaza.AMapViewer;

import geo.GeoPoint;
import graphics.GraphicsFactory;
import graphics.ResourceBitmaps;
import graphics.SvgBitmapStore;
import layers.MapLayer;
import logging.LogSink;
import mapview.MapView;
import navigation.MapController;
import render.RenderStyle;
import res.Drawables;
import res.ElevationFiles;
import res.Ids;
import res.Menus;
import store.PreferenceStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AMap extends Activity {
    static Uri lastUri;
    static ClipData clipData;
    static int activityCount;
    static int rootTaskId;
    static Handler uiHandler;
    static boolean activityStarted;
    static WeakReference activityRef;
    static WeakReference currentInstance;
    static boolean hasRun;
    static boolean dialogShown;
    MapController mapController;
    boolean greenTint;
    TrackOverlay recordingOverlay;
    RelativeLayout rootLayout;
    LinearLayout infoPanel;
    SeekBar alphaSeekBar;
    HgtTileLayer elevationView;
    View seekBarPanel;
    TextView messageText;
    LinearLayout mainLayout;
    View toolbarView;
    LinearLayout bottomBar;
    LinearLayout topBar;
    GpxTrack currentTrack;
    GpxTrack recordingTrack;
    SharedPreferences prefs;
    boolean hasCurrentTrack;
    TextView panelTitleText;
    TextView panelValueText;
    TextView panelDetailText;
    GpxTrack selectedTrack;
    TextView statusText2;
    protected MapView mapView;
    int activityLevel;
    protected PreferenceStore mapLayer;
    TrackPoint lastPoint;
    protected RenderStyle currentStyle;
    int fixCount;
    LocationOverlay geoUtils;
    MapLayer baseLayer;
    MapLayer overlayLayer;
    boolean alwaysGps;
    String mapFilePath;
    Thread mainThread;
    int densityDpi;
    String[] dataFiles;
    long startUptime;
    int tileSize;
    long startElapsed;
    ActionBarHelper actionBarHelper;
    boolean cancelled;
    int lastProgress;
    private BroadcastReceiver shutdownReceiver;
    View gpsButton;
    boolean recording;
    protected List activeItems = new ArrayList<>();
    Activity activity = this;
    String searchText = "";
    List tracks;
    final int[] colorValues;
    final String[] colorNames;
    Handler delayHandler;
    SeekBar.OnSeekBarChangeListener alphaListener;
    DialogChain dialogCallbacks;
    EventListener eventListener;
    LocationRequests.LocationCallback changeListener;
    Handler mainHandler;
    View overlayView;
    Runnable autoSaveTask;
    GuidePanel fileLoader;

    @Override
    protected void onCreate(Bundle bundle) {
        MapFileUtils.logDebug("AMap activity started with intent " + MapFileUtils.dumpIntent(getIntent()));
        mainThread = Thread.currentThread();
        prefs = MapFileUtils.getPrefs(this);
        boolean newFolders = prefs.getBoolean("new_folders", false);
        AMapApplication.legacyFolders = !newFolders && MapFileUtils.hasLegacyFolders();
        MapFileUtils.initialise(this);
        MapFileUtils.checkFolders(this, false);
        MapFileUtils.initDebugFlags(this);
        if (MapFileUtils.logToFile) {
            // hasRun is static and so survives a recreated activity in the same process. It tells
            // a fresh process apart from an activity restart.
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
        Iterator iterator = ((LocationManager) getSystemService("location")).getProviders(false).iterator();
        String providers = "";
        while (iterator.hasNext()) {
            providers = providers + (String) iterator.next() + " ";
        }
        MapFileUtils.logDebug("Location providers " + providers);
        try {
            // 52428800 bytes is a 50 MiB cap (50 × 1024 × 1024). A failure only disables caching.
            HttpResponseCache.install(new File(activity.getCacheDir(), "http-cache"), 52428800L);
        } catch (IOException e) {
            MapFileUtils.logDebug("HTTP response cache installation failed:" + e);
        }
        LogSink.setLogger(MapFileUtils::logDebug);
        // Every instance takes a level, including one that finishes at once below. This keeps the
        // count in step with the decrement in onDestroy.
        int level = activityCount + 1;
        activityCount = level;
        activityLevel = level;
        if (level == 1) {
            rootTaskId = getTaskId();
        }
        MapFileUtils.logDebug("AMap onCreate Level=" + activityLevel + " TaskID=" + getTaskId() + " Process ID=" + android.os.Process.myPid());
        if (GPSRecorder.instance != null) {
            MapFileUtils.logDebug("GPS Recorder active");
        }
        super.onCreate(bundle);
        geoUtils = new LocationOverlay(this, (SensorManager) getSystemService("sensor"), null);
        GraphicsFactory.create(getApplication());
        ClipData clip = getIntent().getClipData();
        Uri data = getIntent().getData();
        // A clip takes precedence over a plain data URI. Both go into statics before the non-root
        // exit, so they outlive this instance and are handled and cleared by the next onStart that
        // runs.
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
        // On device shutdown, an active recording is stopped and pending tasks are cancelled.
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
        uiHandler = new Handler(message -> handleMessage(message));
        ElevationFiles.init();
        tileSize = getTileSize();
        MapFileUtils.logDebug("Tile size " + tileSize);
        setTitle(getClass().getSimpleName());
        setupLayout();
        createMapView();
        mainLayout = (LinearLayout) findViewById(Ids.main_layout);
        toolbarView = findViewById(Ids.toolbar);
        infoPanel = (LinearLayout) findViewById(Ids.info_panel);
        panelTitleText = (TextView) infoPanel.findViewById(Ids.panel_title);
        panelValueText = (TextView) infoPanel.findViewById(Ids.panel_value);
        panelDetailText = (TextView) infoPanel.findViewById(Ids.panel_detail);
        infoPanel.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        alphaSeekBar = (SeekBar) findViewById(Ids.alpha_seekbar);
        seekBarPanel = findViewById(Ids.seekbar_panel);
        seekBarPanel.setVisibility(View.GONE);
        alphaSeekBar.setOnSeekBarChangeListener(alphaListener);
        messageText = (TextView) findViewById(Ids.message_text);
        messageText.setVisibility(View.GONE);
        topBar = (LinearLayout) findViewById(Ids.top_bar);
        bottomBar = (LinearLayout) findViewById(Ids.bottom_bar);
        statusText2 = (TextView) findViewById(Ids.gps_status);
        statusText2.setOnClickListener(view -> onActionClick(view));
        MapFileUtils.logDebug("Default text size px " + panelValueText.getTextSize());
        actionBarHelper = new ActionBarHelper(this, Menus.main_menu, rootLayout, new ActionBarHelper.MenuCallback() {
            @Override
            public void onPrepareMenu(Menu menu) {
                AMap.this.prepareMenu(menu);
            }

            @Override
            public void onMenuItem(MenuItem item) {
                AMap.this.handleMenuItem(item);
            }

            @Override
            public void onSecondaryMenuItem(MenuItem item) {
                AMap.this.handleSecondaryMenu(item);
            }
        });
        fileLoader.init();
        GraphicsFactory.instance.setSvgCacheDir(new File(MapFileUtils.getFolder("svg_cache")));
        setupMap();
        // The cap is 18 px per 160 dpi of horizontal density. For example, xdpi 480 gives 480 × 18
        // / 160 = 54 px. Text already smaller is left alone.
        scaleTextSizes(infoPanel, displayMetrics.xdpi * 18.0F / 160.0F);
        startElapsed = SystemClock.elapsedRealtime();
        startUptime = SystemClock.uptimeMillis();
        int sdk = Build.VERSION.SDK_INT;
        boolean hasStoragePermission = false;
        if (sdk >= 23) {
            // A result of 0 is PackageManager.PERMISSION_GRANTED.
            hasStoragePermission = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
            // Once the permission is back, clear the "don't ask again" choice, so a later loss of
            // permission shows the dialog again.
            if (hasStoragePermission && prefs.getBoolean("prefs_ignore_lost_storage_perm", false)) {
                saveBooleanPref("prefs_ignore_lost_storage_perm", false);
            }
        }
        boolean foldersMissing = !(folderAccessible(MapFileUtils.getMapsFolder())
                && folderAccessible(MapFileUtils.getTracksFolder())
                && folderAccessible(MapFileUtils.getDataFolder()));
        MapFileUtils.logDebug("First install version " + prefs.getInt("first_install_version", 0));
        // The && binds tighter than the ||. The app initialises straight away if the install is
        // from 2200 on with all folders reachable, or on API below 23, or with the permission
        // granted, or when the user chose to ignore. The dialog appears only when all of these
        // fail.
        if (prefs.getInt("first_install_version", 0) >= 2200 && !foldersMissing || sdk < 23 || hasStoragePermission
                || prefs.getBoolean("prefs_ignore_lost_storage_perm", false)) {
            initialiseApp();
        } else {
            MapFileUtils.ChoiceDialog dialog = new MapFileUtils.ChoiceDialog(this);
            dialog.setContent("Storage permission lost ?\n",
                    "It appears Android has disabled your storage permission after AMap was unused for several months.\nThis may affect your ability to retrieve maps, tracks etc");
            dialog.addButton("Re-enable storage", this::requestStoragePermission);
            dialog.addButton("Ignore for now", this::initialiseApp);
            dialog.addButton("Ignore and don't ask again", this::ignoreStoragePermission);
            dialog.setOnCancelListener(this::onStorageDialogCancelled);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        MapFileUtils.logDebug("AMap onDestroy level=" + activityLevel + " Finishing=" + isFinishing() + " Configchange="
                + isChangingConfigurations() + " Hash=" + hashCode());
        // The test uses the count before the decrement, so only the last remaining (root) instance
        // gets past here. Non-root instances just give back the slot they took in onCreate.
        if (activityCount-- > 1) {
            MapFileUtils.logDebug("AMap onDestroy not root");
            super.onDestroy();
            return;
        }
        // The live reference is dropped and this instance is kept only weakly in activityRef.
        currentInstance.clear();
        activityRef = new WeakReference<>(this);
        releaseResources();
        Handler handler = uiHandler;
        if (null != handler) {
            // A null token removes every pending callback and message, so nothing runs against a
            // destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;
        MapView view = mapView;
        if (null != view) {
            view.destroy();
        }
        GraphicsFactory.clearResourceCache();
        activeItems.clear();
        ResourceBitmaps.clear();
        SvgBitmapStore.clear();
        BroadcastReceiver receiver = shutdownReceiver;
        if (null != receiver) {
            try {
                // unregisterReceiver throws if the receiver is not registered. That is ignored so
                // teardown can go on.
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
        // Here the cache is closed after super.onDestroy. onStop only flushes it, so it stays
        // usable across stop and start.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            MapFileUtils.closeQuietly(cache);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MapFileUtils.logDebug("AMap activity new intent " + MapFileUtils.dumpIntent(intent));
        super.onNewIntent(intent);
        ActionBarHelper helper = actionBarHelper;
        if (null != helper) {
            helper.closeMenu();
        }
        // The "dc" extra opens the download screen with request code 533, in addition to the rest
        // of this intent's handling.
        if (intent.getBooleanExtra("dc", false)) {
            startActivityForResult(new Intent(this, DownloadControl.class), 533);
        }
        // A clip on the new intent wins. Otherwise the clip of the intent returned by getIntent()
        // is used. Only when that has none is the new intent's data URI opened.
        if (intent.getClipData() != null) {
            handleClipData(intent.getClipData());
            return;
        }
        ClipData clip = getIntent().getClipData();
        if (clip != null) {
            MapFileUtils.logDebug("AMap activity onNewIntent open clip ");
            handleClipData(clip);
        } else {
            final Uri currentUri = intent.getData();
            if (currentUri == null) {
                return;
            }
            MapFileUtils.logDebug("AMap activity new intent opening " + currentUri);
            handleIncomingUri(currentUri);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        geoUtils.stop();
        // Only a real finish sets cancelled, not a configuration change or going to the
        // background.
        if (this.isFinishing())
            cancelled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage request: initialise the app whether or not the permission was granted. The
        // tracks folder is chosen only when it was granted.
        if (126 == requestCode) {
            int index = Arrays.asList(permissions).indexOf("android.permission.WRITE_EXTERNAL_STORAGE");
            if (index >= 0 && grantResults[index] == 0) {
                chooseTracksFolder();
            }
            initialiseApp();
        }
        // Notification result is stored as a pref, then the pending dialog chain continues
        // whatever the answer.
        if (127 == requestCode && Build.VERSION.SDK_INT >= 33) {
            int index = Arrays.asList(permissions).indexOf("android.permission.POST_NOTIFICATIONS");
            if (index >= 0) {
                saveBooleanPref("prefs_granted_notification_permission", grantResults[index] == 0);
            }
            dialogCallbacks.runNext();
        }
        // This check runs for every request code, but only 123, 124, 125 and 128 act on it, and
        // only when fine location was granted.
        int locationIndex = Arrays.asList(permissions).indexOf("android.permission.ACCESS_FINE_LOCATION");
        if (locationIndex >= 0 && grantResults[locationIndex] == 0) {
            if (123 == requestCode) {
                toggleGps();
            } else if (124 == requestCode) {
                startRecording(false, false);
            } else if (125 == requestCode) {
                fileLoader.show2(null, null);
            } else if (128 == requestCode) {
                startGps();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        geoUtils.start();
        HgtTileLayer layer = elevationView;
        if (null != layer) {
            // Forces the elevation layer to recolour after the activity returns to the foreground.
            layer.needsRecolor = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MapFileUtils.logDebug("On Save Instance State");
    }

    @Override
    protected void onStart() {
        activityStarted = true;
        MapFileUtils.initDebugFlags(this);
        MapFileUtils.logDebug("AMap onStart() level " + activityLevel);
        // Each pending URI or clip is handled once and then cleared, so a later restart does not
        // open it again.
        Uri uri = lastUri;
        if (null != uri) {
            handleIncomingUri(uri);
            lastUri = null;
        }
        ClipData clip = clipData;
        if (null != clip) {
            handleClipData(clip);
            clipData = null;
        }
        super.onStart();
        alwaysGps = prefs.getBoolean("prefs_always_gps", false);
        if (shouldTrackLocation()) {
            fixCount = 0;
            LocationRequests.requestUpdates(this, changeListener);
            requestLocation();
        }
        if (GPSRecorder.trackPoints != null && recordingOverlay != null && recording) {
            refreshRecording();
        }
        // lastProgress holds the scale percent seen earlier. A non-zero value that differs from
        // the stored pref reloads a .map file. It is reset to 0 below, so the comparison happens
        // only once per value.
        if (lastProgress > 0) {
            int currentScale = prefs.getInt("map_scale_percent", 100);
            if (lastProgress != currentScale && mapFilePath.endsWith(".map")) {
                loadFile(mapFilePath);
            }
        }
        setupGridLayer();
        lastProgress = 0;
        MapView view = mapView;
        if (null != view) {
            view.getFpsCounter().setVisible(MapFileUtils.logToFile);
        }
        redrawLayers();
    }

    @Override
    protected void onStop() {
        activityStarted = false;
        MapFileUtils.logDebug("AMap onStop level=" + activityLevel + " isFinishing=" + isFinishing() + " isChangingConfig="
                + isChangingConfigurations() + " locatons_rxd=" + fixCount);
        super.onStop();
        // The model is written into the preference store first and the store is saved after, so
        // the save includes the current position.
        this.mapView.getModel().save(this.mapLayer);
        this.mapLayer.save();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefs_always_gps", alwaysGps);
        editor.apply();
        releaseResources();
        unregisterListeners();
        this.cancelPendingTasks();
        cleanCacheFiles();
        SvgBitmapStore.clear();
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    void postDelayedTask() {
        // While a dialog is showing, no auto-save is scheduled. Otherwise it runs 2000 ms later.
        if (dialogShown) return;
        MapFileUtils.logDebug("In handler");
        delayHandler.postDelayed(autoSaveTask, 2000L);
    }

    void setButtonTint(int color) {
        Drawable icon = this.getDrawable(Drawables.gps_icon);
        // mutate() keeps the tint off other drawables that share the same resource state.
        icon.mutate().setTint(color);
        statusText2.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // True only for fully opaque pure green. Any other colour, including a translucent green,
        // clears it.
        greenTint = color == 0xFF00FF00;
    }

    public void downloadElevation(double longitude, double latitude) {
        String fileName = hgtFileName(longitude, latitude);
        // The download screen opens only when enqueue reports success.
        if (download.enqueue(Uri.parse("https://viewfinderpanoramas.org/dem3/" + fileName), fileName, this, "elevation", true)) {
            startActivity(new Intent(this, DownloadControl.class));
        }
    }

    /**
     * There are three looks: active, idle with always-GPS set (pale yellow tint), and idle (tint
     * removed).
     */
    void updateButtonBackground() {
        if (isGpsActive()) {
            statusText2.setBackgroundResource(Drawables.gps_on_background);
        } else if (alwaysGps) {
            statusText2.setBackgroundResource(Drawables.gps_off_background);
            statusText2.getBackground().mutate().setTint(0xFFFFFF80);
        } else {
            statusText2.setBackgroundResource(Drawables.gps_off_background);
            statusText2.getBackground().mutate().setTintList(null);
        }
    }

    public void requestElevationDownload() {
        GeoPoint centre = this.mapView.getModel().mapViewPosition.getCenter();
        // Wraps the longitude into the range -180 to just under 180, for any input down to -540.
        // For example, 190 gives (190 + 540) % 360 - 180 = -170, and -190 gives 350 - 180 = 170.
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
        if (ElevationFiles.exists(longitude, latitude)) {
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

    void scaleTextSizes(View view, float targetTextSize) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                scaleTextSizes(group.getChildAt(i), targetTextSize);
        }
        else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            float actual = textView.getTextSize();
            // Only shrinks text. Views already at or below the target keep their own size.
            if (actual > targetTextSize)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        }
    }

    int toPixels(double value) {
        return MapFileUtils.toPixels(this, value);
    }

    void chooseTrackColour(GpxTrack track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose track display colour");
        CharSequence[] items = new CharSequence[colorValues.length];
        for (int i = 0; i < colorValues.length; i++) {
            SpannableString name = new SpannableString(colorNames[i]);
            // 33 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE. colorNames must be at least as long as
            // colorValues.
            name.setSpan(new ForegroundColorSpan(colorValues[i]), 0, name.length(), 33);
            items[i] = name;
        }
        builder.setItems(items, (dialog, which) -> onStrokeColorSelected(track, dialog, which));
        builder.show();
    }

    void startEditPoint(TrackPoint input, String source) {
        Intent intent = new Intent(this, EditPointActivity.class);
        MapFileUtils.putPointExtras(input, intent);
        intent.putExtra("heading", source);
        startActivityForResult(intent, 528);
    }

    void targetMapCentre() {
        mapController.setPoint(mapView.getModel().mapViewPosition.getCenter());
        mapController.update(true, true);
    }

    void startEditWaypoint(TrackPoint input, String source, boolean isNew) {
        Intent intent = new Intent(this, EditPointActivity.class);
        MapFileUtils.putPointExtras(input, intent);
        // Remembered so the result for request 540 can be matched to the point being edited.
        lastPoint = input;
        intent.putExtra("waypoint", true);
        intent.putExtra("is_new", isNew);
        intent.putExtra("heading", source);
        startActivityForResult(intent, 540);
    }

    void targetPoint(double latitude, double longitude) {
        mapController.setPoint(new GeoPoint(latitude, longitude));
        mapController.update(true, true);
    }

    void initDownloadButton() {
        gpsButton = findViewById(Ids.gps_button);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGps();
            }
        });
    }

    void prepareMenu(Menu menu) {
        setMenuItemEnabled(menu, Ids.hide_all, this.tracks.size() > 0);
        // Enabled when any track other than the recording track is loaded.
        setMenuItemEnabled(menu, Ids.undo_all, this.tracks.size() > 1 || this.tracks.size() == 1 && this.tracks.get(0) != recordingTrack);
        // These items apply only to a .map file. A null path hides them.
        setMenuItemVisible(menu, Ids.cloudmade_mapView, mapFilePath != null && mapFilePath.endsWith(".map"));
        setMenuItemVisible(menu, Ids.data_folder, mapFilePath != null && mapFilePath.endsWith(".map") && dataFiles != null);
        setMenuItemVisible(menu, Ids.set_tile_size, mapFilePath != null && mapFilePath.endsWith(".map") && currentStyle != null);
        setMenuItemVisible(menu, Ids.debug_log, MapFileUtils.logToFile);
        setMenuItemVisible(menu, Ids.select_overlay, overlayLayer == null);
        setMenuItemVisible(menu, Ids.remove_overlay, overlayLayer != null);
        setMenuItemVisible(menu, Ids.set_styling, elevationView == null);
        setMenuItemVisible(menu, Ids.disable_styling, elevationView != null);
    }

    void updateRecordButton() {
        TextView record = (TextView) findViewById(Ids.record_button);
        if (recording) {
            record.setText("Record\nMenu");
            record.getBackground().mutate().setTint(0xFFFFB0B0);
            record.setCompoundDrawablesWithIntrinsicBounds(Drawables.record_menu_icon, 0, 0, 0);
        } else {
            record.setText("Start\nRecord");
            record.getBackground().setTintList(null);
            record.setCompoundDrawablesWithIntrinsicBounds(Drawables.record_start_icon, 0, 0, 0);
        }
    }

    void initRecordButton() {
        View record = findViewById(Ids.record_button);
        record.setOnClickListener(v -> onToggleRecording(v));
        updateRecordButton();
    }

    void prepareTrackMenu(Menu menu) {
        if (currentTrack != null) {
            boolean isRecordingTrack = currentTrack == recordingTrack;
            boolean readonly = currentTrack.readonly;
            setMenuItemVisible(menu, Ids.track_import, currentTrack.index >= 0 && !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, Ids.set_style, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, Ids.set_bookmarks, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, Ids.set_description, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, Ids.set_colour, !isRecordingTrack && !readonly);
            setMenuItemEnabled(menu, Ids.set_template, !readonly);
            setMenuItemEnabled(menu, Ids.set_interval, !isRecordingTrack);
            String undoText = currentTrack.getUndoDescription();
            setMenuItemEnabled(menu, Ids.undo, undoText != null);
            if (undoText != null) setMenuItemTitle(menu, Ids.undo, "Undo " + undoText);
            setMenuItemVisible(menu, Ids.satellite_csv, !isRecordingTrack && !readonly);
            setMenuItemVisible(menu, Ids.hint_set_location, !isRecordingTrack && hasCurrentTrack
                && currentTrack.index >= 0 && !readonly);
            setMenuItemVisible(menu, Ids.set_style, !readonly);
            setMenuItemVisible(menu, Ids.set_bookmarks, !readonly);
            setMenuItemVisible(menu, Ids.set_colour, !readonly);
            setMenuItemVisible(menu, Ids.hide_polygon, !readonly);
            setMenuItemVisible(menu, Ids.hide_track, !readonly && !isRecordingTrack);
            setMenuItemVisible(menu, Ids.unhide_polygon, !readonly && !isRecordingTrack);
            setMenuItemVisible(menu, Ids.enable_elevation_satellite, !readonly && !isRecordingTrack && currentTrack.index >= 0);
            // Shown only if the elevation file covering the track's first point exists. Later
            // points are not checked.
            setMenuItemVisible(menu, Ids.enable_vertical_scale, !readonly && !isRecordingTrack && hasCurrentTrack && currentTrack.points.size() > 0
                    && ElevationFiles.exists(((TrackPoint) currentTrack.points.get(0)).longitude, ((TrackPoint) currentTrack.points.get(0)).latitude));
            setMenuItemVisible(menu, Ids.show_snapped_markers, currentTrack.points.size() > 0);
            setMenuItemVisible(menu, Ids.enable_snap, currentTrack.points.size() > 0);
            setMenuItemVisible(menu, Ids.maxLock, currentTrack.locked);
        }
    }
}
