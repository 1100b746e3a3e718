// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.event.OnLongPressListener, written from the app's callers.
package com.esri.android.map.event;

public interface OnLongPressListener {
	void onLongPress(float x, float y);
}
