/*
 * Loads a GPX track file in the background and draws it on the map owned by MainActivity.
 * doInBackground first fetches the given location over HTTP, and if any exception is thrown there
 * it reopens the same string as a Uri through the content resolver. Both routes hand the stream to
 * parseGpx, which walks the XML with a pull parser. It returns Waypoint objects for wpt and rtept
 * elements and one TrackSegment per trkseg, in document order. onPostExecute, on the UI thread,
 * turns these into markers and polylines, widens the map bounds, and shows a toast when nothing
 * was read.
 */
package solredor.tracks;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Xml;
import android.view.View;

import solredor.maplab.MainActivity;
import solredor.maplab.R;
import solredor.util.util;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The single String parameter is the file location; the result list is null when the content
 * resolver fallback also fails.
 */
public class LoadTrackOverlay extends AsyncTask<String, String, List<Parcelable>> {
	private MainActivity ctx;
	/**
	 * Set in doInBackground from the location's last path segment and read in onPostExecute to
	 * name segments that have no name.
	 */
	private String trackName="";
	/**
	 * Passing a null namespace to require means only the element name is checked.
	 */
	private String ns = null;
	String encoding = "UTF-8";
	/**
	 * Only when true does onPostExecute apply the bounds gathered from this file's items.
	 */
	private boolean lastTrack;

	public LoadTrackOverlay(MainActivity mainActivity, boolean last) {
		ctx = mainActivity;
		lastTrack = last;
	}

	@Override
	protected List<Parcelable> doInBackground(String... params) {
		InputStream is;
		List<Parcelable> items = new ArrayList<Parcelable>();
		boolean saf = false;
		
		// For a location ending in "dir/walk.gpx" this gives "walk.gpx"; with no slash lastIndexOf
		// returns -1, so the whole string is kept.
		int filePos = params[0].lastIndexOf("/");
		trackName = params[0].substring(filePos+1);
		HttpClient client = new DefaultHttpClient();

		try {

			String url = util.stripUri(params[0]);
			HttpGet get = new HttpGet(url);
			get.setHeader("User-Agent", "MapLab - SolreDor running on Android");
			// A null entity leaves items as the empty list, which onPostExecute reports as not
			// found.
			HttpEntity entity = client.execute(get).getEntity();
			if (entity != null){
				is = entity.getContent();
				items = parseGpx(is);
			}

		} catch (Exception e) {
			// Any exception switches to the content resolver, including a parse error in a file
			// that did download.
			saf = true;
		}
		// The connection manager is shut down on success and on failure, before the fallback runs.
		client.getConnectionManager().shutdown();
		
		//If loading over HTTP didn't work, try opening the path through the content resolver
		if(saf){
			is = null; items = null;
            android.net.Uri uri;
            try {
                uri = Uri.parse(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // try-with-resources closes the stream. Any I/O, parser or runtime error, such as a
            // bad number or a missing lat, returns null, and onPostExecute then shows the not
            // found toast.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                items = parseGpx(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                return null;
            }	
			
		}
		return items;
	}
	
   /**
    * Namespace processing is off, so elements are matched by their literal tag names, and the
    * stream is decoded as UTF-8.
    */
   private List<Parcelable> parseGpx(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, "UTF-8");
        return readFeed(parser);

   }
   
   /**
    * The first tag must be gpx, or require throws. Each reader called here consumes its element
    * through its own end tag, and unknown elements are skipped whole. So only wpt, trk and rte
    * elements reached outside skipped content are read.
    */
   private List<Parcelable> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
       List<Parcelable> entries = new ArrayList<Parcelable>();

