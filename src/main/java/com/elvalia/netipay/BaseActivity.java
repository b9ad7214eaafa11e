/*
 * Binds netipayService for the life of each screen that extends this class. onCreate attaches the
 * app context and starts the binding. The connection then stores the service in netService and
 * fires the ActionCallback. onDestroy clears the service's listener before unbinding.
 */
package com.elvalia.netipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.elvalia.pattern.NetipayApp;

/**
 * A netipay screen: binds the netipay service while it lives, and calls its action callback once
 * the service is ready in netService.
 */
public class BaseActivity extends Activity {
    /**
     * Null until onServiceConnected runs, and null again after an unexpected disconnect, so
     * subclasses must check it before use.
     */
    protected netipayService netService;
    private ActionCallback actionCallback;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            netService = ((netipayService.LocalBinder) service).getService();
            // The callback may not be set yet; setActionCallback then calls it itself once the
            // service is there, so whichever of the two comes last triggers onReady.
            if (actionCallback != null) {
                actionCallback.onReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            netService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetipayApp.getInstance().attach(this);
        bindService(new Intent(this, netipayService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Called at once when the service is already bound. */
    protected void setActionCallback(ActionCallback callback) {
        this.actionCallback = callback;
        if (netService != null && callback != null) {
            callback.onReady();
        }
    }

    @Override
    protected void onDestroy() {
        if (netService != null) {
            // Drops whatever listener the service holds before unbinding, so SMS and SIM events
            // stop reaching this screen.
            netService.setListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }
}
