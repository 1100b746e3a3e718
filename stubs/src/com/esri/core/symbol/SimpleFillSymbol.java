// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.symbol.SimpleFillSymbol, written from the app's callers.
package com.esri.core.symbol;

public class SimpleFillSymbol extends Symbol {
	private final int color;
	private SimpleLineSymbol outline;

	public SimpleFillSymbol(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
	}

	public SimpleLineSymbol getOutline() {
		return outline;
	}
}
