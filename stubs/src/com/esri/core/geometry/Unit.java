// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.geometry.Unit, written from the app's callers.
package com.esri.core.geometry;

public class Unit {
	private final int code;

	private Unit(int code) {
		this.code = code;
	}

	/** A unit by its EPSG code, e.g. 9001 for the metre. */
	public static Unit create(int code) {
		return new Unit(code);
	}

	public int getCode() {
		return code;
	}
}
