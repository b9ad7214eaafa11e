package com.ralrevik.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.ralrevik.activity.CollectionPageActivity;
import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.activity.DiscoverPageActivity;
import com.ralrevik.activity.LeftMenuAdapter;
import com.ralrevik.activity.ProductPageActivity;
import com.ralrevik.activity.ReferFriendActivity;
import com.ralrevik.customview.PickerView;
import com.ralrevik.data.SliderData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.scan.ImageScanActivity;
import com.ralrevik.storage.PlayeDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import testsupport.SignIn;

/** Jobs from the launcher's start to the main page: currency, app update, product images, barcode scan, two screens. */
@RunWith(RobolectricTestRunner.class)
public class StartedJobsTest {
    StandInServer server;
    /**
     * The main page's controller once its sliders show. It is null if they did not show within 60
     * seconds, and any test that uses it then fails.
     */
    ActivityController<? extends Activity> main;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // The launched activities bind to the service component that startService registers, so it
        // has to run before launch.
        Device.startService(); // before the splash asks for storage, as on a first launch
        main = Device.run(Device.launch(), 60000, StartRunner::mainPageShown);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The main page's slider of product 101 opens its page. */
    Activity product() throws Exception {
        // slider returns null when no view carries product 101's SliderData, and this click then
        // throws.
        slider(main.get().getWindow().getDecorView()).performClick();
        // Device.run returns whichever controller is in front when its condition holds, here the
        // product page rather than main.
        return Device.run(main, 10000, a -> a instanceof ProductPageActivity).get();
    }

    /**
     * A depth-first search that checks children before their parent and returns the first view
     * tagged with product 101's SliderData, or null if there is none.
     */
    static View slider(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = slider(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v.getTag() instanceof SliderData && ((SliderData) v.getTag()).product_id == 101 ? v : null;
    }

    @Test
    public void currencyListFromTheStartChangesThePrices() throws Exception {
        // The start has already loaded three currency names, and the picker below chooses among
        // them by index.
        assertEquals(3, PlayeApp.instance.getCurrencyNames().size());
        main.pause().stop(); // the currency page over it
        ActivityController<CurrencyActivity> currency = Robolectric.buildActivity(CurrencyActivity.class).setup();
        CurrencyActivity page = currency.get();
        page.findViewById(R.id.tvNewCurrency).performClick();
        PickerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.pickerDate);
        picker.setSelected(1); // a drag ended on US Dollar, reported as the picker's snap-back does
        // setSelected only moves the picker. The private notifySelected is called by reflection so
        // that the choice is reported as it would be after a drag.
        Method settle = PickerView.class.getDeclaredMethod("notifySelected");
        settle.setAccessible(true);
        settle.invoke(picker);
        page.findViewById(R.id.btnSaveCurrency).performClick();
        currency.pause().stop().destroy(); // back on the main page
        // restart and resume bring the main page back to the front, so product() clicks its
        // slider.
        main.restart().resume();
        assertTrue(Device.shown(product().getWindow().getDecorView(), true).contains("US$221.26")); // S$299.00
    }

    @Test
    public void productImagesAreSavedOnAFirstLaunch() throws Exception {
        product();
        File image = new File(PlayeDirectory.ensurePlayeDir(), "productdetail/prod-101-png");
        // The image can be written after the page opens, so waitFor polls for the file before the
        // assertion.
        SignIn.waitFor(image::exists);
        assertTrue(image.exists());
    }

    @Test
    public void newerVersionFoundAtTheStartIsDownloadedAndHandedToTheInstaller() throws Exception {
        DownloadManager downloads = (DownloadManager) main.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // Each step of Device.run completes the queued downloads, so the update is fetched and
        // announced before the app hands the file on.
        assertNotNull(Device.run(main, 20000, a -> installer() != null));
        assertEquals("http://updates.example/apkupdate/playe-2.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertEquals(Intent.ACTION_VIEW, installer().getAction());
        assertEquals("content://com.ralrevik.playe.fileProvider/playe/playe.apk", installer().getData().toString());
    }

    /**
     * The first intent handed to another app with the package-archive type, or null if there is
     * none yet.
     */
    static Intent installer() {
        return Device.handedOn.stream().filter(i -> "application/vnd.android.package-archive".equals(i.getType())).findFirst().orElse(null);
    }

    /**
     * Draws code as a 400 by 160 black-on-white EAN-13 image, saves it as a PNG in the cache
     * directory and returns its file URI, as a picked picture would arrive.
     */
    static Uri barcode(Context context, String code) throws Exception {
        BitMatrix m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 160);
        Bitmap b = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 400; x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File f = new File(context.getCacheDir(), code + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedBarcodeOpensItsProductAnUnknownOneGivesTheMessage() throws Exception {
        GridView menu = main.get().findViewById(R.id.gvMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((LeftMenuAdapter.MenuItem) menu.getAdapter().getItem(i)).menuId == 100000100) { // Scan Barcode
                menu.performItemClick(null, i, 0);
            }
        }
        Activity scan = Device.run(main, 5000, a -> a instanceof ImageScanActivity).get();
        // the user picks a picture of the console's barcode
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(barcode(scan, "4901234567894")));
        // The scanner decodes the picture and starts the product page, which Device.run brings up.
        Activity page = Device.run(main, 10000, a -> a instanceof ProductPageActivity).get();
        assertTrue(Device.shown(page.getWindow().getDecorView(), true).contains("Handheld Console"));

        // the collection page's scan of a code that is no product's
        CollectionPageActivity collection = Robolectric.buildActivity(CollectionPageActivity.class).setup().get();
        collection.findViewById(R.id.QR_Code).performClick();
        // The collection page is not driven by Device.run, so its scan intent is started by hand
        // with the picture already attached.
        Intent unknown = shadowOf(collection).getNextStartedActivity().setData(barcode(collection, "4006381333931"));
        Robolectric.buildActivity(ImageScanActivity.class, unknown).setup();
        // The toast can appear after setup returns, so waitFor polls for its text.
        SignIn.waitFor(() -> "No product with this barcode".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("No product with this barcode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referAndDiscoverScreensStart() {
        shadowOf(main.get().getApplication()).checkActivities(true); // as Android, which starts declared ones only
        main.get().startActivity(new Intent(main.get(), ReferFriendActivity.class));
        // The test passes if neither start throws, as it would for an activity that is not
        // declared.
        main.get().startActivity(new Intent(main.get(), DiscoverPageActivity.class));
    }
}
