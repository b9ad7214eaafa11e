/*
 * Exercises the wallet screens against the server the SignedInCustomer rule provides, reading
 * results from views, toasts and started intents. rows counts a pull-to-refresh list's rows, and
 * openWallet waits for the seeded balance. toast resets the toasts, runs an action, waits for a
 * condition and returns the latest toast text. qrPicture writes a QR code picture into the cache
 * directory. The tests cover the balance, history and bonuses, a top-up that comes back unpaid,
 * scanned and typed codes, and the vault page with the DBSActivity return.
 */
package com.ralrevik.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import android.webkit.WebView;

import com.elvalia.make.MakePay;
import com.elvalia.make.PayHelper;
import com.elvalia.make.StatusListener;
import com.ralrevik.activity.DBSActivity;
import com.ralrevik.activity.DigitalListPageActivity;
import com.ralrevik.activity.VaultActivity;
import com.ralrevik.transaction.CheckOutActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrevik.activity.PlayeWalletActivity;
import com.ralrevik.scan.ImageScanActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import testsupport.SignIn;
import testsupport.SignedInCustomer;

/** The wallet jobs against the stand-in, signed in as the seed's customer through the login page. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    @Rule
    public final SignedInCustomer customer = new SignedInCustomer();

    /**
     * A pull-to-refresh view wraps a ListView. Until its adapter is set the count is 0, so waits
     * can poll it before data arrives.
     */
    private static int rows(PlayeWalletActivity a, int list) {
        ListView v = ((PullToRefreshListView) a.findViewById(list)).getRefreshableView();
        return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    @Test
    public void balanceHistoryAndBonuses() {
        PlayeWalletActivity a = Robolectric.buildActivity(PlayeWalletActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvCount);
        // The wait ends only when both the balance text and at least one history row are present.
        SignIn.waitFor(() -> count.getText().toString().equals("S$25.50") && rows(a, R.id.lvHistory) > 0);
        assertEquals("S$25.50", count.getText().toString());
        assertEquals(2, rows(a, R.id.lvHistory)); // the seed's "Cash" row is no accepted payment
        SignIn.waitFor(() -> rows(a, R.id.lvHistory1) == 2);
        assertEquals(2, rows(a, R.id.lvHistory1)); // one available, one expired bonus
        assertEquals("Bonus S$ 5.00", ((TextView) a.findViewById(R.id.bonus)).getText().toString());
        a.findViewById(R.id.bonus).performClick(); // opens the Bonus section
        ListView bonuses = ((PullToRefreshListView) a.findViewById(R.id.lvHistory1)).getRefreshableView();
        assertEquals(View.VISIBLE, bonuses.getVisibility());
        // Each row adds its name, its expiry status and a comma, so the order of the rows is
        // asserted too.
        String shown = "";
        for (int i = 0; i < 2; i++) {
            View row = bonuses.getAdapter().getView(i, null, bonuses);
            shown += ((TextView) row.findViewById(R.id.tvPaymentValue)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_expireStatusValue)).getText() + ",";
        }
        assertEquals("Welcome bonus Available,Birthday bonus Expired,", shown);
    }

    private static PlayeWalletActivity openWallet() {
        PlayeWalletActivity a = Robolectric.buildActivity(PlayeWalletActivity.class).setup().get();
        // Waiting for the seeded balance text means the wallet's first answer has been drawn
        // before a test acts.
        SignIn.waitFor(() -> ((TextView) a.findViewById(R.id.tvCount)).getText().toString().equals("S$25.50"));
        return a;
    }

    private static String toast(Runnable action, BooleanSupplier done) {
        // Toasts are cleared first so that the text read afterwards comes from this action, not an
        // earlier one.
        ShadowToast.reset();
        action.run();
        SignIn.waitFor(done);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void topUpIsAnsweredUnpaid() {
        PlayeWalletActivity a = openWallet();
        a.findViewById(R.id.btnTopUpMain).performClick();
        ListView methods = a.findViewById(R.id.lvPayMentWay);
        SignIn.waitFor(() -> methods.getAdapter() != null);
        View row = methods.getAdapter().getView(0, null, methods);
        row.findViewById(R.id.chPayment).performClick();
        // The ticked row is redrawn with the same view before Select is pressed.
        methods.getAdapter().getView(0, row, methods);
        a.findViewById(R.id.btnTopUpSelect).performClick();
        // Select opens the amount input.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lyinput).getVisibility());

        EditText amount = a.findViewById(R.id.etOtherAmount);
        amount.setText("20");
        // An amount of 20 is refused with the minimum top-up message, formatted with the currency
        // symbol.
        assertEquals(a.getString(R.string.STR_TOPUP_LESS, "S$"), toast(() -> a.findViewById(R.id.btnAddValue).performClick(), () -> true));
        amount.setText("50");
        a.findViewById(R.id.btnAddValue).performClick();
        SignIn.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertTrue(pay.getStringExtra("url").startsWith("https://pay.shop.example/playe/topup.aspx?cid=1001&orderid="));
        assertTrue(pay.getStringExtra("url").contains("&pamount=50&gateid=21"));
        // the user leaves the payment page: the wallet asks for the order's result, which is unpaid
        String fail = a.getString(R.string.STR_TOP_UP_FAIL);
        // The wait ends only on the failure text itself, not on any toast.
        assertEquals(fail, toast(() -> Robolectric.buildActivity(MakePay.class, pay).setup().destroy(),
                () -> fail.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Native graphics make the bitmap written by qrPicture hold real pixels that the scanner can
     * decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedCodes() throws Exception {
        PlayeWalletActivity a = openWallet();
        a.findViewById(R.id.lbScan).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageScanActivity.class.getName(), scan.getComponent().getClassName());
        // a picture of a code that is not the app's: read, verified, refused, the input cleared
        ActivityController<ImageScanActivity> scanner = Robolectric.buildActivity(ImageScanActivity.class,
                new Intent(scan).setData(qrPicture(a, "https://example.org/not-a-top-up"))).create();
        // create() is enough here: the scanner reads the picture from the intent's data and sets
        // its result during creation.
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals("https://example.org/not-a-top-up", result.getStringExtra("result"));
        // The result is handed back to the wallet as if the scanner had returned it.
        String refused = toast(() -> shadowOf(a).receiveResult(scan, Activity.RESULT_OK, result),
                () -> "Unknown QR code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unknown QR code", refused);
        assertEquals("", ((EditText) a.findViewById(R.id.etQrCode)).getText().toString());
        // the seed's card: its credit is shown, and redeeming it (a top-up) is not paid
        EditText code = a.findViewById(R.id.etQrCode);
        code.setText("PLAYE-QR-10");
        // IME_ACTION_DONE sends the typed code for checking, as the keyboard's done key would.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView tips = a.findViewById(R.id.lbBalanceTips);
        // The card's credit is ready once the balance tip becomes visible.
        SignIn.waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("S$10.00", tips.getText().toString());
        assertEquals("Top-up not paid", toast(() -> a.findViewById(R.id.btnTopUpQrCode).performClick(),
                () -> "Top-up not paid".equals(ShadowToast.getTextOfLatestToast())));
    }

    private static Uri qrPicture(Context context, String text) throws Exception {
        // The 240 x 240 matrix is copied pixel by pixel into an ARGB bitmap, black for set modules
        // and white otherwise, then saved as PNG.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File f = new File(context.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri lets the scanner open the picture as the intent's data.
        return Uri.fromFile(f);
    }

    @Test
    public void vaultPageAndDbsReturn() throws Exception {
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        // The loaded URL is built from customer 1001 and the profile's password_hash.
        String url = shadowOf((WebView) vault.findViewById(R.id.webview1)).getLastLoadedUrl();
        assertEquals("http://vault2.example/Vault.aspx?cid=1001&password=" + PlayeApp.instance.getProfile().password_hash, url);
        // The URL is also fetched directly to check that the page it returns lists the seeded gift
        // card.
        try (java.io.InputStream page = new java.net.URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Gift Card 50: GC50-7Q2M-4KX9"));
        }
        // The page's JavaScript bridge is reached through the shadow WebView. Its goToDigitalList
        // method is invoked by reflection because the bridge is held only as an Object here.
        Object bridge = shadowOf((WebView) vault.findViewById(R.id.webview1)).getJavascriptInterface("PlayeNativeInterface");
        bridge.getClass().getMethod("goToDigitalList").invoke(bridge); // the page's link
        assertEquals(DigitalListPageActivity.class.getName(), shadowOf(vault).getNextStartedActivity().getComponent().getClassName());

        // back from the payment app: the loading page goes on to checkout and reports the payment cancelled
        java.util.List<Integer> codes = new java.util.ArrayList<>();
        // The listener is set before DBSActivity is built so that every code it reports is
        // recorded.
        PayHelper.setStatusListener(new StatusListener() {
            public void onStatusText(String text) { }
            public void onStatusCode(int code) { codes.add(code); }
        });
        org.robolectric.android.controller.ActivityController<DBSActivity> dbs = Robolectric.buildActivity(DBSActivity.class).setup();
        // DBSActivity finishes by itself after starting CheckOutActivity.
        SignIn.waitFor(() -> dbs.get().isFinishing());
        assertEquals(CheckOutActivity.class.getName(), shadowOf(dbs.get()).getNextStartedActivity().getComponent().getClassName());
        dbs.destroy();
        // List.of compares both order and count: exactly one code, the cancelled state, is
        // reported.
        assertEquals(java.util.List.of(PayHelper.STATE_CANCELLED), codes);
    }
}
