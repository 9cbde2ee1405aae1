/*
 * Builds the download URL for each map tile: OpenTopoMap tiles by default, or a WMS GetMap request
 * for tiles from zoom 13 up whose corners fall inside fixed regional boxes. getllBoundingBox
 * supplies the tile's lat/lng box by turning tile indices into pixel corners and then, through
 * FromPixelToLatLng, into coordinates. getMaxZoom reports the deepest zoom for a location: 20
 * inside the boxes and 17 elsewhere.
 */
package solredor.wmsoverlay;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WMSTileProvider extends UrlTileProvider {
  
	protected static final int MINX = 0;
	protected static final int MAXX = 1;
	protected static final int MINY = 2;
	protected static final int MAXY = 3;
	private final String mBaseUrlFormat;
    private final Context mContext;

    /**
     * Width of the Web Mercator map in meters, the equatorial circumference; TILE_ORIGIN puts the
     * top-left corner at (-half, +half).
     */
    private static final double MAP_SIZE = 4.007501669578488E07;
    private static final double[] TILE_ORIGIN = { -MAP_SIZE / 2, MAP_SIZE / 2 };
    private static final int ORIG_X = 0;
    private static final int ORIG_Y = 1; // "Upper Left" origin for EPSG:900913, which is the CRS used by Google Maps.
    
    public final static int OSM_MIN_ZOOM = 1;
    public final static int OSM_MAX_ZOOM = 17;
    public final static int NRW_MAX_ZOOM = 20;
 

    /**
     * Three boxes of four values each; the checks read a group as north latitude, east
     * longitude, south latitude, west longitude.
     */
    private static final double [] NRW_WMS_BOUNDS=new double [] {
    							52.0153174, 8.448486, 50.9030328, 6.871948,
    							51.8391710, 6.833496, 50.5413629, 6.2237548,
    							52.3923633, 9.01428222, 51.505323,  8.4649658203 };
   
    public static int getMaxZoom(double lat,double lon){
    	return (getWmsTileBound(new LatLng(lat,lon))==true)? NRW_MAX_ZOOM:OSM_MAX_ZOOM;
    }
    
    /**
     * The bounds are strict, so a point exactly on a box edge counts as outside. For example, lat
     * 51.5 and lon 7.5 lie inside the first box, so the result is true.
     */
    public static boolean getWmsTileBound(LatLng loc) {
    
    	if( (loc.latitude <NRW_WMS_BOUNDS[ORIG_X]) && (loc.latitude >NRW_WMS_BOUNDS[ORIG_X+2]) )
    		if( (loc.longitude <NRW_WMS_BOUNDS[ORIG_X+1]) && (loc.longitude > NRW_WMS_BOUNDS[ORIG_X+3] ))
    			  return true;
    	if( (loc.latitude <NRW_WMS_BOUNDS[ORIG_X+4]) && (loc.latitude >NRW_WMS_BOUNDS[ORIG_X+6]) )
    		if( (loc.longitude <NRW_WMS_BOUNDS[ORIG_X+5]) && (loc.longitude > NRW_WMS_BOUNDS[ORIG_X+7] ))
    			  return true;
    	if( (loc.latitude  <NRW_WMS_BOUNDS[ORIG_X+8]) && (loc.latitude  >NRW_WMS_BOUNDS[ORIG_X+10]) )
    		if( (loc.longitude <NRW_WMS_BOUNDS[ORIG_X+9]) && (loc.longitude > NRW_WMS_BOUNDS[ORIG_X+11] ))
    			 return true;
    	return false;
    }

    
    /**
     * @param width  Width of the tile.
     * @param height Height of the tile.
     */
	public WMSTileProvider(Context context, Integer width, Integer height) {
        super( width, height);
        mContext = context; 
        mBaseUrlFormat = CustomMapType.wms;
    }

    /**
     * See {@link com.google.android.gms.maps.model.UrlTileProvider#getTileUrl(int, int, int)}.
     */
    @Override
    public URL getTileUrl(int x, int y, int z) {
        URL primaryUrl=null;
        double bBox[]=null;
        try {
        	// Returned as {west, south, east, north} in degrees.
        	bBox =getllBoundingBox(x,y,z);
            
			String osmTopo="https://opentopomap.org/%d/%d/%d.png";
            // Locale.US keeps the numbers formatted with ASCII digits and, in the WMS bbox below,
            // a point as the decimal separator.
            String url = String.format(Locale.US, osmTopo, z, x, y);
            primaryUrl=  new java.net.URL(url);
            
            // The southwest (S, W) and northeast (N, E) corners must both be inside a box. They
            // may lie in different boxes, since each is tested on its own.
            if( (z>12) && (getWmsTileBound(new LatLng(bBox[1],bBox[0]))==true)
            			&& (getWmsTileBound(new LatLng(bBox[3],bBox[2]))==true) )   { 
            	
            	String regionesNRW=null;
            	// Zoom 17 to 19 request the detailed layers; zoom 13 to 16, and 20 or more, use
            	// the other service.
            	if((z>16) && z < NRW_MAX_ZOOM)
            		regionesNRW= "http://www.wms.nrw.de/geobasis/wms_nw_dgk5?VERSION=1.1.1&"+
      	              "REQUEST=GetMap&SERVICE=WMS&LAYERS=nw_dgk5_grundriss,nw_dgk5_hoehen"+
            			"&STYLES=default,default";
            	else
            			regionesNRW= "http://www.wms.nrw.de/geobasis/wms_nw_dtk?LAYERS=nw_dtk_col";
            	
	       	    // WMS 1.1.1 with EPSG:4326 takes the bbox as west, south, east, north, which
	       	    // matches the bBox order.
	       	    url= String.format(Locale.US, regionesNRW+
            	                  "&service=WMS&version=1.1.1&request=GetMap&bbox=%f,%f,%f,%f&width=256&height=256&srs=EPSG:4326&format=image/jpeg",
            				       bBox[0],bBox[1],bBox[2],bBox[3]);
            	           
	       	    primaryUrl=  new java.net.URL(url);
            }
        } 
        catch (MalformedURLException e) {
            // On a malformed URL the error is logged. If the topo URL was already built, that URL
            // is still returned; otherwise the result is null.
            Log.e(WMSTileProvider.class.getSimpleName() + "#getTileUrl", e.getMessage());
        }
       
        return primaryUrl;
    }
    
    //Clips a number to the specified minimum and maximum values.
    double Clip(double n, double minValue, double maxValue)
    {
        return Math.min(Math.max(n, minValue), maxValue);
    }
    

    public double[] FromPixelToLatLng (int pixelX, int pixelY, int z)
    {
        // Number of pixels along one side of the map at zoom z with 256-pixel tiles.
        double mapSize =  Math.pow(2, z) * 256;
        double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
        double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);
        // Returns {latitude, longitude}. Example at z=0, pixel (128,128): x and y are 0, so
        // longitude is 0 and latitude is 90 - 360*atan(1)/pi = 0.
        double[] coords={90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI, 360 * x };
        return coords;
    }
    
    /**
     * @param x
     * @param y
     * @param zoom
     * @return Calculate a BBox of a Tile at x, y
     */
    protected double[] getllBoundingBox (int x, int y, int zoom ){
    	           
            // The right and bottom corners use the next tile's origin. For the last tile that
            // pixel equals mapSize and is clipped to mapSize - 1.
            int pixelX=  x * 256;
            int pixelY = y * 256;

            double[] coordTopLeft=FromPixelToLatLng(pixelX, pixelY, zoom);
            double[] coordRightBot=FromPixelToLatLng(pixelX + 256, pixelY + 256, zoom);

            return new double[]{
            	coordTopLeft[1],coordRightBot[0], // W S
            	coordRightBot[1],coordTopLeft[0]};// E N        	
    }
    
    /**
     * @param x
     * @param y
     * @param zoom
     * @return Calculate a BBox of a Tile at x, y
     */
    protected double[] getBoundingBox(int x, int y, int zoom) {
        // Works in Web Mercator meters rather than degrees, returned in MINX, MAXX, MINY, MAXY
        // order. Example at zoom 1, x=0, y=0: west is -MAP_SIZE/2, east 0, south 0 and north
        // MAP_SIZE/2.
        double tileSize = MAP_SIZE / Math.pow(2, zoom);
        double minx = TILE_ORIGIN[ORIG_X] + x * tileSize; // west
        double maxx = TILE_ORIGIN[ORIG_X] + (x + 1) * tileSize; //east
        double miny = TILE_ORIGIN[ORIG_Y] - (y + 1) * tileSize; // south
        double maxy = TILE_ORIGIN[ORIG_Y] - y * tileSize; // north
        return new double[]{minx, maxx, miny, maxy};
    }


}
