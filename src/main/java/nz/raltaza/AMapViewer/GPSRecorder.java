/*
 * Runs as a foreground service that receives location fixes and writes each raw fix to an optional
 * full-detail GPX file. It also passes each fix to a TrackSimplifier built over the shared
 * trackPoints list, with outputWriter as its writer. Other code must set the static outputWriter
 * and rawFileName before starting the service, because onStartCommand stops the service when no
 * writer is set. onCreate builds the shared lists, hands them to the map activity's recording
 * track and posts the foreground notification. onStartCommand opens the full file and registers
 * for updates, and onDestroy unregisters, writes the GPX footers and clears the handler. When
 * addSample accepts a fix, the map is asked to redraw and the notification shows distance,
 * elevation and elapsed time.
 */
package nz.raltaza.AMapViewer;

import app.ids.ColorIds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import compat.NotificationChannels;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

// Foreground service that listens to GPS, compiles the track and stores it in GPX files.
public class GPSRecorder extends Service {
    /**
     * Registered in onStartCommand and again after each restart; removed by message 1265 and in
     * onDestroy.
     */
    LocationForwarder locationListener = new LocationForwarder();

    /**
     * Set true at the end of onCreate and false at the start of onDestroy; static so it can be
     * read without a service reference.
     */
    static boolean recording = false;

    /**
     * A null writer makes onStartCommand stop the service and makes updateNotification skip its
     * update.
     */
    static FileWriter outputWriter;
    /**
     * Read only by openFullTrackFile, which derives the full file's name from it.
     */
    static String rawFileName;

    // The track is shared between the recorder service and the map activity.
    static List trackPoints;
    static Vector recentPoints;

    /**
     * Set in onStartCommand and cleared in onDestroy; the weak reference does not keep a destroyed
     * service reachable.
     */
    static WeakReference recorderRef;

    /**
     * Stays null when the HiDef165 folder is missing or opening fails, and then raw samples are
     * not saved.
     */
    FileWriter fullWriter;  // every received point is written to this file

    TrackSimplifier tracker;

    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;

    /**
     * Created in onCreate and set to null in onDestroy, so messages can only be sent while the
     * service exists.
     */
    static Handler handler;

    private void startLocationUpdates() {
        LocationRequests.requestUpdates(this, locationListener);
    }

    /**
     * Message 1265 unregisters the listener and registers it again 1000 ms later; every message is
     * reported as handled.
     */
    private boolean handleMessage(Message msg) {
        if (msg.what == 1265) { // restart location updates after a short pause

            LocationRequests.removeUpdates(this, locationListener);
            // Posted on the same handler, so removeCallbacksAndMessages in onDestroy cancels a
            // pending restart.
            handler.postDelayed(() -> startLocationUpdates(), 1000);
        }

        return true;
    }

    class LocationForwarder implements LocationRequests.LocationCallback {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    }

    void onLocation(Location location) {
        if (location == null)
            return;

        // Every raw sample goes to the full file before TrackSimplifier filtering. Write errors are
        // ignored so the main track keeps recording.
        TrackPoint tp = new TrackPoint(location);
        if (fullWriter != null) {
            try {
                GpxTrack.writeTrackPoint(fullWriter, tp);
            } catch (Exception ex) {
            }
        }

        // The map redraw and notification update happen only when addSample returns true; other
        // samples reach only the full file.
        if (tracker.addSample(tp)) {
            notifyMapRedraw();

            List points = tracker.points;
            TrackPoint last = (TrackPoint) points.get(points.size() - 1);
            updateNotification(tracker.trackLength, last.altitude, last.time);
        }
    }

    void notifyMapRedraw() {
        if (AMap.activityStarted && AMap.uiHandler != null)
            AMap.uiHandler.sendEmptyMessage(3126);
    }

