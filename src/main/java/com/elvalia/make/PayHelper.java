/*
 * Starts the payment screen and asks the server for an order's status. startPayment resets
 * currentState, stores the PayInfo on the NetipayApp singleton and opens MakePay with checkout and
 * nickname extras. checkOrderStatus builds a status URL from the order's stored transaction id and
 * submits it through a NetTask. The task's callback reads the downloaded reply from
 * PayConfig.cacheDir and passes its text to whatever StatusListener is registered on the singleton
 * at that moment, so the listener must be set before the reply arrives.
 */
package com.elvalia.make;

import android.content.Context;
import android.content.Intent;

import com.elvalia.netipay.AppLog;
import com.elvalia.netipay.netipayService;
import com.elvalia.pattern.NetipayApp;
import com.elvalia.request.NetTask;
import com.elvalia.request.PayConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class PayHelper {
    public static int STATE_IDLE = 0;
    public static int STATE_PENDING = 1;
    public static int STATE_SUCCESS = 2;
    public static int STATE_FAILED = 3;
    public static int STATE_CANCELLED = 4;
    public static int STATE_UNKNOWN = 5;

    /**
     * Holds one of the STATE_ values; startPayment sets it back to STATE_IDLE before each new
     * payment.
     */
    public static int currentState = 0;
    /**
     * Created on the first checkOrderStatus call with that call's context and reused for every
     * later request.
     */
    private static PayConfig sdkClient;

    public static void startPayService(Context ctx) {
        ctx.startService(new Intent(ctx, netipayService.class));
    }

    public static void startPayment(Context ctx, PayInfo payInfo, boolean showCheckOut, String nickname) {
        // A null payInfo starts nothing and leaves currentState unchanged.
        if (payInfo == null) {
            return;
        }
        PayHelper.currentState = STATE_IDLE;
        NetipayApp.getInstance().setPayInfo(payInfo);
        Intent intent = new Intent(ctx, MakePay.class);
        intent.putExtra("ShowCheckOut", showCheckOut);
        // A blank nickname such as "   " is sent as "", so MakePay always receives a non-null
        // nickname extra.
        if (nickname==null || nickname.trim().length()<1) intent.putExtra("nickname", "");
        else intent.putExtra("nickname", nickname);
        ctx.startActivity(intent);
    }

    /**
     *  This function to set the status Listener
     */
    public static void setStatusListener(StatusListener listener) {
        NetipayApp.getInstance().setStatusListener(listener);
    }

    /**
     *  This function to get the status Listener
     */
    public static StatusListener getStatusListener() {
        return NetipayApp.getInstance().getStatusListener();
    }

    private static String readFileUtf8(File file) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            int length = (int) (file.length());
            byte[] buffer = new byte[length];
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // buffer is full or the stream ends.
            while (true) {
                int readCount = fin.read(buffer, offset, length - offset);
                if (readCount == -1)
                    break;
                offset = offset + readCount;
                if (offset == length) {
                    break;
                }
            }
            fin.close();
            return EncodingUtils.getString(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when opening or reading the file threw, so a failed read reaches the
        // listener as null text.
        return null;
    }

    /**
     * Requests the status of the given order.
     * @param context
     * @param orderid
     */
    public static void checkOrderStatus(Context context, String orderid) {
        if(sdkClient == null) {
            sdkClient = new PayConfig(context, false);
        }
        String url = buildStatusUrl(context, orderid);
        (new NetTask(16, null, statusCallback)).submitUrl(url, sdkClient);
    }

    private static NetTask.TaskCallback statusCallback = new NetTask.TaskCallback() {
        @Override
        public void onComplete(int status, Object oldVal, Object newVal) {
            String text = null;
            // Status 0 means the reply was saved to a file whose name is newVal; any other status
            // leaves the text null.
            if (status == 0) {
                String fileName = String.valueOf(newVal);
                File rFile = new File(PayConfig.cacheDir, fileName);
                text = readFileUtf8(rFile);
            }
            StatusListener listener = NetipayApp.getInstance().getStatusListener();
            if(listener != null) {
                // Only onStatusText is called from here; the listener gets the raw reply text or
                // null.
                listener.onStatusText(text);
            }
        }
    };


    public static String buildStatusUrl(Context context, String orderid) {
        String tid = NetipayApp.getInstance().getTransactionId(orderid);
        // An order with no stored transaction id still gets a URL, with an empty value, e.g.
        // "tid=&orderid=A1&pmod=2&".
        if(tid == null) {
            tid = "";
        }
        String oUrl = NetipayApp.getInstance().getUrlBuilder()
                .append(NetipayApp.getInstance().getServerMode() == 0 ? "https://pay.shop.example/mechant/checkstatus?tid="
                : "https://pay-test.shop.example/mechant/checkstatus?tid=")
                .append(tid).append("&orderid=").append(orderid).append("&pmod=2&").toString();
        return AppLog.buildRequestUrl(context, oUrl);
    }

}
