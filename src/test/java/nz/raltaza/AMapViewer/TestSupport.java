package nz.raltaza.AMapViewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the program as the launcher does and lets its main looper run. */
class TestSupport {
    /** Hands the intent to Landing, follows the intent Landing starts, creates AMap with it. */
    static AMap startThroughLanding(Intent launch) {
        launch.setClass(RuntimeEnvironment.getApplication(), Landing.class);
        Robolectric.buildActivity(Landing.class, launch).setup();
        Intent toAMap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AMap amap = Robolectric.buildActivity(AMap.class, toAMap).setup().get();
        idle(1000);
        return amap;
    }

    /** Runs the main looper for about the given time, so background work can post back. */
    static void idle(long millis) {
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
}
