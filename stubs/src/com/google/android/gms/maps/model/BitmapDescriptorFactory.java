// Stand-in for the Play services class BitmapDescriptorFactory: icons from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // No initialization check here; Play services throws until the maps SDK is initialized.
        return new BitmapDescriptor(resourceId);
    }
}
