package solredor.wmsoverlay;

import com.google.android.gms.maps.model.LatLng;

/** Class that wraps information about a bounding rect.. */
public class RectLatLng {
	public LatLng LocationTopLeft;
	public LatLng LocationRightBottom;

	/**
	 * Stores both references as given; corner order is not checked.
	 */
	public RectLatLng(LatLng topleft, LatLng rightbottom)
	{
		LocationTopLeft = topleft;
		LocationRightBottom = rightbottom;
	}
}
