/*
 * Robolectric tests that run the download service against a local HTTP server. Each test serves
 * byte arrays under paths, starts the map activity, queues jobs with download.checkAndStart and
 * starts the service by hand from the recorded intents, then waits on download.results. They cover
 * file and zip downloads, a failed download's notification and dialog, the mobile-data consent
 * path, links from the downloads pages and the download manager list. Static state such as
 * download.results is cleared in host, so tests do not see each other's results.
 */
package nz.raltaza.AMapViewer;

import static nz.raltaza.AMapViewer.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The download service, its failure dialog, the downloads page and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Set by each test that serves files; stopServer shuts it down afterwards.
     */
    Server server;

    @After
    public void stopServer() {
        if (server != null) {
            // Stops at once, without waiting for open exchanges.
            server.http.stop(0);
            // Interrupts the handler threads, including one still waiting on hold for a slow file.
            server.pool.shutdownNow();
        }
    }

    /** Files served over HTTP on 127.0.0.1; "slow/" files stop half way until {@link #hold} opens. */
    static class Server {
        final HttpServer http;
        /**
         * Bodies keyed by request path without the leading slash; tests add to it while the server
         * is running, hence the concurrent map.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Every requested path in arrival order, size probes and reports included, written from
         * handler threads.
         */
        final List<String> asked = new CopyOnWriteArrayList<>();
        /**
         * A single count-down releases every held slow response at once.
         */
        final CountDownLatch hold = new CountDownLatch(1);
        /**
         * A cached pool, so a held slow response does not block other requests.
         */
        final ExecutorService pool = Executors.newCachedThreadPool();

        Server() throws Exception {
            // Port 0 lets the system pick a free port, which url reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            http.setExecutor(pool);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + path;
        }

        void handle(HttpExchange x) throws java.io.IOException {
            // Dropping the leading slash makes paths match the keys of files; getPath excludes the
            // query, so maps/wellington.map?x=1 looks up maps/wellington.map.
            String path = x.getRequestURI().getPath().substring(1);
            asked.add(path);
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends no body.
                x.sendResponseHeaders(404, -1);
                x.close();
                return;
            }
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=0-\\d+")) {   // a size probe: the first bytes and the total
                // "bytes=0-" is eight characters, so bytes=0-99 on a 300000-byte body gives n =
                // 100 and Content-Range bytes 0-99/300000, while a 10-byte body gives n = 10 and
                // bytes 0-9/10.
                int n = Math.min(body.length, Integer.parseInt(range.substring(8)) + 1);
                x.getResponseHeaders().set("Content-Range", "bytes 0-" + (n - 1) + "/" + body.length);
                x.sendResponseHeaders(206, n);
                x.getResponseBody().write(body, 0, n);
                x.close();
                return;
            }
            // The full length is announced even for slow files, so the client waits for the rest.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                // A 200000-byte slow file sends 100000 bytes and flushes them so the client sees
                // progress, then holds back the rest.
                int half = path.startsWith("slow/") ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    try {
                        hold.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // If interrupted, the response ends short of its declared length.
                        return;
                    }
                    out.write(body, half, body.length - half);
                }
            }
        }
    }

    /** Wi-Fi up, the downloads site at the test's server (or a closed port), AMap started as the launcher does. */
    static AMap start(Server server) {
        host(server);
        return startThroughLanding(launcher()).get();
    }

    static void host(Server server) {
        Context app = RuntimeEnvironment.getApplication();
        // as on a device, the app's external files lie in primary external storage
        ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi, so the service does not stop at the mobile-data check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // commit rather than apply, so the write has finished before the activity or the service
        // reads it.
        MapFileUtils.getPrefs(app).edit().putString("downloads_server", server == null ? "http://127.0.0.1:9/" : server.url("")).commit();
        // download.results is static, so results from an earlier test are dropped here.
        download.results.clear();
    }

    static Intent nextService() {
        // Robolectric only records started services; the tests take each intent and start the
        // service themselves.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static ServiceController<download> startService(ServiceController<download> sc, Intent intent) {
        // The service is built only on the first call and the controller reused after that, so
        // every job reaches one service instance and its queue.
        if (sc == null) sc = Robolectric.buildService(download.class, intent).create();
        // Every command uses flags 0 and start id 1.
        return sc.withIntent(intent).startCommand(0, 1);
    }

    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name.
                zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    static download.DownloadResult result(String fileName) {
        for (download.DownloadResult r : download.results)
            if (r.fileName.equals(fileName)) return r;
        return null;
    }

    static byte[] testMap() throws Exception {
        return Files.readAllBytes(new File("target/test-data/nz.map").toPath());
    }

    @After
    public void close() throws Exception {
        endScreens();
    }

    @Test
    public void serviceFetchesFileAndZipAndDeliversThemToAMap() throws Exception {
        server = new Server();
        byte[] map = testMap();
        server.files.put("nz.map", map);
        // The zip holds one .hgt file and one text file; only the .hgt is expected to remain.
        server.files.put("dem3/SK60.zip", zip("SK60/S42E174.hgt", "SK60/readme.txt"));
        AMap amap = start(server);
        // nz.map is open when it comes again: it is closed, replaced and opened again
        File open = new File(MapFileUtils.getMapsDefaultDir(), "nz.map");
        // The same map is written locally and opened first, so the download replaces a map that is
        // in use.
        Files.write(open.toPath(), map);
        menu(amap, app.R.id.open_file);
        pickerReturns(amap, 524, open);
        // Kept to show that a new tile layer is made after the download.
        Object older = amap.tileLayer;
        assertNotNull(older);
        assertTrue(download.checkAndStart(Uri.parse(server.url("nz.map")), "nz.map", amap, "", false));
        // The first start creates the service; the second job reaches the same instance.
        ServiceController<download> sc = startService(null, nextService());
        // This job passes "elevation" as the fourth argument, and its .hgt is then expected in the
        // elevation folder.
        assertTrue(download.checkAndStart(Uri.parse(server.url("dem3/SK60.zip")), "SK60.zip", amap, "elevation", false));
        startService(sc, nextService());
        // The foreground notification is checked while the jobs may still be running.
        assertEquals("AMap downloading", shadowOf(sc.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Waits until both jobs have reported and the service is no longer working.
        waitFor(() -> download.results.size() == 2 && !sc.get().working);

        // message 3129 to AMap has renamed the .dl and .unz files to their names
        assertArrayEquals(map, Files.readAllBytes(open.toPath()));
        assertTrue(amap.tileLayer != null && amap.tileLayer != older);
        // Only the .hgt is left in the elevation folder; the readme is not kept.
        assertEquals("[S42E174.hgt]", java.util.Arrays.toString(new File(MapFileUtils.getStrmDir()).list()));
        assertFalse("zip removed", new File(MapFileUtils.getBaseDir(), "SK60.zip").exists());
        assertFalse(result("nz.map").failed);
        assertEquals("[S42E174.hgt]", result("SK60.zip").files.toString());
        NotificationManager nm = (NotificationManager) amap.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification ends on the last job's completion text.
        assertEquals("SK60.zip Complete", shadowOf(nm).getNotification(download.notificationId).extras.getString(Notification.EXTRA_TEXT));
        // the report of each finished download goes to the downloads site, here this machine
        waitFor(() -> server.asked.stream().anyMatch(p -> p.startsWith("check/nz.map+Complete-")));
    }

    @Test
    public void zipWithoutKnownFilesFails() throws Exception {
        server = new Server();
        server.files.put("notes.zip", zip("notes.txt"));
        AMap amap = start(server);
        // A zip holding only a text file.
        download.checkAndStart(Uri.parse(server.url("notes.zip")), "notes.zip", amap, "", false);
        ServiceController<download> sc = startService(null, nextService());
        waitFor(() -> download.results.size() == 1 && !sc.get().working);
        assertTrue(result("notes.zip").failed);
        assertEquals("No recognised files in zip", result("notes.zip").message);
        // The downloaded zip is removed even though the job failed.
        assertFalse(new File(MapFileUtils.getBaseDir(), "notes.zip").exists());
    }

    @Test
    public void failedDownloadNotificationOpensDialogThatCancelsIt() throws Exception {
        server = new Server();
        AMap amap = start(server);
        // Nothing is served under gone.map, so the server answers 404.
        download.checkAndStart(Uri.parse(server.url("gone.map")), "gone.map", amap, "", false);
        ServiceController<download> sc = startService(null, nextService());
        waitFor(() -> download.results.size() == 1 && !sc.get().working);
        assertTrue(result("gone.map").failed);
        NotificationManager nm = (NotificationManager) amap.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification uses the id one above the progress notification.
        Notification failure = shadowOf(nm).getNotification(download.notificationId + 1);
        assertNotNull(failure);
        // The notification's tap intent is read back and opened by hand.
        Intent tap = shadowOf(failure.contentIntent).getSavedIntent();
        assertEquals(DialogActivity.class.getName(), tap.getComponent().getClassName());

        DialogActivity dialog = open(DialogActivity.class, tap).get();
        assertEquals("AMap Download failed", ((TextView) dialog.findViewById(app.R.id.titleText)).getText().toString());
        String message = ((TextView) dialog.findViewById(app.R.id.messageText)).getText().toString();
        assertTrue(message, message.startsWith("gone.map : Connection failed"));
        // Closing the dialog cancels that notification and finishes the activity.
        dialog.findViewById(app.R.id.closeButton).performClick();
        assertNull(shadowOf(nm).getNotification(download.notificationId + 1));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void onMobileDataThePageAsksWithTheSizeAndTheServiceNeedsConsent() throws Exception {
        server = new Server();
        // The size matters: the prompt below must show formatSize(300000).
        server.files.put("m.map", new byte[300000]);
        AMap amap = start(server);
        // Switched to mobile data only after start, so the activity was set up on Wi-Fi.
        shadowOf((ConnectivityManager) amap.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Without consent the service refuses the job and records why.
        download.checkAndStart(Uri.parse(server.url("m.map")), "m.map", amap, "", false);
        ServiceController<download> sc = startService(null, nextService());
        waitFor(() -> download.results.size() == 1 && !sc.get().working);
        assertEquals("Wont use mobile data", result("m.map").message);

        Intent page = new Intent(amap, webview.class).putExtra("first_page", server.url("page.html")).putExtra("handle_external_links", true);
        webview web = open(webview.class, page).get();
        WebView view = web.findViewById(app.R.id.webView);
        // true means the page does not load the link itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url("m.map")));
        // Polled, since the prompt appears asynchronously.
        waitFor(() -> shadowOf(latestAlert()).getMessage().toString()
            .equals("OK to use mobile data to download " + MapFileUtils.formatSize(300000)));
        // Agreeing queues a second job that is allowed to use mobile data.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        startService(sc, nextService());
        // results.get(1) is the consented job; the first result stays the refusal.
        waitFor(() -> download.results.size() == 2 && !sc.get().working);
        assertEquals("Complete", download.results.get(1).message);
        assertEquals(300000, new File(MapFileUtils.getMapsDefaultDir(), "m.map").length());
    }

    @Test
    public void downloadsPageHandsLinksToServiceAndReturnsFile() throws Exception {
        server = new Server();
        // A map definition as JSON naming this server's host and port.
        server.files.put("nz.amap", ("{\"host\":\"127.0.0.1\",\"port\":" + server.http.getAddress().getPort()
            + ",\"info\":\"Test tiles\"}").getBytes());
        AMap amap = start(server);
        menu(amap, app.R.id.download_map);             // the setup page, without the index item
        webview setup = open(webview.class, shadowOf(amap).getNextStartedActivityForResult().intent).get();
        assertEquals("https://setup-pages.example/AMapSetupOnline.html", shadowOf((WebView) setup.findViewById(app.R.id.webView)).getLastLoadedUrl());
        org.robolectric.fakes.RoboMenu options = new org.robolectric.fakes.RoboMenu(setup);
        setup.onCreateOptionsMenu(options);
        // The index action is hidden on the setup page.
        assertFalse(options.findItem(app.R.id.action_index).isVisible());

        menu(amap, app.R.id.downloads);
        org.robolectric.shadows.ShadowActivity.IntentForResult page = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(533, page.requestCode);

        // a map link goes to the download service, and AMap then opens the download manager
        webview web = open(webview.class, page.intent).get();
        WebView view = web.findViewById(app.R.id.webView);
        assertEquals("https://downloads.example/AMapDownloads4.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url("maps/wellington.map?x=1")));
        Intent queued = nextService();
        // The query stays in the URL given to the service, while the local name drops both the
        // query and the folder.
        assertEquals(server.url("maps/wellington.map?x=1"), queued.getDataString());
        assertEquals("wellington.map", queued.getStringExtra("extra_local_path"));
        // The page finishes with RESULT_OK, and passing that result to AMap starts
        // DownloadControl.
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        shadowOf(amap).receiveResult(page.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertEquals(DownloadControl.class.getName(), shadowOf(amap).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a map definition on the downloads site is fetched at once and returned as "file"
        web = open(webview.class, page.intent).get();
        view = web.findViewById(app.R.id.webView);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url("nz.amap")));
        // The definition is fetched and installed without going through the service; the prompt
        // confirms it.
        waitFor(() -> shadowOf(latestAlert()).getMessage().toString().startsWith("nz.amap reference installed"));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        // The result carries the installed file's absolute path under "file", which AMap then
        // opens.
        String file = shadowOf(web).getResultIntent().getStringExtra("file");
        assertEquals(new File(MapFileUtils.getMapsDefaultDir(), "nz.amap").getAbsolutePath(), file);
        shadowOf(amap).receiveResult(page.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertEquals(file, amap.mapFilePath);
    }

    @Test
    public void downloadManagerListsCancelsAndOpensMap() throws Exception {
        server = new Server();
        server.files.put("nz.map", testMap());
        // Served slowly, so it is still running when the list is shown.
        server.files.put("slow/big.map", new byte[200000]);
        // A small file queued behind big.map.
        server.files.put("q.map", new byte[10]);
        AMap amap = start(server);
        download.checkAndStart(Uri.parse(server.url("nz.map")), "nz.map", amap, "", false);
        ServiceController<download> sc = startService(null, nextService());
        download svc = sc.get();
        // nz.map finishes first, so it appears as a finished entry.
        waitFor(() -> download.results.size() == 1);
        download.checkAndStart(Uri.parse(server.url("slow/big.map")), "big.map", amap, "", false);
        startService(sc, nextService());
        // Waits until big.map is in mid-transfer, held back by the server.
        waitFor(() -> svc.getCurrentJob() != null && svc.getCurrentJob().bytesDone > 0);
        download.checkAndStart(Uri.parse(server.url("q.map")), "q.map", amap, "", false);
        startService(sc, nextService());
        // Makes bindService hand DownloadControl this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(amap, download.class), svc.onBind(null));

        menu(amap, app.R.id.manage_downloads);
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(amap).getNextStartedActivityForResult();
        assertEquals(541, open.requestCode);
        DownloadControl dc = open(DownloadControl.class, open.intent).get();
        idle(50);
        ListView list = dc.findViewById(app.R.id.downloadList);
        // Finished, running and queued jobs, in that order.
        assertEquals(3, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().contains("Touch to open map"));
        assertTrue(list.getItemAtPosition(1).toString().startsWith("big.map"));
        assertTrue(list.getItemAtPosition(2).toString().startsWith("Queued q.map"));

        list.performItemClick(null, 2, 2);      // queued: remove it
        // The first dialog item acts on the selected job.
        shadowOf(latestAlert()).clickOnItem(0);
        assertTrue(svc.getQueue().isEmpty());
        list.performItemClick(null, 1, 1);      // running: cancel it
        shadowOf(latestAlert()).clickOnItem(0);
        // Releases the held response so that the cancelled transfer can end.
        server.hold.countDown();
        waitFor(() -> result("big.map") != null && !svc.working);
        assertTrue(result("big.map").failed);
        assertTrue(result("big.map").message, result("big.map").message.startsWith("Cancelled"));
        // The partial .dl file is deleted on cancel.
        assertFalse(new File(MapFileUtils.getMapsDefaultDir(), "big.map.dl").exists());

        list.performItemClick(null, 0, 0);      // finished map: open it in AMap
        // Opening a finished map closes the manager with the map's path as its result.
        assertTrue(dc.isFinishing());
        String path = new File(MapFileUtils.getMapsDefaultDir(), "nz.map").getAbsolutePath();
        assertEquals(path, shadowOf(dc).getResultIntent().getStringExtra("file"));
        shadowOf(amap).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(dc).getResultIntent());
        assertEquals(path, amap.mapFilePath);
    }
}
