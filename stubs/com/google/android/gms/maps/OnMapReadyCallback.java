/*
 * Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which is not served
 * for the support library: what SupportMapFragment.getMapAsync hands its map to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
