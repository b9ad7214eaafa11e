/*
 * Resolves the manifest's launcher activity through the package manager and builds it, after
 * checking that Robolectric's application is the same object as PlayeApp.instance.
 */
package com.ralrevik.playe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher activity starts through PlayeApp.onCreate without a crash. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void launcherStartsThroughPlayeApp() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), PlayeApp.instance);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ralrevik.playe");
        // The first match is taken; restricting the intent to the app's package keeps other
        // packages' launchers out.
        ResolveInfo launcher = PlayeApp.instance.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Loading the class by name makes the test follow whatever the manifest declares.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        assertNotNull(Robolectric.buildActivity(cls, main).setup().get());
    }
}
