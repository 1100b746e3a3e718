// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.Callout, written from the app's callers.
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

/** The MapView's one callout: show() puts the content view into the MapView, hide() takes it out. */
public class Callout {
	private final MapView mapView;
	private View content;
	private Point coordinates;
	private int offsetX, offsetY, maxWidth, maxHeight, style;
	private boolean showing;

	Callout(MapView mapView) {
		this.mapView = mapView;
	}

	public void setContent(View view) {
		boolean wasShowing = showing;
		hide();
		content = view;
		if (wasShowing)
			show();
	}

	public View getContent() {
		return content;
	}

	public void setCoordinates(Point point) {
		coordinates = point;
		mapView.requestLayout();
	}

	public Point getCoordinates() {
		return coordinates;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		mapView.requestLayout();
	}

	public void setMaxWidth(int width) {
		maxWidth = width;
	}

	public void setMaxHeight(int height) {
		maxHeight = height;
	}

	/** Keeps the style resource id; the stand-in draws no frame. */
	public void setStyle(int resId) {
		style = resId;
	}

	public int getStyle() {
		return style;
	}

	public void show() {
		showing = true;
		if (content == null)
			return;
		if (content.getParent() != mapView) {
			if (content.getParent() instanceof ViewGroup)
				((ViewGroup) content.getParent()).removeView(content);
			mapView.addView(content);
		}
		content.setVisibility(View.VISIBLE);
	}

	public void hide() {
		showing = false;
		if (content != null && content.getParent() == mapView)
			mapView.removeView(content);
	}

	public boolean isShowing() {
		return showing;
	}

	int getMaxWidth() {
		return maxWidth;
	}

	int getMaxHeight() {
		return maxHeight;
	}

	int getOffsetX() {
		return offsetX;
	}

	int getOffsetY() {
		return offsetY;
	}
}
