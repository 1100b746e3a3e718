// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.map.Graphic, written from the app's callers.
package com.esri.core.map;

import java.util.Map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

public class Graphic {
	private final Geometry geometry;
	private final Symbol symbol;
	private final Map<String, Object> attributes;

	public Graphic(Geometry geometry, Symbol symbol) {
		this(geometry, symbol, null, null);
	}

	/** infoTemplate is accepted and not kept (the app passes null). */
	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, Object infoTemplate) {
		this.geometry = geometry;
		this.symbol = symbol;
		this.attributes = attributes;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	/** The map given to the constructor, or null. */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Object getAttributeValue(String name) {
		return attributes == null ? null : attributes.get(name);
	}
}
