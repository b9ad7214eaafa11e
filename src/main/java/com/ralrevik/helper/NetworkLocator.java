package com.ralrevik.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralrevik.playe.PlayeUtils;

/**
 * Single-request locator on the network provider. It reports through the callback with status 1
 * and coordinates, or status 0 with zeros, and then stops listening.
 */
public class NetworkLocator {

	private LocationCallback callback = null;
	private LocationManager locationManager = null;
	private Context context;
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	private boolean locating = false;
	private NetworkListener listener = null;

	/**
	 * This is the only message the handler acts on. It is posted when locating starts and removed
	 * on every outcome, so a late timeout cannot report failure after a fix.
	 */
	private final int timeoutWhat = 0;
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's looper, so
	 * construct this class on a thread that has one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case timeoutWhat:				
				NetworkLocator.this.fail();
				break;
			default:
				break;
			}
		}
	};
	public NetworkLocator(Context context, LocationCallback callback) {
		this.context = context;
		this.callback = callback;
		locating = false;
	}

	/**
	 * Ignored while a request is running, so repeated calls never register a second listener.
	 */
	public void start() {
		if (!locating) {
			requestNetworkLocation(this.context);
		}
	}

	/**
	 * Cancels without invoking the callback.
	 */
	public void stop() {
		locating = false;
		handler.removeMessages(timeoutWhat);
		removeProviderUpdates(LocationManager.NETWORK_PROVIDER);		
	}

	/**
	 * Requests location changes from the network provider.
	 */
	private void requestNetworkLocation(Context context) {
		// Request location updates from the Network
		try {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// gpsEnabled is only ever set false in this class, so networkEnabled alone decides
			// success below.
			gpsEnabled = false;
			networkEnabled = false;

			// Checks if the network provider is enabled and returns true if so.
			// Otherwise the network provider won't be used.
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Asks for updates every 3000 ms with no minimum distance; the first fix ends the
				// request.
				listener = new NetworkListener();
				// Start listening to locations coming from the network provider
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 3000, 0,
						listener);
				// Sets networkEnabled to true since it is now enabled
				networkEnabled = true;
			}
			if ( !networkEnabled && !gpsEnabled) {
				//不能获取网络定位
				fail();
			}else {
				locating = true;
				// Gives the provider 60 000 ms (60*1000) to deliver a fix before fail() reports
				// status 0.
				handler.sendEmptyMessageDelayed(timeoutWhat, 60*1000);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			fail();
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	// Handles when the location set by the provider is ready hence it should
	// be updated to reflect the new location
	private class NetworkListener implements LocationListener {

		public void onLocationChanged(Location location) {
			PlayeUtils.logError("[onLocationChanged]provider:" + location.getProvider());
			// Unregisters before calling back, so a second fix cannot produce another report.
			removeProviderUpdates(location.getProvider());
			if ( callback != null ) {
				callback.onLocation(1, location.getLongitude(), location.getLatitude());
			}
			handler.removeMessages(timeoutWhat);
			locating = false;
		}

		public void onProviderDisabled(String provider) {
			removeProviderUpdates(provider);
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				networkEnabled = false;
			}
			if ( !gpsEnabled && !networkEnabled) {
				if ( callback != null ) {
					callback.onLocation(0, 0, 0);
				}
				locating = false;
				handler.removeMessages(timeoutWhat);
			}
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	private void removeProviderUpdates(final String provider){
		try {
			if (provider != null ) {
				// Only the network listener is tracked. Nulling it makes later removals no-ops.
				if ( provider.equals(LocationManager.NETWORK_PROVIDER) && listener != null) {
					if ( locationManager != null) {
						locationManager.removeUpdates(listener);
						listener = null;
					}
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared failure path: reports status 0 with zero coordinates, clears the timeout and
	 * unregisters.
	 */
	private void fail () {
		if (callback != null ) {
			callback.onLocation(0, 0.0d, 0.0d);
		}
		locating = false;
		handler.removeMessages(timeoutWhat);
		removeProviderUpdates(LocationManager.NETWORK_PROVIDER);
	}
	
   public interface LocationCallback {
     /**
	 * @param status    1 success 0 fail
	 * @param longitude
	 * @param latitude
	 */
    void  onLocation(int status, double longitude, double latitude);
   }
}
