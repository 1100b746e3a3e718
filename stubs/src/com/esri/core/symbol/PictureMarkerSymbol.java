// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.symbol.PictureMarkerSymbol, written from the app's callers.
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol extends Symbol {
	private final Drawable drawable;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}
}
