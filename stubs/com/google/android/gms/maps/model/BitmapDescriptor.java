/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which is not
 * served for the support library: names the drawable a marker shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
