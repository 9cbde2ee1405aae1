/*
 * Static helpers for the map app: great-circle distance, timestamped GPX file names, GPX 1.1
 * documents built as strings, URL escaping and a stored first-use time. The two GPX builders write
 * no file; they return text and turn any exception into a returned message, so one call yields
 * either XML or an error string. saveGpxFile reads polylines, markers and optional per-segment
 * altitude and time lists, while saveGpxParcelFile reads TrackSegment and Waypoint objects.
 * getFirstTime keeps its value in a hidden file under the tile folder, so later calls return the
 * first recorded time.
 */
package solredor.util;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import solredor.tracks.MarkerTag;
import solredor.tracks.TrackSegment;
import solredor.tracks.Waypoint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

//##########################    VARIOUS        ##########################################

public class util {

	private static final int earthRadius = 6371; // Earth radius (km)
	public final static String trackStore = "/Tracks";
	
	//############## calcDist()
	public static float calcDist(double lat1, double lon1, double lat2, double lon2) {

		// Haversine formula on a sphere of earthRadius, so the result is in kilometres, computed
		// with float intermediates. For one degree of latitude at equal longitude, dLat is
		// 0.01745, c is about 0.01745 and the distance about 111.2 km.
		float dLat = (float)Math.toRadians(lat2 - lat1) ;
		float dLon = (float)Math.toRadians(lon2 - lon1) ; 
		float a = 
			(float)(Math.sin(dLat/2) * Math.sin(dLat/2) +
			Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
			Math.sin(dLon/2) * Math.sin(dLon/2)) ; 
		float c = (float)(2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))); 
		return earthRadius * c;
	}
		
	//################ gregDate() returns: t_yyyy-MM-dd_HH-mm.gpx for tracks and r_... for routes
	public static String gregDate(boolean isRoute){
		
		GregorianCalendar cal = new GregorianCalendar();
		// HOUR runs 0 to 11, so 12 is added after noon for a 24-hour value: 3 PM gives 15, noon
		// gives 12, midnight stays 0.
		int hh = cal.get(Calendar.HOUR);
		
		if(cal.get(Calendar.AM_PM) == Calendar.PM){ hh +=12; }
		
		String datstr;
		
		// MONTH is zero based, hence +1, and Locale.US keeps ASCII digits; a track saved at 15:07
		// gets the prefix t_ and ends in _15-07.gpx.
		if(!isRoute) datstr = String.format(Locale.US,"t_%04d-%02d-%02d_%02d-%02d%s",
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH)+1,
			cal.get(Calendar.DAY_OF_MONTH),
			hh,
			cal.get(Calendar.MINUTE),
			".gpx");
		else datstr = String.format(Locale.US,"r_%04d-%02d-%02d_%02d-%02d%s",
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH)+1,
			cal.get(Calendar.DAY_OF_MONTH),
			hh,
			cal.get(Calendar.MINUTE),
			".gpx");
		
		return datstr;
	}
	
	//################## saveGpxFile()
	public static String saveGpxFile(ArrayList<Polyline> polylines, ArrayList<Marker> markers, ArrayList<GpxAltiTime> alti, String filePath){
		
		// On any exception the method returns the exception text plus progress, whose words show
		// how far the build got.
		String progress = "\n where 0";		// reported on error: last section reached
		
		int i = 0;
		int h = 0;
		int boundCntr = 0;
		int pointCntr = 0;

		try{
			String gpxStr = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\" ?>";
			gpxStr += "\r\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" creator=\"ExampleSoft MapLab V. 5.0.1 build: 7 :: http://www.examplesoft.example\" >";
	
			Builder bld = new Builder();

			// This first pass only gathers bounds and counts: pointCntr counts polyline points,
			// and boundCntr counts those plus markers.
			while(i < polylines.size()){
				List<LatLng> points = polylines.get(i).getPoints();
				
				for(h=0; h < points.size(); h++){
				
					bld.include(new LatLng(points.get(h).latitude, points.get(h).longitude));
					pointCntr++;
					boundCntr++;
				}
				i++;
			}
			
			i = 0;
			
			while(i < markers.size()){
				bld.include(new LatLng(markers.get(i).getPosition().latitude, markers.get(i).getPosition().longitude));
				boundCntr++;
				i++;
			}
			
			gpxStr += "\r\n<metadata>";
			progress += " meta";

			Time now = new Time();						// time
			now.setToNow();
			
			gpxStr += "\n<name>" + filePath + "</name>";
			gpxStr += "\n<time>" + now.format3339(false) + "</time>";

			// LatLngBounds.Builder.build throws when nothing was included, so bounds are written
			// only when at least one point or marker exists.
			if(boundCntr > 0){
				gpxStr += "\n<bounds minlat=\"" + bld.build().southwest.latitude + "\" minlon=\"" + bld.build().southwest.longitude + "\" maxlat=\"" + bld.build().northeast.latitude + "\" maxlon=\"" + bld.build().northeast.longitude + "\" />";
			}
			gpxStr += "\n</metadata>";
			progress += " meta";

			if(pointCntr > 0){
	
				gpxStr += "\n<trk>";

				for(i = 0; i < polylines.size(); i++){

					gpxStr += "\r\n<trkseg>";
					
					List<LatLng> points = polylines.get(i).getPoints();
					
					// alti is indexed by polyline and its lists by point, so each polyline needs
					// an entry with at least as many values as it has points; a shorter list
					// throws and the error text is returned.
					if(alti != null){
					
						ArrayList<String> altiL = alti.get(i).altitude;
						ArrayList<String> timeL = alti.get(i).dateTime;
						
						for(h=0; h < points.size(); h++){
							
							gpxStr += "\n<trkpt lat=\"" + points.get(h).latitude + "\" lon=\"" + points.get(h).longitude + "\">";
							gpxStr += "\n<ele>" + altiL.get(h) + "</ele>";
							gpxStr += "\n<time>" + timeL.get(h) + "</time>";
							gpxStr += "\n</trkpt>";
						}
						
					}else{
						for(h=0; h < points.size(); h++){

							gpxStr += "\n<trkpt lat=\"" + points.get(h).latitude + "\" lon=\"" + points.get(h).longitude + "\">";
							gpxStr += "\n</trkpt>";
						}
					}
					
					gpxStr += "\r\n</trkseg>";
				}
				gpxStr += "\r\n</trk>\r\n";
			}
			progress += " track";
			
			i = 0;
			
			while(i < markers.size()){

				Marker mark = markers.get(i);
				// Each marker tag is cast to MarkerTag and its icon resource id is written as sym;
				// another tag type throws and ends in the returned error text.
				int iconId = ((MarkerTag)mark.getTag()).iconRes;
				
				gpxStr += "\n<wpt lat=\"" + mark.getPosition().latitude + "\" lon=\"" + mark.getPosition().longitude + "\">";
				// htmlEncode keeps characters such as < and & in titles and snippets from breaking
				// the XML.
				gpxStr += "\n<name>" + TextUtils.htmlEncode(mark.getTitle()) + "</name>";
				gpxStr += "\n<desc>" + TextUtils.htmlEncode(mark.getSnippet()) + "</desc>";
				gpxStr += "\n<sym>" + iconId + "</sym>";
				gpxStr += "\n</wpt>";
				i++;
			}
			gpxStr += "\n</gpx>";
			
			return gpxStr;

		}catch(Exception e){
			return(e.toString() + e.getMessage() + progress);
		}
	}
	
	
	//################## saveGpxParcelFile()
	public static String saveGpxParcelFile(ArrayList<Parcelable> waypoints){

		// One pass adds each TrackSegment as a trkseg and each Waypoint as a wpt while widening
		// the bounds; the exact class comparison skips subclasses and any other type.
		try{
			String gpxStr = "";
		
			gpxStr += "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\" ?>";
			gpxStr += "\r\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" creator=\"ExampleSoft MapLab V. 5.0.1 build: 7 :: http://www.examplesoft.example\" >";
	
			Builder bld = new Builder();

			String routePointStr = "";
			String routeTrackStr = "";
			TrackSegment track = null;
			Waypoint wpt = null;

			for(int i = 0; i < waypoints.size(); i++){
				
				if(waypoints.get(i).getClass().equals(TrackSegment.class)){

					track = (TrackSegment) waypoints.get(i);
					routeTrackStr += "\r\n<trkseg>";
			
					for(int k=0; k < track.path.size(); k++){
						
						bld.include(new LatLng(track.path.get(k).latitude, track.path.get(k).longitude));
						routeTrackStr += "\n<trkpt lat=\"" + track.path.get(k).latitude + "\" lon=\"" + track.path.get(k).longitude + "\" />";
					}
					routeTrackStr += "\r\n</trkseg>";
				
				}else if (waypoints.get(i).getClass().equals(Waypoint.class)){

					wpt = (Waypoint)waypoints.get(i);
					bld.include(new LatLng(wpt.getLocation().latitude, wpt.getLocation().longitude));

					routePointStr += "\n<wpt lat=\"" + wpt.getLocation().latitude + "\" lon=\"" + wpt.getLocation().longitude + "\">";
					routePointStr += "\n<name>" + TextUtils.htmlEncode(wpt.getName()) + "</name>";
					routePointStr += "\n<desc>" + TextUtils.htmlEncode(wpt.getDescription()) + "</desc>";
					routePointStr += "\n</wpt>";
				}
			}
			
			gpxStr += "\r\n<metadata>";
			
			Time now = new Time();						// time
			now.setToNow();

			gpxStr += "\n<name>" + "Route" + "</name>";
			gpxStr += "\n<time>" + now.format3339(false) + "</time>";
			// Bounds are written without a count check, so with no track point or waypoint build
			// throws and only the exception text is returned.
			gpxStr += "\n<bounds minlat=\"" + bld.build().southwest.latitude + "\" minlon=\"" + bld.build().southwest.longitude + "\" maxlat=\"" + bld.build().northeast.latitude + "\" maxlon=\"" + bld.build().northeast.longitude + "\" />";
			gpxStr += "\n</metadata>";

			gpxStr += "\n<trk>";
			gpxStr += routeTrackStr;
			gpxStr += "\r\n</trk>";
			gpxStr += routePointStr;
			gpxStr += "\r\n</gpx>";

			return gpxStr;

		}catch(Exception e){
			return(e.toString());
		}
	}
	
	//################## stripUri()
	public static String stripUri(String path){
		
		URL url = null;
		URI nUrl = null;
		
		try {
			url = new URL(path);
			
			try {
				nUrl = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// A path that isn't a URL comes back as it is.
		return  nUrl == null ? path : nUrl.toString(); 
		
	}
	
	//################# getFirstTime()
	public static long getFirstTime(Context ctx, long startTime){
		
        // The tile folder is created when absent because .mapStat is kept there.
        File mapDir = new File(ctx.getExternalFilesDir("MapLab/tiles").toString());	// open tile storage
        if(mapDir.isDirectory() != true) {mapDir.mkdirs();}
		
    	File mapStat = new File(mapDir, ".mapStat");
    	
    	long firstTime = startTime;
    	
    	// An existing file wins: its first line is parsed and returned, so startTime is ignored
    	// after the first call.
    	if(mapStat.exists()){
    		try {
    			FileInputStream inputStream = new FileInputStream(mapStat);
    			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    			BufferedReader reader = new BufferedReader(inputStreamReader);
    			String line;
    			ArrayList<String> hashA = new ArrayList<String>();
    			while((line = reader.readLine()) != null){hashA.add(line);}
    			inputStreamReader.close();
    			firstTime = Long.parseLong(hashA.get(0));
    			return firstTime;

    		} catch (IOException e) {
    			// fall back to startTime
    		}
    	}else{							// init .mapStat
    		// On first use startTime is stored as decimal text, so 1500 is written as the
    		// characters 1500 for later calls to read back.
    		try {
    			FileOutputStream output = new FileOutputStream(mapStat);
    			byte[] data = Long.toString(firstTime).getBytes();
    			output.write(data);
    			output.flush();
    			output.close();
    		} catch (Exception e) {
    			// fall back to startTime
    		}
    	}
		// Reached on first use or after a read IOException, returning startTime in both cases.
		return firstTime;
	}

}
