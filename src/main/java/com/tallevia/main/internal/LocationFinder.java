package com.tallevia.main.internal;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * LocationFinderInterface on the LocationManager. Updates of the enabled providers go to the
 * listener given to setChangedLocationListener.
 */
public class LocationFinder implements LocationFinderInterface {

	private final String LOG = getClass().getSimpleName();
	private final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private LocationManager manager;
	private LocationListener listener;

	public LocationFinder(Activity getActivity) {
		manager = (LocationManager) getActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean isServiceEnabled() {
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void cancel() {
		if (listener != null)
			manager.removeUpdates(listener);
	}

	@Override
	public void finish() {
		cancel();
		listener = null;
	}

	@Override
	public void setChangedLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	/**
	 * The most accurate last known fix of the enabled providers, or null. Each enabled provider
	 * then reports to the listener every updateTime ms or gap metres.
	 */
	@Override
	public Location getLastBestLocation(int gap, long updateTime) {
		Location best = null;
		for (String provider : providers) {
			if (manager.isProviderEnabled(provider)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getAccuracy() < best.getAccuracy()))
					best = location;
				if (listener != null)
					manager.requestLocationUpdates(provider, updateTime, gap, listener);
			}
		}
		return best;
	}
}
