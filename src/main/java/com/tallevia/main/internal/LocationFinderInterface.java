/*
 * Declares what a location source offers: an enabled check, cancel and finish, a change listener,
 * and a best recent fix.
 */
package com.tallevia.main.internal;

import android.location.Location;
import android.location.LocationListener;

public interface LocationFinderInterface {

	boolean isServiceEnabled();

	void cancel();

	void finish();

	void setChangedLocationListener(LocationListener listener);

	Location getLastBestLocation(int gap, long updateTime);

}
