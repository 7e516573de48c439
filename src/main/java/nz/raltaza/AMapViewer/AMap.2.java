package nz.raltaza.AMapViewer;

import mapview.MapView;
import graphics.PaintSpec;
import graphics.PaintStyle;
import graphics.ScreenCapture;

import layer.Debug2;

import items.MapItem;
import items.ClosableMapItem;

import app.ids.MenuIds;

import labels.LabelLayer;
import state.MapState;
import compat.NotificationChannelFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AMap extends Activity {
    static boolean activityStarted;
    static boolean batteryWarningShown;
    static boolean dialogShown;
    View overlayControls;
    GpxTrack selectedTrack;
    GpxTrack recordingTrack;
    SharedPreferences prefs;
    protected MapView mapView;
    int activityLevel;
    protected SharedPreferences defaultPrefs;
    LabelLayer labelLayer;
    Debug2 tileLayer;
    Debug2 overlayLayer;
    String mapFilePath;
    long lastUpdateTime;
    long lastElapsedMillis;
    SlidingMenuPanel actionBarHelper;
    MapState fallbackLayer;
    boolean recording;
    protected List activeItems = new ArrayList();
    Activity activity = this;
    String extraInfo = "";
    String copyrightText = "";
    /** Handlers for pending activity results, keyed by request code */
    Map activityCallbacks;
    final int[] colorValues;
    DialogQueue dialogCallbacks;
    LocationRequests.LocationCallback changeListener;
    View controlsView;
    GuidePanel fileLoader;

    private void onWhatsNewAccepted(DialogInterface dialog, int ignored) {
        // The positive button fires before the dialog's dismiss listener, so the queue is told to
        // skip before onWhatsNewDismissed calls runNext.
        dialogCallbacks.skipNext();
        showHelp("WhatsNew.html");
    }

    private void onWhatsNewDismissed(DialogInterface dialog) {
        dialogCallbacks.runNext();
    }

    private void migrateStoragePath(String dirName, String key) {
        if (this.prefs.getString(dirName, null) != null) return;
        File oldDir = new File(MapFileUtils.getAMapFolder(), dirName);
        File[] oldFiles = oldDir.listFiles();
        if (oldFiles == null) return;
        File[] newFiles = new File(MapFileUtils.getAppDataDir(), dirName).listFiles();
        // The old folder's path is stored only when the new folder is missing or holds fewer files
        // than the old one. The early returns leave prefs untouched when a path is already set or
        // the old folder cannot be listed.
        if (newFiles == null || newFiles.length < oldFiles.length) {
            SharedPreferences.Editor ed = this.prefs.edit();
            ed.putString(key, MapFileUtils.absoluteToAlias(oldDir.getAbsolutePath()));
            ed.apply();
        }
    }


    private void onManyTracksConfirmed(DialogInterface dialog, int ignored) {
        // The positive button fires before the dismiss listener, so skipNext comes before the
        // runNext in onManyTracksDismissed.
        dialogCallbacks.skipNext();
        showUndisplayDialog();
    }

    private void onManyTracksDismissed(DialogInterface dialog) {
        dialogCallbacks.runNext();
    }

    private void openScreenshot(File file) {
        openFile(file);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26. Importance 2 is IMPORTANCE_LOW: shown
        // without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel dlChannel = NotificationChannelFactory.create("NOTIF_CHANNEL_DOWNLOADS", "AMap Download", 2);
            dlChannel.setDescription("AMap Downloads");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(dlChannel);
            NotificationChannel recChannel = NotificationChannelFactory.create("NOTIF_CHANNEL_RECORD", "AMap Record", 2);
            recChannel.setDescription("AMap Recording");
            manager.createNotificationChannel(recChannel);
            NotificationChannel copyChannel = NotificationChannelFactory.create("NOTIF_CHANNEL_COPY", "AMap Copy", 2);
            copyChannel.setDescription("AMap Copying");
            manager.createNotificationChannel(copyChannel);
        }
    }

    private void saveScreenshot(ScreenCapture screenCapture, Dialog dialog) {
        File screenshotFile = new File(getExternalCacheDir(), "AMap_Screen.png");
        try {
            try (OutputStream out = new FileOutputStream(screenshotFile)) {
                MapFileUtils.logDebug("Starting compress");
                screenCapture.writeTo(out);
                MapFileUtils.logDebug("Done compress");
            }
        } catch (Exception e) {
            MapFileUtils.logDebug(e.getMessage());
            return;
        } finally {
            // Runs whether or not the capture was written, so the frame buffer's pending count
            // always drops back and the progress dialog always closes. dismiss must run on the UI
            // thread.
            mapView.getFrameBuffer().pending.decrementAndGet();
            runOnUiThread(dialog::dismiss);
        }
        // Reached only on success; the catch block returns first, so a failed capture is never
        // opened.
        runOnUiThread(() -> openScreenshot(screenshotFile));
    }

    /**
     * Hand-expanded try-with-resources: both streams are closed, and a failure while closing is
     * attached to the first exception as suppressed. Every exception, including a failed copy, is
     * swallowed silently. It is started on a background thread, so it must not touch the UI.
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
            fis.close();
        } catch (Exception e) {
        }
    }

    private void onSaveLocationChosen(File source, Intent result) {
        // A null Intent or a missing URI means the picker was cancelled; nothing is copied.
        if (result == null) return;
        Uri destination = result.getData();
        if (destination == null) return;
        MapFileUtils.logDebug("Saving to " + destination);
        ContentResolver resolver = getContentResolver();
        new Thread(() -> copyFileToUri(source, resolver, destination)).start();
    }

    private void clearOverlay() {
        extraInfo = "";
        copyrightText = "";
        fallbackLayer = null;
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putString("PREFS_LAST_OVERLAY", "");
        ed.apply();

        // Index 1 of activeItems holds the overlay item. Closable items are closed and others
        // released before removal, so the item's resources are freed exactly once.
        if (activeItems.size() > 1) {
            MapItem item = (MapItem) activeItems.get(1);
            if (item instanceof ClosableMapItem) {
                ((ClosableMapItem) item).close();
            } else {
                ((MapItem) activeItems.get(1)).release();
            }
            activeItems.remove(1);
        }
        if (overlayLayer != null) {
            removeLayer(overlayLayer);
            overlayLayer.release();
            overlayLayer = null;
            // The label layer is removed only together with an overlay layer. It stays in place
            // when no overlay layer is set.
            if (labelLayer != null) {
                mapView.getLayerManager().getLayers().remove(labelLayer);
                labelLayer.release();
                labelLayer = null;
            }
        }
        View view = overlayControls;
        // 8 is View.GONE, so the overlay controls take no layout space.
        view.setVisibility(8);
        redrawLayers();
    }

    static boolean isPathWithin(String str, String str2) {
        // The added "/" keeps sibling names from matching: "/maps/a" contains "/maps/a/x" and
        // itself, but not "/maps/ab".
        return str != null && str2 != null && (str.equals(str2) || str2.startsWith(str + "/"));
    }

    private void onShareOptionChosen(File file, DialogInterface dialog, int which) {
        if (which == 0) {
            Uri uri = AMapProvider.getUriForFile(this, "com.example.mapviewer.fileprovider", file);
            Intent share = new Intent();
            share.setAction("android.intent.action.SEND");
            share.putExtra("android.intent.extra.STREAM", uri);
            share.setType("image/png");
            Intent shareIntent = Intent.createChooser(share, "Send To");
            // EXCLUDE_COMPONENTS exists only from API 24. It keeps this app's own Landing activity
            // out of the share chooser.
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
            // 539 is the request code. The handler stored under it below is looked up when the
            // result arrives, which is always after this call returns, so registering it second is
            // enough.
            startActivityForResult(Intent.createChooser(saveIntent, "Select Save Location"), 539);
            activityCallbacks.put(539, (ActivityResultHandler) intent -> onSaveLocationChosen(file, intent));
        }
    }

    /**
     * Same close-and-suppress pattern as copyFileToUri, but it reads selectedTrack.filePath at run
     * time on the background thread, not when the save was requested.
     */
    private void copyOverlayToUri(ContentResolver contentResolver, Uri uri) {
        try {
            InputStream fis = new FileInputStream(selectedTrack.filePath);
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
        }
    }

    private void showWhatsNewDialog() {
        AlertDialog.Builder buider = new AlertDialog.Builder(this);
        buider.setTitle("New Version");
        buider.setMessage("Do you want to review whats new in this version");
        buider.setPositiveButton("Yes", (dialog, which) -> onWhatsNewAccepted(dialog, which));
        buider.setNegativeButton("Skip", null);
        buider.setOnDismissListener(dialog -> onWhatsNewDismissed(dialog));
        buider.show();
    }

    private void onSaveTrackResult(Intent result) {
        if (result == null) return;
        Uri destination = result.getData();
        if (destination == null || selectedTrack == null || selectedTrack.filePath == null)
            return;
        MapFileUtils.logDebug("Saving to " + destination);
        ContentResolver resolver = getContentResolver();
        new Thread(() -> copyOverlayToUri(resolver, destination)).start();
    }

    private void showManyTracksDialog() {
        AMap aMap = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(aMap);
        builder.setTitle("Saved Tracks");
        builder.setMessage("You have a large number of tracks displayed.\nDo you want to choose some tracks to remove from the display ?\n(They can be reloaded later with the load track/points file command)");
        builder.setPositiveButton("Yes", (dialog, which) -> aMap.onManyTracksConfirmed(dialog, which));
        builder.setNegativeButton("No", null);
        builder.setOnDismissListener(dialog -> aMap.onManyTracksDismissed(dialog));
        builder.show();
        // The time is stored as soon as the dialog is shown, whatever the user answers.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("prefs_many_tracks", System.currentTimeMillis());
        ed.apply();
    }

    private void onThemeSelected(DialogInterface dialog, int index) {
        // The custom-theme entry sits one past the last built-in theme, so index == themes.length
        // selects it. Any other index must be within themes.
        if (index == ThemeCatalog.themes.length) { //custom theme
            openThemePicker();
        } else {
            String themeName = ThemeCatalog.themes[index][1];
            loadTheme(themeName);
            MapFileUtils.logDebug("Loading internal render theme " + themeName);
            // Reloading the current map file applies the newly loaded theme.
            loadFile(mapFilePath);//load new theme
            redrawLayers();
        }
    }

    private void onToggleRecording(View v) {
        if (!recording) {
            startRecording(false, true);
        } else {
            showRecordingMenu();
        }
    }

    private void openUrl(String str, View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        // 268435456 is FLAG_ACTIVITY_NEW_TASK. A missing handler for the URL is ignored.
        intent.setFlags(268435456);
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void onWaypointNameEntered(EditText input, GpxTrack track, TrackPoint waypoint, String str, DialogInterface dialog, int which) {
        String fileName = MapFileUtils.sanitizeFileName(input.getText().toString().trim());
        waypoint.name = fileName;
        boolean isNewTrack;
        if (track == null) {
            // An empty name or an existing file re-opens the prompt with the typed name and
            // returns before any track or file is created.
            if (fileName.length() == 0) {
                promptWaypoint(str, track, fileName);
                MapFileUtils.toastOnMain("Waypoint must have a name");
                return;
            }
            File newFile = new File(MapFileUtils.getTracksFolderPath(), fileName + ".gpx");
            if (newFile.exists()) {
                promptWaypoint(str, track, fileName);
                MapFileUtils.toastOnMain("File " + fileName + ".gpx exists, please choose another name");
                return;
            }
            String newPath = newFile.getAbsolutePath();
            GpxTrack newTrack = new GpxTrack();
            newTrack.filePath = newPath;
            newTrack.name = MapFileUtils.getBareFileName(fileName);
            addTrack(newTrack, nextColour(), false);
            isNewTrack = true;
            track = newTrack;
        } else {
            isNewTrack = false;
        }
        // isNewTrack is passed so the undo entry can tell a track created for this waypoint from
        // an existing one.
        track.pushUndo("Add waypoint", isNewTrack);
        if (track.waypoints == null) {
            track.waypoints = new Vector<>();
        }
        track.waypoints.add(waypoint);
        // The recording track is neither saved nor re-shown here; only the redraw below applies to
        // it.
        if (track != recordingTrack) {
            track.save();
            showTrack(track, -1, false);
        }
        redrawLayers();
    }

    private void onStrokeColorSelected(GpxTrack track, DialogInterface dialog, int which) {
        // Indexes outside colorValues are ignored, leaving the colour unchanged.
        if (which >= 0 && which < colorValues.length) {
            track.colour = colorValues[which];
            PaintSpec paint = MapFileUtils.createMarker(track.colour, dpToPx(3.0d), PaintStyle.STROKE);
            track.strokePaint.setPaint(paint);
            showTrack(selectedTrack, selectedTrack.selectedIndex, false);
            redrawLayers();
        }
    }

    private void onWaypointEditConfirmed(TrackPoint waypoint, EditText input, GpxTrack track, DialogInterface dialog, int which) {
        String newTitle = MapFileUtils.sanitizeFileName(input.getText().toString().trim());
        waypoint.name = newTitle;
        String title;
        if (track == null) {
            title = "Edit new standalone waypoint";
        } else {
            title = "Add waypoint to track " + track.name;
            // Editing a waypoint for an existing track also makes that track the selected one.
            selectedTrack = track;
        }
        startEditWaypoint(waypoint, title, track == null);
    }

    private void onBatteryPromptAccepted(DialogInterface dialog, int which) {
        showPowerSaveWarning();
    }

    private void onDialogCancelled(DialogInterface dialog) {
        dialogCallbacks.runNext();
    }

    private void openIgnoreBatterySettings(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        intent.setFlags(268435456);
        try {
            startActivity(intent);
        } catch (Exception e) {
            MapFileUtils.toastOnMain("Not supported on this device");
        }
    }

    private void finishDataMigration(AlertDialog dialog) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // data_ver 2 marks the migration as done. This runs on the UI thread because it dismisses
        // the dialog and restores state.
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

    private void migrateDataFiles(File file, AlertDialog dialog, File internalFile) {
        copyDataFile(file.getName(), file);
        runOnUiThread(() -> finishDataMigration(dialog));
        copyDataFile(internalFile.getName(), internalFile);
    }

    private void onBatteryWarningSkipped(DialogInterface dialog, int which) {
        saveBooleanPref("PREFS_DONT_SHOW_BATTERY_OPT_WARNING", true);
        MapFileUtils.toastOnMain("You can go to the setting later via AMap settings");
        showPowerSaveWarning();
    }

    private void openBatterySaverSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        // The battery saver screen is opened only on API 22 and up; older devices get the general
        // settings screen.
        if (Build.VERSION.SDK_INT >= 22) {
            intent.setAction("android.settings.BATTERY_SAVER_SETTINGS");
        } else {
            intent.setAction("android.settings.SETTINGS");
        }
        intent.setFlags(268435456);
        try {
            startActivity(intent);
        } catch (Exception e) {
            MapFileUtils.toastOnMain("Not supported on this device");
        }
    }

    private void resetTrackingTimes(DialogInterface dialog, int which) {
        // uptimeMillis pauses during deep sleep, while elapsedRealtime keeps counting, so both
        // clocks are restarted together.
        lastUpdateTime = SystemClock.uptimeMillis();
        lastElapsedMillis = SystemClock.elapsedRealtime();
    }

    private void loadTracksFromIntent(List list, boolean countOnly, boolean addFirst, boolean customColor, Intent resultData) {
        // resultData must not be null. The URI is passed on as its string form.
        if (resultData.getData() != null) {
            Uri uri = resultData.getData();
            if (uri == null) return;
            String filePath = uri.toString();
            loadTracks(list, filePath, countOnly, addFirst, customColor);
        }
    }

    private static void markDialogShown(DialogInterface dialog) {
        // Static, so it applies to the whole process rather than to one activity instance.
        dialogShown = true;
    }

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

    private void onExitDeclined(DialogInterface dialog, int which) {
        stopRecording(false);
        updateRecordButton();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        openDownloads();
    }

    private static void clearSvgCache() {
        String appPath = MapFileUtils.getStorageDir("internal_data");
        // When folder setup is still needed, the app data folder is cleared instead of the
        // internal_data storage folder.
        if (AMapApplication.needsFolderSetup) {
            appPath = MapFileUtils.getAppDataDir().getAbsolutePath();
        }
        File dataDir = new File(appPath);
        File[] files = dataDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Only regular files named "svg-*.png" are deleted; other files in the data folder
                // are kept.
                if (file.isFile() && name.endsWith(".png") && name.startsWith("svg-")) {
                    file.delete();
                }
            }
        }
    }

    private void onLocationTimeout() {
        // -65536 is 0xFFFF0000, opaque red.
        setButtonTint(-65536);
        redrawLayers();
    }

    private void onCentreClicked(View view) {
        actionBarHelper.open();
    }

    private void centreMapOn(TrackPoint waypoint) {
        mapView.setCenter(waypoint);
    }

    private void centreOnLocation() {
        promptWaypoint("centre", null, null);
    }

    private void guideToWaypoint(TrackPoint waypoint) {
        fileLoader.showTarget(waypoint, waypoint.name);
    }

    static boolean tryLoadTheme(AMap mapActivity, String themeFilePath) {
        return mapActivity.loadFile(themeFilePath);
    }

    private void addWaypointToRecording() {
        promptWaypoint("centre", recordingTrack, null);
    }

    private void editWaypoint(TrackPoint point, GpxTrack track) {
        startEditWaypoint(point, "Edit waypoint in " + track.displayName(), false);
    }

    private static void cancelDialog() {
    }

    private void deleteWaypoint(GpxTrack track, TrackPoint point) {
        removeWaypoint(track, point);
    }

    private void addWaypointToTrack(ArrayList<MenuEntry> newList, DialogInterface dialog, int which) {
        promptWaypoint("centre", newList.get(which).track, null);
    }

    private void onTrackRemoveConfirmed(GpxTrack track, DialogInterface dialog, int which) {
        removeTrack(track);
    }

    private void deleteWaypointFromTrack(GpxTrack track, TrackPoint point, DialogInterface dialog, int which) {
        track.recordUndo("Delete waypoint");
        track.waypoints.remove(point);
        if (track != recordingTrack) {
            // A non-recording track left with no waypoints and no points is removed instead of
            // being saved empty.
            if (track.waypoints.size() == 0 && track.points.size() == 0) {
                removeTrack(track);
            } else {
                track.save();
            }
        }
        redrawLayers();
    }

    /** Loads the given map file, falling back to the previous one on failure */
    private boolean loadFile(String str) {
        String oldMapFilePath = mapFilePath;
        if (loadMapFile(str)) {
            return true;
        }
        // On failure the previous map file is reloaded. The result is still false even when that
        // reload succeeds.
        loadMapFile(oldMapFilePath);
        return false;
    }

    private static void ignoreSet(Set set) {
    }

    static class MenuEntry {
        GpxTrack track;
        CharSequence label;
        Drawable icon;

        MenuEntry(GpxTrack targetTrack, CharSequence menuTitle, Drawable menuIcon) {
            this.track = targetTrack;
            this.label = menuTitle;
            this.icon = menuIcon;
        }
    }

    interface ActivityResultHandler {
        void onResult(Intent intent);
    }
}
