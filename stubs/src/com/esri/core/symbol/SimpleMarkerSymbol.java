// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.symbol.SimpleMarkerSymbol, written from the app's callers.
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends Symbol {
	public enum STYLE { CIRCLE, SQUARE, CROSS, DIAMOND, X }

	private final int color, size;
	private final STYLE style;
	private SimpleLineSymbol outline;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.size = size;
		this.style = style;
	}

	public int getColor() {
		return color;
	}

	public int getSize() {
		return size;
	}

	public STYLE getStyle() {
		return style;
	}

	public void setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
	}

	public SimpleLineSymbol getOutline() {
		return outline;
	}
}
