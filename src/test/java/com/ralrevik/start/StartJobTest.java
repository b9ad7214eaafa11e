package com.ralrevik.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.content.PlayeStorage;
import com.ralrevik.data.SliderData;
import com.ralrevik.playe.BaseFrameActivity;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** The start: the launcher, through the splash, to the main page with the server's sliders and the left menu. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    static TreeSet<Integer> sliders(Activity a) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (Object tag : Device.shown(a.getWindow().getDecorView(), false)) {
            if (tag instanceof SliderData) {
                ids.add(((SliderData) tag).slider_id);
            }
        }
        return ids;
    }

    @Test
    public void launcherReachesMainPageWithSeededSliders() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Device.startService();
            ActivityController<? extends Activity> front = Device.run(Device.launch(), 60000,
                    a -> a instanceof MainPageActivity && !sliders(a).isEmpty());
            assertNotNull("main page with sliders", front);
            // group 1 of store 1: sliders 1 and 2 in section one, 3 in section two
            assertEquals("[1, 2, 3]", sliders(front.get()).toString());
            assertNotNull(((BaseFrameActivity) front.get()).playeService);
            List<Object> texts = Device.shown(front.get().getWindow().getDecorView(), true);
            assertTrue(texts.toString(), texts.contains("Home") && texts.contains("Log In / Register"));
            // the splash stored the server's rotation for the next start
            assertEquals(2, PlayeStorage.getSplashData().entries.size());
        } finally {
            server.stop();
        }
    }
}