       parser.nextTag();
       parser.require(XmlPullParser.START_TAG, ns, "gpx");
       while (parser.next() != XmlPullParser.END_DOCUMENT) {
           // getName is null for text events, but it is only compared after the START_TAG check.
           String name = parser.getName();
           if(parser.getEventType() == XmlPullParser.START_TAG) {
               if (name.equals("wpt")) {
                   entries.add(readWaypoint(parser));
               } else if (name.equals("trk")) {
                   entries.addAll(readTrack(parser));
               } else if (name.equals("rte")) {
            	   ArrayList<Parcelable> rte = readRoute(parser);
            	   entries.addAll(rte);
               } else if(name.equals("metadata")) {
                   skip(parser);
               } else {
                   skip(parser);
               }
           }
       }  
       return entries;
   }
	
	   /**
	    * Entered on a trk start tag. Each child element gets a fresh TrackSegment that takes its
	    * color, opacity and width from that child's attributes. Only trkseg children are kept;
	    * name and any other children are skipped. The loop ends at trk's own end tag, and a trk
	    * without trkseg yields an empty list.
	    */
	   private ArrayList<Parcelable> readTrack(XmlPullParser parser)throws XmlPullParserException, IOException {
	        ArrayList<Parcelable> track = new ArrayList<Parcelable>();
	        String tagName;
	        
	        while(parser.next() != XmlPullParser.END_TAG) {
	        	    if (parser.getEventType() != XmlPullParser.START_TAG)
	        	    	continue;
	        	    TrackSegment ts = new TrackSegment();
	        	    
	        	    ts.color = parser.getAttributeValue(null, "color");
	        	    String op = parser.getAttributeValue(null, "opacity");
	        	    if(op != null){
	        	    	// A non-numeric opacity or width throws NumberFormatException, and the
	        	    	// file counts as not found.
	        	    	ts.opacity =  Float.parseFloat(op);
	        	    }
	        	   String w = parser.getAttributeValue(null, "width");
	        	   if(w != null){
	        	   	// The width is truncated toward zero, so "2.7" becomes 2, which onPostExecute
	        	   	// doubles to a 4 pixel line.
	        	   	ts.width = (int)Float.parseFloat(w);
	        	   }
	      
	        	    tagName = parser.getName();
                    if (tagName.equals("trkseg")) {
                        parser.require(XmlPullParser.START_TAG, ns, "trkseg");
                        List<LatLng> ll = readPath(parser);
                        ts.path.addAll(ll);
                        // readPath stops on the trkseg end tag, so the next call to next() moves
                        // past this segment.
                        parser.require(XmlPullParser.END_TAG, ns, "trkseg");
                        track.add(ts);  
                     }else       
	        		skip(parser);
	        }
	        return track;
	    }
	   
	   /**
	    * Collects trkpt positions in file order and returns when the loop reaches the trkseg end
	    * tag. Points with other names are skipped.
	    */
	   private List<LatLng> readPath(XmlPullParser parser) throws XmlPullParserException, IOException {
       List<LatLng> entries = new ArrayList<LatLng>();

       String name = parser.getName();

       while(parser.next() != XmlPullParser.END_TAG) {
           name = parser.getName();
           if(parser.getEventType() != XmlPullParser.START_TAG) {
               continue;
           }

           if (name.equals("trkpt")) {
               entries.add(readLatLon(parser));
           } else {
               skip(parser);
           }
           // After reading a trkpt or skipping any other element, the parser sits on that
           // element's end tag.
           parser.require(XmlPullParser.END_TAG, ns, name);
       }
       return entries;
   } 
	   
	  private LatLng readLatLon (XmlPullParser parser) throws XmlPullParserException, IOException {
		    String name;
	       	parser.require(XmlPullParser.START_TAG, ns, "trkpt");
	        LatLng ps = null;
	        name = parser.getName();
	        
            if (name.equals("trkpt")) {
           		// Coordinates are kept as float, about seven significant digits; near 12 degrees
           		// one step is roughly 1e-6 degrees. A missing lat or lon makes parseFloat throw
           		// NullPointerException, and the file counts as not found.
           		float flat = Float.parseFloat(parser.getAttributeValue(null, "lat"))* 100000/100000;
           		float flon = Float.parseFloat(parser.getAttributeValue(null, "lon")) * 100000/100000;
                ps = new LatLng(flat,flon);
            } else {
                skip(parser);
            }
            
           // Skip everything else inside a trkpt
            while(parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
               	 	continue;
                name = parser.getName();
                if(name != null && name.equals("trkpt")){
                	continue;
                }
                skip(parser);
            }
            
            // Returns with the parser on the trkpt end tag, which readPath then checks.
            return ps;
	   }

	   /**
	    * lat and lon are read first because attributes are only available while the parser is on
	    * the wpt start tag. name, desc and sym fill the waypoint, and any other child is skipped
	    * whole.
	    */
	   private Waypoint readWaypoint(XmlPullParser parser) throws XmlPullParserException, IOException{
			  
		   Waypoint wp = new Waypoint();
		   
		   float flat = Float.parseFloat(parser.getAttributeValue(null, "lat"));
		   float flon = Float.parseFloat(parser.getAttributeValue(null, "lon"));
		   
		   LatLng ll = new LatLng(flat, flon);
		   wp.setLocation(ll);
		   String tagName;
           parser.require(XmlPullParser.START_TAG, ns, "wpt");

           while(parser.next() != XmlPullParser.END_TAG) {
     	   		if(parser.getEventType() != XmlPullParser.START_TAG) {
 	          continue;
     	   		}
           
     	   		tagName = parser.getName();
               if (tagName.equals("name")) {
               	parser.require(XmlPullParser.START_TAG, ns, "name");
                   wp.setName(readText(parser));
                   parser.require(XmlPullParser.END_TAG, ns, "name");
               } else if (tagName.equals("desc")) {
                	   parser.require(XmlPullParser.START_TAG, ns, "desc");
                	   wp.setDescription(readText(parser));
                	   parser.require(XmlPullParser.END_TAG, ns, "desc");
               } 
               else if (tagName.equals("sym")) {
                   // Symbol tag: icon url attribute and icon text
                           parser.require(XmlPullParser.START_TAG, ns, "sym");
                           // The src attribute must be read before readText advances the parser
                           // off the sym start tag.
                           wp.setIconUrl(parser.getAttributeValue(null, "src"));
                           wp.setIcon(readText(parser));
                           parser.require(XmlPullParser.END_TAG, ns, "sym");
               }                   
               else {
                   skip(parser);
               }	        	
       			}
          parser.require(XmlPullParser.END_TAG, ns, "wpt");
          return wp;       
	   }
	   
	   /**
	    * Each rtept becomes a Waypoint filled the same way readWaypoint fills one. Points keep
	    * their file order, and the loop ends at the rte end tag.
	    */
	   private ArrayList<Parcelable> readRoute(XmlPullParser parser) throws XmlPullParserException, IOException{
		      String tagName;
		      ArrayList<Parcelable> rteWaypoints = new ArrayList<Parcelable>();
		       
		      while(parser.next() != XmlPullParser.END_TAG) {
		    	  if(parser.getEventType() != XmlPullParser.START_TAG)
		    		  continue;
		    	  tagName = parser.getName();
	    	
		    	  if (tagName.equals("rtept")){
		    		 Waypoint wp = new Waypoint();
		    		 float flat = Float.parseFloat(parser.getAttributeValue(null, "lat"));
		    		 float flon = Float.parseFloat(parser.getAttributeValue(null, "lon"));
		    		 LatLng ll = new LatLng(flat, flon);
		    		 wp.setLocation(ll);
		    		 
		    		 parser.require(XmlPullParser.START_TAG, ns, "rtept");
    				while(parser.next() != XmlPullParser.END_TAG){
    					if(parser.getEventType() != XmlPullParser.START_TAG)
    						continue;
    					
    					tagName = parser.getName();
    					if (tagName.equals("name")) {
    						parser.require(XmlPullParser.START_TAG, ns, "name");
    						wp.setName(readText(parser));
    						parser.require(XmlPullParser.END_TAG, ns, "name");
    					} else if (tagName.equals("desc")) {
    						parser.require(XmlPullParser.START_TAG, ns, "desc");
    						wp.setDescription(readText(parser));
    						parser.require(XmlPullParser.END_TAG, ns, "desc");
 	                  } 
    					else if (tagName.equals("sym")) {
    						// Symbol tag: icon url attribute and icon text
    						parser.require(XmlPullParser.START_TAG, ns, "sym");
    						wp.setIconUrl(parser.getAttributeValue(null, "src"));
    						wp.setIcon(readText(parser));
    						parser.require(XmlPullParser.END_TAG, ns, "sym");
    					}                   
    					else {
    						skip(parser);
    					}	    							
    				}  
    				
    				//Route point had no name but a desc, so use the desc as its name.
    				if(wp.getName().isEmpty() && !wp.getDescription().isEmpty()){
    					wp.setName(wp.getDescription());
    				}
				    					 
    				rteWaypoints.add(wp);
		    	  }
		    	  
		    	  else{
		    		//skip everything except "rtept" items, including the route name
		    		  skip(parser);
		    		  continue;
		    	  }
		    		
		      }
		      
		        return rteWaypoints;
		      
		      
	   }
	  
	  /**
	   * An empty element returns the optional default, or null, with the parser on its end tag.
	   * For <name>Foo</name> the TEXT event gives "Foo", and nextTag moves to </name>. For
	   * <desc><b>x</b></desc> the recursive call reads "x" and stops on </b>, and the outer
	   * nextTag reaches </desc>.
	   */
	  private String readText(XmlPullParser parser, String... defaultVal)
              throws IOException, XmlPullParserException{
		 String result = null;
		 if(defaultVal.length > 0){
			 result = defaultVal[0];
		 }
		 int inext = parser.next();
		 if( inext == XmlPullParser.TEXT) {
			    result = parser.getText();
	            parser.nextTag();
	        }
		 else if(inext == XmlPullParser.START_TAG){
			 result = readText( parser,parser.getText());
	         parser.nextTag();
		 }
	        return result;
	  }
	  
	  /**
	   * Must start on a start tag and returns on its matching end tag by counting depth. For
	   * <a><b/></a>, <b> raises depth to 2, </b> lowers it to 1, and </a> lowers it to 0.
	   */
	  private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        int depth = 1;
	        while (depth != 0) {
	            switch (parser.next()) {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
	            }
	        }
	    }

	
	/**
	 * Runs on the UI thread, so it can change the map, the overlays and the progress bar.
	 */
	@Override
	protected void onPostExecute(List<Parcelable> items){
		if(items != null && items.size() != 0){
			for(int i = 0; i < items.size(); i++){
				LatLng ll = null;
				// An exact class comparison is used, not instanceof.
				if(items.get(i).getClass().equals(Waypoint.class)){
					Waypoint wpt = (Waypoint)items.get(i);
					ll = new LatLng(wpt.getLocation().latitude, wpt.getLocation().longitude);
					int iconId = R.drawable.an_info_point;
					try{
						// The sym text is taken as a drawable resource id. Any text that is not an
						// integer, or null, keeps the info point icon.
						iconId = Integer.parseInt(wpt.getIcon());
					}catch(Exception e){ }
					
					ctx.markerOverlay.add(ctx.mMap.addMarker(new MarkerOptions().
							position(ll).
							title(wpt.getName()).
							icon(BitmapDescriptorFactory.fromResource(iconId)).
	                        snippet(wpt.getDescription())
							));
					
					ctx.addBounds(ll);
					
				}
				else if(items.get(i).getClass().equals(TrackSegment.class)){
					
					TrackSegment ts = (TrackSegment)items.get(i);
					
					// Red is the default when the segment has no usable color.
					int icolor = Color.parseColor("#ff0000");
					if(ts.color != null){
						// A color without "#" gets one, e.g. "00ff00" becomes "#00ff00". Text
						// that Color.parseColor can't parse keeps the red.
						try{
							icolor = ts.color.startsWith("#") ? Color.parseColor(ts.color) : Color.parseColor("#" + ts.color);
						}catch(IllegalArgumentException e){ }
					}
					
					// The stored width is doubled, so width 3 draws 6 pixels. zIndex 1 places the
					// line above overlays with a lower z.
					ctx.polyOverlay.add(ctx.mMap.addPolyline(new PolylineOptions().
							addAll(ts.path).
							width(ts.width*2).
							zIndex(1).
							color(icolor)));
					//set the track name if passed in
					if(ts.getName().isEmpty()) ts.setName(trackName);
	
					// Every point of the segment extends the bounds, not only its end points.
					for(int j = 0; j < ts.path.size(); j++){
						ll = ts.path.get(j);
						ctx.addBounds(ll);
					}
	
				}
			}
			
			// This is reached only for a non-empty result.
			if(lastTrack)
				ctx.setCurrentBounds();
			
		}
		else{
			// Reached both for null, when the fallback failed, and for an empty list.
			ctx.ToastIt(R.string.not_found);
		}
		// Hides the bar shown in onPreExecute, whatever the outcome.
		ctx.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPreExecute() {
		ctx.progressBar.setVisibility(View.VISIBLE);  
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {

	}
	
}
