// Stand-in for the Play services class TileOverlay: a layer of tiles on the map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final Runnable onRemove;
    private final Runnable onClearTileCache;
    private boolean removed;

    /** Made by GoogleMap.addTileOverlay, which passes what remove and clearTileCache do. */
    public TileOverlay(Runnable onRemove, Runnable onClearTileCache) {
        this.onRemove = onRemove;
        this.onClearTileCache = onClearTileCache;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.run();
        }
    }

    /** The map forgets the tiles it has and asks the provider again when the camera next settles. */
    public void clearTileCache() {
        onClearTileCache.run();
    }
}
