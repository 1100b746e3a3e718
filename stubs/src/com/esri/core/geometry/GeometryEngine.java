// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.geometry.GeometryEngine, written from the app's callers.
package com.esri.core.geometry;

import java.util.HashMap;
import java.util.Map;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class GeometryEngine {
	private static final int RING = 36;
	private static final Map<Integer, CoordinateTransform> FROM_WGS84 = new HashMap<Integer, CoordinateTransform>();

	private GeometryEngine() {
	}

	/** Projects a WGS84 longitude/latitude into sr (by proj4j, EPSG codes). */
	public static Point project(double lng, double lat, SpatialReference sr) {
		if (sr.getID() == 4326)
			return new Point(lng, lat);
		ProjCoordinate out = new ProjCoordinate();
		synchronized (FROM_WGS84) {
			fromWgs84(sr.getID()).transform(new ProjCoordinate(lng, lat), out);
		}
		return new Point(out.x, out.y);
	}

	/** A ring of 36 points (implicitly closed) at distance around a Point, in the map's units (metres). */
	public static Polygon buffer(Geometry geometry, SpatialReference sr, double distance, Unit unit) {
		if (!(geometry instanceof Point))
			throw new IllegalArgumentException("buffer takes a Point");
		Point c = (Point) geometry;
		Polygon p = new Polygon();
		for (int i = 0; i < RING; i++) {
			double a = 2 * Math.PI * i / RING;
			Point v = new Point(c.getX() + distance * Math.cos(a), c.getY() + distance * Math.sin(a));
			if (i == 0)
				p.startPath(v);
			else
				p.lineTo(v);
		}
		return p;
	}

	/** Called holding FROM_WGS84: proj4j transforms keep scratch state. */
	private static CoordinateTransform fromWgs84(int wkid) {
		CoordinateTransform t = FROM_WGS84.get(wkid);
		if (t == null) {
			CRSFactory f = new CRSFactory();
			t = new CoordinateTransformFactory().createTransform(f.createFromName("EPSG:4326"), f.createFromName("EPSG:" + wkid));
			FROM_WGS84.put(wkid, t);
		}
		return t;
	}
}
