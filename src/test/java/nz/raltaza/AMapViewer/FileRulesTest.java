/*
 * Robolectric tests that drive File_picker, Settings2, Saf and AMap through their own buttons,
 * list dialogs and text boxes, then check the files on disk, toasts, dialog texts and result
 * intents. Each test first builds its files with helpers imported from FileJobsTest and
 * TestSupport (gpx, zip, sender), opens a screen, and answers dialogs through answer, chooseItem
 * and press. Listing, sorting and copying run in the background, so the tests wait on waitFor,
 * idle or the picker's executor before asserting. Every test is bracketed by deviceStorage()
 * before it and endScreens() after it.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.FileJobsTest.*;
import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;

/** Rules and error paths the file jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the storage that deviceStorage prepares
        // rather than from what an earlier test left behind.
        deviceStorage();
    }

    @After
    public void close() throws Exception {
        // @After runs even when a test fails, so screens opened by a failing test are still ended
        // before the next test.
        endScreens();
    }

    /** The card refuses a folder (a file has its name): the picker says so and stays put. */
    @Test
    @Config(shadows = SdCardContext.class)
    public void folderTheCardRefusesIsReportedAsNotMade() throws Exception {
        // documents() is called before the card root is written to and before the grant below.
        documents();
        // A plain file named Maps in the card root makes the later "Maps" folder collide with an
        // existing name.
        new File(sdCard, "Maps").createNewFile();
        // Read and write are granted on the card's tree URI first, so the refusal must come from
        // the name clash and not from missing access.
        Uri granted = DocumentsContract.buildTreeDocumentUri(DOCS, Saf.toDocumentId(sdCard.getPath()));
        app.getContentResolver().takePersistableUriPermission(granted, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("folder", true).putExtra("start_folder", sdCard.getPath()));
        picker.newFolderButton.performClick();
        // A null title accepts any dialog title; only the typed text "Maps" matters here.
        answer(null, "Maps", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Unable to make folder", ShadowToast.getTextOfLatestToast());
        // The picker must stay in the card root rather than move into a folder that was never
        // made.
        assertEquals(sdCard, picker.currentFolder);
    }

    @Test
    public void deleteFolderIsOfferedOnlyForAnEmptyFolderNotAHiddenOne() throws Exception {
        File trip = new File(MapFileUtils.getTracksFolderPath(), "trip");
        gpx(new File(trip, "keep.gpx"), -41.29, 174.78);
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("manage", true).putExtra("start_folder", trip.getPath()));
        // The search for "zzz" leaves the list empty while keep.gpx is still on disk. Delete
        // Folder must still be withheld, because an empty list is not an empty folder.
        picker.searchBox.setText("zzz");
        picker.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(picker).isEmpty());
        picker.optionsButton.performClick();
        assertFalse(items().contains("Delete Folder\nDelete this folder"));
        // Once the real file is gone, a refresh runs in the background. The progress bar going to
        // GONE marks its end, and only then is the option expected.
        new File(trip, "keep.gpx").delete();
        picker.refreshCurrentFolder();
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE);
        picker.optionsButton.performClick();
        assertTrue(items().contains("Delete Folder\nDelete this folder"));
    }

    @Test
    public void shareAllForAnotherAppZipsTheFolderAndIsNotOfferedOnTheRoots() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "x.gpx"), -41.29, 174.78);
        gpx(new File(tracks, "sub/y.gpx"), -41.3, 174.7);
        File_picker picker = picker(new Intent(Intent.ACTION_GET_CONTENT).setClass(app, File_picker.class));
        picker.rootsButton.performClick();
        picker.optionsButton.performClick();
        // The roots view has no single folder to zip, so Share All must be absent. The list is
        // dismissed before the test moves into a folder.
        assertFalse(items().toString(), items().toString().contains("Send / Share All"));
        latestAlert().dismiss();
        tapRow(picker, "AMap Folder");
        tap(picker, "Tracks");
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE);
        picker.optionsButton.performClick();
        chooseItem("Send / Share All");
        waitFor(() -> picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(app.getPackageName() + ".ACTION_RETURN_FILE", result.getAction());
        // A TreeSet sorts the entry names, so the check does not depend on the order in which the
        // zip was written.
        java.util.Set<String> entries = new java.util.TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(result.getData()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Entry names are relative to Tracks, and the subfolder's file keeps its "sub/" prefix.
        assertEquals("[sub/y.gpx, x.gpx]", entries.toString());
    }

    /** Identical files are skipped, differing ones kept beside as name_1, entries leaving the folder refused. */
    @Test
    public void importComparesWithFilesThereAndRefusesEntriesOutsideTheFolder() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "a.gpx"), -41.29, 174.78);
        // Both files are 100000 bytes and differ only at byte 70000. A check of length, or of the
        // first bytes only, would wrongly call them identical.
        byte[] old = new byte[100000], changed = new byte[100000];
        Arrays.fill(old, (byte) 'o');
        Arrays.fill(changed, (byte) 'o');
        changed[70000] = 'c';
        Files.write(new File(tracks, "b.gpx").toPath(), old);
        // The zip holds a "sub/" folder entry with no content and four files: an exact copy of
        // a.gpx, a changed b.gpx, ../evil.gpx that points above Tracks, and sub/c.gpx. That gives
        // the "Import 4 Files" prompt.
        Uri uri = sender(zip("in.zip", "sub/", null, "a.gpx", Files.readAllBytes(new File(tracks, "a.gpx").toPath()),
            "b.gpx", changed, "../evil.gpx", old, "sub/c.gpx", old));
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("manage", true).putExtra("start_folder", tracks.getPath()));
        picker.optionsButton.performClick();
        chooseItem("Import new files");
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The started activity is a chooser wrapping a GET_CONTENT intent, so the real request
        // sits inside EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picked file comes back as ClipData, the way clip() builds it.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, clip(uri));
        answer("Import 4 Files to this folder?", null, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE);
        String report = shadowOf(latestAlert("")).getMessage().toString();
        // Expected tally: b_1.gpx and sub/c.gpx are copied (2), a.gpx is skipped as identical (1),
        // and ../evil.gpx is the one error. The text between "2 Files" and "copied" is not
        // checked.
        assertTrue(report, report.startsWith("2 Files") && report.endsWith("copied\n1 skipped : identical file already present\n1 error"));
        assertTrue(Arrays.equals(changed, Files.readAllBytes(new File(tracks, "b_1.gpx").toPath())));
        assertTrue(Arrays.equals(old, Files.readAllBytes(new File(tracks, "b.gpx").toPath())));
        assertTrue(new File(tracks, "sub/c.gpx").exists());
        assertFalse(new File(tracks.getParentFile(), "evil.gpx").exists());
        // The renamed copy, not the original b.gpx, must appear in the picker's recent files.
        assertTrue(picker.recentFiles.contains(new File(tracks, "b_1.gpx").getPath()));

        // A zip cut short (a download that stopped): no part of its file is kept as imported.
        File cut = zip("cut.zip", "cut.map", Files.readAllBytes(new File("target/test-data/nz.map").toPath()));
        // The zip is cut to half its length, so the entry for cut.map ends partway through.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), (int) cut.length() / 2));
        picker.optionsButton.performClick();
        chooseItem("Import new files");
        chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, clip(sender(cut)));
        // The import prompt appears only after the sent file is read, so the test waits for a
        // title starting "Import " before confirming.
        waitFor(() -> String.valueOf(shadowOf(latestAlert()).getTitle()).startsWith("Import "));
        press(AlertDialog.BUTTON_POSITIVE);
        latestAlert("");
        assertFalse(new File(tracks, "cut.map").exists());
    }

    @Test
    public void renameKeepsAnExistingNameAndAsksAboutAChangedExtension() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "a.gpx"), -41.29, 174.78);
        gpx(new File(tracks, "b.gpx"), -41.3, 174.7);
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("manage", true).putExtra("start_folder", tracks.getPath()));
        tap(picker, "a.gpx");
        picker.optionsButton.performClick();
        chooseItem("Rename");
        // Renaming a.gpx to the name of an existing file must not overwrite it. A toast reports
        // the clash.
        answer(null, "b.gpx", AlertDialog.BUTTON_POSITIVE);
        assertEquals("File exists", ShadowToast.getTextOfLatestToast());
        // The rename dialog stays open, still holding the typed "b.gpx", so the name can be edited
        // instead of retyped.
        assertEquals("b.gpx", ((EditText) shadowOf(latestAlert()).getView()).getText().toString());
        // Changing .gpx to .txt brings up a list that asks for confirmation. The second file in
        // the folder is left untouched.
        answer(null, "a.txt", AlertDialog.BUTTON_POSITIVE);
        chooseItem("Rename to a.txt");
        waitFor(() -> names(picker).contains("a.txt"));
        assertTrue(new File(tracks, "b.gpx").exists() && !new File(tracks, "a.gpx").exists());
    }

    /** Settings opened first after a process start, before anything listed the storage roots. */
    @Test
    public void settingsOpenFirstAfterAProcessStart() throws Exception {
        // Clearing the static storageRoots by reflection mimics a fresh process in which nothing
        // has listed the roots yet.
        java.lang.reflect.Field roots = MapFileUtils.class.getDeclaredField("storageRoots");
        roots.setAccessible(true);
        roots.set(null, null);
        Settings2 settings = open(Settings2.class, null).get();
        // The tracks folder is shown as a label path, "AMap Folder/Tracks", not as a raw file
        // path.
        assertEquals("AMap Folder/Tracks", settings.tracksFolderText.getText().toString());
    }

    @Test
    public void gpsPeriodIsKeptWithinHalfAMinuteAndDefaultsToTwoSeconds() {
        ActivityController<Settings2> screen = open(Settings2.class, null);
        // Each pair is input and expected result: 45000 is cut to 30000, -5 is raised to 0,
        // non-numeric text falls back to 2000, and 750 is kept.
        String[][] cases = {{"45000", "30000"}, {"-5", "0"}, {"often", "2000"}, {"750", "750"}};
        for (String[] c : cases) {
            screen.get().gpsPeriodEdit.setText(c[0]);
            // Pausing saves the field and resuming reads it back. Both the stored preference and
            // the redisplayed text must equal the expected value.
            screen.pause().resume();
            assertEquals(c[1], MapFileUtils.getPrefs(app).getString("gps_period_ms", ""));
            assertEquals(c[1], screen.get().gpsPeriodEdit.getText().toString());
        }
    }

    /** Without a removable card (the host's default) there is nothing to grant: Saf closes at once. */
    @Test
    public void sdCardAccessClosesWhenThereIsNoCard() {
        // With no removable card there is nothing to grant, so the screen must already be
        // finishing right after it opens.
        assertTrue(open(Saf.class, null).get().isFinishing());
    }

    @Test
    public void pickerOpensAtAHighlightedFileAndMarksIt() throws Exception {
        File maps = new File(MapFileUtils.getMapsDefaultDir());
        File map = new File(maps, "nz.map");
        Files.copy(new File("target/test-data/nz.map").toPath(), map.toPath());
        // Extensions are passed as one string separated by "|".
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("highlight_file", map.getPath())
            .putExtra("extensions", ".map|.mbtiles|.gemf|.amap"));
        // With no start_folder, the picker opens at the folder that holds the highlighted file.
        assertEquals(maps, picker.currentFolder);
        // The adapter builds the view for nz.map's position, so its styling can be checked
        // directly.
        TextView row = (TextView) picker.fileList.getAdapter()
            .getView(names(picker).indexOf("nz.map"), null, picker.fileList).findViewById(R.id.rowName);
        ForegroundColorSpan[] colour = ((Spanned) row.getText())
            .getSpans(0, row.length(), ForegroundColorSpan.class);
        // The highlighted name carries a red foreground span.
        assertEquals(android.graphics.Color.RED, colour[0].getForegroundColor());
        // Index 2 of getCompoundDrawables is the right-hand drawable, the mark beside the
        // highlighted row.
        assertTrue(row.getCompoundDrawables()[2] != null);
    }

    @Test
    public void sortByTrackDateAndNameKeepsFoldersFirst() throws Exception {
        File tracks = new File(MapFileUtils.getTracksFolderPath());
        gpx(new File(tracks, "a.gpx"), -41.29, 174.78);
        gpx(new File(tracks, "b.gpx"), -41.29, 174.78);
        // The track time in b.gpx is moved back to 2020, so "oldest first" puts b.gpx before
        // a.gpx. Folder z stays first.
        Files.write(new File(tracks, "b.gpx").toPath(),
            read(new File(tracks, "b.gpx")).replace("2024-01-02T03:04", "2020-01-02T03:04").getBytes());
        new File(tracks, "z").mkdir();
        File_picker picker = picker(new Intent(app, File_picker.class).putExtra("start_folder", tracks.getPath()).putExtra("extensions", ".gpx"));
        picker.sortButton.performClick();
        chooseItem("Track Date oldest first");
        waitFor(() -> names(picker).toString().equals("[z, b.gpx, a.gpx]"));
        picker.sortButton.performClick();
        chooseItem("Name Z - A");
        // Name Z - A gives the same order as the date sort, so sortMode == 3 is also checked to
        // confirm the new sort took effect.
        waitFor(() -> names(picker).toString().equals("[z, b.gpx, a.gpx]") && picker.sortMode == 3);
        picker.sortButton.performClick();
        chooseItem("Name A - Z");
        waitFor(() -> names(picker).toString().equals("[z, a.gpx, b.gpx]"));

        // A sort that ends after the roots opened leaves the roots on screen.
        picker.sortButton.performClick();
        // The sort is started and the roots are opened straight after it, so the sort ends while
        // the roots are showing.
        shadowOf(latestAlert().getListView()).performItemClick(1); // Name Z - A
        picker.rootsButton.performClick();
        // Waiting on an empty task on the picker's executor, then idling, lets the sort's result
        // reach the screen before the roots row is tapped.
        picker.executor.submit(() -> { }).get();
        idle(100);
        tapRow(picker, "Standard tracks folder");
        assertEquals(tracks, picker.currentFolder);
        // A row tapped while a sort runs picks the file it shows.
        picker.sortButton.performClick();
        shadowOf(latestAlert().getListView()).performItemClick(1);
        picker.executor.submit(() -> { }).get();
        // The row is tapped while the second sort may still be running. The result must be the
        // file shown at that row, a.gpx, not whatever the sort later puts there.
        picker.fileList.performItemClick(null, 1, 1);
        assertEquals(new File(tracks, "a.gpx").getPath(), shadowOf(picker).getResultIntent().getData().toString());
    }

    /**
     * Elevation files sent by another app, plain or zipped, are offered to the elevation folder;
     * "Choose another folder" copies them straight into the folder picked instead.
     */
    @Test
    public void elevationFilesGoToTheElevationFolderOrOneChosen() throws Exception {
        byte[] tile = new byte[2000];
        // The zip is written first, and the plain .hgt file is written in the same folder beside
        // it.
        File plain = new File(zip("S42E173.zip", "S42E173.hgt", tile).getParentFile(), "S41E174.hgt");
        Files.write(plain.toPath(), tile);
        // One ACTION_SEND_MULTIPLE with two URIs: the zipped tile and the plain tile.
        ClipData clip = ClipData.newRawUri("", sender(new File(plain.getParentFile(), "S42E173.zip")));
        clip.addItem(new ClipData.Item(sender(plain)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream");
        send.setClipData(clip);
        AMap amap = startThroughLanding(send).get();
        // The negative button is "Choose another folder", which starts File_picker from AMap.
        answer("Import 2 Files to elevation folder?", null, AlertDialog.BUTTON_NEGATIVE);
        idle(100);
        Intent request = startedFor(amap, File_picker.class);
        File_picker picker = picker(request);
        picker.newFolderButton.performClick();
        answer(null, "dem", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> picker.currentFolder.getName().equals("dem"));
        picker.chooseFolderButton.performClick();
        // The picker's result is fed back to AMap by hand, because Robolectric does not deliver it
        // on its own.
        shadowOf(amap).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        File dem = picker.currentFolder;
        // Both tiles must land in the chosen folder at full length, including the one taken out of
        // the zip.
        waitFor(() -> new File(dem, "S42E173.hgt").length() == tile.length && new File(dem, "S41E174.hgt").length() == tile.length);
    }

    /** The debug49 folder turns on the debug log: settings shows it and messages go to its log.txt. */
    @Test
    public void debugFolderTurnsOnTheLog() throws Exception {
        File debug = new File(MapFileUtils.getAppDataDir(), "debug49");
        debug.mkdirs();
        try {
            // Debug flags are read again after the folder exists, so the new folder takes effect
            // in this test.
            MapFileUtils.initDebugFlags(app);
            Settings2 settings = open(Settings2.class, null).get();
            assertEquals(View.VISIBLE, settings.debugOnlyView.getVisibility());
            assertTrue(read(new File(debug, "log.txt")).contains("Settings Create"));
        } finally {
            new File(debug, "log.txt").delete();
            debug.delete();
            // The folder is removed and the flags are read once more, so later tests do not run
            // with the debug log on.
            MapFileUtils.initDebugFlags(app);
        }
    }

    /** A track sent beside a map counts as a track (so the import goes to the tracks folder). */
    @Test
    public void sentTrackCountsAsTrack() throws Exception {
        File dir = RuntimeEnvironment.getTempDirectory().create("sent").toFile();
        gpx(new File(dir, "walk.gpx"), -41.29, 174.78);
        // nz.map is 100 zero bytes; only its name is used to count it as a known type.
        Files.write(new File(dir, "nz.map").toPath(), new byte[100]);
        AMap.FileSummary summary = new AMap.FileSummary(Arrays.asList(sender(new File(dir, "walk.gpx")), sender(new File(dir, "nz.map"))), app);
        assertTrue(summary.hasGpx && summary.hasKnownType);
        // The track is listed as "walk", without its extension, while the map keeps its full file
        // name.
        assertEquals("walk\nnz.map\n", summary.summary);
    }

    /**
     * Wraps one URI as ClipData in a result intent, the form in which the picker's caller receives
     * picked files.
     */
    static Intent clip(Uri uri) {
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", uri));
        return data;
    }

    /** The items of the latest list dialog. */
    static List<String> items() {
        // Each item is turned into a string, so titles with a "\n" subtitle can be matched whole.
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(latestAlert()).getItems()) items.add(item.toString());
        return items;
    }
}
