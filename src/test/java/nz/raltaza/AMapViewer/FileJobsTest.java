/*
 * Tests the file features end to end through the screens a user starts them from: the file picker
 * reached from the map menu, settings, the SD card access screen, the help window, and files that
 * other apps send in. setUp gives each test storage laid out as on a device and binds CopyService,
 * so copy and move jobs run through that service. The nested providers stand in for another app
 * that shares a file and for the system's storage documents provider, whose document ids map onto
 * folders made here; the SdCardContext shadow adds that card as a second external files folder.
 * Helpers drive the picker by file name or row text, and they wait for its progress bar to hide
 * before anything is asserted.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import app.R;

/** The file jobs, each from where a user starts it, on folders and files made here. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * The application of the running test, set by deviceStorage and used by helpers such as sent
     * and the share checks.
     */
    static Application app;

    /**
     * Each test as a fresh process: storage as on a device (the app's external files inside primary
     * external storage), and CopyService bound as the system binds it.
     */
    @Before
    public void setUp() {
        // Runs before every test, so each test starts with the storage roots and the service
        // binding set up again.
        deviceStorage();
    }

    static void deviceStorage() {
        app = RuntimeEnvironment.getApplication();
        File files = app.getExternalFilesDir(null);
        // Primary external storage is set to the folder three levels above the app's external
        // files folder, so that folder lies inside it as on a device.
        ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
        // The storage roots are listed again after the change so that MapFileUtils works with the
        // new layout.
        MapFileUtils.listStorageRoots(app, false);
        CopyService service = Robolectric.setupService(CopyService.class);
        // From here on, bindService for CopyService connects to this service instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CopyService.class), service.onBind(null));
    }

    @After
    public void close() throws Exception {
        endScreens();
    }

    @Test
    public void pickTracksFromAMap() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "near.gpx"), -41.29, 174.78);
        gpx(new File(tracks, "far.gpx"), -36.85, 174.76);
        gpx(new File(tracks, "also.gpx"), -41.3, 174.7);
        new File(tracks, "old").mkdir();
        AMap amap = startThroughLanding(launcher()).get();
        // The cursor is the map centre; near.gpx starts about 0.014° from it, also.gpx about
        // 0.073° and far.gpx about 4.4°, which gives the nearest-first order checked below.
        amap.mapView.setCenter(new org.mapsforge.core.model.LatLong(-41.28, 174.77));
        amap.handleMenuItem(new RoboMenuItem(R.id.open_track));
        Intent request = shadowOf(amap).getNextStartedActivityForResult().intent;
        File_picker picker = picker(request);
        // Folders come before files, and files are in name order.
        assertEquals("[old, also.gpx, far.gpx, near.gpx]", names(picker).toString());
        assertEquals("Tracks", crumbs(picker).get(crumbs(picker).size() - 1));
        picker.sortButton.performClick();
        chooseItem("Starts nearest to cursor first");
        // Sorting finishes asynchronously, so the test waits for the new order.
        waitFor(() -> names(picker).toString().equals("[old, near.gpx, also.gpx, far.gpx]"));
        picker.searchButton.performClick();
        picker.searchBox.setText("ar");
        picker.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "ar" matches far.gpx and near.gpx, and the folder old stays listed while the search
        // filters the files.
        waitFor(() -> names(picker).toString().equals("[old, near.gpx, far.gpx]"));
        tap(picker, "far.gpx");
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker returns the chosen file as a plain path in the result's data.
        assertEquals(new File(tracks, "far.gpx").getPath(), result.getData().toString());
        // Handing the picker's result back to the map opens the track, which becomes the first
        // entry of amap.tracks.
        shadowOf(amap).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(new File(tracks, "far.gpx").getPath(), amap.tracks.get(0).filePath);

        // The picker comes back with the search kept; a long press selects several tracks.
        amap.handleMenuItem(new RoboMenuItem(R.id.open_track));
        request = shadowOf(amap).getNextStartedActivityForResult().intent;
        File_picker again = picker(request);
        assertEquals("ar", again.searchBox.getText().toString());
        again.searchBox.setText("");
        again.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With the search cleared, all four entries are listed again.
        waitFor(() -> names(again).size() == 4);
        // The long press starts a multiple selection, so the following tap adds near.gpx instead
        // of returning it.
        longPress(again, "also.gpx");
        tap(again, "near.gpx");
        again.optionsButton.performClick();
        chooseItem("Display Tracks");
        // The paths come back in a string array extra and are sorted because their order is not
        // under test.
        String[] files = shadowOf(again).getResultIntent().getStringArrayExtra("files");
        Arrays.sort(files);
        assertArrayEquals(new String[] {new File(tracks, "also.gpx").getPath(), new File(tracks, "near.gpx").getPath()}, files);

        again.rootsButton.performClick();
        // The roots list shown by the roots button begins with the standard tracks folder.
        assertTrue(rows(again).toString(), rows(again).get(0).startsWith("Standard tracks folder"));
    }

    @Test
    public void organiseFiles() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "x.gpx"), -41.29, 174.78);
        gpx(new File(tracks, "y.gpx"), -41.3, 174.7);
        File sub = new File(tracks, "sub");
        sub.mkdir();
        AMap amap = startThroughLanding(launcher()).get();
        amap.handleMenuItem(new RoboMenuItem(R.id.manage_files));
        // Managing files starts the picker as a plain activity, not for a result.
        File_picker picker = picker(shadowOf(amap).getNextStartedActivity());
        tapRow(picker, "Standard tracks folder");
        tap(picker, "x.gpx");
        // In manage mode a tap selects the file rather than returning it.
        assertEquals("1 file selected", picker.statusText.getText().toString());
        picker.copyButton.performClick();
        tap(picker, "sub");
        // Pasting into sub opens a progress dialog titled Copying while CopyService does the work.
        picker.pasteButton.performClick();
        assertEquals("Copying", shadowOf(latestAlert()).getTitle().toString());
        // The test waits until the copy is listed and recorded in recentFiles before comparing
        // sizes.
        waitFor(() -> names(picker).contains("x.gpx") && picker.recentFiles.size() == 1);
        assertTrue(new File(tracks, "x.gpx").exists());
        assertEquals(new File(tracks, "x.gpx").length(), new File(sub, "x.gpx").length());
        // On completion CopyService posts a notification under this id with a success title.
        android.app.Notification done = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(54321);
        assertEquals("AMap Copying completed", done.extras.getString(android.app.Notification.EXTRA_TITLE));

        File gone = new File(tracks, "gone");
        gone.mkdir();
        openCrumb(picker, "Tracks");
        tap(picker, "y.gpx");
        picker.cutButton.performClick();
        // A move into a folder that another app removed meanwhile fails and keeps the file.
        tap(picker, "gone");
        // The folder is deleted after the picker has opened it, so the paste target no longer
        // exists when the move runs.
        gone.delete();
        picker.pasteButton.performClick();
        // The failure is reported in an alert, and the cut file stays where it was.
        latestAlert("");
        assertTrue(new File(tracks, "y.gpx").exists());
        openCrumb(picker, "Tracks");
        tap(picker, "y.gpx");
        picker.cutButton.performClick();
        // The other y.gpx there is kept; the moved one takes the next free name.
        gpx(new File(sub, "y.gpx"), -40.0, 175.0);
        String other = read(new File(sub, "y.gpx"));
        tap(picker, "sub");
        // While a cut is pending, the paste button reads "Move here".
        assertEquals("Move here", picker.pasteButton.getText().toString());
        picker.pasteButton.performClick();
        // The moved file becomes y_1.gpx, while the y.gpx already in sub keeps its content.
        waitFor(() -> names(picker).contains("y_1.gpx"));
        assertFalse(new File(tracks, "y.gpx").exists());
        assertEquals(other, read(new File(sub, "y.gpx")));

        tap(picker, "x.gpx");
        picker.deleteButton.performClick();
        // Deleting asks for confirmation first.
        chooseItem("Delete");
        waitFor(() -> !names(picker).contains("x.gpx"));
        assertFalse(new File(sub, "x.gpx").exists());

        // This y.gpx is the one that was already in sub before the move.
        tap(picker, "y.gpx");
        picker.optionsButton.performClick();
        chooseItem("Rename");
        // A name typed without an extension leads to a second choice, whose recommended entry
        // keeps .gpx.
        answer(null, "walk", AlertDialog.BUTTON_POSITIVE);
        chooseItem("Recommended : Rename to walk.gpx");
        waitFor(() -> names(picker).contains("walk.gpx"));

        picker.optionsButton.performClick();
        chooseItem("New Folder");
        answer(null, "empty", AlertDialog.BUTTON_POSITIVE);
        // A new folder is opened once it is made, and the progress bar must be hidden before the
        // next menu is used.
        waitFor(() -> picker.currentFolder.getName().equals("empty") && picker.progressBar.getVisibility() == View.GONE);
        picker.optionsButton.performClick();
        chooseItem("Delete Folder");
        // Deleting the empty folder returns the picker to its parent.
        waitFor(() -> picker.currentFolder.equals(sub) && picker.progressBar.getVisibility() == View.GONE);
        assertFalse(new File(sub, "empty").exists());
    }

    @Test
    public void shareFiles() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "x.gpx"), -41.29, 174.78);
        // The documents provider is registered so that saving to shared storage can reach the
        // Download folder through it.
        documents();
        // A picker started directly with the manage extra still needs the standard tracks folder
        // row tapped to reach the file.
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("manage", true));
        tapRow(picker, "Standard tracks folder");
        tap(picker, "x.gpx");
        picker.optionsButton.performClick();
        chooseItem("Share");
        chooseItem("Send as is");
        // Even for one file, "Send as is" puts a SEND_MULTIPLE intent inside a chooser, and the
        // stream URI must read back the file's bytes.
        Intent send = sent(picker, Intent.ACTION_SEND_MULTIPLE);
        Uri uri = (Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(read(new File(tracks, "x.gpx")), read(app.getContentResolver().openInputStream(uri)));

        picker.optionsButton.performClick();
        chooseItem("Share");
        chooseItem("Send as Zip file");
        // The zip is built before the chooser starts, so the test waits for that start.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        send = sent(picker, Intent.ACTION_SEND);
        try (ZipInputStream zip = new ZipInputStream(
                app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            // The zip holds one entry, named after the file and with the same content.
            assertEquals("x.gpx", zip.getNextEntry().getName());
            assertEquals(read(new File(tracks, "x.gpx")), read(zip));
        }

        picker.optionsButton.performClick();
        chooseItem("Share");
        chooseItem("Open in another app");
        // "Open in another app" hands the file's content URI over as the data of a VIEW intent.
        Intent view = sent(picker, Intent.ACTION_VIEW);
        assertEquals(read(new File(tracks, "x.gpx")), read(app.getContentResolver().openInputStream(view.getData())));

        picker.optionsButton.performClick();
        chooseItem("Share");
        chooseItem("Save in Shared storage");
        // The save screen is started for a result through a chooser whose inner intent is
        // CREATE_DOCUMENT.
        Intent create = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent save = create.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        new File(download, "x.gpx").createNewFile(); // the document the user named in the system's save screen
        // The result names that document by its id in the Documents provider below, which maps
        // "primary:" ids into external storage.
        Uri doc = DocumentsContract.buildDocumentUri(DOCS, "primary:Download/x.gpx");
        shadowOf(picker).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        // The copy into the document runs in the background, and equal lengths show that it has
        // ended.
        waitFor(() -> new File(download, "x.gpx").length() == new File(tracks, "x.gpx").length());
        assertEquals(read(new File(tracks, "x.gpx")), read(new File(download, "x.gpx")));

        // A document on storage that is full: the save is reported as failed.
        Files.createSymbolicLink(new File(download, "full.gpx").toPath(), new File("/dev/full").toPath());
        picker.optionsButton.performClick();
        chooseItem("Share");
        chooseItem("Save in Shared storage");
        create = shadowOf(picker).getNextStartedActivityForResult().intent;
        doc = DocumentsContract.buildDocumentUri(DOCS, "primary:Download/full.gpx");
        shadowOf(picker).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        // Writes through the link to /dev/full fail as on a full volume, and the alert's message
        // ends by counting one error.
        assertTrue(shadowOf(latestAlert("")).getMessage().toString().endsWith("\n1 error"));
    }

    @Test
    public void sendToAppThatAsked() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "x.gpx"), -41.29, 174.78);
        gpx(new File(tracks, "y.gpx"), -41.3, 174.7);
        // GET_CONTENT with any type makes the picker return files to the calling app instead of
        // managing them.
        File_picker picker = picker(new Intent(Intent.ACTION_GET_CONTENT).setClass(app, File_picker.class).setType("*/*"));
        tap(picker, "x.gpx");
        tap(picker, "y.gpx");
        // The two taps select both files, and "Send individually" returns them as separate
        // ClipData items.
        picker.shareButton.performClick();
        chooseItem("Send individually");
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, result.getClipData().getItemCount());
        List<String> got = new ArrayList<>();
        // The item order is not fixed, so the contents are compared without regard to order.
        for (int i = 0; i < 2; i++) got.add(read(app.getContentResolver().openInputStream(result.getClipData().getItemAt(i).getUri())));
        assertTrue(got.contains(read(new File(tracks, "x.gpx"))) && got.contains(read(new File(tracks, "y.gpx"))));
    }

    @Test
    public void importZipFromOtherApp() throws Exception {
        // The test map becomes the only entry of maps.zip, which Sender then serves as a content
        // URI.
        Uri uri = sender(zip("maps.zip", "nz.map", Files.readAllBytes(new File("target/test-data/nz.map").toPath())));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri);
        // The URI goes both into the stream extra and into the clip data of the share.
        send.setClipData(ClipData.newRawUri("", uri));
        AMap amap = startThroughLanding(send).get();
        // Before importing, the activity asks, listing the zip name followed by its entries.
        AlertDialog ask = latestAlert("Import 1 File to maps folder?");
        assertEquals("maps.zip ---\n  nz.map\n", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // After the confirmation, the map starts the picker for a result; startedFor skips any
        // other activity the map started for a result before it.
        Intent request = startedFor(amap, File_picker.class);
        File_picker picker = picker(request);
        File maps = new File(MapFileUtils.getMapsDefaultDir());
        // The import is done when the new map file is both listed and recorded in recentFiles, and
        // its size must equal the source's.
        waitFor(() -> picker.recentFiles.contains(new File(maps, "nz.map").getPath()) && names(picker).contains("nz.map"));
        assertEquals(new File("target/test-data/nz.map").length(), new File(maps, "nz.map").length());
        tap(picker, "nz.map");
        shadowOf(amap).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Returning the picker's result to the map makes the imported file the open map.
        assertEquals(new File(maps, "nz.map").getPath(), amap.mapFilePath);
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void sdCardAccess() throws Exception {
        // documents() sets sdCard first, so the SdCardContext shadow and the storage roots listed
        // next include the card.
        documents();
        MapFileUtils.listStorageRoots(app, false);
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "x.gpx"), -41.29, 174.78);
        ActivityController<Settings2> screen = open(Settings2.class, null);
        Settings2 settings = screen.get();
        settings.findViewById(R.id.settings3_saf_button).performClick();
        Saf saf = open(Saf.class, shadowOf(settings).getNextStartedActivity()).get();
        assertFalse(saf.isFinishing());
        // Before the grant, no path on the card counts as reachable.
        assertFalse(Saf.canAccessPath(new File(sdCard, "Maps").getPath()));
        saf.nextButton.performClick();
        Intent tree = shadowOf(saf).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        // The tree URI is built from the card's own document id, as if the user had picked the
        // root of the card.
        String volume = Saf.toDocumentId(sdCard.getPath());
        Uri granted = DocumentsContract.buildTreeDocumentUri(DOCS, volume);
        shadowOf(saf).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(granted)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // With the grant received, the Saf screen finishes, and settings shows the granted volume
        // id once it resumes.
        assertTrue(saf.isFinishing());
        screen.pause().resume();
        assertEquals(volume, settings.permissionsText.getText().toString());
        // Paths below the granted root now count as reachable.
        assertTrue(Saf.canAccessPath(new File(sdCard, "Maps").getPath()));

        // The picker works on the card through the granted tree: new folder, paste, rename, delete.
        // (It lists the card's root only with the storage permission.)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("manage", true));
        tapRow(picker, "Standard tracks folder");
        tap(picker, "x.gpx");
        picker.copyButton.performClick();
        picker.rootsButton.performClick();
        tapRow(picker, "SD Card\n");
        // The new folder, paste, rename and delete happen on the card, and each result is checked
        // on the card folder itself.
        picker.newFolderButton.performClick();
        answer(null, "Maps", AlertDialog.BUTTON_POSITIVE);
        File maps = new File(sdCard, "Maps");
        waitFor(() -> maps.equals(picker.currentFolder) && picker.progressBar.getVisibility() == View.GONE);
        picker.pasteButton.performClick();
        waitFor(() -> names(picker).contains("x.gpx"));
        assertEquals(read(new File(tracks, "x.gpx")), read(new File(maps, "x.gpx")));
        tap(picker, "x.gpx");
        picker.optionsButton.performClick();
        chooseItem("Rename");
        answer(null, "y.gpx", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> names(picker).contains("y.gpx"));
        picker.deleteButton.performClick();
        chooseItem("Delete");
        // Once its last file is deleted the folder lists nothing, and Delete Folder then removes
        // it.
        waitFor(() -> names(picker).isEmpty());
        picker.optionsButton.performClick();
        chooseItem("Delete Folder");
        waitFor(() -> !maps.exists());
    }

    @Test
    public void settings() throws Exception {
        ActivityController<AMap> main = startThroughLanding(launcher());
        AMap amap = main.get();
        amap.handleMenuItem(new RoboMenuItem(R.id.open_file));
        // pickerReturns answers the map's open-file request with the test map, so settings later
        // show the state for a loaded map.
        pickerReturns(amap, 524, new File("target/test-data/nz.map"));
        amap.handleMenuItem(new RoboMenuItem(R.id.settings));
        // The map is paused and stopped as when settings cover it, and it restarts at the end to
        // pick up the changes.
        main.pause().stop();
        ActivityController<Settings2> screen =
            open(Settings2.class, shadowOf(amap).getNextStartedActivity());
        Settings2 settings = screen.get();
        // These are the values shown at first; the GPS period is in milliseconds, as the 5000
        // checked at the end shows.
        assertEquals("2000", settings.gpsPeriodEdit.getText().toString());
        assertFalse(settings.fusedLocationCheck.isEnabled());
        assertEquals(View.VISIBLE, settings.batteryWarningText.getVisibility());
        assertEquals(View.GONE, settings.debugOnlyView.getVisibility());
        assertEquals("150%", settings.mapScaleSpinner.getAdapter().getItem(2).toString());
        // Spinner item 2 is 150%, and grid item 1 makes the grid's isUseDms true; both are checked
        // after the map restarts.
        settings.mapScaleSpinner.setSelection(2);
        settings.gridSpinner.setSelection(1);
        settings.gpsPeriodEdit.setText("5000");

        settings.tracksFolderButton.performClick();
        // The tracks folder button starts the picker for a result, and the picker returns the
        // chosen folder.
        Intent request = startedFor(settings, File_picker.class);
        File_picker picker = picker(request);
        tapRow(picker, "Standard tracks folder");
        picker.newFolderButton.performClick();
        answer(null, "Walks", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> picker.currentFolder.getName().equals("Walks") && picker.progressBar.getVisibility() == View.GONE);
        // chooseFolderButton returns the folder that is currently open, here the new Walks folder.
        picker.chooseFolderButton.performClick();
        shadowOf(settings).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A pause and resume refresh the settings screen so that its labels show the new folder.
        screen.pause().resume();
        File walks = new File(MapFileUtils.getAppDataDir(), "Tracks/Walks");
        assertEquals(walks.getPath(), MapFileUtils.getTracksFolderPath());
        // The label shows the path below the app data folder, prefixed by "AMap Folder".
        assertEquals("AMap Folder/Tracks/Walks", settings.tracksFolderText.getText().toString());

        org.robolectric.shadows.ShadowPowerManager power = shadowOf(app.getSystemService(android.os.PowerManager.class));
        // With battery optimisation ignored for the app, the next resume shows batteryOkText.
        power.setIgnoringBatteryOptimizations(app.getPackageName(), true);
        screen.pause().resume();
        assertEquals(View.VISIBLE, settings.batteryOkText.getVisibility());
        settings.findViewById(R.id.settings3_battery_button).performClick();
        // Confirming the dialog opens the system's battery optimisation settings.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri(DOCS, "1234-ABCD:Maps");
        // A persisted tree grant is taken directly, as if it had been granted earlier, and resume
        // lists its document id.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        screen.pause().resume();
        assertEquals("1234-ABCD:Maps", settings.permissionsText.getText().toString());
        settings.permissionsButton.performClick();
        AlertDialog grants = latestAlert();
        // Item 0 in the grants list is chosen and confirmed, which releases that grant and leaves
        // the label empty.
        grants.getListView().performItemClick(null, 0, 0);
        grants.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("", settings.permissionsText.getText().toString());

        shadowOf(settings).clickMenuItem(R.id.settings_help_menu);
        // The help menu opens the help window at Settings.html.
        assertEquals("Settings.html", shadowOf(settings).getNextStartedActivity().getStringExtra("first_page"));

        screen.pause().stop();
        main.restart().resume();
        idle(100);
        // After the restart the map reads the stored settings: 150 in prefs becomes a user scale
        // factor of 1.5.
        assertEquals(150, MapFileUtils.getPrefs(app).getInt("map_scale_percent", 0));
        assertEquals(1.5f, amap.mapView.getModel().displayModel.getUserScaleFactor(), 0);
        assertTrue(((app.ids.CoordinateGridOverlay) amap.gridLayer).isUseDms());
        // requestUpdates reads the stored period, which then shows in LocationRequests.intervalMs.
        LocationRequests.requestUpdates(app, location -> { });
        assertEquals(5000, LocationRequests.intervalMs);
    }

    @Test
    public void helpPages() throws Exception {
        AMap amap = startThroughLanding(launcher()).get();
        amap.handleMenuItem(new RoboMenuItem(R.id.help));
        HelpWindow help = open(HelpWindow.class, startedFor(amap, HelpWindow.class)).get();
        assertTrue(help.contentView.getText().toString().startsWith("AMap help\n"));
        String[] pages = {"TrackData", "FileBrowser", "FindPlace", "SkylineView", "Settings", "WhatsNew"};
        for (int i = 0; i < pages.length; i++) {
            // Links are taken in text order, so link i must lead to pages[i].
            link(help, i).onClick(help.contentView);
            String html = read(app.getAssets().open(pages[i] + ".html"));
            // The page title is the text between the first <h2> and </h2>, and the shown text must
            // start with it.
            String title = html.substring(html.indexOf("<h2>") + 4, html.indexOf("</h2>"));
            assertTrue(pages[i], help.contentView.getText().toString().startsWith(title + "\n"));
            Spanned text = (Spanned) help.contentView.getText();
            BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
            // Every <li> must become one BulletSpan, since splitting on "<li>" gives one more
            // piece than there are items; each bullet must also start a new line.
            assertEquals(pages[i], html.split("<li>").length - 1, bullets.length);
            for (Object bullet : bullets)
                assertEquals('\n', text.charAt(text.getSpanStart(bullet) - 1));
            // Back returns to the main help page after each linked page.
            help.onBackPressed();
            assertTrue(help.contentView.getText().toString().startsWith("AMap help\n"));
        }
        link(help, 0).onClick(help.contentView);
        // From a linked page, action_help_main returns to the main page, and action_back then
        // closes the window.
        shadowOf(help).clickMenuItem(R.id.action_help_main);
        assertTrue(help.contentView.getText().toString().startsWith("AMap help\n"));
        shadowOf(help).clickMenuItem(R.id.action_back);
        assertTrue(help.isFinishing());
    }

    // ---- helpers

    static void gpx(File f, double lat, double lon) throws Exception {
        // Writes a minimal GPX 1.1 track, named after the file, with two points 0.001° apart in
        // latitude; parent folders are created first.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + f.getName() + "</name><trkseg>"
                + "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\"><ele>10</ele><time>2024-01-02T03:04:05Z</time></trkpt>"
                + "<trkpt lat=\"" + (lat + 0.001) + "\" lon=\"" + lon + "\"><ele>12</ele><time>2024-01-02T03:05:05Z</time></trkpt>"
                + "</trkseg></trk></gpx>");
        }
    }

    static File_picker picker(Intent intent) {
        // Loading happens in the background, so the helper waits for the progress bar to hide and
        // then lets pending main-thread work run.
        File_picker picker = open(File_picker.class, intent).get();
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE);
        idle(100);
        return picker;
    }

    static List<String> names(File_picker picker) {
        List<String> names = new ArrayList<>();
        // currentFiles holds folders as well as files, and its order gives the list positions that
        // tap and longPress use.
        for (File f : picker.currentFiles) names.add(f.getName());
        return names;
    }

    /** The texts of the rows the list shows. */
    static List<String> rows(File_picker picker) {
        List<String> rows = new ArrayList<>();
        ListView list = picker.fileList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so the texts reflect the current data
            // without any layout pass.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.rowName)).getText().toString());
        }
        return rows;
    }

    static List<String> crumbs(File_picker picker) {
        List<String> crumbs = new ArrayList<>();
        ViewGroup layout = picker.breadcrumbLayout;
        for (int i = 0; i < layout.getChildCount(); i++)
            crumbs.add(((TextView) layout.getChildAt(i)).getText().toString());
        return crumbs;
    }

    static void tap(File_picker picker, String name) {
        // The list position is the name's index in currentFiles.
        int i = names(picker).indexOf(name);
        picker.fileList.performItemClick(null, i, i);
        idle(100);
    }

    static void longPress(File_picker picker, String name) {
        int i = names(picker).indexOf(name);
        // The long-click listener is called directly, with a null view.
        picker.fileList.getOnItemLongClickListener().onItemLongClick(picker.fileList, null, i, i);
        idle(100);
    }


    static void tapRow(File_picker picker, String start) {
        int i = 0;
        // Rows are matched by prefix, and reaching the end fails the test with the rows that were
        // seen.
        while (!rows(picker).get(i).startsWith(start))
            if (++i == rows(picker).size()) throw new AssertionError(start + " not in " + rows(picker));
        picker.fileList.performItemClick(null, i, i);
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE);
        idle(100);
    }

    static void openCrumb(File_picker picker, String label) {
        ViewGroup layout = picker.breadcrumbLayout;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (((TextView) layout.getChildAt(i)).getText().toString().equals(label)) layout.getChildAt(i).performClick();
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE);
        idle(100);
    }




    /** A zip of (entry name, bytes) pairs; null bytes make a folder entry. */
    static File zip(String name, Object... entries) throws Exception {
        // The zip is written to a "sender" folder under the test's temp directory, which is
        // created if it is absent.
        File zip = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("sender").toFile(), name);
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // Entries come in pairs, with the name at the even index and its bytes at the next
            // one; null bytes write an entry with no content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                if (entries[i + 1] != null) out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Another app's provider, serving a file as a content URI (as a mail or chat app shares one). */
    static Uri sender(File file) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "org.example.sender";
        // The provider is registered under this authority so that the content URI below resolves
        // to it.
        Robolectric.buildContentProvider(Sender.class).create(info);
        // The file's path is encoded as a single segment, so its slashes survive and the provider
        // decodes it from the last segment.
        return Uri.parse("content://org.example.sender/" + Uri.encode(file.getPath()));
    }

    public static class Sender extends android.content.ContentProvider {
        static File file(Uri uri) { return new File(Uri.decode(uri.getLastPathSegment())); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/zip"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cursor serves only the display name and the size of the file.
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size"});
            c.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The intent the picker handed to the chooser it started last. */
    static Intent sent(File_picker picker, String action) {
        // The chooser is the next activity the application started, and its inner intent must
        // carry the given action and grant read access to its URIs.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        assertTrue((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return inner;
    }

    static final String DOCS = "com.android.externalstorage.documents";

    /**
     * The device's storage documents provider: document ids "primary:path" for primary storage,
     * "VOLUME:path" for /top/VOLUME/path (on a device /storage/VOLUME); the SD card is sdCard.
     */
    static File sdCard;

    static void documents() {
        // Each call makes a new empty folder in the test temp directory to act as the card.
        sdCard = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = DOCS;
        info.exported = true;
        info.grantUriPermissions = true;
        // Access requires MANAGE_DOCUMENTS, and URI grants are allowed, so the app reaches
        // documents only through granted URIs.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(info);
    }

    public static class Documents extends android.provider.DocumentsProvider {
        static final String[] COLUMNS = {"document_id", "_display_name", "mime_type", "_size", "flags"};

        static File file(String id) {
            // An id splits at its first colon into volume and path; for example,
            // "primary:Download/x.gpx" maps to Download/x.gpx inside external storage.
            String volume = id.substring(0, id.indexOf(':')), path = id.substring(id.indexOf(':') + 1);
            if (volume.equals("primary")) return new File(Environment.getExternalStorageDirectory(), path);
            // Other volumes are folders directly under the first folder of the sdCard path: with
            // sdCard at /t/a/sdcard, "V:Maps" maps to /t/V/Maps.
            return new File("/" + sdCard.getPath().split("/")[1] + "/" + volume, path);
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor queryRoots(String[] projection) {
            // No roots are listed, because the tests reach documents by id.
            return new MatrixCursor(new String[] {"root_id"});
        }

        @Override public Cursor queryDocument(String id, String[] projection) {
            // A null projection means all COLUMNS.
            MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
            File f = file(id);
            MatrixCursor.RowBuilder row = c.newRow();
            // Folders report the directory MIME type, and everything else a generic binary type.
            row.add("document_id", id).add("_display_name", f.getName()).add("_size", f.length()).add("flags", 0xff)
                .add("mime_type", f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            return c;
        }

        @Override public Cursor queryChildDocuments(String id, String[] projection, String sort) {
            // Child listings are always empty.
            return new MatrixCursor(projection != null ? projection : COLUMNS);
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, android.os.CancellationSignal s)
                throws FileNotFoundException {
            // The mode string is parsed as given, so a write opens the existing file for writing.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
            File f = new File(file(parent), name);
            try {
                // A folder is made for the directory MIME type and a file otherwise; a name that
                // exists already, or a failed create, ends in FileNotFoundException.
                if (Document.MIME_TYPE_DIR.equals(mime) ? !f.mkdir() : !f.createNewFile()) throw new IOException();
            } catch (IOException e) {
                throw new FileNotFoundException("cannot create " + f);
            }
            // The child id appends the name to the parent's id, with a slash unless the parent is
            // a volume root: "V:" and "Maps" give "V:Maps", and "V:Maps" and "x.gpx" give
            // "V:Maps/x.gpx".
            return parent + (parent.endsWith(":") ? "" : "/") + name;
        }

        @Override public void deleteDocument(String id) throws FileNotFoundException {
            // When delete returns false, for example on a missing file or a folder that is not
            // empty, the provider throws FileNotFoundException.
            if (!file(id).delete()) throw new FileNotFoundException(id);
        }

        @Override public String renameDocument(String id, String name) throws FileNotFoundException {
            if (!file(id).renameTo(new File(file(id).getParentFile(), name))) throw new FileNotFoundException(id);
            // The new id keeps everything up to the last slash, or up to the colon for a top-level
            // document: "V:Maps/x.gpx" renamed to y.gpx gives "V:Maps/y.gpx", and "V:Maps" renamed
            // to Walks gives "V:Walks".
            return id.substring(0, Math.max(id.lastIndexOf('/'), id.indexOf(':')) + 1) + name;
        }

        @Override public boolean isChildDocument(String parent, String id) {
            // Any id that starts with the parent's id counts as its descendant.
            return id.startsWith(parent);
        }
    }



    /** The next activity the given one started for a result, of the given class. */
    static Intent startedFor(Activity activity, Class<?> started) {
        Intent intent;
        // Intents started for a result are taken in order, and those for other classes are
        // discarded until one's component matches.
        do intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!started.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }


    /** A device with an SD card: a second external files folder, on the card sdCard. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardContext extends org.robolectric.shadows.ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry keeps the default external files folder, and the card's app folder
            // is added only once documents() has set sdCard.
            File own = super.getExternalFilesDirs(type)[0];
            return sdCard == null ? new File[] {own} : new File[] {own, new File(sdCard, "Android/data/nz.raltaza.AMapViewer/files")};
        }
    }


    /** The n-th link of the help page on screen. */
    static ClickableSpan link(HelpWindow help, int n) {
        Spanned text = (Spanned) help.contentView.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The spans are sorted by start offset so that n counts links in reading order.
        Arrays.sort(links, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return links[n];
    }
}
