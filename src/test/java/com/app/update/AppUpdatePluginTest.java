/*
 * Exercises AppUpdatePlugin's actions through the Cordova bridge against a local HTTP server. The
 * server serves a random 300,000-byte APK at /app.apk and cuts the same response off after 1000
 * bytes at /cut.apk. Each test checks the answer the page receives, the files on disk, the
 * download notification, and the intents started for the settings screen or the installer.
 */
package com.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import com.b2b.dchyy.Bridge;
import com.b2b.dchyy.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * Filled in setUp from a fixed seed, so every run serves the same bytes, and downloads are
     * compared against this array.
     */
    private static final byte[] APK = new byte[300000];
    private HttpServer server;
    private Bridge bridge;
    private String dir;

    @Before
    public void setUp() throws Exception {
        new java.util.Random(7).nextBytes(APK);
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        // Announces the full length but writes only 1000 bytes before closing, so the client sees
        // the body end early.
        server.createContext("/cut.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK, 0, 1000);
            exchange.close();
        });
        server.start();
        // FileProvider keeps the storage root it first saw, so every test shares one, emptied here.
        Path sdcard = Paths.get("target/sdcard").toAbsolutePath();
        if (Files.exists(sdcard)) {
            // Reverse order deletes children before their folders, so each folder is already empty
            // when it is deleted.
            Files.walk(sdcard).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The update folder lies under the storage root, which is why the provider URIs checked
        // below read external/update/.
        dir = sdcard + "/update/";
        bridge = new Bridge();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 102 is the notification id under which the test expects the plugin's download progress
        // to be posted.
        return shadowOf(manager).getNotification(102);
    }

    @Test
    public void appUpdateDownloadsWithProgressThenInstallsOnceUnknownSourcesReturn() throws Exception {
        // Without install permission, installing has to pass through the unknown-sources settings
        // screen first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        bridge.exec("AppUpdatePlugin", "appUpdate", "[\"" + url("/app.apk") + "\",\"" + dir + "\",\"new.apk\"]");
        // The page must receive state "true" with the download-complete message.
        bridge.awaitResult("{\"state\":\"true\",\"data\":\"下载完成\"}");
        assertArrayEquals(APK, Files.readAllBytes(new File(dir + "new.apk").toPath()));
        Notification progress = notification();
        assertEquals(R.mipmap.icon, progress.getSmallIcon().getResId());
        // The last progress update must show 100.
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        ShadowActivity main = shadowOf(bridge.activity);
        ShadowActivity.IntentForResult settings = main.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.b2b.dchyy", settings.intent.getDataString());
        // The answer from settings comes back under this request code.
        assertEquals(2020, settings.requestCode);
        // Reporting RESULT_OK from settings should make the plugin launch the installer intent
        // checked below.
        main.receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The plain file path is turned into a content URI of the app's provider, with external/
        // standing for the storage root.
        assertEquals("content://com.b2b.dchyy.provider/external/update/new.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void appUpdateWaitsForTheStoragePermissionBeforeDownloading() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.exec("AppUpdatePlugin", "appUpdate", "[\"" + url("/app.apk") + "\",\"" + dir + "\",\"new.apk\"]");
        // Half a second in which a download started without permission would have created the
        // file.
        Thread.sleep(500);
        assertFalse(new File(dir + "new.apk").exists());
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replays the system's answer to the plugin's own permission request, after which the
        // download should run to the end.
        bridge.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        bridge.awaitResult("下载完成");
    }

    @Test
    public void failedDownloadsSaySoAndLeaveNoDownloadRunning() throws Exception {
        bridge.exec("AppUpdatePlugin", "appUpdate", "[\"" + url("/missing.apk") + "\",\"" + dir + "\",\"new.apk\"]");
        // The unknown path gets a 404 from the server, and the failure text carries that status.
        bridge.awaitResult("{\"state\":\"false\",\"data\":\"下载失败，原因：404");
        assertEquals("下载失败", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        bridge.exec("AppUpdatePlugin", "appUpdate", "[\"" + url("/cut.apk") + "\",\"" + dir + "\",\"new.apk\"]");
        // The truncated body must fail too, and the full download after it must still succeed, so
        // neither failure leaves a download running.
        bridge.awaitResult("unexpected end of stream");
        bridge.exec("AppUpdatePlugin", "appUpdate", "[\"" + url("/app.apk") + "\",\"" + dir + "\",\"new.apk\"]");
        bridge.awaitResult("下载完成");
    }

    @Test
    public void getPathAndGetNewApp() throws Exception {
        String path = Environment.getExternalStorageDirectory().getPath();
        // JSON escapes slashes, so the expected path uses \/.
        assertTrue(bridge.exec("AppUpdatePlugin", "getPath", "[]").contains("{\"state\":\"true\",\"data\":\"" + path.replace("/", "\\/") + "\"}"));

        // The expected newest name is v1.3 without its extension, so v1.9.txt, which would sort
        // above it, must be ignored, and so must the folder sub.apk.
        new File(dir + "sub.apk").mkdirs();
        for (String name : new String[] {"v1.2.apk", "v1.10.APK", "v1.3.apk", "v1.9.txt"}) {
            new File(dir + name).createNewFile();
        }
        assertTrue(bridge.exec("AppUpdatePlugin", "getNewApp", "[\"" + dir + "\"]").contains("{\"state\":\"true\",\"data\":\"v1.3\"}"));
        // A folder that does not exist answers state false.
        assertTrue(bridge.exec("AppUpdatePlugin", "getNewApp", "[\"" + dir + "none/\"]").contains("\"state\":\"false\""));
    }

    @Test
    public void installWithThePermissionViewsTheFileAtOnceAndDeletedirEmptiesTheFolder() throws Exception {
        new File(dir + "a/b").mkdirs();
        new File(dir + "a/b/new.apk").createNewFile();
        new File(dir + "old.apk").createNewFile();
        // With install permission already granted, install opens the viewer at once without the
        // settings step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.exec("AppUpdatePlugin", "install", "[\"" + dir + "a/b/new.apk\"]");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content://com.b2b.dchyy.provider/external/update/a/b/new.apk", install.getDataString());
        // The viewer needs read access to the content URI it is given.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Both the nested file and the file at the top level must be gone afterwards.
        assertTrue(bridge.exec("AppUpdatePlugin", "deletedir", "[\"" + dir + "\"]").contains("文件夹已清空"));
        assertFalse(new File(dir + "a/b/new.apk").exists());
        assertFalse(new File(dir + "old.apk").exists());
    }
}
