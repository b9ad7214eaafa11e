package com.ralrevik.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
    /** The sliders shown with their image. */
    static TreeSet<Integer> sliders(View v, TreeSet<Integer> ids) {
        if (v.isShown() && v.getTag() instanceof SliderData && ((ImageView) v).getDrawable() != null) {
            ids.add(((SliderData) v.getTag()).slider_id);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sliders(((ViewGroup) v).getChildAt(i), ids);
        }
        return ids;
    }

    @Test
    public void launcherReachesMainPageWithSeededSliders() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Device.startService();
            ActivityController<? extends Activity> front = Device.run(Device.launch(), 60000,
                    a -> a instanceof MainPageActivity && sliders(a.getWindow().getDecorView(), new TreeSet<>()).toString().equals("[1, 2, 3]"));
            // group 1 of store 1: sliders 1 and 2 in section one, 3 in section two, images downloaded
            assertNotNull("main page with the sliders of group 1 and their images", front);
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
