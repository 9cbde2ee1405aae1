/*
 * Serves map tiles by combining a local SQLite tile cache with a WMSTileProvider that fetches
 * tiles online, choosing between them by the current mode. setMapSpace must run first. It opens
 * the private database and creates the Tiles table that readTile, insertTile, cntTiles and
 * closeMapDB use. getTile reads the cache, falls back to the network and writes fetched tiles
 * back. When cache-only mode misses or a fetch fails, it returns a placeholder image loaded from
 * the app assets. FromLatLngToPixel and GetAreaTileList turn a visible lat/lng area into tile
 * indices, and prefetchTile can fetch and store those tiles one at a time.
 */
package solredor.wmsoverlay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.util.Log;

import solredor.maplab.MainActivity;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * This Provider storage all Tiles from a all maps in a single database.
 */
public class CachedTileProvider implements TileProvider {
    private static final int TILE_WIDTH=256;
    private static final int TILE_HEIGHT=256;
    /**
     * Latitude limit of the square Web Mercator map. Clipping to it keeps the log in
     * FromLatLngToPixel finite, since at ±90 degrees sin is ±1 and the ratio would divide by zero
     * or become zero.
     */
    private static final  double MinLatitude = -85.05112878;
    private static final double MaxLatitude = 85.05112878;
    private static final double MinLongitude = -180;
    private static final double MaxLongitude = 180;

    
    private static final  String tileDB="tileDB";
    public static final long dayMilliseconds = 86400000L; //1000 * 60 * 60 [sec] * 24 [hours]; 
    /**
     * The schema setMapSpace creates keeps the image bytes in the Tile column beside X, Y, Zoom
     * and Type. No unique key spans those four, so insertTile removes the old row itself;
     * insertTile never fills CacheTime.
     */
    private static final String createTileDB = "CREATE TABLE IF NOT EXISTS Tiles (id INTEGER NOT NULL PRIMARY KEY, X INTEGER NOT NULL, Y INTEGER NOT NULL, Zoom INTEGER NOT NULL, Type  INTEGER NOT NULL, Tile BLOB NOT NULL, CacheTime DATETIME);\n";

     private static final String createTileDBold ="CREATE TABLE IF NOT EXISTS Tiles (id INTEGER NOT NULL PRIMARY KEY, X INTEGER NOT NULL, Y INTEGER NOT NULL, Zoom INTEGER NOT NULL, Type UNSIGNED INTEGER  NOT NULL, CacheTime DATETIME);\n" + 
        	"        CREATE INDEX IF NOT EXISTS IndexOfTiles ON Tiles (X, Y, Zoom, Type);\n" + 
        	"\n" + 
        	"        CREATE TABLE IF NOT EXISTS TilesData (id INTEGER NOT NULL PRIMARY KEY CONSTRAINT fk_Tiles_id REFERENCES Tiles(id) ON DELETE CASCADE, Tile BLOB NULL);\n" + 
        	"\n" + 
        	"        -- Foreign Key Preventing insert\n" + 
        	"        CREATE TRIGGER fki_TilesData_id_Tiles_id\n" + 
        	"        BEFORE INSERT ON [TilesData]\n" + 
        	"        FOR EACH ROW BEGIN\n" + 
        	"        SELECT RAISE(ROLLBACK, 'insert on table \"TilesData\" violates foreign key constraint \"fki_TilesData_id_Tiles_id\"')\n" + 
        	"        WHERE (SELECT id FROM Tiles WHERE id = NEW.id) IS NULL;\n" + 
        	"        END;\n" + 
        	"\n" + 
        	"        -- Foreign key preventing update\n" + 
        	"        CREATE TRIGGER fku_TilesData_id_Tiles_id\n" + 
        	"        BEFORE UPDATE ON [TilesData]\n" + 
        	"        FOR EACH ROW BEGIN\n" + 
        	"        SELECT RAISE(ROLLBACK, 'update on table \"TilesData\" violates foreign key constraint \"fku_TilesData_id_Tiles_id\"')\n" + 
        	"        WHERE (SELECT id FROM Tiles WHERE id = NEW.id) IS NULL;\n" + 
        	"        END;\n" + 
        	"\n" + 
        	"        -- Cascading Delete\n" + 
        	"        CREATE TRIGGER fkdc_TilesData_id_Tiles_id\n" + 
        	"        BEFORE DELETE ON Tiles\n" + 
        	"        FOR EACH ROW BEGIN\n" + 
        	"        DELETE FROM TilesData WHERE TilesData.id = OLD.id;\n" + 
        	"        END;";
    