    void updateNotification(double length, double altitude, long lastTime) {
        if (trackPoints.size() < 1)
            return;
        if (outputWriter == null) {
            return;
        }

        // Whole minutes since the first track point, because times are in milliseconds. For
        // example, a gap of 5,430,000 ms gives 90, shown as "Time 1:30", and a length of 12340 m
        // shows "Dist 12.34km".
        int diff = (int) ((lastTime - ((TrackPoint) trackPoints.get(0)).time) / 60e3);
        notificationBuilder.setContentText(String.format("Dist %.2fkm. Ele %.0fm.  Time %d:%02d", length / 1000, altitude, diff / 60, diff % 60));

        Notification notification = notificationBuilder.build();
        // Id 3 matches startForeground, so this replaces the foreground notification instead of
        // adding one.
        notificationManager.notify(3, notification);
    }

    void openFullTrackFile() {
        // The folder is not created here, so the full file is written only if the folder already
        // exists.
        File dir = new File(MapFileUtils.getTracksFolderPath(), "HiDef165");
        if (!dir.isDirectory())
            return;

        File raw = new File(rawFileName);
        // For example, "trip.raw.gpx" becomes "trip.full.gpx"; a name without that suffix is used
        // unchanged.
        String outName = raw.getName().replace(".raw.gpx", ".full.gpx");
        File output = new File(dir, outName);
        try {
            fullWriter = new FileWriter(output);
            GpxTrack.writeGpxHeader(fullWriter, "hd");
            GpxTrack.writeTrackHeader(fullWriter, "test", null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        MapFileUtils.logDebug("GPS Receiver Service onCreate");
        super.onCreate();

        // Fresh lists are built on each creation, so points from an earlier recording are not
        // carried over.
        trackPoints = new ArrayList(100);
        tracker = new TrackSimplifier(trackPoints);
        recentPoints = new Vector();

        // Share the recording track with the map activity
        if (AMap.currentInstance != null) {
            // The weak reference may already be cleared, hence the second null check.
            AMap mapActivity = (AMap) AMap.currentInstance.get();
            if (mapActivity != null && mapActivity.recordingTrack != null) {
                mapActivity.recordingTrack.waypoints = recentPoints;
                mapActivity.recordingTrack.points = trackPoints;
            }
        }

        // Get an instance of the NotificationManager service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, Landing.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // From Android 12 a PendingIntent must declare whether it is mutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist from Android 8, so older versions use the plain builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = NotificationChannels.builderFor(this, "NOTIF_CHANNEL_RECORD");
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        notificationBuilder
                .setSmallIcon(ColorIds.colorIdD)
                .setContentTitle("AMap recording")
                .setContentText("") // will say length and time
                .setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build();

        try {
            // Failures are ignored, and the service then keeps running without foreground status.
            startForeground(3, notification);
        } catch (Exception ex) {
        }

        handler = new Handler((msg) -> handleMessage(msg));

        recording = true;
    }

    @Override
    public void onDestroy() {
        MapFileUtils.logDebug("Destroying GPS receiving Service");

        recording = false;
        LocationRequests.removeUpdates(this, locationListener);

        // The footers are written and the static writer is cleared, so a new file must be set up
        // before the next start.
        if (outputWriter != null) {
            GpxTrack.writeGpxFooter(outputWriter);
            outputWriter = null;
        }
        if (fullWriter != null) {
            GpxTrack.writeGpxFooter(fullWriter);
            fullWriter = null;
        }

        // A restart of updates still waiting would register the listener again after this.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        recorderRef = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MapFileUtils.logDebug("GPS Receiver Service onStartCommand");

        recorderRef = new WeakReference(this);

        // Runtime permissions apply from Android 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location not enabled for this app", Toast.LENGTH_LONG).show();
                return START_NOT_STICKY;
            }
        }

        if (outputWriter == null) {
            MapFileUtils.toastOnMain("No file set up");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The full file is opened before updates start, so the first fix is written to it.
        openFullTrackFile();
        tracker.writer = outputWriter;

        LocationRequests.requestUpdates(this, locationListener);

        return START_NOT_STICKY; // Service will not automatically restart
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
