// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.event.OnSingleTapListener, written from the app's callers.
package com.esri.android.map.event;

public interface OnSingleTapListener {
	void onSingleTap(float x, float y);
}
