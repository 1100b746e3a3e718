// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.geometry.Geometry, written from the app's callers.
package com.esri.core.geometry;

public abstract class Geometry {
}
