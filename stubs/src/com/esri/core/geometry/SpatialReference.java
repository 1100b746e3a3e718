// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.geometry.SpatialReference, written from the app's callers.
package com.esri.core.geometry;

public class SpatialReference {
	private final int wkid;

	private SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getID() {
		return wkid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SpatialReference && ((SpatialReference) o).wkid == wkid;
	}

	@Override
	public int hashCode() {
		return wkid;
	}
}
