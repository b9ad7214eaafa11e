/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms.maps), which is not served for the
 * support library: what GoogleMap.getUiSettings returns; it keeps the zoom-controls switch.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
