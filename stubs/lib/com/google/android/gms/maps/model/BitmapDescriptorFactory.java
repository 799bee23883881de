// Stand-in for Google Maps' BitmapDescriptorFactory (renderer not rebuilt): wraps a drawable id, loads nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
