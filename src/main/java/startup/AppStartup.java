/*
 * Creates mapsforge's Android graphic factory from the application, which map views rely on.
 */
package startup;

import android.app.Application;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/** Application-wide set-up that must run before any map view is made. */
public final class AppStartup {
    public static void init(Application app) {
        AndroidGraphicFactory.createInstance(app);
    }
}
