// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.Layer, written from the app's callers.
package com.esri.android.map;

public abstract class Layer {
	/** The MapView this layer was added to, set by MapView.addLayer. */
	MapView mapView;
}
