// Stand-in for the Play services class Projection: Web Mercator around the camera target, bearing/tilt ignored.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class Projection {
    static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;   // 256 * 2^zoom pixels
    private final double centerX;     // camera target in world pixels
    private final double centerY;

    /** A snapshot for the camera and a map view of width x height pixels. */
    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        this.centerX = worldX(camera.target.longitude) * worldSize;
        this.centerY = worldY(camera.target.latitude) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - width / 2.0) / worldSize;
        double y = (centerY + point.y - height / 2.0) / worldSize;
        return new LatLng(latitudeOf(y), x * 360 - 180);
    }

    /** The nearest copy of the world is used, so points just across the 180th meridian stay near. */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) * worldSize - centerX;
        dx -= worldSize * Math.round(dx / worldSize);
        double dy = worldY(location.latitude) * worldSize - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = fromScreenLocation(new Point(width, height));
        double west = topLeft.longitude;
        double east = bottomRight.longitude;
        if (width >= worldSize) {
            west = -180;
            east = 180;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, west),
                new LatLng(topLeft.latitude, east)));
    }

    /** {x, y, zoom} of the tiles the view covers at the camera's zoom rounded down. */
    List<int[]> visibleTiles() {
        int zoom = (int) Math.floor(camera.zoom);
        int count = 1 << zoom;
        double scale = Math.pow(2, zoom - camera.zoom);   // view pixels to pixels at that zoom
        double cx = worldX(camera.target.longitude) * TILE_SIZE * count;
        double cy = worldY(camera.target.latitude) * TILE_SIZE * count;
        double halfW = width / 2.0 * scale;
        double halfH = height / 2.0 * scale;
        int firstX = (int) Math.floor((cx - halfW) / TILE_SIZE);
        int lastX = (int) Math.ceil((cx + halfW) / TILE_SIZE) - 1;
        if (lastX - firstX + 1 >= count) {
            firstX = 0;
            lastX = count - 1;
        }
        int firstY = Math.max(0, (int) Math.floor((cy - halfH) / TILE_SIZE));
        int lastY = Math.min(count - 1, (int) Math.ceil((cy + halfH) / TILE_SIZE) - 1);
        List<int[]> tiles = new ArrayList<>();
        for (int x = firstX; x <= lastX; x++) {
            for (int y = firstY; y <= lastY; y++) {
                tiles.add(new int[] {Math.floorMod(x, count), y, zoom});
            }
        }
        return tiles;
    }

    /** Longitude to 0..1 across the world. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to 0..1 down the world (north at 0). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
