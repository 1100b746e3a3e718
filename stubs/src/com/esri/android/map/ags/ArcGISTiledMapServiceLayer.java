// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.ags.ArcGISTiledMapServiceLayer, written from the app's callers.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/** Holds the service URL; MapView.addLayer reads its description (URL + "?f=json"). */
public class ArcGISTiledMapServiceLayer extends Layer {
	private final String url;

	public ArcGISTiledMapServiceLayer(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