    // SQL statements for a single Tile
    private static final String singleSqlInsert=
            "INSERT INTO main.Tiles(X, Y, Zoom, Type, CacheTime) VALUES(@p1, @p2, @p3, @p4, @p5)";
    private static final String singleSqlInsertLast=
            "INSERT INTO main.TilesData(id, Tile) VALUES((SELECT last_insert_rowid()), @p1)";
     private static final String singleSqlSelect="SELECT Tile FROM main.TilesData WHERE id = (SELECT id FROM main.Tiles WHERE X={0} AND Y={1} AND Zoom={2} AND Type={3})";
 
    private String mapTileStorageDir;
	private SQLiteDatabase mapDatabase;
	private Context mContext;
	Projection projection;
	/**
	 * MAP_CACHE_ONLY reads the cache only and shows the placeholder on a miss; MAP_SERVER_CACHE also
	 * stores online tiles in the cache.
	 */
	private int mapMode=MainActivity.MAP_SERVER_ONLY; // reading from Networkstorage
	/**
	 * getTile and prefetchTile delegate every network fetch to this provider.
	 */
	public WMSTileProvider mOnlineProvider;

	
    /**
     * Chunk size, 16 KiB, used when copying the placeholder asset into memory.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
	
    /**
	 * Constructor. The online provider always uses 256x256 tiles.
	 */
	public CachedTileProvider(Context ctx, Integer tile_width, Integer tile_height) {
		mContext = ctx;
    	mOnlineProvider=new WMSTileProvider(mContext, TILE_WIDTH, TILE_HEIGHT);

	}
	
	public CachedTileProvider(Context ctx) {
		this(ctx, TILE_WIDTH, TILE_HEIGHT);
	}

    /**
     * Takes one of the MainActivity MAP_* constants. getTile reads it on every call, so a change
     * applies to the next tile requested.
     */
    public void setTilesMode(int mode){
        mapMode=mode;
    }
    
    
    public void setProjection( Projection proj ){
    	projection=proj;
    }
   
    /**
     * Opens or creates the app-private database named tileDB and makes sure the Tiles table
     * exists. It must run before the other database methods, because mapDatabase stays null until
     * then. Failures are printed and swallowed, so mapDatabase stays unset if opening failed. The
     * passed directory is only stored.
     */
    public void setMapSpace(String vStr){

            mapTileStorageDir=vStr;
            try{
                mapDatabase = mContext.openOrCreateDatabase(tileDB, Context.MODE_PRIVATE, null);
                mapDatabase.execSQL(createTileDB);

            }
            catch(Exception e){
                e.printStackTrace();
            }

    }


    
    public void closeMapDB(){
        mapDatabase.close();	
    }

    
    /**
     * Counts every row of Tiles across all zoom levels and map types, then narrows the long count
     * to int.
     */
    public int cntTiles(){
        long numRecords = DatabaseUtils.queryNumEntries(mapDatabase, "Tiles");
       return (int) numRecords;
    }
    
    /**
     * Formats the database file size. Above 1,000,000 bytes it shows whole units of 1,024,000
     * bytes as MB, otherwise whole thousands as kB. For example, 2,500,000 bytes gives "2 MB" and
     * 500,000 gives "500kB".
     */
    public String dbSize(){
        String path = mContext.getDatabasePath(tileDB).getPath();
    	File file = new File(path);
    	String retStr="";
    	int size = Integer.parseInt( String.valueOf(file.length()));
    	if(size>1000000) 
    		retStr = Long.toString(size/1024000) +" MB";
    	else 
    		retStr = Long.toString(size/1000) +"kB";
    	
        return retStr;
    }

