// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.event.OnStatusChangedListener, written from the app's callers.
package com.esri.android.map.event;

public interface OnStatusChangedListener {
	enum STATUS { INITIALIZED, LAYER_LOADED, INITIALIZATION_FAILED, LAYER_LOADING_FAILED }

	void onStatusChanged(Object source, STATUS status);
}
