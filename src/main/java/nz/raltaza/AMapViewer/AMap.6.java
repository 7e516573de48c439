package nz.raltaza.AMapViewer;

import elevation.ElevationFiles;

import Z.e_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import k0.c_2;
import k0.d_2;
import n0.h_2;

    public class AMap extends Activity {

        // static fields
        static WeakReference activityRef;
        static boolean activityStarted;

        // various simple UI items
        boolean alwaysGps;
        boolean asleep;
        SlidingMenuPanel actionBarHelper;
        protected W.a_2 mapView;
        protected d_2 mapLayer;
        RelativeLayout mainLayout;
        SharedPreferences prefs;
        protected SharedPreferences defaultPrefs;
        /**
         * Counts location fixes. While asleep, location requests stop once this reaches 2.
         */
        int fixCount; // used for asleep
        int tileSize;
        boolean recording;
        Handler mainHandler;
        Activity activity = this;
        String lastFileName;
        String mapInfo = "";
        String overlayInfo = "";
        final String[] menuItems;
        int viewMode;
        protected List entries = new ArrayList<>();

        protected c_2 gpsSink;

        // embedded layers
        e_2 tileLayer;
        f0.a_2 mapController;
        e_2 overlayLayer;
        e0.a_2 contourLayer;
        HgtTileLayer elevationView;

        View controlsView;
        LinearLayout infoPanel;

        DialogQueue dialogCallbacks;

        List<GpxTrack> tracks;

        GpxTrack currentTrack2;

        GuidePanel fileLoader;

        TextView statusText2;

        GpxTrack currentTrack3;

        Handler delayHandler;

        StyleThemeCallback mapListener;

        OverlayThemeCallback overlayThemeCallback;

        LocationRequests.LocationCallback changeListener;

        int restoredCount;

        GpxTrack recordingTrack;

        LocationOverlay geoUtils;
        Location lastLocation;

        protected h_2 currentStyle;

        /*
         * A list entry: a track with its label and icon
         */
        static class MenuEntry {
            GpxTrack track;
            CharSequence label;
            Drawable icon;

            MenuEntry(GpxTrack track, CharSequence label, Drawable icon) {
                this.track = track;
                this.label = label;
                this.icon = icon;
            }
        }

        class TrackAdapter extends BaseAdapter {
            List items;

            TrackAdapter(List items) {
                super();
                this.items = items;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView textView;
                // A recycled view is reused only when it is a TextView. Otherwise a new padded
                // black-text row is built.
                if (!(convertView instanceof TextView)) {
                    textView = new TextView(activity);
                    textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    int p7 = dpToPx(7);
                    textView.setPadding(p7, p7, p7, p7);
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView = (TextView) convertView;
                }
                textView.setText((CharSequence) ((MenuEntry) items.get(position)).label);
                textView.setCompoundDrawables(((MenuEntry) items.get(position)).icon, null, null, null);
                return textView;
            }
        }

        // reads the first byte from the URI and logs the result
        void probeUri(Uri uri) {
            MapFileUtils.logDebug("trying media read from " + uri);
            ContentResolver resolver = activity.getContentResolver();
            // Try-with-resources closes the stream. The logged value is -1 for an empty source.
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
            builder.setPositiveButton("Stop", this::onExitDeclined);
            builder.setNeutralButton("Back", null);
            builder.show();
        }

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
                // read returns the count actually read, at most 100, or -1 for an empty file.
                MapFileUtils.logDebug("Read " + tmp.read(buf) + " bytes");
            } catch (Exception e) {
                MapFileUtils.logDebug(e.getMessage());
            }
        }

        void saveTrackCopy() {
            // This does nothing unless a track is open and has a file path.
            if ((currentTrack2 == null) || currentTrack2.filePath == null) return;
            String filePath = currentTrack2.filePath;
            // Replace a trailing .gpx (any case) with .copy.gpx
            String copyPath = filePath.replaceAll("(?i)\\.gpx$", ".copy.gpx");
            // Unsaved or external tracks are written out, other tracks are copied to a free file name
            String target;
            // Unsaved or external tracks are written through prepareTargetFile, and a null result
            // means saving failed. Other tracks are copied to the next free name, and a failed
            // copy returns without a toast.
            if (currentTrack2.unsaved || currentTrack2.external) {
                target = MapFileUtils.prepareTargetFile(currentTrack2, copyPath);
                if (target == null) {
                    MapFileUtils.toastOnMain("Problem saving track");
                    return;
                }
            } else {
                target = MapFileUtils.nextAvailableName(copyPath, false);
                if (!MapFileUtils.copyFileToSaf(currentTrack2.filePath, target)) return;
            }
            MapFileUtils.toastOnMain("Track copy saved : " + target);
        }

        void undisplayMarkedTracks() {
            // This iterates over a copy because undisplayTrack removes entries from tracks, and
            // changing the list while looping over it directly would throw
            // ConcurrentModificationException.
            for (GpxTrack track : new ArrayList<>(tracks)) {
                if (track.skylineMode) {
                    undisplayTrack(track);
                }
            }
        }

        void stopGpsRequest() {
            alwaysGps = false;
            clearGpsState();
            redrawLayers();
        }

        /** Initialize the app. */
        protected void initialiseApp() {
            // set the elevation data folder
            ElevationFiles.setFolder(MapFileUtils.getStrmDir());
            // The saved map, overlay, tracks and recording are restored only when ensureDataFiles
            // returns true.
            if (ensureDataFiles()) restoreState(); // restore map, overlay, tracks, recording
            MapFileUtils.getTracksFolderPath();
            // The SVG cache is cleared on a separate thread, off the UI thread.
            new Thread(AMap::clearSvgCache).start();
        }

        void showUndisplayDialog() {
            // this shows a dialog with ticked list items to choose items to un-display
            AlertDialog.Builder builder = new AlertDialog.Builder(AMap.this);
            builder.setTitle("Tracks to un-display");
            // This list leaves out the recording track and hidden tracks. Indices in selected and
            // in the listener refer to this list, not to tracks.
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
                    // The leading "x" is a placeholder that the ImageSpan on range 0..1 draws
                    // over, so the icon shows before the name.
                    SpannableStringBuilder spans = new SpannableStringBuilder("x" + name);
                    spans.setSpan(new ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    names[k] = spans;
                } else {
                    names[k] = name;
                }
            }
            // This starts all false, matching the null initial checked state given to
            // setMultiChoiceItems.
            final boolean[] selected = new boolean[toUndisplay.size()];
            builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    selected[which] = isChecked;
                }
            });
            builder.setPositiveButton("Un-display ticked", (dialog, which) -> applySelectedTracks(selected, toUndisplay, dialog, which));
            builder.setNegativeButton("Cancel", null);
            builder.setOnDismissListener(this::onUndisplayDismissed);
            builder.show();
        }

        void showRecordingMenu() {
            PopupMenu pm = new PopupMenu(activity, mainLayout);
            MenuInflater menuInflater = pm.getMenuInflater();
            menuInflater.inflate(R.menu.recording_menu, pm.getMenu());
            Menu menu = pm.getMenu();
            actionBarHelper.showWithTitle(menu, "Current recording");
        }

        // GPS request
        void startGps() {
            // ensure GPS permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the permission, this asks for it and returns without starting GPS,
                // leaving alwaysGps unchanged.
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
            // alwaysGps is set only after both the permission check and the GPS-enabled check have
            // passed.
            alwaysGps = true;
            requestLocation();
        }

        protected void restoreState() {
            setupLayout();
            MapFileUtils.getSecondaryMapsDir(this);
            int tracksLoaded = 0;
            String filePath = mapLayer.e("PREFS_LAST_FILE", "");
            String overlayPath = prefs.getString("PREFS_LAST_OVERLAY", "");
            // A failure while loading the map, overlay or tracks only shows a toast. The following
            // steps still run, so the position layer, crosshair and recording state are restored
            // anyway.
            try {
                loadFile(filePath);
                if (overlayPath.length() > 0) addOverlay(overlayPath);
                String trackFilesList = prefs.getString("loaded_tracks", null);
                if (trackFilesList != null) {
                    // The saved list is newline-separated. An empty stored string still splits
                    // into one empty entry, so tracksLoaded would be 1.
                    String[] tracks = trackFilesList.split("\n");
                    tracksLoaded = tracks.length;
                    loadInBackground(tracks, false);
                }
            } catch (Exception e) {
                MapFileUtils.toastOnMain("Problem restoring map and tracks");
            }
            closeCurrentTrack();
            geoUtils.setVisible(true);
            addLayer(geoUtils, 35);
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
            Bitmap crosshairB = getDrawableBitmap(R.drawable.big_crosshair);
            T.a_2 model = new T.a_2(crosshairB);
            mapController = new f0.a_2(null, model, 0, 0);
            mapController.m(false);
            addLayer(mapController, 34);
            Intent intent = getIntent();
            // With the "dc" extra, DownloadControl opens instead of the startup checks. It uses
            // request code 533, the same code as openDownloads.
            if (intent.getBooleanExtra("dc", false))
                startActivityForResult(new Intent(this, DownloadControl.class), 533);
            else
                checkStartupTasks(tracksLoaded);
        }

        void undisplayTrack(GpxTrack track) {
            if (track == null || track.filePath == null) return;
            MapFileUtils.logDebug("Undisplay " + track.filePath);
            // The recording track is never undisplayed.
            if (track == recordingTrack) {
                return;
            }
            // The open track is closed before the membership check, so it is closed even when it
            // is not in the list.
            if (track.open) closeCurrentTrack();
            if (tracks.indexOf(track) < 0) return;
            // remove the track's layer and clear its path
            removeLayer(track.overlay);
            track.overlay.setPath(null);
            tracks.remove(track);
            redrawLayers();
        }

        protected void redrawLayers() {
            // Before setupMap has run there is no map view, and redraw requests are ignored.
            if (mapView == null) return;
            if (S.e_2.f) MapFileUtils.logDebug("AMap requesting redrawLayers");
            mapView.getLayerManager().a();
        }

        /**
         * Does nothing if no track is open.
         */
        void refreshSelectedTrack() {
            // Undo runs first. An editing track then has its edits cleared; otherwise the current
            // selection is reapplied and the track saved.
            if (currentTrack2 == null) return;
            currentTrack2.undo();
            if (currentTrack2.editing) {
                clearTrackEdits(currentTrack2);
            } else {
                selectPoint(currentTrack2, currentTrack2.selectedIndex);
                currentTrack2.save();
            }
        }

        protected void setupMap() {
            mapView = createMapView();
            mapView.getModel().a(mapLayer);
            mapView.setClickable(true);
            this.mapView.getMapScaleBar().l(true);
            this.mapView.setBuiltInZoomControls(isBuiltInZoomEnabled());
            this.mapView.getMapZoomControls().setAutoHide(isAutoHideZoom());
            mapView.getMapZoomControls().setZoomLevelMin(getLineWidth());
            mapView.getMapZoomControls().setZoomLevelMax(getLineStyle());
            mapView.getMapZoomControls().setZoomControlsOrientation(U.a_2.e_2.VERTICAL_IN_OUT);
            mapView.getMapZoomControls().setZoomInResource(R.drawable.android_zoom_in_30);
            mapView.getMapZoomControls().setZoomOutResource(R.drawable.android_zoom_out_30);
            mapView.getMapZoomControls().setMarginHorizontal(getResources().getDimensionPixelOffset(R.dimen.zoom_offset));
            mapView.getMapZoomControls().setMarginVertical(getResources().getDimensionPixelOffset(R.dimen.zoom_offset));
            mapView.getModel().a.t(tileSize);
            // The stored percentage becomes a float factor. For example, 150 gives 1.5f, and the
            // default 100 gives 1.0f.
            int scalePercent = prefs.getInt("map_scale_percent", 100);
            mapView.getModel().a.w(scalePercent / 100f);
            mapView.getModel().a.r(0xFFD1E7F5);
            mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
            addCrosshair();
            initDownloadButton();
            initRecordButton();
            mapView.getModel().d.g(gpsSink);
        }

        void scanImportFiles(List files) {
            // An empty list returns without showing the wait dialog.
            if (files.size() == 0) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please wait, fetching/examining files");
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // The files are examined off the UI thread, which also receives the non-cancelable
            // wait dialog.
            new Thread(() -> examineFiles(files, dialog)).start();
        }

        void chooseTracksFolder() {
            MapFileUtils.listStorageRoots(activity, false);
            migrateStoragePath(MapFileUtils.tracksFolderName, "PREFS_TRACKS_FOLDER");
        }

        void onLocationUpdate(Location location) {
            // Updates are ignored until the map view and its layer manager exist, and null
            // locations are dropped.
            if (!(mapView == null || mapView.getLayerManager() == null || location == null)) {
                fixCount++;
                lastLocation = location;
                if (fileLoader.isActive())
                    fileLoader.updateStartPoint();
                if (asleep) {
                    TrackPoint tmp = new TrackPoint(location);
                    mapView.getModel().d.E(tmp);
                    redrawLayers();
                } else {
                    geoUtils.redrawIfNeeded();
                }
                // While asleep and with the activity not started, location requests are released
                // once at least two fixes have been counted.
                if (asleep && !activityStarted && fixCount >= 2) {
                    MapFileUtils.logDebug("Stopping locations requests as asleep and now got one");
                    releaseResources();
                }
                BaseBundle extra = location.getExtras();
                // A location counts as GPS-derived only when its extras contain
                // LocationRequests.extrasKey. The green tint is applied only to locations without
                // that key.
                boolean gpsDerived = extra != null && extra.containsKey(LocationRequests.extrasKey);
                if (!gpsDerived)
                    setButtonTint(Color.GREEN);
                // This clears everything queued on mainHandler, not only the previous timeout, so
                // nothing else should be posted to this handler and expected to survive a fix.
                mainHandler.removeCallbacksAndMessages(null);
                // The timeout is (intervalMs + 2000) * 1.5 ms. For example, a 1000 ms interval
                // gives 4500 ms. Every fix clears all pending callbacks and messages on
                // mainHandler and then reposts, so onLocationTimeout runs only when no fix arrives
                // within that window.
                int timeOutMs = (int)((LocationRequests.intervalMs + 2000L) * 1.5f);
                mainHandler.postDelayed(this::onLocationTimeout, timeOutMs);

            }
        }

        void showImportDialog(List files, FileSummary summary) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(summary.summary);
            // Any GPX file sends everything to the tracks folder. Known map types, or XML files
            // without maps, go to the maps folder. HGT files go to the elevation folder only when
            // nothing else matched. For example, HGT together with GPX goes to tracks.
            boolean maps = summary.hasKnownType && !summary.hasGpx;
            boolean tracks = summary.hasXml && !maps && !summary.hasGpx;
            final boolean elevation = summary.hasHgt && !tracks && !maps && !summary.hasGpx;
            boolean toMapsFolder = maps || tracks;
            final String type = toMapsFolder ? "maps" : (elevation ? "elevation" : "tracks");
            final String directory = toMapsFolder ? MapFileUtils.getMapsDefaultDir()
                    : (elevation ? MapFileUtils.getStrmDir() : MapFileUtils.getTracksFolderPath());
            // Adds an "s" unless exactly one file is being imported.
            builder.setTitle("Import " + summary.totalCount + " File" + ((summary.totalCount == 1) ? "" : "s") + " to " + type + " folder?");
            final boolean finalMaps = maps;
            final boolean finalTracks = tracks;
            builder.setPositiveButton("OK", (dialog, which) -> importToFolder(files, directory, finalMaps, finalTracks, elevation, dialog, which));
            builder.setNeutralButton("Cancel", null);
            builder.setNegativeButton("Choose another folder", (dialog, which) -> chooseOtherFolder(files, finalMaps, finalTracks, elevation, dialog, which));
            builder.show();
        }

        void removeGpsLayer() {
            // The legend is removed before the layer, and the reference is cleared afterwards.
            elevationView.removeLegend();
            removeLayer(elevationView);
            elevationView = null;
            redrawLayers();
        }

        // replace the points of the skyline track with the given triples
        void replaceSelectedPoints(double[] res) {
            // Fewer than 6 values means fewer than two points, and the track is left unchanged.
            if (res == null || res.length < 6) return;
            // find the skyline track, preferring the open one
            GpxTrack current = currentTrack2;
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

            current.buildSkyline();
            // The points were replaced, so any previous selection index no longer applies.
            current.selectedIndex = -1;

            // The info panel is rewritten only when the open track is itself the skyline track.
            if (currentTrack2 != null && currentTrack2.skylineMode) {
                TextView distanceM = (TextView) infoPanel.findViewById(R.id.accuracy);
                distanceM.setText(Html.fromHtml(current.describeSkyline(true)));
            }

            redrawLayers();
        }

        protected void initPrefs() {
            mapLayer = new V.a_2(getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE));
            defaultPrefs = MapFileUtils.getPrefs(this);
        }

        void openDownloads() {
            Intent intent = new Intent(this, webview.class);
            intent.putExtra("allow_js", true);
            intent.putExtra("handle_external_links", true);
            // The start page depends on whether file logging is on.
            intent.putExtra("first_page", MapFileUtils.logToFile ? "https://downloads.example/AMapDownloads9.html" : "https://downloads.example/AMapDownloads4.html" );
            startActivityForResult(intent, 533);
        }

        void removeLayer(Z.a_2 layer) {
            if (layer == null) return;
            if (getLayerManager().f(layer))
                getLayerManager().i(layer, false);
        }

        void refreshRecording() {
            // Nothing is refreshed until a recording track exists and the recorder holds a point
            // list.
            if (recordingTrack == null || GPSRecorder.trackPoints == null) return;
            recordingTrack.buildSkyline();
            // The track details are re-shown only when the recording track is the open one.
            if (currentTrack2 == recordingTrack) {
                showTrack(currentTrack2, currentTrack2.selectedIndex, false);
            }
            redrawLayers();
            MapFileUtils.logDebug("recording update : Points count " + GPSRecorder.trackPoints.size());
        }

        void showCreateWaypointDialog() {
            MapFileUtils.ListDialogBuilder listDialog = new MapFileUtils.ListDialogBuilder(this);
            TextView titleView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int p10 = dpToPx(10);
            titleView.setLayoutParams(layoutParams);
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(p10, p10, p10, p10);
            SpannableStringBuilder sp = new SpannableStringBuilder("Create Waypoint");
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(20, true), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder detail = new SpannableStringBuilder("\nBy default this creates a waypoint at " +
                    "the cursor. For a waypoint at your location, turn on Centre " +
                    "GPS first. Note - also you can type in coordinates later");
            // The size span is set on detail before appending, so the appended text keeps 15sp
            // while the heading stays 20sp bold.
            detail.setSpan(new AbsoluteSizeSpan(15, true), 0, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.append(detail);
            titleView.setText(sp);
            listDialog.setCustomTitle(titleView);
            listDialog.addActionItem("Standalone waypoint", this::centreOnLocation);
            // Adding to the recorded track is offered only while recording.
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
            Uri uri = AMapProvider.getUriForFile(this, "com.example.AMapViewer.fileprovider", new File(currentTrack2.filePath));
            MapFileUtils.logDebug("View URI : " + uri);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            // The read grant lets the chosen app open the content URI without its own storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MapFileUtils.logDebug("intent " + MapFileUtils.dumpIntent(intent));
            Intent chooser = Intent.createChooser(intent, "View with");
            // EXTRA_EXCLUDE_COMPONENTS exists from API 24. It keeps this app's Landing activity
            // out of the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new ComponentName[]{new ComponentName(getPackageName(), Landing.class.getName())});
            }
            // If no app can handle the intent, startActivity throws, and the exception becomes a
            // toast.
            try {
                startActivity(chooser);
            } catch (Exception e) {
                MapFileUtils.toastOnMain("No app found");
            }
        }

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
            // With no visible tracks, a message replaces the list, so the item listener is never
            // attached.
            if (trackList.size() == 0) {
                adb.setMessage("No tracks loaded. You need to load a track to add waypoints to it.");
                adb.setPositiveButton("OK", null);
            } else
                adb.setAdapter(new TrackAdapter(trackList), (dialog, which) -> addWaypointToTrack(trackList, dialog, which));
            adb.show();

        }

        void renameTrack(GpxTrack track, String folder) {
            // The recording track and tracks with no file path cannot be renamed.
            if (track == recordingTrack) return;
            String filePath = track.filePath;
            if (filePath == null) return;
            File parent = new File(filePath);
            AlertDialog.Builder rename_dialog = new AlertDialog.Builder(this);
            rename_dialog.setTitle("Rename track / file");
            String currentName = parent.getName();
            // With no suggested name, the current file name is used. A trailing ".gpx" in any case
            // is stripped before editing, so "Walk.gpx" is offered as "Walk".
            if (folder == null) folder = currentName;
            // remove .gpx if it exists
            folder = folder.replaceAll("(?i)\\.gpx$", "");
            final EditText renameText = createNameField(folder);
            rename_dialog.setView(renameText);
            rename_dialog.setPositiveButton("OK", (dialog, which) -> renameFile(renameText, parent, track, filePath, dialog, which));
            rename_dialog.setNegativeButton("Cancel", null);
            rename_dialog.setMessage("Enter new file name").show();
        }

        void showWaypointDialog(GpxTrack track, TrackPoint tp) {
            TextView titleView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int p10 = dpToPx(10);
            titleView.setLayoutParams(layoutParams);
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(p10, p10, p10, p10);
            String name = tp.name;
            // A waypoint without a name is shown as "No name". The description line is added only
            // when it is non-null.
            if (name == null) name = "No name";
            SpannableStringBuilder sp = new SpannableStringBuilder("Waypoint " + name);
            sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(20, true), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Everything appended from here gets the smaller 15sp size, and the name line keeps
            // 20sp bold.
            int start = sp.length();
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

        void cleanCacheFiles() {
            File cacheDir = this.getExternalCacheDir();
            File[] files = cacheDir.listFiles();
            // listFiles returns null when the directory cannot be listed.
            if (files == null) return;
            long currentTime = System.currentTimeMillis();
            // One hour in milliseconds, 3,600,000. Only .zip and .png files last modified longer
            // ago than this are deleted.
            long timeLimit = 3600L * 1000;
            for (File f : files) {
                if ((f.getName().endsWith(".zip") || f.getName().endsWith(".png")) && (currentTime - f.lastModified()) > timeLimit)
                    f.delete();
            }
        }

        boolean isBusy2() {
            // Busy while the guide panel is active, while asleep, or while recording. isGpsBusy
            // also counts alwaysGps.
            return fileLoader.isActive() || asleep || recording;
        }

        void deleteSelectedPoint() {
            int i = currentTrack2.selectedIndex;
            if (i < 0) return;
            if (i < 0) return;
            // The undo state is pushed before the point is removed, so undo restores it.
            currentTrack2.pushUndo("Delete point");
            currentTrack2.points.remove(i);
            // When the last point was removed, the selection moves to the new last point. For
            // example, deleting index 4 of 5 selects 3, and deleting the only point leaves -1.
            if (i >= currentTrack2.points.size()) i--;
            selectPoint(currentTrack2, i);
            // This marks the track as needing a save.
            currentTrack2.unsaved = true;
        }

        boolean isGpsBusy() {
            return alwaysGps || isBusy2();
        }
    }
