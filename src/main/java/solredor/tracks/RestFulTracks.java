/*
 * Plain holder for a track's position, url, description, type, title and id.
 */
package solredor.tracks;

import com.google.android.gms.maps.model.LatLng;

public class RestFulTracks {
	public LatLng pos;
	public String url;
	public String description;
	public String type;
	public String title;
	public String id;
}
