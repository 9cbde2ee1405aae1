/*
 * Wraps the system LocationManager: startListening subscribes for GPS fixes, onLocationChanged
 * passes each fix to the one registered GPSReceiver, and stopListening unsubscribes. The callback
 * can be set before or after starting, and fixes that arrive while none is set are dropped.
 */
package solredor.maplab;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to the GPS provider and hands each fix to the GPSReceiver set with setGPSCallback.
 */
public class GPSService implements LocationListener {

    private LocationManager locationManager = null;
    /**
     * Holds one receiver only; setting a new one replaces the old one.
     */
    private GPSReceiver gpsCallback = null;

    public void setGPSCallback(GPSReceiver callback) {
        gpsCallback = callback;
    }

    /**
     * Asks for GPS updates every second, whatever the distance moved, delivered on the main
     * thread. Returns false when the provider is off or the app may not use it.
     */
    public boolean startListening(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return false;
        try {
            // minTime is 1000 ms and minDistance is 0. Passing the main Looper makes
            // onLocationChanged, and so the receiver, run on the UI thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            // location permission not granted
            return false;
        }
        return true;
    }

    public void stopListening() {
        // Does nothing if startListening was never called, because locationManager is still null
        // then.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives while no callback is set is not stored or replayed.
        if (gpsCallback != null)
            gpsCallback.onGPSUpdate(location);
    }

    // Kept for devices below API 29, where LocationListener has no defaults for these.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
