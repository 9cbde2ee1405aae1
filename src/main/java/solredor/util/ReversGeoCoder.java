/*
 * Looks up a street address for a map position off the UI thread and hands the text to the main
 * activity. doInBackground geocodes only the first LatLng given to execute, then onPostExecute
 * runs on the UI thread and stores the result in the activity's geoPosition field.
 */
package solredor.util;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import solredor.maplab.MainActivity;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class ReversGeoCoder extends AsyncTask<LatLng, Void, String>{

	MainActivity ctx;
	
	public ReversGeoCoder(MainActivity ctx) {
		this.ctx = ctx;
	}
	
	@Override
	protected String doInBackground(LatLng... params) {
		Geocoder geocoder = new Geocoder(ctx);
		double latitude = params[0].latitude;
		double longitude = params[0].longitude;
		List<Address> addresses = null;
		// Stays empty when the lookup throws or finds nothing; a null locality or country is
		// formatted as the text null.
		String addressText = "";
		
		try {
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(addresses != null && addresses.size() > 0 ){
			Address address = addresses.get(0);

			addressText = String.format("%s, %s, %s",
					address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
					address.getLocality(),
					address.getCountryName());
		}

		return addressText;
	}
	
	
	@Override
	protected void onPostExecute(String addressText) {
		ctx.geoPosition = addressText;
	}
	
}
