package com.ralrevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import com.ralrevik.playe.AppUpdater;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeManager;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.storage.PlayeDirectory;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** The service's update check against updates.example, the package download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The service as the app starts it, online; its updater's first check runs after 5 s. */
    static PlayeService startOnline(Application app) {
        // each test has its own external storage; the path is kept once per process
        ReflectionHelpers.setStaticField(PlayeDirectory.class, "playeDirPath", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        PlayeService service = Robolectric.buildService(PlayeService.class).create().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(PlayeService.connected);
        return service;
    }

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void newerVersionIsStoredDownloadedAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayeService service = startOnline(app);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> PlayeApp.instance.getSettingsStore() != null);
        AppUpdater.SettingsEntry update = PlayeApp.instance.getSettingsStore();
        assertEquals(2, update.versionCode);
        assertEquals("http://updates.example/apkupdate/playe-2.apk", update.url);
        assertEquals("Faster checkout", update.content);

        PlayeManager manager = ReflectionHelpers.getField(service, "manager");
        manager.installDownloadedUpdate();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = ReflectionHelpers.<java.util.List<Long>>getField(manager, "downloadIds").get(0);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        File apk = new File(PlayeDirectory.ensurePlayeDir(), "playe.apk");
        assertEquals(update.url, shadowOf(request).getUri().toString());
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());

        // the system's download finishes: a package of this app, signed like it
        Files.write(apk.toPath(), "package version 2".getBytes());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signatures = new Signature[] {new Signature("abcd")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                archive.signatures;
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.ralrevik.playe.fileProvider/playe/playe.apk", install.getDataString());
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        PlayeService service = startOnline(app);
        PlayeManager manager = ReflectionHelpers.getField(service, "manager");
        manager.refresh();
        await(() -> PlayeApp.instance.getCheckUpdateTime() != 0);
        assertTrue(PlayeApp.instance.getCheckUpdateTime() != 0);
        assertNull(PlayeApp.instance.getSettingsStore());
    }
}
