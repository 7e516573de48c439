/*
 * Checks the smaller rules behind the start and exit paths, reusing a StartJobsTest instance for
 * its helpers and its static reset. Each test starts through Landing with prepared preferences or
 * intents, then reads the dialogs, toasts and started activities Robolectric records.
 */
package nz.raltaza.AMapViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules StartJobsTest rests on: the start dialog queue, what Landing refuses, what AMap opens, the exit warnings. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    final StartJobsTest run = new StartJobsTest();

    @Before
    public void resetStatics() {
        run.resetStatics();
    }

    @After
    public void close() throws Exception {
        TestSupport.endScreens();
    }

    @Test
    public void upgradeWithManyTracksQueuesWhatsNewThenManyTracksThenDownloads_onceAWeek() {
        StringBuilder saved = new StringBuilder();
        // 31 saved entries under /gone/, each a path followed by a tab and 0, make the Saved
        // Tracks question come up; none of the files exist.
        for (int i = 0; i < 31; i++) saved.append("/gone/").append(i).append(".gpx\t0\n");
        // A current_install_version below the app's own makes this start an upgrade, so New
        // Version is queued first.
        MapFileUtils.getPrefs(run.application).edit().putInt("current_install_version", 3800)
            .putBoolean("prefs_granted_notification_permission", false).putString("loaded_tracks", saved.toString()).commit();
        AMap amap = run.start(TestSupport.launcher()).get();
        // "Yes" opens the what's new page; the queue goes on when the help window returns
        TestSupport.answer("New Version", null, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult help = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals("WhatsNew.html", help.intent.getStringExtra("first_page"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Returning from the help screen, with any result, lets the queue go on to the next
        // dialog.
        amap.onActivityResult(help.requestCode, Activity.RESULT_CANCELED, null);
        TestSupport.answer("Saved Tracks", null, DialogInterface.BUTTON_NEGATIVE);
        TestSupport.answer("Maps", null, DialogInterface.BUTTON_NEGATIVE);
        // the next start in the same week: nothing to ask
        amap.checkStartupTasks(31);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void landingStartsNothingForGeoOrOtherSchemes() {
        // Each Uri goes to Landing alone, and the Uri text is the assertion message, so a failure
        // names the scheme.
        for (String uri : new String[] {"geo:-41.28,174.77", "https://example.org/walk.gpx"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(run.application, Landing.class);
            assertTrue(TestSupport.open(Landing.class, view).get().isFinishing());
            assertNull(uri, shadowOf(run.application).getNextStartedActivity());
        }
    }

    @Test
    public void viewOfAFileOpensAGpxAndRefusesOtherTypes() throws Exception {
        File gpx = StartJobsTest.copyResource("walk.gpx", run.application.getExternalCacheDir());
        // A file Uri opens as a track under its plain path. A .txt path is then refused with a
        // toast, and the track count stays at one.
        AMap amap = run.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).get();
        assertEquals(gpx.getPath(), amap.tracks.get(0).filePath);
        amap.openUri(Uri.fromFile(new File(gpx.getParent(), "notes.txt")));
        TestSupport.idle(100);
        assertEquals("Can't display this file type", ShadowToast.getTextOfLatestToast());
        assertEquals(1, amap.tracks.size());
    }

    @Test
    public void exitAsksWhileRecordingAndIsRefusedWhileDownloading() {
        run.startDialogsDone();
        AMap amap = run.start(TestSupport.launcher()).get();
        // recording is set directly, which changes the exit menu without a real recording; its
        // first item asks for confirmation instead of finishing.
        amap.recording = true;
        amap.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop Recording and Exit", shadowOf(exit).getItems()[0].toString());
        shadowOf(exit).clickOnItem(0);
        assertEquals("Confirm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(amap.isFinishing());
        amap.recording = false;
        // While a download runs, the first item is refused with a toast; item 2 cancels, leaving
        // AMap running and starting no home screen.
        download.running = true;
        amap.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("You can't exit while downloading", ShadowToast.getTextOfLatestToast());
        amap.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(amap.isFinishing());
        assertNull(shadowOf(run.application).getNextStartedActivity());
    }
}
