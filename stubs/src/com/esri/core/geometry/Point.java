// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.geometry.Point, written from the app's callers.
package com.esri.core.geometry;

public class Point extends Geometry {
	private final double x, y;

	/** An empty point: both coordinates NaN. */
	public Point() {
		this(Double.NaN, Double.NaN);
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "Point[" + x + ", " + y + "]";
	}
}
