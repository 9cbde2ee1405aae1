// Stand-in for the Play services interface TileProvider: hands the map the tiles of a tile overlay.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** "There is no tile here"; null from getTile means "none yet, ask again later". */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
