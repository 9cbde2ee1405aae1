/*
 * The callback that GPSService calls with each new GPS fix.
 */
package solredor.maplab;

import android.location.Location;

/**
 * Receives the GPS fixes that GPSService hands on.
 */
public interface GPSReceiver {
    void onGPSUpdate(Location location);
}