        /*
         * Insert a tile in SQLite as binary blob file direct.
         */
        public boolean insertTile( int x, int y, int zoom, int mapType, Tile tile){
            	// Replaces any stored tile with the same X, Y, Zoom and Type. The table has no
            	// unique key on these, so the delete before the insert keeps one row per tile and
            	// stops readTile from finding stale duplicates. Returns false only when an
            	// exception is thrown.
            	ContentValues cv=new ContentValues();
                String whereClause= "X="+x+" AND Y="+y+" AND Zoom="+zoom+" AND Type="+ mapType;
                try{
                    cv.put("X",x);
                    cv.put("Y",y);
                    cv.put("Zoom",zoom);
                    cv.put("Type", mapType);
                    cv.put("Tile", tile.data);
                    mapDatabase.delete("Tiles", whereClause, null);
                    mapDatabase.insert("Tiles", null, cv);
                }
                catch(Exception e){
                    e.printStackTrace();
                    return false;
                }
            return true;
            
        }
   

        /**
         * Looks up the cached image bytes for one tile and wraps them in a 256x256 Tile. Returns
         * null when no row matches or any exception occurs, including when the database is still
         * null before setMapSpace. If several rows match, the first row the cursor returns is
         * used.
         */
        public Tile readTile(int x, int y, int zoom, int mapType){
        	String[] args = new String[] {String.valueOf(x),
                    String.valueOf(y),
                    String.valueOf(zoom),
                    String.valueOf(mapType)    
            };
               Tile retTile =null;
               byte[] imgBlob=null;
               try {
                   // The bound arguments arrive as strings, and SQLite applies the INTEGER
                   // affinity of the columns so they compare as numbers.
                   Cursor cursor = mapDatabase.rawQuery("SELECT Tile FROM Tiles WHERE X=? AND Y=? AND Zoom=? AND Type=?", args);
                    if (cursor != null && cursor.moveToFirst()) {
                        imgBlob = cursor.getBlob(0);
                        retTile= new Tile(TILE_WIDTH, TILE_HEIGHT, imgBlob);
                    }
                    cursor.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }


             return retTile;
        }

        // Reads from the cache unless mapMode is MAP_SERVER_ONLY, falls back to the online provider
        // and stores online tiles in the cache when mapMode is above that.
    	  public Tile getTile(int x, int y, int zoom) {
    		   
    		  Tile retTile = null;

    	        if (mapMode != MainActivity.MAP_SERVER_ONLY) {
    	        	// Cache lookups use map type 1, the same type that getTile and prefetchTile
    	        	// store under.
    	        	int mapType=1;
    	        	
    	            retTile = readTile( x, y, zoom, mapType);
    	            if(retTile!=null)
                        return retTile;
    	        }
    	        
    		    // Cache only is offline: a cache miss never reaches the network.
    		    if(mapMode==MainActivity.MAP_CACHE_ONLY)
    		       return getAssetNoTile();
    		      
    		    // Reached in server-only mode, or in any other non-cache-only mode after a cache
    		    // miss.
    		    retTile = mOnlineProvider.getTile(x, y, zoom);
    		    // Only real images are returned as fetched and cached. A null result or the
    		    // TileProvider NO_TILE sentinel is replaced by the asset placeholder, which is
    		    // never written to the cache.
    		    if(retTile != null && !NO_TILE.equals(retTile))
    		    	 {if(mapMode>MainActivity.MAP_SERVER_ONLY)  
    		    		 insertTile( x, y, zoom, 1, retTile );
    		    	 }
    		    else  retTile=getAssetNoTile();     
    	  
    	        return(retTile);
    	  }
    	  
    	  /**
    	   * Loads the placeholder image from the app assets on each call. Returns null if the
    	   * asset cannot be opened, and a Tile with null data if reading fails partway.
    	   */
    	  private Tile getAssetNoTile() {
    			InputStream is = null;
    			byte[] tileData=null;
    	        try {
    	        	is = mContext.getAssets().open(CustomMapType.NO_TILEx);
    	        	tileData = readTileDataFromInputStream(is);
    	          
    	        } catch (IOException e) {
    	            Log.e(getClass().getSimpleName() + "#getAssetNoTile", "Can't read tile data: " + e.getMessage(), e);
    	            return null;
    	        }
    	        return (new Tile(TILE_WIDTH, TILE_HEIGHT, tileData));
    	  }
    	  
