// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.android.map.MapView, written from the app's callers.
package com.esri.android.map;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * Holds the layers, the view state (centre, resolution in map units per pixel, 96 dpi) and the
 * callout; it draws no map. A tiled layer's service description is read to initialise the map.
 */
public class MapView extends ViewGroup {
	/**
	 * Maps screen pixels to map coordinates from a centre and a resolution, places the callout
	 * content against that mapping, and passes taps and long presses to listeners; adding a tiled
	 * layer reads its service description on a background thread and reports the result on the
	 * main thread.
	 */
	private static final double METRES_PER_INCH = 0.0254, DPI = 96;
	private static final int TIMEOUT_MS = 5000, MAX_SPEC_SIZE = (1 << 30) - 1;

	private final List<Layer> layers = new ArrayList<Layer>();
	private final Callout callout = new Callout(this);
	private final Handler main = new Handler(Looper.getMainLooper());
	private GestureDetector gestures;
	private double centerX = 28001.642, centerY = 38744.572, resolution = 20;
	private double minResolution = Double.NaN, maxResolution = Double.NaN;
	private SpatialReference spatialReference;
	private boolean loaded, paused;
	private OnLongPressListener onLongPress;
	private OnSingleTapListener onSingleTap;
	private OnStatusChangedListener onStatusChanged;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onSingleTap != null)
					onSingleTap.onSingleTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (onLongPress != null)
					onLongPress.onLongPress(e.getX(), e.getY());
			}
		});
	}

	// Layers

	public void addLayer(Layer layer) {
		layers.add(layer);
		layer.mapView = this;
		if (layer instanceof ArcGISTiledMapServiceLayer)
			load((ArcGISTiledMapServiceLayer) layer);
	}

	public void removeAll() {
		for (Layer l : layers)
			l.mapView = null;
		layers.clear();
		loaded = false;
		spatialReference = null;
	}

	/** The layer at index in add order, or null. */
	public Layer getLayer(int index) {
		return index >= 0 && index < layers.size() ? layers.get(index) : null;
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[0]);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/** Reads url?f=json off the main thread, then reports INITIALIZED or INITIALIZATION_FAILED on it. */
	private void load(final ArcGISTiledMapServiceLayer layer) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int wkid = -1;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(layer.getUrl() + "?f=json").openConnection();
					c.setConnectTimeout(TIMEOUT_MS);
					c.setReadTimeout(TIMEOUT_MS);
					try {
						if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = c.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] b = new byte[8192];
							for (int n; (n = in.read(b)) > 0;)
								out.write(b, 0, n);
							in.close();
							wkid = new JSONObject(out.toString("UTF-8")).getJSONObject("spatialReference").getInt("wkid");
						}
					} finally {
						c.disconnect();
					}
				} catch (Exception e) {
					wkid = -1;
				}
				final int found = wkid;
				main.post(new Runnable() {
					public void run() {
						if (((Layer) layer).mapView != MapView.this)
							return; // removed meanwhile
						if (found > 0) {
							spatialReference = SpatialReference.create(found);
							loaded = true;
						}
						// The MapView is always the source, and only map-level INITIALIZED or
						// INITIALIZATION_FAILED is sent; the ArcGIS MapView also reports per-layer
						// statuses with the layer as source.
						if (onStatusChanged != null)
							onStatusChanged.onStatusChanged(MapView.this, found > 0 ? STATUS.INITIALIZED : STATUS.INITIALIZATION_FAILED);
					}
				});
			}
		}, "MapView-load");
		t.setDaemon(true);
		t.start();
	}

	// View state

	public Point toMapPoint(float x, float y) {
		return new Point(centerX + (x - getWidth() / 2.0) * resolution, centerY - (y - getHeight() / 2.0) * resolution);
	}

	public Point toScreenPoint(Point p) {
		return new Point(getWidth() / 2.0 + (p.getX() - centerX) / resolution, getHeight() / 2.0 - (p.getY() - centerY) / resolution);
	}

	public double getScale() {
		return resolution * DPI / METRES_PER_INCH;
	}

	public double getResolution() {
		return resolution;
	}

	/** The smallest resolution (closest zoom) allowed. */
	public void setMinResolution(double res) {
		minResolution = res;
	}

	/** The largest resolution (farthest zoom) allowed. */
	public void setMaxResolution(double res) {
		maxResolution = res;
	}

	public void zoomToScale(Point centre, double scale) {
		if (centre != null) {
			centerX = centre.getX();
			centerY = centre.getY();
		}
		double res = scale * METRES_PER_INCH / DPI;
		if (!Double.isNaN(minResolution) && res < minResolution)
			res = minResolution;
		if (!Double.isNaN(maxResolution) && res > maxResolution)
			res = maxResolution;
		resolution = res;
		requestLayout();
		invalidate();
	}

	public void pause() {
		// Only sets a flag that nothing here reads; the ArcGIS MapView also suspends its map
		// rendering while paused.
		paused = true;
	}

	public void unpause() {
		paused = false;
	}

	/** Only the colour is used, as the view's background; no grid is drawn. */
	public void setMapBackground(int color, int gridColor, float gridSize, float gridLineSize) {
		setBackgroundColor(color);
	}

	public Callout getCallout() {
		return callout;
	}

	// Listeners and touch

	public void setOnLongPressListener(OnLongPressListener l) {
		onLongPress = l;
	}

	public void setOnSingleTapListener(OnSingleTapListener l) {
		onSingleTap = l;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener l) {
		onStatusChanged = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only single taps and long presses are detected, unlike the ArcGIS MapView, where
		// dragging and pinching pan and zoom; here the view moves only through zoomToScale.
		gestures.onTouchEvent(event);
		return true;
	}

	// Layout of the callout content

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE)
				continue;
			boolean isCallout = c == callout.getContent();
			c.measure(childSpec(w, isCallout ? callout.getMaxWidth() : 0), childSpec(h, isCallout ? callout.getMaxHeight() : 0));
		}
		setMeasuredDimension(w, h);
	}

	/** At most the smaller positive of the view size and the callout limit, else unspecified. */
	private static int childSpec(int size, int max) {
		int limit = max > 0 && (size <= 0 || max < size) ? max : size;
		limit = Math.min(limit, MAX_SPEC_SIZE);
		return limit > 0 ? MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	/** The callout content sits centred above its anchor (screen point minus offset); other children at 0,0. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int w = c.getMeasuredWidth(), h = c.getMeasuredHeight(), x = 0, y = 0;
			if (c == callout.getContent() && callout.getCoordinates() != null) {
				Point s = toScreenPoint(callout.getCoordinates());
				x = (int) Math.round(s.getX()) - callout.getOffsetX() - w / 2;
				y = (int) Math.round(s.getY()) - callout.getOffsetY() - h;
			}
			c.layout(x, y, x + w, y + h);
		}
	}
}
