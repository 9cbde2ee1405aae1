/*
 * Shared constants: a map type code, cache path patterns, the asset file CachedTileProvider opens
 * as its placeholder tile, and URL templates, of which WMSTileProvider keeps wms.
 */
package solredor.wmsoverlay;

public class CustomMapType {
    public final static int MAP_TYPE_OSM = 101;

    public static final String cachex = "/mapCache/";
    public static final String cache_formatx="/mapCache/%d/x%d_y%d_zoom%d_%dx%d.map";
    public static final String NO_TILEx="no_tile_icon.png";

	public static final String wms = " formatted=\"false\">http://tile.openstreetmap.org/%d/%d/%d.png";

	public static final String osm = " formatted=\"false\">http://tile.openstreetmap.org/%d/%d/%d.png";


}
