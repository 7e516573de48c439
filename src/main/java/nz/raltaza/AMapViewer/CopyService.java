/*
 * Runs a caller's Runnable on a background thread while this service is bound, and can show a
 * foreground notification for the duration. runInService binds with BIND_AUTO_CREATE. When the
 * CopyBinder arrives, the connection can start the foreground notification, then starts a thread
 * that runs the task, reports the outcome and unbinds. The builder and notificationManager fields
 * carry state from onCreate and startForegroundNotification into updateNotification, so on one
 * instance those two must run before any update.
 */
package nz.raltaza.AMapViewer;

import app.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import compat.NotificationChannels;

public class CopyService extends Service {

    /**
     * Hands out the outer service instance, so a same-process connection can call its methods
     * directly.
     */
    final CopyBinder binder = new CopyBinder();
    NotificationManager notificationManager;
    Notification.Builder builder;
    String title;

    class CopyBinder extends Binder {
        CopyService getService() {
            return CopyService.this;
        }
    }

    static void runInService(final Context context, final Runnable task, final String title, final boolean showNotification) {

        // service connection to bind to copy service
        ServiceConnection sc = new ServiceConnection() {

            // Runs on the worker thread. If the task throws, the user sees a failure toast and the
            // notification is not updated. The unbind runs in either case, so the binding is
            // always released. Once no binding holds the auto-created service, it can be
            // destroyed.
            private void runTask(Runnable task, boolean showNotification, CopyService svc, String title, Context context) {
                try {
                    task.run();
                    if (showNotification)
                        svc.updateNotification(title + " completed", "Notification will go away soon");
                }
                catch (Exception e) {
                    // Catches exceptions from the task and also from updateNotification.
                    MapFileUtils.toastOnMain(title + " failed");
                }
                try {
                    // Here `this` is the ServiceConnection, the same object that was passed to
                    // bindService.
                    context.unbindService(this);
                }
                catch (Exception e) { }
                MapFileUtils.logDebug("Copy service ending for " + title);
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // called when the service is bound : run the runnable in background
                MapFileUtils.logDebug("Copy Service starting for " + title);
                // If the binder is of another type, svc stays null: the task never runs and the
                // binding is not released.
                final CopyService svc = binder instanceof CopyBinder ? ((CopyBinder) binder).getService() : null;
                if (svc != null) {
                    if (showNotification)
                        svc.startForegroundNotification(title);
                    // onServiceConnected runs on the main thread, so the task gets its own thread
                    // to avoid blocking the UI.
                    new Thread(() -> runTask(task, showNotification, svc, title, context)).start();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                MapFileUtils.logDebug("Service disconnected");
            }
        };
        // bind to copy service. sc gets called when connected.
        context.bindService(new Intent(context, CopyService.class), sc, Context.BIND_AUTO_CREATE);
    }

    @Override
    public CopyBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Depends on builder having been set by startForegroundNotification. Reusing id 54321 replaces
     * the foreground notification rather than adding a second one.
     */
    public void updateNotification(String title, String message) {

        builder.setContentTitle(title);
        builder.setContentText(message);
        notificationManager.notify(54321, builder.build());
    }

    /**
     * Tapping the notification launches Landing as a launcher-style MAIN intent in a new task.
     */
    void startForegroundNotification(String title) {

        this.title = title;

        // if user clicks on it, bring back app
        Intent nintent = new Intent(this, Landing.class);
        nintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nintent.setAction(Intent.ACTION_MAIN);
        nintent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pi = PendingIntent.getActivity(this, 0, nintent, PendingIntent.FLAG_IMMUTABLE);

        // From Android O onward a notification must belong to a channel, so the builder comes from
        // the compat helper with the copy channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannels.builderFor(this, "NOTIF_CHANNEL_COPY");
        }
        else {
            builder = new Notification.Builder(this);
        }

        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.notification_icon).setContentTitle(this.title).setContentText("").setContentIntent(pi);
        Notification notif = builder.build();
        // Any failure to enter the foreground is swallowed, and the task still runs afterwards.
        try {
            startForeground(54321, notif);
        }
        catch (Exception e) { }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Set here, before onBind can hand out the binder, so it is ready when updateNotification
        // needs it.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {

        MapFileUtils.logDebug("Copy service destroyed");
    }
}
