// Stand-in for the Play services class BitmapDescriptor: names a drawable resource for a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object o) {
        // Two descriptors for one resource are equal here; Play services descriptors compare by
        // reference.
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(resourceId);
    }
}
