/*
 * Runs as a started Android service that listens for location fixes from one provider and
 * publishes spike-filtered coordinates into the static Config.GPS_LAT and Config.GPS_LONG fields.
 * onStartCommand registers the service itself as the listener, preferring GPS over the network
 * provider. Each fix passes through one GpsSpikeFilter held by the service instance. The public
 * static last_updated is stamped at start and on every fix. onDestroy unregisters the listener and
 * starts the service again.
 */
package za.co.brireria.vac.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import za.co.brireria.vac.Config;
import za.co.brireria.vac.gps.GpsSpikeFilter;

public class LocationSync extends Service implements LocationListener{ // must implement LocationListener

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Stamped here too, so last_updated is recent even before the first fix arrives.
    	last_updated = System.currentTimeMillis();
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// getting network status
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// getting GPS status
		boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// prefer GPS, fall back to the network provider
		if(isGpsEnabled){
			Log.i(Config.TAG, "Location Provider: GPS");
			// Only one provider is registered, so while GPS is enabled no network fixes are
			// requested.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.LOCATION_INTERVAL, Config.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
		}else if(isNetworkEnabled){
			Log.i(Config.TAG, "Location Provider: NETWORK");
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.LOCATION_INTERVAL, Config.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
		} else{
			// With neither provider enabled nothing is registered, yet START_STICKY is still
			// returned.
			Log.i(Config.TAG, "Location Provider: NONE");
		}
        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
	
	    @Override
   public void onDestroy() {
      // Updates are removed before the restart, so this instance is no longer a registered
      // listener.
      super.onDestroy();
      ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(this);
      // restart the service so location tracking keeps running
      startService(new Intent(this, LocationSync.class));
   }
	
	@Override
	public void onLocationChanged(Location location) {
		final double rawLatitude = location.getLatitude();
		final double rawLongitude = location.getLongitude();
		final String provider = location.getProvider();
		// Boxed Float, so a fix without accuracy is passed as null rather than 0.
		final Float accuracyMeters = location.hasAccuracy() ? location.getAccuracy() : null;
		// A time of 0 or less is replaced by the device clock.
		final long locationTimeMillis = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
		final GpsSpikeFilter.LatLng filteredLocation = gpsSpikeFilter.filter(
			rawLatitude,
			rawLongitude,
			accuracyMeters,
			locationTimeMillis
		);
		// Config receives the filtered values; the raw ones are only logged.
		Config.GPS_LAT = filteredLocation.getLatitude();
		Config.GPS_LONG = filteredLocation.getLongitude();
		Log.i(
			Config.TAG,
			provider + " location changed: raw lat=" + rawLatitude +
			", lon=" + rawLongitude + " filtered lat=" +
			filteredLocation.getLatitude() + ", lon=" + filteredLocation.getLongitude()
		);
		last_updated = System.currentTimeMillis();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		Log.d(Config.TAG, "GPS provider disabled " + provider);
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		Log.d(Config.TAG, "provider enabled " + provider);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(Config.TAG, "status changed to " + provider + " [" + status + "]");
	}
	
	public static long last_updated;
	/**
	 * A recreated service gets a new filter instance.
	 */
	private final GpsSpikeFilter gpsSpikeFilter = new GpsSpikeFilter();
}
