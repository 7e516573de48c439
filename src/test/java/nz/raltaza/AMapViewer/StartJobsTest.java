/*
 * Exercises the app's start path and intent handling as a user and other apps see them. Each test
 * first clears the static state AMap, GPSRecorder and download keep between tests. The start
 * helper then waits until AMap has a map path, and deliver sends a later intent through Landing
 * and passes what Landing starts to the running AMap as a new intent. Dialogs are answered through
 * TestSupport, and results reach AMap through direct calls to onActivityResult or
 * onRequestPermissionsResult. Every screen opened is ended after each test. StartRulesTest reuses
 * these helpers through an instance.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The start through Landing, what other apps send, the back key and exit. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Set fresh before each test; StartRulesTest reads it through its own instance.
     */
    Application application;
    /**
     * The intent Landing last passed on to AMap, kept so tests can check its data, flags and clip.
     */
    Intent toAMap;

    @Before
    public void resetStatics() {
        application = RuntimeEnvironment.getApplication();
        // as on a device: the app's external files folder lies under the external storage
        ShadowEnvironment.setExternalStorageDirectory(application.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        // Statics live on from test to test in the same JVM, so a Uri, recording or download flag
        // from one test is cleared here before it can reach the next.
        AMap.lastUri = null;
        AMap.clipData = null;
        GPSRecorder.recording = false;
        GPSRecorder.rawFileName = null;
        download.running = false;
    }

    /** Hands the intent to Landing as the system does and builds AMap with the intent Landing starts. */
    ActivityController<AMap> start(Intent launch) {
        ActivityController<AMap> amap = startThroughLanding(launch);
        // Read from the controller, which was built with exactly the intent Landing started.
        toAMap = amap.getIntent();
        waitFor(() -> amap.get().mapFilePath != null); // the bundled files are in place and the session restored
        return amap;
    }

    /** Hands the intent to Landing while AMap runs: the system delivers the one Landing starts to it. */
    void deliver(ActivityController<AMap> amap, Intent send) {
        // setClass retargets the caller's own intent object at Landing, so the intent passed in is
        // changed.
        send.setClass(application, Landing.class);
        open(Landing.class, send);
        // Takes the first activity Landing started from the application's queue of started
        // activities.
        toAMap = shadowOf(application).getNextStartedActivity();
        // newIntent hands the intent to the AMap already running instead of creating another; idle
        // then lets it act on it.
        amap.newIntent(toAMap);
        idle(300);
    }

    /** Answers the start dialogs ahead of time, as an earlier run would have. */
    void startDialogsDone() {
        // Both preferences are written as an earlier run would leave them, so the notification and
        // download suggestion dialogs are not queued at start.
        MapFileUtils.getPrefs(application).edit().putBoolean("prefs_granted_notification_permission", false)
            .putBoolean("done_suggest_download", true).commit();
    }

    Uri contentUri(File file) {
        // Builds content Uris as another app would send them, through the app's file provider
        // authority.
        return AMapProvider.getUriForFile(application, "nz.raltaza.AMapViewer.fileprovider", file);
    }

    static File copyResource(String name, File dir) throws Exception {
        File file = new File(dir, name);
        // Resources come from the test classpath under /start/. A missing one gives a null stream,
        // and Files.copy then throws.
        try (InputStream in = StartJobsTest.class.getResourceAsStream("/start/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @After
    public void close() throws Exception {
        endScreens();
    }

    @Test
    public void firstRunExtractsDataAndQueuesStartDialogsLaterRunRestoresSession() throws Exception {
        ActivityController<AMap> first = start(launcher());
        AMap amap = first.get();
        SharedPreferences prefs = MapFileUtils.getPrefs(amap);
        // With no earlier preferences, the first run records the install version under
        // first_install_version.
        assertEquals(3902, prefs.getInt("first_install_version", 0));
        // the extraction dialog came and went, the bundled files are in place, the world map shows
        boolean extracted = false;
        // getShownDialogs keeps dismissed dialogs, so the extraction dialog is still found after
        // it closed. It must be an alert no longer showing whose message starts with the
        // extraction text.
        for (Dialog d : ShadowDialog.getShownDialogs())
            extracted |= d instanceof AlertDialog && !d.isShowing()
                && shadowOf((AlertDialog) d).getMessage().toString().startsWith("Extracting files");
        assertTrue(extracted);
        File world = new File(MapFileUtils.getMapsDefaultDir(), "WorldLowRes.mbtiles");
        try (InputStream asset = amap.getAssets().open("WorldLowRes.mbtiles")) {
            // The world map in the maps folder must match the asset byte for byte, which proves
            // the copy finished.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(world.toPath()));
        }
        assertTrue(new File(MapFileUtils.getInternalDataDir(), "NZnamedata.db").length() > 0);
        assertEquals(2, prefs.getInt("data_ver", 0));
        assertEquals(world.getPath(), amap.mapFilePath);
        // the start dialogs, in their order
        answer("Notification Permission", null, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(amap).getLastRequestedPermission();
        assertEquals(127, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        amap.onRequestPermissionsResult(127, request.requestedPermissions, new int[] {0});
        // Declining the download suggestion still marks it done, so it is not queued again.
        answer("Maps", null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("done_suggest_download", false));
        assertFalse(latestAlert().isShowing());

        // this session: a map, an overlay, a track and a recording
        File map = new File("target/test-data/nz.map").getAbsoluteFile();
        // The picker's answer is fed straight into onActivityResult with the path as data. The map
        // lies outside the maps folder, which brings up the question about changing folders,
        // declined here.
        amap.onActivityResult(524, Activity.RESULT_OK, new Intent().setData(Uri.parse(map.getPath())));
        answer("Change maps folder ?", null, DialogInterface.BUTTON_NEGATIVE);
        // The world file returned under this request code comes back in the later run as the
        // overlay.
        amap.onActivityResult(527, Activity.RESULT_OK, new Intent().setData(Uri.parse(world.getPath())));
        File gpx = copyResource("walk.gpx", new File(MapFileUtils.getTracksFolderPath()));
        amap.loadTrack(gpx.getPath(), 0, false);
        // Recording needs location permission and an enabled GPS provider. The record button then
        // starts a raw track whose path is kept in prefs_rec_file.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) application.getSystemService("location")).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        amap.findViewById(app.R.id.record_button).performClick();
        idle(300);
        String raw = prefs.getString("prefs_rec_file", "");
        assertTrue(raw, raw.endsWith(".raw.gpx"));
        // end pauses the map drawing first and then closes AMap, which ends this session before
        // the next start.
        end(first);

        // a later run: the map, overlay and tracks come back, the left-over recording becomes a track
        AMap later = start(launcher()).get();
        // Tracks load in the background, so the wait is on the count: the walk and the recovered
        // recording.
        waitFor(() -> later.tracks.size() == 2);
        assertEquals(map.getPath(), later.mapFilePath);
        assertEquals(world.getPath(), later.overlayFilePath);
        // The recovered track is expected at the raw path with .raw.gpx replaced by .gpx; for
        // example, x.raw.gpx becomes x.gpx.
        String recorded = raw.replace(".raw.gpx", ".gpx");
        boolean walk = false, recovered = false;
        for (GpxTrack t : later.tracks) {
            walk |= gpx.getPath().equals(t.filePath) && t.points.size() == 3;
            recovered |= recorded.equals(t.filePath);
        }
        assertTrue("walk restored", walk);
        assertTrue("recording recovered", recovered);
        // Once recovered, prefs_rec_file is reset to an empty string, so the next start finds
        // nothing to recover.
        assertEquals("", prefs.getString("prefs_rec_file", null));
    }

    @Test
    public void opensWhatOtherAppsSend() throws Exception {
        // The external cache folder lies outside the app's tracks and maps folders, like a file
        // from another app.
        File outside = application.getExternalCacheDir();
        File gpx = copyResource("walk.gpx", outside);
        // VIEW of a GPX: it shows as a track
        ActivityController<AMap> running = start(new Intent(Intent.ACTION_VIEW, contentUri(gpx)));
        AMap amap = running.get();
        assertEquals(contentUri(gpx), toAMap.getData());
        // Landing adds these flags to the intent it sends to AMap. A content Uri also adds the
        // read grant, which the data-string case below does not get.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags | Intent.FLAG_GRANT_READ_URI_PERMISSION, toAMap.getFlags());
        assertEquals(1, amap.tracks.size());
        GpxTrack walk = amap.tracks.get(0);
        assertEquals(3, walk.points.size());
        assertTrue(amap.getLayerManager().contains(walk.overlay));

        // SEND_MULTIPLE of a map and a zip with a theme: the import dialog
        File map = Files.copy(new File("target/test-data/nz.map").toPath(), new File(outside, "nz.map").toPath()).toFile();
        File zip = new File(outside, "themes.zip");
        // A zip holding one theme file, so the import dialog lists its entry under the zip's name.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("hills.xml"));
            out.write("<rendertheme/>".getBytes());
        }
        android.content.ClipData clip = android.content.ClipData.newRawUri("maps", contentUri(map));
        clip.addItem(new android.content.ClipData.Item(contentUri(zip)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream");
        send.setClipData(clip);
        deliver(running, send);
        assertEquals(clip, toAMap.getClipData());
        AlertDialog importDialog = latestAlert("Import 2 Files to maps folder?");
        // The message puts each file on its own line, with a zip's entries indented below it, and
        // ends with a newline.
        assertEquals("nz.map\nthemes.zip ---\n  hills.xml\n", shadowOf(importDialog).getMessage().toString());

        // the "dc" data string: the download manager
        deliver(running, new Intent(Intent.ACTION_VIEW, Uri.parse("dc")));
        assertEquals(flags, toAMap.getFlags());
        ShadowActivity.IntentForResult downloads = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(DownloadControl.class.getName(), downloads.intent.getComponent().getClassName());
        assertEquals(541, downloads.requestCode);
    }

    @Test
    public void fileSentLaterOpensAfterStartWithClip() throws Exception {
        startDialogsDone();
        File gpx = copyResource("walk.gpx", application.getExternalCacheDir());
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
        send.setClipData(android.content.ClipData.newRawUri("walk", contentUri(gpx)));
        // A SEND with a clip starts AMap. Its dialog is dismissed unanswered, and a later VIEW of
        // the same file must still open it as a track and leave no dialog showing.
        ActivityController<AMap> running = start(send);
        latestAlert().dismiss();
        deliver(running, new Intent(Intent.ACTION_VIEW, contentUri(gpx)));
        assertEquals(1, running.get().tracks.size());
        assertFalse(latestAlert().isShowing());
    }

    @Test
    public void storagePermissionGivenBackKeepsChosenTracksFolder() throws Exception {
        File chosen = application.getExternalFilesDir("MyTracks");
        File old = new File(Environment.getExternalStorageDirectory(), "AMap/Tracks");
        old.mkdirs();
        new File(old, "old.gpx").createNewFile();
        // An earlier install version together with a tracks folder chosen inside the app's files,
        // plus an old AMap/Tracks folder holding a track, sets up the storage question.
        MapFileUtils.getPrefs(application).edit().putInt("first_install_version", 2100)
            .putString("PREFS_TRACKS_FOLDER", chosen.getPath()).commit();
        AMap amap = startThroughLanding(launcher()).get();
        chooseItem("Re-enable storage");
        ShadowActivity.PermissionsRequest request = shadowOf(amap).getLastRequestedPermission();
        // Whatever was requested is granted and the result delivered under 126; the chosen tracks
        // folder must survive the change.
        shadowOf(application).grantPermissions(request.requestedPermissions);
        amap.onRequestPermissionsResult(126, request.requestedPermissions, new int[] {0});
        assertEquals(chosen.getPath(), MapFileUtils.getTracksFolderPath());
    }

    @Test
    public void backClosesMenuThenTrackPanelThenOffersExit() throws Exception {
        startDialogsDone();
        AMap amap = start(launcher()).get();
        // The menu slides, so each open or back is followed by looper time before its open field
        // or overlay is read.
        amap.actionBarHelper.open();
        idle(500);
        amap.onBackPressed();
        idle(500);
        assertFalse(amap.actionBarHelper.open);
        // opened again while it slides shut: the menu stays
        amap.actionBarHelper.open();
        idle(500);
        // Back starts the menu closing; reopening it before the slide ends must leave the overlay
        // shown.
        amap.onBackPressed();
        amap.actionBarHelper.open();
        idle(500);
        assertTrue(amap.actionBarHelper.overlay.isShown());
        amap.onBackPressed();
        idle(500);
        File gpx = copyResource("walk.gpx", new File(MapFileUtils.getTracksFolderPath()));
        // Loaded this way, the track shows the info panel, and back hides the panel before any
        // exit dialog appears.
        amap.loadTrack(gpx.getPath(), 0, true);
        idle(300);
        assertEquals(android.view.View.VISIBLE, amap.infoPanel.getVisibility());
        amap.onBackPressed();
        assertEquals(android.view.View.GONE, amap.infoPanel.getVisibility());
        assertFalse(latestAlert() != null && latestAlert().isShowing());
        // the exit dialog: home leaves AMap running, exit finishes it
        amap.onBackPressed();
        AlertDialog exit = latestAlert();
        assertEquals("Exit AMap?", shadowOf(exit).getTitle().toString());
        assertEquals("[Exit, Show Device Home Screen, Cancel]", java.util.Arrays.toString(shadowOf(exit).getItems()));
        // Item 1, Show Device Home Screen, starts the home activity and leaves AMap unfinished;
        // item 0, Exit, then finishes it.
        shadowOf(exit).clickOnItem(1);
        assertTrue(shadowOf(application).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(amap.isFinishing());
        amap.onBackPressed();
        shadowOf(latestAlert()).clickOnItem(0);
        assertTrue(amap.isFinishing());
    }
}