    	  /**
    	   * Copies the whole stream into a byte array in 16 KiB reads until read returns -1.
    	   * Returns null for a null stream, a read failure or running out of memory. The finally
    	   * block closes the given stream in every case, so the caller must not reuse it.
    	   */
    	  private byte[] readTileDataFromInputStream(InputStream is) {
    		  		if (is == null) {
    	            return null;
    	        }
    	        ByteArrayOutputStream baos = null;
    	        try {
    	            baos = new ByteArrayOutputStream();
    	            byte[] buffer = new byte[BUFFER_SIZE];
    	            int bytesRead;
    	            while ((bytesRead = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
    	                baos.write(buffer, 0, bytesRead);
    	            }
    	            baos.flush();
    	            return baos.toByteArray();

    	        } catch (IOException e) {
    	            Log.e(getClass().getSimpleName() + "#readTile", "Can't read tile data: " + e.getMessage(), e);
    	        } catch (OutOfMemoryError e) {
    	            Log.e(getClass().getSimpleName() + "#readTile", "Can't read tile data: " + e.getMessage(), e);
    	        } finally {
    	            if (is != null) {
    	                try {
    	                    is.close();
    	                } catch (Exception ignore) {
    	                    // Do nothing...
    	                }
    	            }
    	            if (baos != null) {
    	                try {
    	                    baos.close();
    	                } catch (Exception ignore) {
    	                    // Do nothing...
    	                }
    	            }
    	        }
    	        return null;
    	    }

            /*
             * Prefetch a tile
             */
            public boolean prefetchTile(int x, int y, int zoom){

                    // Unlike getTile, this ignores mapMode and writes to the cache under type 1
                    // whenever the online provider returns a non-null tile. The result reports
                    // only whether a tile came back, not whether insertTile succeeded.
                    Tile tile =mOnlineProvider.getTile(x, y, zoom);
                    int mapType=1;
                    if( tile != null) insertTile(x, y ,zoom, mapType, tile);
                    else return false;

                return true;
            }


        /*
         * Helper tile calculation functions
         */

        protected static double Clip(double n, double minValue, double maxValue)
        {
            // Pins n into [minValue, maxValue]; for example, Clip(90, -85.05, 85.05) gives 85.05.
            return Math.min(Math.max(n, minValue), maxValue);
        }


        /**
         * Despite the name, this returns tile indices, not pixels: the tile holding the point, the
         * fraction scaled by 2^z and clipped to 0..2^z - 1. Example z=2: lng 0 gives 0.5*4 = 2, and
         * lat 0 gives y 0.5, so also 2.
         */
        public Point FromLatLngToPixel (LatLng point, int z)
        {
            double lng = Clip(point.longitude, MinLongitude, MaxLongitude);
            double lat = Clip(point.latitude, MinLatitude, MaxLatitude);

            double x = (lng + 180) / 360;
            double sinLatitude = Math.sin(lat * Math.PI / 180);
            // Mercator y as a fraction, from 0 at the north edge to 1 at the south edge, so a more
            // southern point gets a larger y.
            double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

            // There are 2^z tiles per side, and the 1L keeps the shift in long range. The final
            // clip keeps a point on the east or south edge, where the fraction is 1, inside the
            // last tile index.
            long mapSize = 1L << z;
            return new Point((int) Clip(x * mapSize, 0, mapSize - 1), (int) Clip(y * mapSize, 0, mapSize - 1));
        }



        /**
         * Lists every tile index covering viewArea, widened by border tiles on each side. The
         * southwest corner gives the smallest x and largest y, and the northeast corner the
         * largest x and smallest y, which sets the loop bounds. Example at z=2, border 1, with
         * corners at tiles (1,2) and (2,1): x runs 0..3 and y runs 0..3, giving 16 points.
         */
        public  List<Point> GetAreaTileList ( LatLngBounds viewArea,  int z, int border ){

            List<Point> tiles = new ArrayList<Point>();

            Point topLeft = FromLatLngToPixel(viewArea.southwest, z);
            Point bottomRight = FromLatLngToPixel(viewArea.northeast, z);

            for (int x = topLeft.x - border; x <= bottomRight.x + border; x++) {
                for (int y = bottomRight.y - border; y <= topLeft.y + border; y++) {
                    Point p = new Point(x, y);
                    // Widening by the border can step below index 0 at the west or north edge of
                    // the map; such points are skipped.
                    if (p.x >= 0 && p.y >= 0)
                       tiles.add(p);
                }
            }

            return tiles;
        }

}
