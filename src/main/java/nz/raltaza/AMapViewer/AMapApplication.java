/*
 * Runs once when the application process starts. On a first launch, meaning the preference store
 * is empty, it seeds the install-version and folder-setup preferences. It marks folder setup as
 * pending whenever write-storage permission is missing. It then decides whether the legacy folder
 * is used, stores the application context, and runs the startup, notification-channel, storage and
 * debug initialisers in that order.
 */
package nz.raltaza.AMapViewer;

import startup.AppStartup;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class AMapApplication extends Application {
    private static Context appContext;
    static boolean useLegacyAMapFolder = false;

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = MapFileUtils.getPrefs(this);
        // An empty map means no key of any kind is stored, so this branch runs only on a fresh
        // install or after the preferences are cleared.
        if (settings.getAll().size() == 0) {
            // no settings yet: record the install version and request the folder setup
            int ver = 3902;
            SharedPreferences.Editor e = settings.edit();
            e.putInt("first_install_version", ver);
            e.putInt("current_install_version", ver);
            e.putBoolean("new_folders", true);
            e.apply();
        }
        // Runtime permission checks exist only from API 23, so on older releases this step is
        // skipped and any earlier "new_folders" value stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences.Editor e = settings.edit();
                e.putBoolean("new_folders", true);
                e.apply();
            }
        }
        // True only when no folder setup is pending and MapFileUtils.hasAMapFolder() reports a folder.
        useLegacyAMapFolder = !settings.getBoolean("new_folders", false) &&
                           MapFileUtils.hasAMapFolder();
        // getContext() returns null until this assignment runs, so the calls above it see a null
        // static context, while the initialisers after it see it set.
        AMapApplication.appContext = this;
        AppStartup.init(this);
        AMap.createNotificationChannels(this);
        MapFileUtils.initStorageDirs(this);
        MapFileUtils.initDebugFlags(this);
        MapFileUtils.logDebug("AMap application created Pid=" + android.os.Process.myPid());
    }
}
