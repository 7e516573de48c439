/*
 * The single test does all the work, and the @After hook ends the screens it opened, so the map
 * drawing thread is paused before Robolectric tears down. printTexts is its only helper and walks
 * the view tree depth-first.
 */
package nz.raltaza.AMapViewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric: does the launcher's part and no more. Starts Landing with
 * MAIN/LAUNCHER, or with VIEW for the file given as -Dstart.uri=FILE, follows the intent Landing
 * sends to AMap, runs the main looper until the screen settles, prints the texts on screen and
 * saves the screen to target/start.png. As a display does, it redraws the window until the map
 * view's frames stop changing (the map view draws in its own thread and shows a frame only when
 * the window is drawn).
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @After
    public void close() throws Exception {
        TestSupport.endScreens();
    }

    @Test
    public void start() throws Exception {
        // Without -Dstart.uri the launcher intent is used. A given path is made absolute before it
        // becomes a file Uri, so a relative path resolves against the test run's working
        // directory.
        String file = System.getProperty("start.uri");
        Intent launch = file == null
            ? TestSupport.launcher()
            : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        Activity amap = TestSupport.startThroughLanding(launch).get();
        // Two more seconds of looper time let background loading post back before the screen is
        // read.
        TestSupport.idle(2000);
        View screen = amap.getWindow().getDecorView();
        System.out.println("== screen of " + amap.getClass().getSimpleName());
        printTexts(screen);
        // getLatestDialog also returns a dialog that was dismissed, so isShowing decides whether
        // it is still on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The display redraws the window while the map view hands over new frames: draw until
        // two frames in a row are the same.
        Bitmap bitmap = null;
        // At most 25 draws with 200 ms of looper time between them, about five seconds. If no two
        // frames ever match, the last one drawn is saved.
        for (int i = 0; i < 25; i++) {
            // A new bitmap for every draw keeps the previous frame intact for sameAs.
            Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(frame));
            if (bitmap != null && frame.sameAs(bitmap)) break;
            bitmap = frame;
            TestSupport.idle(200);
        }
        // Creates target if it is not there yet; without it the stream below would fail to open.
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to target/start.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with all its children, so only what shows is
        // printed; empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
