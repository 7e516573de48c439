/*
 * Shared helpers for the Robolectric tests. Screens are opened through open, which records each
 * controller in the static screens list, and ended through end or endScreens. Every test calls
 * endScreens in its @After, so nothing carries into the next test. Time passes only through idle
 * and waitFor, which run the main looper in short steps while real threads work. Dialogs and menus
 * are found through the latest alert and a depth-first view search, so each helper acts on
 * whatever was shown last.
 */
package nz.raltaza.AMapViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.mapsforge.map.layer.LayerManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the program as the launcher does, lets its main looper run and works its screens as a user does. */
class TestSupport {
    /**
     * The intent the home screen sends when the app's icon is tapped.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The screens the running test started and has not ended, the latest last. */
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Hands the intent to Landing, follows the intent Landing starts, creates AMap with it. */
    static ActivityController<AMap> startThroughLanding(Intent launch) {
        // Landing gets exactly the caller's intent, retargeted. Only the first activity it started
        // is followed, so that activity must be AMap.
        launch.setClass(RuntimeEnvironment.getApplication(), Landing.class);
        open(Landing.class, launch);
        Intent toAMap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AMap> amap = open(AMap.class, toAMap);
        // A second of looper time lets AMap's start work post back before the caller looks.
        idle(1000);
        return amap;
    }

    /** Creates the screen with the intent and shows it; {@link #endScreens} ends it with the test. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the screen is already
        // shown when returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /**
     * Ends the screen from whatever state it is in. MapView.destroy does not wait for its drawing
     * thread, so a map screen first pauses the thread and lets it finish its frame.
     */
    static void end(ActivityController<? extends Activity> screen) throws InterruptedException {
        // Removed first, so endScreens, which loops until the list is empty, cannot pick the same
        // screen again even if closing throws.
        screens.remove(screen);
        if (screen.get() instanceof AMap && ((AMap) screen.get()).mapView != null) {
            LayerManager drawing = ((AMap) screen.get()).mapView.getLayerManager();
            drawing.pause();
            // Up to 200 tries 10 ms apart, about two seconds. If the thread never reports pausing,
            // the screen is closed anyway.
            for (int i = 0; i < 200 && !drawing.isPausing(); i++) {
                mapImage((AMap) screen.get()); // the frame shown, so the next one can be drawn
                Thread.sleep(10);
            }
        }
        screen.close();
    }

    /** The map as the screen shows it. */
    static Bitmap mapImage(AMap amap) {
        View v = amap.mapView;
        // A width or height of zero makes createBitmap throw, so the map view must already be laid
        // out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Ends every screen the test started and has not ended, the latest first. */
    static void endScreens() throws InterruptedException {
        while (!screens.isEmpty()) end(screens.get(screens.size() - 1));
    }

    /** Runs the main looper for about the given time, so background work can post back. */
    static void idle(long millis) {
        // Runs at least one looper pass even for zero, with 20 ms sleeps between passes; an
        // interrupt ends the wait early.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (at most 60 s). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // Turns a condition that never holds into a failed assertion rather than a hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /** The first view under v that passes the test. */
    static View find(View v, Predicate<View> test) {
        // Depth-first with children in order, so the first match in that order wins; null when
        // nothing matches.
        if (test.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the main menu with its on-screen button and clicks the row of the item. */
    static void menu(AMap amap, int itemId) {
        amap.findViewById(R.id.on_screen_position).performClick();
        row(amap, itemId);
    }

    /** Clicks the row of the item in the menu shown now (main menu or a track menu). */
    static void row(AMap amap, int itemId) {
        // Menu rows carry their MenuItem as the tag, and isShown skips rows of menus that are
        // hidden, so only the menu on screen counts.
        View row = find(amap.getWindow().getDecorView(), v -> v.getTag() instanceof MenuItem
            && ((MenuItem) v.getTag()).getItemId() == itemId && v.isShown());
        assertNotNull("menu row " + amap.getResources().getResourceEntryName(itemId), row);
        row.performClick();
        idle(200);
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog, once it shows with the title (at most 60 s). */
    static AlertDialog latestAlert(String title) {
        // String.valueOf turns a missing title into "null", which matches no expected title,
        // instead of throwing.
        waitFor(() -> latestAlert() != null && latestAlert().isShowing()
            && title.equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        return latestAlert();
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        latestAlert().getButton(which).performClick();
        idle(100);
    }

    /** Clicks an item of the latest dialog's list. */
    static void choose(int index) {
        shadowOf(latestAlert().getListView()).performItemClick(index);
        idle(300);
    }

    /** Clicks the item of the latest list dialog whose text, without its tick, starts with the words. */
    static void chooseItem(String text) {
        ListView list = latestAlert().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().replace("\u2714", "").trim().startsWith(text)) {
                choose(i);
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    /**
     * The latest dialog (once it shows the title, if one is given): types the text (if any) into
     * its box and presses the button.
     */
    static void answer(String title, String text, int button) {
        AlertDialog dialog = title == null ? latestAlert() : latestAlert(title);
        assertTrue("dialog showing", dialog.isShowing());
        // The first EditText found in the dialog's view tree receives the text.
        if (text != null) ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        dialog.getButton(button).performClick();
        idle(300);
    }

    /** Answers the File_picker started with the request code with the files, as File_picker returns them. */
    static void pickerReturns(Activity activity, int requestCode, File... files) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(File_picker.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
        // The first path goes in as data and all of them in the files extra; with no files,
        // paths[0] throws.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse(paths[0])).putExtra("files", paths));
        idle(300);
    }

    static String read(File f) throws Exception {
        return read(new FileInputStream(f));
    }

    static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // The stream is closed even when reading fails, and the bytes are decoded as UTF-8.
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }
}
