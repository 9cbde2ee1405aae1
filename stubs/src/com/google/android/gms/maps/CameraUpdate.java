// Stand-in for the Play services class CameraUpdate: a camera change, worked out when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;   // newCameraPosition
    private final LatLngBounds bounds;       // newLatLngBounds
    private final int padding;
    private final Float zoom;                // zoomTo

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding, Float zoom) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
    }

    /** The camera after this update, for a map view of width x height pixels (zoom not yet clamped). */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (zoom != null) {
            return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
        }
        // Fit the bounds around their centre into the view less the padding on each side.
        LatLng center = bounds.getCenter();
        double east = bounds.northeast.longitude;
        if (east < bounds.southwest.longitude) {
            east += 360;
        }
        double halfX = (east - bounds.southwest.longitude) / 360 / 2;
        double cy = Projection.worldY(center.latitude);
        double halfY = Math.max(Math.abs(Projection.worldY(bounds.northeast.latitude) - cy),
                Math.abs(Projection.worldY(bounds.southwest.latitude) - cy));
        double availableX = Math.max(1, width - 2 * padding);
        double availableY = Math.max(1, height - 2 * padding);
        double fit = Math.min(zoomToFit(availableX, halfX), zoomToFit(availableY, halfY));
        return new CameraPosition(center, (float) fit, current.tilt, current.bearing);
    }

    /** Zoom at which a span of 2*half (world = 1) takes the given pixels; infinite for no span. */
    private static double zoomToFit(double pixels, double half) {
        if (half <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(pixels / (2 * half * Projection.TILE_SIZE)) / Math.log(2);
    }
}
