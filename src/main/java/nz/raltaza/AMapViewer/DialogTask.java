package nz.raltaza.AMapViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import java.util.List;

/**
 * Encapsulates the arguments for runCopyTask
 */
public final class DialogTask implements Runnable {
    public final Activity activity;
    public final List items;
    public final MapFileUtils.ImportProgress optionsCallback;
    public final boolean cancelable;
    public final boolean dismissOnSelect;
    public final String title;
    public final Handler handler;
    public final AlertDialog dialog;
    public final MapFileUtils.ImportCallback resultListener;

    /**
     * Only references are stored, so later changes to items are seen when run() executes.
     */
    public DialogTask(Activity activity, List items, MapFileUtils.ImportProgress optionsCallback,
                      boolean cancelable, boolean dismissOnSelect, String title,
                      Handler handler, AlertDialog dialog, MapFileUtils.ImportCallback resultListener) {
        this.activity = activity;
        this.items = items;
        this.optionsCallback = optionsCallback;
        this.cancelable = cancelable;
        this.dismissOnSelect = dismissOnSelect;
        this.title = title;
        this.handler = handler;
        this.dialog = dialog;
        this.resultListener = resultListener;
    }

    /**
     * Passes the arguments captured at construction unchanged. Implementing Runnable lets the call
     * be posted, e.g. to handler, and run later.
     */
    @Override
    public final void run() {
        MapFileUtils.runCopyTask(activity, items, optionsCallback, cancelable, dismissOnSelect, title,
                               handler, dialog, resultListener);
    }

}
