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
    public final List uris;
    public final MapFileUtils.ImportProgress progress;
    public final boolean delete;
    public final boolean move;
    public final String targetFolder;
    public final Handler uiHandler;
    public final AlertDialog dialog;
    public final MapFileUtils.ImportCallback importCallback;

    /**
     * Only references are stored, so later changes to uris are seen when run() executes.
     */
    public DialogTask(Activity activity, List uris, MapFileUtils.ImportProgress progress,
                      boolean delete, boolean move, String targetFolder,
                      Handler uiHandler, AlertDialog dialog, MapFileUtils.ImportCallback importCallback) {
        this.activity = activity;
        this.uris = uris;
        this.progress = progress;
        this.delete = delete;
        this.move = move;
        this.targetFolder = targetFolder;
        this.uiHandler = uiHandler;
        this.dialog = dialog;
        this.importCallback = importCallback;
    }

    /**
     * Passes the arguments captured at construction unchanged. Implementing Runnable lets the call
     * be posted, e.g. to uiHandler, and run later.
     */
    @Override
    public final void run() {
        MapFileUtils.runCopyTask(activity, uris, progress, delete, move, targetFolder,
                               uiHandler, dialog, importCallback);
    }

}
