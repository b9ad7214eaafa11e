package com.ralrevik.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.data.SliderData;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The README's start (not a test): the stand-in server, then the manifest's launcher under
 * Robolectric to the main page with its sliders; prints the texts shown and saves the screen as
 * target/start-screen.png, then opens the left menu (target/start-menu.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the JDK's TLS, as the stand-in server in this JVM has it (Conscrypt would take over its EC curves)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h780dp")
public class StartRunner {
    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start();
        Result result = JUnitCore.runClasses(StartRunner.class);
        server.stop();
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The main page is up, with sliders whose images have arrived. */
    static boolean mainPageShown(Activity a) {
        if (!(a instanceof MainPageActivity)) {
            return false;
        }
        boolean any = false;
        for (Object tag : Device.shown(a.getWindow().getDecorView(), false)) {
            any |= tag instanceof SliderData;
        }
        return any;
    }

    @Test
    public void start() throws Exception {
        Device.startService();
        ActivityController<? extends Activity> front = Device.run(Device.launch(), 60000, StartRunner::mainPageShown);
        if (front == null) {
            throw new AssertionError("the main page did not show its sliders within 60 s");
        }
        // a little longer, for the slider images
        Device.run(front, 3000, a -> false);
        BaseFrameActivity page = (BaseFrameActivity) front.get();
        show("Main page", page.leftMenu.getContentContainer(), "target/start-screen.png");
        // the user opens the left menu
        page.findViewById(R.id.title_bar_menu_btn).performClick();
        Device.run(front, 1500, a -> false);
        show("Left menu", page.leftMenu.getMenuContainer(), "target/start-menu.png");
        for (android.content.Intent other : Device.handedOn) {
            System.out.println("Handed to another app: " + other);
        }
    }

    /** Prints the texts shown in part of the screen and saves the whole screen as a PNG. */
    private static void show(String title, View part, String file) throws Exception {
        System.out.println(title + ":" + (Device.shown(part, true).isEmpty() ? " (no text shown)" : ""));
        for (Object text : Device.shown(part, true)) {
            System.out.println("  " + text);
        }
        View screen = part.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(file).getAbsolutePath());
    }
}
