/*
 * A bound service that holds one PayConfig for submitting NetTask requests and one receiver for
 * incoming SMS and SIM state changes. Screens bind through LocalBinder and set themselves as
 * listener, then get onSmsReceived or onSimStateChanged while set. With no listener set, the
 * broadcasts are dropped. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.elvalia.netipay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.elvalia.pattern.NetipayApp;
import com.elvalia.request.NetTask;
import com.elvalia.request.PayConfig;

/**
 * Sends the netipay screens' requests, and tells the screen in front about SIM state changes and
 * incoming SMS (so a verify code can be filled in).
 */
public class netipayService extends Service {
    /**
     * Local binding only: getService hands the bound client this same instance, so callers invoke
     * its methods directly.
     */
    public class LocalBinder extends Binder {
        public netipayService getService() {
            return netipayService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private PayConfig config;
    private ActivityCallback listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null) {
                return;
            }
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
                SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                if (messages == null || messages.length == 0) {
                    return;
                }
                StringBuilder body = new StringBuilder();
                // A long SMS arrives as several parts; their bodies are joined in order into one
                // text, while the sender is read from the first part.
                for (SmsMessage m : messages) {
                    body.append(m.getMessageBody());
                }
                listener.onSmsReceived(messages[0].getOriginatingAddress(), body.toString());
            } else {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Any state other than READY is passed as true, so the listener gets true while
                // the SIM is absent, locked or still loading.
                listener.onSimStateChanged(tm.getSimState() != TelephonyManager.SIM_STATE_READY);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NetipayApp.getInstance().attach(this);
        // request hands this config to every task, so it relies on onCreate having set it.
        config = new PayConfig(this, false);
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(ActivityCallback listener) {
        this.listener = listener;
    }

    public void request(String url, NetTask task) {
        task.submitUrl(url, config);
    }
}
