/*
 * Shows help or map-download pages in a WebView and turns chosen links into downloads for the
 * calling activity. onCreate reads the page and options from the intent, then UrlHandlingClient
 * routes each clicked link. Map archives go to handleDownloadUrl, which may check the size on a
 * worker thread and ask before using mobile data, while .amap files from the downloads server are
 * fetched and saved directly on a worker thread. fetchUrl calls run off the UI thread, and any
 * dialog they lead to is posted back to it. The activity finishes with RESULT_OK when a download
 * is queued or the user opens a saved map, the latter with its path in the "file" extra.
 */
package nz.raltaza.AMapViewer;

import app.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class webview extends Activity {

    WebView webView;
    ProgressBar progressBar;
    String firstPage;
    ConnectivityManager connectivity;
    /**
     * JavaScript stays off unless the intent's allow_js extra is true.
     */
    boolean allowJs = false;
    /**
     * When true, links stay in the WebView unless they are downloads; when false, web links open
     * in another app.
     */
    boolean handleExternalLinks = false;
    /**
     * Page type from the type extra, empty if absent; passed on to the download starter and
     * switched to elevation by handleDownloadUrl for one host, staying so for later links.
     */
    String pageType;
    /**
     * False when first_page is a web address; the index item then reloads that address instead of
     * the bundled help index.
     */
    boolean localFirstPage = true;
    boolean showIndex;
    /**
     * Set after the index item reloads the start page; onPageFinished clears history once and
     * resets it.
     */
    boolean historyPending = false;
    /**
     * The activity itself, used as the dialog context from lambdas.
     */
    Activity activity = this;

    /**
     * Uses a one-element array as an out parameter for fetchUrl; returns 0 when the server gives
     * no partial response or no total.
     */
    static long getRemoteSize(String address) {
        long dataSize[] = new long[1];
        dataSize[0] = 0;
        fetchUrl(address, dataSize);
        return dataSize[0];
    }

    // Fetches up to 10000 bytes; with dataSize set only the first bytes are requested and the total size is read from Content-Range
    static byte[] fetchUrl(String address, long[] dataSize) {
        byte[] empty = new byte[0];
        InputStream in = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            if(dataSize != null) {
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Asks for the first 101 bytes only; identity encoding keeps compression from
                // changing the reported total.
                connection.setRequestProperty("Range", "bytes=0-100");
            }
            int status = connection.getResponseCode();
            // Any non-2xx status returns an empty array, never null.
            if(status < 200 || status > 299) {
                MapFileUtils.logDebug("Quick download error status " + status);
                connection.disconnect();
                return empty;
            }
            if(dataSize != null && status == 206) {
                String range = connection.getHeaderField("Content-Range");
                if(range != null) {
                    // The total follows the slash: "bytes 0-100/52428800" yields 52428800; with 0
                    // as the fallback, an unparsable total leaves 0.
                    dataSize[0] = MapFileUtils.parseLongOr(range.substring(range.indexOf("/") + 1), 0L);
                }
            }
            MapFileUtils.logDebug("Got status " + status);
            in = connection.getInputStream();
            if(in == null) {
                MapFileUtils.logDebug("Null input stream from http connection");
                connection.disconnect();
                return empty;
            }
            MapFileUtils.logDebug("Stream class " + in.getClass().getName());
            // The body is read into a 10000-byte buffer and trimmed to the count readFully
            // returns, so longer content is cut at 10000 bytes.
            byte[] buffer = new byte[10000];
            return Arrays.copyOf(buffer, MapFileUtils.readFully(in, buffer));
        } catch(Exception e) {
            MapFileUtils.logDebug("get_url_content " + e);
            return empty;
        } finally {
            // The stream is closed on every path, including exceptions.
            MapFileUtils.closeQuietly(in);
        }
    }

    /**
     * The activity closes with RESULT_OK only when checkAndStart queues the download; otherwise it
     * stays open.
     */
    private void finishWithDownload(Uri u, String fileName, Activity activity, String pageType, boolean allowMobile) {
        boolean started = download.checkAndStart(u, fileName, activity, pageType, allowMobile);
        if(started) {
            Intent i = new Intent();
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }
    private void askMobileDataOnUi(String fileName, Uri u, long size) {
        showMobileDataDialog(fileName, u, size);
    }
    /**
     * Runs on a worker thread: the size request blocks on the network, then the dialog is posted
     * to the UI thread because dialogs must be shown there.
     */
    private void checkSizeThenAsk(Uri u, String fileName) {
        final long size = getRemoteSize(u.toString());
        runOnUiThread(() -> askMobileDataOnUi(fileName, u, size));
    }

    /** The downloads site, https://downloads.example/ unless the "downloads_server" pref names another. */
    static String server() {
        return MapFileUtils.getPrefs(AMapApplication.getContext()).getString("downloads_server", "https://downloads.example/");
    }

    /**
     * Sends the text as a GET to the server's check path, URL-encoded and followed by a
     * minute-resolution local timestamp and a fixed suffix; the response is ignored and any
     * failure only logged.
     */
    private static void logFetch(String text) {
        try {
            final DateFormat iso = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ENGLISH);
            iso.setTimeZone(TimeZone.getDefault());
            String now = iso.format(new Date());
            String logUrl = server() + "check/" + URLEncoder.encode(text, StandardCharsets.UTF_8.name()) + "-" + now + "-3902";
            MapFileUtils.logDebug("Fetch "+logUrl);
            fetchUrl(logUrl, null);
        } catch(Exception e) {
            MapFileUtils.logDebug("log_server exception "+e);
        }
    }

    /**
     * A download confirmed over mobile data always starts with mobile data allowed.
     */
    private void confirmMobileDownload(Uri u, String fileName, DialogInterface dialog, int which) {
        finishWithDownload(u, fileName, activity, pageType, true);
    }
    private void downloadInBackground(String url, String fileName) {
        saveDownload(url, fileName);
    }
    /**
     * Hands the saved map's absolute path back to the caller in the file extra and closes.
     */
    private void openDownloadedMap(File file, DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.putExtra("file", file.getAbsolutePath());
        setResult(Activity.RESULT_OK, i);
        finish();
    }
    private void showInstalledDialog(String fileName, File file) {
        // If the dialog cannot be built or shown, a toast is tried instead, and a failing toast is
        // ignored.
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage(fileName + " reference installed, Do you want to open the map now?");
            ad.setPositiveButton("Open Map", (dialog, which) -> openDownloadedMap(file, dialog, which));
            ad.setNegativeButton("Not now", null);
            ad.show();
        } catch (Exception e) {
            try {
                MapFileUtils.toastOnMain("Map reference installed");
            } catch (Exception e2) {
            }
        }
    }
    /**
     * Starts a new thread per call; the caller gets no result or error back.
     */
    static void logInBackground(String text) {
        // Runs the log request on a worker thread
        Runnable task = () -> logFetch(text);
        new Thread(task).start();
    }

    /**
     * The size comes from getRemoteSize and is 0 when the server gave none; only Yes starts the
     * download, with mobile data allowed.
     */
    private void showMobileDataDialog(String fileName, Uri u, long size) {
        String size_s = MapFileUtils.formatSize(size);
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("No Wifi ?");
        ad.setMessage("OK to use mobile data to download " + size_s);
        ad.setPositiveButton("Yes", (dialog, which) -> confirmMobileDownload(u, fileName, dialog, which));
        ad.setNegativeButton("No", null);
        ad.show();
    }

    /**
     * Forwards page console output to the debug log and drives the progress bar, hiding it at 100
     * percent and showing it for any lower value.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MapFileUtils.logDebug(consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId()
            );
            return super.onConsoleMessage(consoleMessage);
        }
        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            if(progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
            } else {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        }
    }

    /**
     * Fetches the file into memory and writes it to the default maps directory through Saf; a bad
     * name, an empty body or no output stream ends it silently, and success posts the installed
     * dialog to the UI thread.
     */
    private void saveDownload(String url, String fileName) {
        // Still run on background (worker) thread
        if (fileName == null || !isPlainFileName(fileName)) {
            MapFileUtils.logDebug("Quick Download invalid file name " + fileName);
            return;
        }
        byte[] b = fetchUrl(url, null);
        if (b.length <= 0) {
            return;
        }
        try {
            String save_dir = MapFileUtils.getMapsDefaultDir();
            File file = new File(save_dir, fileName);
            OutputStream out = Saf.openOutputStream(file.getAbsolutePath());
            if(out == null) {
                return;
            }
            try {
                out.write(b);
            } finally {
                MapFileUtils.closeQuietly(out);
            }
            MapFileUtils.logDebug("Downloaded OK");
            // Post to the UI thread to show feedback
            runOnUiThread(() -> showInstalledDialog(fileName, file));
        } catch(Exception e) {
            MapFileUtils.logDebug("Quick Download exception "+e.getMessage());
        }
    }

    /**
     * Accepts only a bare file name: new File(name).getName() drops any directory part, so
     * "a/b.amap" becomes "b.amap" and is rejected, while "." and ".." are refused explicitly.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    /**
     * Called on the UI thread from the link handler; the file name is the URL's last path segment,
     * and a URL without one is ignored.
     */
    public void handleDownloadUrl(String url) {
        Uri u = Uri.parse(url);
        String fileName = u.getLastPathSegment();
        if(fileName == null) {
            return;
        }
        // When present, this parameter replaces the file name and is removed from the URL while
        // the other parameters are copied back; e.g. .../get?id=7&xamapfnamex=nz.map downloads
        // .../get?id=7 as nz.map.
        String customFilename = u.getQueryParameter("xamapfnamex");
        MapFileUtils.logDebug("Override filename "+customFilename);
        if(customFilename != null) {
            Uri.Builder builder = u.buildUpon();
            builder.clearQuery();
            for(String p: u.getQueryParameterNames()) {
                if(! p.equals("xamapfnamex")) {
                    builder.appendQueryParameter(p, u.getQueryParameter(p));
                }
            }
            u = builder.build();
            fileName = customFilename;
        }
        MapFileUtils.logDebug("Check download "+u.toString());
        // Links to one elevation-data host switch pageType to elevation; those downloads allow
        // mobile data and skip the size check.
        if(u.getHost() != null && u.getHost().contains("viewfinderpanoramas")) {
            pageType = "elevation";
        }
        // On mobile data the file size is checked on a background thread before asking
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // Starts at once without asking when there is no active network, the network is not
        // mobile, or the page is elevation.
        if(activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE || pageType.equals("elevation")) {
            finishWithDownload(u, fileName, this, pageType, pageType.equals("elevation"));
            return;
        }
        MapFileUtils.toastOnMain("Please wait, checking file");
        // Final copies are needed for the lambda because u and fileName are reassigned above.
        final Uri checkUri = u;
        final String checkName = fileName;
        new Thread(() -> checkSizeThenAsk(checkUri, checkName)).start();
    }

    private class UrlHandlingClient extends WebViewClient {

        /**
         * Clearing here, after the reloaded page has finished, leaves only that page in history,
         * so Back then closes the activity.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if(historyPending) {
                historyPending = false;
                view.clearHistory();
            }
            super.onPageFinished(view, url);
        }
        /**
         * Returning true stops the WebView from loading the URL; false lets it load in place.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);
            if(handleExternalLinks) {
                MapFileUtils.logDebug("URL "+url);
                // A link to one file host marked with fragment 1 only shows a message.
                if("drive.google.com".equals(u.getHost()) && "1".equals(u.getFragment()))  {
                    MapFileUtils.toastOnMain("This option is no longer supported");
                    return true;
                }
                String lastSegment = u.getLastPathSegment();
                // Extension checks use the lower-cased last segment, so .ZIP matches like .zip; a
                // URL without a path gives an empty string.
                String ends = lastSegment == null ? "" : lastSegment.toLowerCase();
                // .amap files on the same host as the configured downloads server are saved
                // straight to the maps folder with no size check or mobile-data prompt.
                if(Uri.parse(server()).getHost().equals(u.getHost())  && ends.endsWith(".amap")) {
                    // Make the browser NOT follow the link
                    downloadAsync(url, u.getLastPathSegment()); // download in the background
                    return true;
                }
                // Direct download
                if (ends.endsWith(".zip") || ends.endsWith(".mbtiles") || ends.endsWith(".map")) {
                    handleDownloadUrl(url);
                    return true;    // cancel download in browser
                }
                if(u.getHost() != null && u.getHost().equals("www.googleapis.com") && u.getPathSegments().size() > 0 && u.getPathSegments().get(0).equals("drive")) {
                    // Drive direct download is handled here instead of in the browser
                    handleDownloadUrl(url);
                    return true;
                }
                // normal URLs go to browser
                return false;
            } else {
                // http and https links open in an external browser
                String scheme = u.getScheme().toLowerCase();
                if(scheme.equals("http") || scheme.equals("https")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, u);
                    startActivity(intent);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first and closes the activity only when none is left.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads extras: type, first_page (required, or the activity closes), allow_js, show_index
        // (default true) and handle_external_links; the clients are attached before the first load
        // so its links and progress are handled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maphelp);
        MapFileUtils.enableHomeUp(this);

        connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.progressbar_Horizontal);

        webView.setWebViewClient(new UrlHandlingClient());

        webView.setWebChromeClient(new ProgressChromeClient());

        Intent i = getIntent();
        pageType = i.getStringExtra("type");
        if(pageType == null) {
            pageType = "";
        }
        firstPage = i.getStringExtra("first_page");
        if(firstPage == null) {
            MapFileUtils.toastOnMain("first_page undefined");
            finish();
            return;
        }
        allowJs = i.getBooleanExtra("allow_js", false);
        showIndex = i.getBooleanExtra("show_index", true);
        webView.getSettings().setJavaScriptEnabled(allowJs);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        handleExternalLinks = i.getBooleanExtra("handle_external_links", false);
        // A first_page not starting with http is taken as a path inside the app's assets.
        if(! firstPage.startsWith("http")) {
            firstPage = "file:///android_asset/" + firstPage;
        } else {
            localFirstPage = false;
        }
        // Nothing loads until MapFileUtils.rootsReady is set; otherwise the activity closes.
        if(! MapFileUtils.rootsReady) {
            finish();
            return;
        }
        loadPage(firstPage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_maphelp, menu);
        MenuItem m = menu.findItem(R.id.action_index);
        // The index item is hidden when show_index was false.
        if (!showIndex) {
            m.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
                finish();
                return true;
        }
        if (id == R.id.action_back) {
            // Reuses onBackPressed so the menu item and the hardware key behave alike.
            onBackPressed();
        } else if (id == R.id.action_index) {
            webView.clearHistory();
            // history is cleared again once the page has finished loading
            if(localFirstPage) {
                loadPage("file:///android_asset/HelpMain.html");
            } else {
                loadPage(firstPage);
            }
            // Set after loadPage because loading finishes later on the UI thread; if loadPage
            // returned early for lack of network, the flag stays set until the next page finishes.
            historyPending = true;
            return true;
        } else {
            return false;
        }
        return false;
    }

    void loadPage(String url) {
        // Web addresses need an active, connected or connecting network, otherwise a toast is
        // shown and the current page stays; asset pages always load.
        if(url.toLowerCase().startsWith("http")) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if(activeNetwork == null || ! activeNetwork.isConnectedOrConnecting()) {
                MapFileUtils.toastOnMain("Internet connectivity is needed for this page");
                return;
            }
        }
        webView.loadUrl(url);
    }

    void downloadAsync(String url, String save_filename) {
        // Each .amap download gets its own thread running saveDownload.
        Thread t = new Thread(() -> downloadInBackground(url, save_filename));
        t.start();
    }
}
