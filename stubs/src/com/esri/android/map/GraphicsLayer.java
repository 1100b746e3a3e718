// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.GraphicsLayer, written from the app's callers.
package com.esri.android.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

public class GraphicsLayer extends Layer {
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	public synchronized int addGraphic(Graphic graphic) {
		int id = nextId++;
		graphics.put(id, graphic);
		return id;
	}

	public synchronized Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public synchronized int getNumberOfGraphics() {
		return graphics.size();
	}

	public synchronized int[] getGraphicIDs() {
		return toArray(new ArrayList<Integer>(graphics.keySet()));
	}

	/** Ids of the Point graphics within tolerance pixels of screen point (x, y); empty off a MapView. */
	public synchronized int[] getGraphicIDs(float x, float y, int tolerance) {
		List<Integer> ids = new ArrayList<Integer>();
		if (mapView != null) {
			for (Map.Entry<Integer, Graphic> e : graphics.entrySet()) {
				if (!(e.getValue().getGeometry() instanceof Point))
					continue;
				Point s = mapView.toScreenPoint((Point) e.getValue().getGeometry());
				if (Math.hypot(s.getX() - x, s.getY() - y) <= tolerance)
					ids.add(e.getKey());
			}
		}
		return toArray(ids);
	}

	public synchronized void removeAll() {
		graphics.clear();
	}

	private static int[] toArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}
}
