/*
 * Shows the bound download service's recent results, current job and queue as one list, rebuilding
 * it every second while the screen is visible. Touching a row offers to remove it from the queue,
 * cancel it or retry it, or returns a map or skyline-redraw request to the caller. The rows list
 * mirrors the adapter by position, so a click index selects its RowInfo. A static DownloadManager
 * receiver unzips finished ".zip.download" files inside CopyService. The static progressMap
 * records per-archive percent and stops a second unzip of the same archive.
 */
package nz.raltaza.AMapViewer;

import app.R;
import app.ids.GeoMath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadControl extends Activity {

    /**
     * Static so the static receiver can query it. It is assigned in onCreate.
     */
    static DownloadManager downloadManager;
    ListView listView;
    ArrayAdapter adapter;
    download downloadService;
    List items = new ArrayList();
    TreeMap sortedItems = new TreeMap();
    /**
     * Stops the one-second refresh loop between onStop and onStart.
     */
    boolean paused;
    /**
     * True when the list shows only the placeholder row, so clicks are ignored.
     */
    boolean emptyState;
    Handler handler;
    final boolean debugMode = false;
    /**
     * Maps an archive URI string to its unzip percent. An entry's presence also marks that archive
     * as started.
     */
    static Map progressMap = new HashMap();
    /**
     * Archive paths whose every entry was extracted and whose zip was deleted.
     */
    static List<String> unzippedFiles = new ArrayList<>();
    /**
     * One RowInfo per real adapter row, in the same order, so a click position indexes it.
     */
    List<RowInfo> rows = new ArrayList<>();

    private void cancelDownload(RowInfo r, DialogInterface dialog, int which) {
        // Position 0 is "Cancel this download". Position 1, "Back", does nothing.
        switch (which) {
        case 0:
            downloadService.cancel(r.downloadId);
            refreshRows();
            break;
        default:
        }
    }

    private void retryDownload(download.DownloadResult r, DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            // Re-submits with the original URL, name, file type and mobile-data setting.
            download.checkAndStart(Uri.parse(r.url), r.fileName, this, r.fileType, r.allowMobile);
            break;
        default:
        }
    }

    private void removeFromQueue(RowInfo r, DialogInterface dialog, int which) {

        switch (which) {
        case 0:
            // Removes each queued request whose id matches the row. The list catches up on the
            // next one-second refresh.
            for (download.DownloadRequest i: downloadService.getQueue()) {
                if (i.id == r.downloadId)
                    downloadService.queue.remove(i);
            }
            break;
        default:
        }
    }

    private void onRowClick(AdapterView<?> adapterView, View view, int pos, long l) {

        showRowActions(pos);
    }

    private static void unzipDownload(String url) {
        // The throwaway job only collects status, so progress reaches other code only through
        // progressMap.
        unzipArchive(url, new download.DownloadJob());
    }

    /**
     * Makes two passes. The first sums the uncompressed sizes of entries that have a destination
     * folder. If the sum is zero it returns, leaving both the zip and its progressMap entry in
     * place. The second writes each file to a ".unz" temp file, then hands it to
     * download.deliverFile under its real name. The zip is deleted only after every entry is out.
     * On any exception, the current temp file and the guard are removed, so a later broadcast can
     * retry.
     */
    public static void unzipArchive(String zipPath, download.DownloadJob job) {

        final int chunkSize = 32768;
        job.unzipping = true;
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[chunkSize];
        Vector<String> extractedFiles = new Vector<>();
        Uri uri = Uri.parse(zipPath);
        String tempFilePath = null;

        try {
            ZipFile zip = new ZipFile(uri.getPath());
            try {
                Enumeration zipEntries = zip.entries();
                // add up total to be unzipped
                List<ZipEntry> entries = new ArrayList<>();
                long total = 0;
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) zipEntries.nextElement();
                    MapFileUtils.logDebug("zipped file " + entry.getName());
                    // An empty folder means the file type has no destination, so the entry is
                    // neither counted nor extracted.
                    if ("".equals(download.getFolderFor(entry.getName())))
                        continue;
                    total += entry.getSize();
                    entries.add(entry);
                }
                if (total == 0)
                    return;
                int lastPercent = -1;
                long done = 0;

                for (ZipEntry entry : entries) {

                    String zipElement = entry.getName();
                    // Directory entries produce no file.
                    if (zipElement.endsWith("/"))
                        continue;

                    // The path prefix is dropped, so "tiles/a.map" becomes "a.map", stored flat in
                    // the folder for its name.
                    String fileName = zipElement.substring(zipElement.lastIndexOf("/") + 1);
                    String location = download.getFolderFor(fileName);
                    if (location.equals(""))
                        continue;
                    File file = new File(location, fileName);
                    // Writing to a temp name keeps a partly written file from appearing under its
                    // final name.
                    File tempFile = new File(location, fileName + ".unz");
                    tempFilePath = tempFile.getAbsolutePath();
                    os = Saf.openOutputStream(tempFilePath);
                    if (os == null) {
                        throw new Exception("Failed to get outputstream for " + tempFile.getAbsolutePath());
                    }
                    is = zip.getInputStream(entry);

                    int n;

                    // A negative count ends the entry, and each chunk is written as read.
                    while ((n = MapFileUtils.readFully(is, buffer)) >= 0) {
                        os.write(buffer, 0, n);
                        done += n;

                        // Computed in long arithmetic before narrowing. For example, 50 MB done of
                        // 200 MB gives 25. Only a change in percent updates the message and the
                        // map.
                        int percent = (int)(done * 100 / total);
                        if (percent != lastPercent) {
                            job.errorMessage = "Unzipping " + percent + "%";
                            progressMap.put(zipPath, percent);
                            lastPercent = percent;
                        }
                    }
                    // Closed before delivery so the written data is complete when the temp file is
                    // handed on.
                    os.close();
                    os = null;
                    MapFileUtils.closeQuietly(is);
                    is = null;
                    extractedFiles.add(fileName);
                    download.deliverFile(tempFile.getAbsolutePath(), file.getName());
                    MapFileUtils.logDebug("Unzipped " + file.getName());
                }
                // delete zip file, once every entry is out
                Saf.deletePath(uri.getPath());
                unzippedFiles.add(zipPath);
            }
            finally {
                zip.close();
            }
        }
        catch (Exception e) {
            job.errorMessage = "Unzip failed " + e;
            // A failed unzip drops its guard, so a later broadcast can try again.
            progressMap.remove(zipPath);
            Saf.deletePath(tempFilePath);
        }
        finally {
            MapFileUtils.closeQuietly(is);
            MapFileUtils.closeQuietly(os);
            // Cleared on success, on an early return and on failure alike.
            job.unzipping = false;
        }
    }

    /**
     * The progressMap entry acts as a guard, so a repeated broadcast for the same url starts no
     * second unzip. Only a failed unzip removes the entry.
     */
    static void startUnzip(String url, Context context) {
        if (progressMap.containsKey(url))
            return;
        // Set before the task starts, so a broadcast arriving while this archive is being unzipped
        // returns at the check above. The unzip runs without a notification.
        progressMap.put(url, 0);
        CopyService.runInService(context, () -> { unzipDownload(url); }, "Unzip download", false);
    }

    static class RowInfo {
        int downloadId;
        String label;
        int kind; // 1=queued, 2=active, 3=finished

        public RowInfo(int downloadId, String label, int kind) {
            this.downloadId = downloadId;
            this.label = label;
            this.kind = kind;
        }
    }
    void createServiceConnection() {
        // On connect, the first refresh can show real data. On disconnect the binder is cleared,
        // so refreshRows shows "Cannot connect to service".
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                binder = (download.MyLocalBinder) service;
                refreshRows();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                binder = null;
            }
        };
    }

    download.MyLocalBinder binder = null;
    ServiceConnection serviceConnection = null;

    /**
     * Rebuilds the whole list: history first, then the current job, then the queue, in the same
     * order as rows. The next refresh is scheduled before the binder check, so the screen keeps
     * polling until the service connects. A paused screen returns before scheduling, which ends
     * the loop.
     */
    void refreshRows() {

        Set<String> hgtNames = SkylineView.missingTiles;
        Set<String> downloadedHgtes = new HashSet<>();

        if (this.paused)
            return;
        adapter.clear();
        rows.clear();
        // Dropping pending callbacks first keeps at most one refresh queued, even when onStart and
        // onServiceConnected both call this method.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::refreshRows, 1000);
        if (binder == null || binder.getService() == null) {
            adapter.add("Cannot connect to service");
            adapter.notifyDataSetChanged();
            return;
        }
        downloadService = binder.getService();

        List<download.DownloadResult> results = downloadService.getHistory();
        for (download.DownloadResult r: results) {

            // Results that finished more than an hour ago (3,600,000 ms on the elapsed-realtime
            // clock) are dropped from the service history and not shown.
            long ago = SystemClock.elapsedRealtime() - r.finishedTime;
            if (ago > 1000 * 3600) {
                downloadService.removeFromHistory(r);
                continue;
            }

            boolean allowOpen = false;
            boolean displayPrompt = false;
            String s;
            RowInfo rowi = new RowInfo(r.id, r.fileName, 3);
            s = "<b>" + escapeHtml (r.fileName) + "</b><br>";
            if (r.failed) {
                s += "<font color='red'>";
                allowOpen = false;
            }
            else {
                s += "<font color='#00a000'>";
                if (isMapFile(r.fileName))
                    allowOpen = true;
            }
            s += escapeHtml(r.message) + "</font>";
            if (r.files != null) {
                s += "<br><font color='blue'><small>Files extracted : ";
                for (String f : r.files) {
                    s += escapeHtml(f);
                    s += " ";
                    allowOpen |= isMapFile(f);
                    // downloadedHgtes collects hgt names across all rows so far in this pass. If
                    // the missing tiles are {A.hgt, B.hgt}, with A extracted by one row and B by a
                    // later one, only the later row offers the redraw. Names must match exactly.
                    if (f.toLowerCase().endsWith(".hgt")) {
                        downloadedHgtes.add(f);
                        displayPrompt = true;
                    }
                }
                s += "</small></font>";
            }
            if (allowOpen)
                s += "<br><font color='#ff00ff'><b>Touch to open map</b></font>";
            if (displayPrompt && hgtNames.size() > 0) {
                if (downloadedHgtes.containsAll(hgtNames))
                    s += "<br><font color='#ff00ff'><b>Touch to redraw skyline</b></font>";
            }
            if (r.failed)
                s += "<br><font color='#ff00ff'><b>Touch to retry</b></font>";

            adapter.add(Html.fromHtml(s));
            rows.add(rowi);
        }

        double speed = downloadService.currentSpeedMbps();
        String speedS;
        // Speeds of 10 or more lose their decimals, so 12.4 shows as " 12Mbps ". Slower speeds
        // keep one decimal, so 3.27 shows as " 3.3Mbps ".
        if (speed >= 10)
            speedS = String.format(Locale.getDefault(), " %.0fMbps ", speed);
        else
            speedS = String.format(Locale.getDefault(), " %.1fMbps ", speed);

        download.DownloadJob job = downloadService.getCurrentJob();
        if (job != null) {
            String s;
            String speedS2 = speedS;
            // While unzipping nothing is being fetched, so the speed is hidden.
            if (job.unzipping)
                speedS2 = "";
            // Integer division truncates to whole MiB, so 5,500,000 bytes shows as 5MB.
            s = "<b>" + escapeHtml (job.fileName) + "</b><br>Downloaded " + job.percent +
                    "% of " + (job.contentLength / 1048576) + "MB" + speedS2;
            if (job.errorMessage != null && !job.errorMessage.equals("")) {
                s += "<br>" + escapeHtml(job.errorMessage);
            }
            if (job.reconnecting)
                s += "<br>Waiting retry";
            s += "<br><font color='#800000'><b>Touch to cancel</b></font>";
            adapter.add(Html.fromHtml(s));
            RowInfo rowi = new RowInfo(job.id, job.fileName, 2);
            rows.add(rowi);
        }
        for (download.DownloadRequest i : downloadService.getQueue()) {
            RowInfo rowi = new RowInfo(i.id, i.fileName, 1);
            rows.add(rowi);
            String qmsg = escapeHtml("Queued " + i.fileName);
            qmsg += "<br><font color='#800000'><b>Touch to cancel</b></font>";
            adapter.add(Html.fromHtml(qmsg));
        }
        // The placeholder is added only when no real row was added, so rows stays empty.
        if (adapter.isEmpty()) {
            adapter.add("No downloads in progress or queued");
            emptyState = true;
        }
        else
            emptyState = false;
        adapter.notifyDataSetChanged();
    }
    String escapeHtml(String s) {

        return TextUtils.htmlEncode(s);
    }
    /**
     * Kinds 1 and 2 build a two-item dialog that is shown at the end. Kind 3 looks up the result
     * in download.results by id and never reaches that final show. A failed result shows its own
     * retry dialog. A successful one finishes this activity and passes its first map file (or a
     * skyline-redraw request) back as the activity result.
     */
    void showRowActions(int selectedPos) {

        if (emptyState)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Guards positions with no RowInfo, such as the "Cannot connect" row.
        if (selectedPos >= rows.size())
            return;
        RowInfo r = rows.get(selectedPos);

        switch (r.kind) {
        case 1:
            builder.setTitle("Queued " + r.label);
            builder.setItems(new String[]{"Remove from queue", "Back"},
                    (dialog, which) -> removeFromQueue(r, dialog, which));
            break;
        case 2:
            builder.setTitle(r.label + " (Downloading now)");
            builder.setItems(new String[]{"Cancel this download", "Back"},
                    (dialog, which) -> cancelDownload(r, dialog, which));
            break;
        case 3:
            download.DownloadResult result = null;
            for (download.DownloadResult dr: download.results) {
                if (dr.id == r.downloadId) {
                    result = dr;
                    break;
                }
            }
            if (result == null)
                return;
            if (result.failed && result.fileName != null && result.fileName.length() != 0) {
                builder.setTitle("Try again");
                download.DownloadResult finalResult = result;
                builder.setItems(new String[]{"Try this download again", "Back"},
                        (dialog, which) -> retryDownload(finalResult, dialog, which));
                builder.show();
            }
            String otherMapFile = null;
            boolean redrawRequested = false;
            if (!result.failed) {
                if (result.files != null) {
                    // The scan stops at the first map file. An hgt file seen before it sets the
                    // redraw flag, but the map still wins below.
                    for (int i = 0; i < result.files.size(); i++) {
                        if (result.files.get(i).toLowerCase().endsWith(".hgt"))
                            redrawRequested = true;
                        if (isMapFile(result.files.get(i))) {
                            otherMapFile = result.files.get(i);
                            break;
                        }
                    }
                } else {
                    if (isMapFile(result.fileName)) {
                        otherMapFile = result.fileName;
                    }
                }
            }
            if (otherMapFile != null) {
                // The file name is resolved against the default maps directory and returned both
                // as the intent data and as the "file" extra.
                File file = new File(MapFileUtils.getMapsDefaultDir(), otherMapFile);
                String loc = file.getAbsolutePath();
                setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(loc)).putExtra("file", loc));
                finish();
                return;
            }
            else if (redrawRequested && GeoMath.getMissingTiles().size() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY);
                intent.putExtra("redraw_sky", true);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            // Finished rows never reach the shared show below. A failed row's retry dialog was
            // already shown above.
            return;
        default:
        }
        builder.show();
    }

    boolean isMapFile(String filename) {

        if (filename == null)
            return false;
        filename = filename.toLowerCase();
        return filename.endsWith(".mbtiles") ||
                filename.endsWith(".map") ||
                filename.endsWith(".gemf") ||
                filename.endsWith(".amap");
    }
    SharedPreferences prefs;

    /**
     * Ignores broadcasts without a download id. Only a successful download whose local URI ends in
     * ".zip.download", in any case, is unzipped, using the URI as first given. Exceptions,
     * including a null downloadManager, are swallowed.
     */
    static BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == -1)
                return;
            try {
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                try (Cursor cursor = downloadManager.query(query)) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);

                        // Check if the download was successful
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
                            String url = cursor.getString(columnIndex);
                            if (url.toLowerCase().endsWith(".zip.download"))
                                startUnzip(url, context);
                        }
                    }
                }
            }
            catch (Exception e) { }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_control_layout);
        handler = new Handler();
        listView = (ListView)findViewById(R.id.downloadList);
        adapter = new ArrayAdapter(this, R.layout.download_row_layout);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> onRowClick(adapterView, view, i, l));
        MapFileUtils.enableHomeUp(this);
        createServiceConnection();
        // The binding's result arrives through serviceConnection, which starts the first real
        // refresh.
        bindService(new Intent(this, download.class), serviceConnection, Context.BIND_AUTO_CREATE);
        prefs = MapFileUtils.getPrefs(this);

        // Download complete receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(downloadCompleteReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(downloadCompleteReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // Assigned after registration, but receiver callbacks run on the main thread and so only
        // after onCreate returns.
        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Undoes this instance's binding and its registration of the shared static receiver.
        super.onDestroy();
        if (serviceConnection != null)
            unbindService(serviceConnection);
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the refresh loop that onStop ended by clearing paused and removing queued
        // callbacks.
        this.paused = false;
        refreshRows();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.paused = true;
        handler.removeCallbacksAndMessages(null);
    }
}
