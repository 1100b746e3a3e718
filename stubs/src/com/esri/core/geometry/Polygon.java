// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.geometry.Polygon, written from the app's callers.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** One ring, held as its list of vertices. */
public class Polygon extends Geometry {
	private final List<Point> points = new ArrayList<Point>();

	public void startPath(Point p) {
		points.clear();
		points.add(p);
	}

	public void lineTo(Point p) {
		points.add(p);
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int i) {
		return points.get(i);
	}
}
