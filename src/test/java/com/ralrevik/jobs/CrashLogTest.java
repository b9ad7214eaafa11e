package com.ralrevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ralrevik.playe.PlayeApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** A crash is written to the crash log, which the service uploads once it is online, and keeps until then. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void crashIsLoggedAndUploadedOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("checkout broke");
        });
        crashing.start();
        crashing.join();
        File log = new File(PlayeApp.instance.getUploadFilePath());
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("IllegalStateException: checkout broke"));

        AppUpdaterTest.startOnline(app);
        AppUpdaterTest.await(() -> !log.exists());
        assertFalse(log.exists());
        Map<String, String> sent = server.shop().feedback.get(0);
        assertEquals(text, sent.get("upload"));
        assertEquals("crash-playe", sent.get("msg"));
    }

    @Test
    public void logIsKeptWhenStorageReadIsDenied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File log = new File(PlayeApp.instance.getUploadFilePath());
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "crash".getBytes());
        AppUpdaterTest.startOnline(app); // storage not readable: the upload sends nothing
        AppUpdaterTest.await(() -> !PlayeApp.instance.isSessionValid());
        assertTrue(log.exists());
    }
}
