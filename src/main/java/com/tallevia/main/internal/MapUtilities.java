/*
 * Prepares and updates a map view and its menu for the activity passed in. initOneMap must run
 * first, because it sets the layer order the other methods index: basemap at 0, a graphics layer
 * cleared by switchCategory at 1, and the location layer at 2. setMenu and switchCategory read
 * shared state in StaticObject, and switchCategory stores the TaskMap it starts there.
 */
package com.tallevia.main.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.tallevia.main.MapActivity;
import com.tallevia.main.R;
import com.tallevia.main.StaticObject;
import com.tallevia.main.task.TaskMap;

import org.json.JSONException;

public class MapUtilities {
	private final String LOG = this.getClass().getSimpleName();
	private Activity getActivity;

	/**
	 * Last location fix in the map's spatial reference; stays null until updateWithNewLocation
	 * gets a non-null location on a loaded map.
	 */
	public Point myCurrentPoint;

	public MapUtilities(Activity getActivity) {
		this.getActivity = getActivity;
	}

	/**
	 * Drops every existing layer, so graphics already drawn are lost; the three empty graphics
	 * layers exist so that indexes 1 and 2 are valid for switchCategory and updateWithNewLocation.
	 */
	public final void initOneMap(MapView mMapView) {
		mMapView.removeAll();
		mMapView.addLayer(new ArcGISTiledMapServiceLayer(
				"http://www.onemap.sg/arcgis/rest/services/BASEMAP/MapServer"));

		mMapView.addLayer(new GraphicsLayer());
		mMapView.addLayer(new GraphicsLayer());
		mMapView.addLayer(new GraphicsLayer());
		mMapView.setMapBackground(Color.rgb(189, 211, 247), 0, 0, 0);
	}

	public void setMenu(Menu menu) {
		try {
			// Expects the menu's second item to own the category submenu. Every item added below
			// goes in group 0, so removing that group first keeps repeated calls from duplicating
			// entries.
			SubMenu sub = menu.getItem(1).getSubMenu();
			sub.removeGroup(0);
			ImageDownload image = new ImageDownload(getActivity);

			float scale = getActivity.getResources().getDisplayMetrics().density;
			// Converts 60 dp to pixels with rounding: at density 1.5, 60 * 1.5 + 0.5 = 90.5,
			// truncated to 90.
			int pixels = (int) (60 * scale + 0.5f);

			if (StaticObject.categoryResult != null) {
				for (int i = 0; i < StaticObject.categoryResult.length(); i++) {
					int layerID = StaticObject.categoryResult.getJSONObject(i)
							.getInt("LayerID");
					String tagName = StaticObject.categoryResult.getJSONObject(
							i).getString(StaticObject.TAGNAME);
					MenuItem item = sub.add(0, layerID, 0, tagName);

					Bitmap bitmap;
					// Once the icon cache holds anything it is the only source, so a layer id
					// missing from it yields null and the default icon. Only a null or empty cache
					// downloads each category's symbol.
					if (StaticObject.imageRef != null
							&& !StaticObject.imageRef.isEmpty())
						bitmap = StaticObject.imageRef.get(layerID);
					else {
						String src = StaticObject.categoryResult
								.getJSONObject(i).getString("SymbologyURL");
						bitmap = image.download(src, null);
					}

					if (bitmap != null) {
						bitmap = Bitmap.createScaledBitmap(bitmap, pixels,
								pixels, false);
						Drawable icon = new BitmapDrawable(bitmap);
						item.setIcon(icon);
					} else
						item.setIcon(R.drawable.ic_go_light);

					// The recent-entries item, id 9999, is the id switchCategory checks for; it is
					// added after the last category, so it is absent when there are no categories.
					if (i == StaticObject.categoryResult.length() - 1)
						sub.add(0, 9999, 0, "Recent 10 entries").setIcon(
								R.drawable.ic_go_light);
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops the loop here, and the items added so far stay in the
			// submenu.
			Log.e(LOG, e.getMessage());
		}
	}

	public void updateWithNewLocation(MapView mMapView, Location location) {
		if (location != null) {
			if (mMapView.isLoaded()) {
				
				double lat = location.getLatitude();
				double lng = location.getLongitude();
	
				// Longitude is passed first because the projection takes x, then y.
				Point currentPoint = GeometryEngine.project(lng, lat,
						mMapView.getSpatialReference());
				
				myCurrentPoint = currentPoint;
	
				mMapView.zoomToScale(currentPoint, MapActivity.Scale.getScale(3));
	
				GraphicsLayer graphicsLayer = (GraphicsLayer) mMapView.getLayer(2);
				graphicsLayer.removeAll();
				
				// Location reports 0 when it has no accuracy, and then only the marker is drawn.
				// Otherwise a transparent ring with the accuracy as its radius outlines the
				// uncertainty.
				if(location.getAccuracy() > 0) {
					Polygon p = GeometryEngine.buffer(currentPoint,
									SpatialReference.create(3414),
									location.getAccuracy(), Unit.create(9001));
					SimpleFillSymbol buffer = new SimpleFillSymbol(Color.TRANSPARENT);
					SimpleLineSymbol bufferLine = new SimpleLineSymbol(Color.rgb(37, 116, 222), 1);
					buffer.setOutline(bufferLine);
					graphicsLayer.addGraphic(new Graphic(p, buffer));
				}
				
				SimpleMarkerSymbol marker = new SimpleMarkerSymbol(Color.rgb(37, 116, 222), 25, SimpleMarkerSymbol.STYLE.CIRCLE);
				marker.setOutline(new SimpleLineSymbol(Color.WHITE, 1));
				graphicsLayer.addGraphic(new Graphic(currentPoint, marker));
			}
		}
	}
	/* Settings Alert */
	public AlertDialog settingsAlert(final Context context, String title,
			String msg, final Intent intent) {
		// Positive opens the given intent. Not cancelable, so the dialog closes only through one
		// of its two buttons.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder.setMessage(msg);

		alertDialogBuilder.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						context.startActivity(intent);
					}
				});

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// Cancel escalates to MapActivity.error only when the shared connection
						// flag is false and this helper was built with a MapActivity.
						if (!StaticObject.checkConnection
								&& getActivity instanceof MapActivity) {
							MapActivity map = (MapActivity) getActivity;
							map.error();
						}
					}
				});
		alertDialogBuilder.setCancelable(false);

		return alertDialogBuilder.create();
	}

	/**
	 * Does nothing on a null or unloaded map. Otherwise it clears layer 1 and starts a TaskMap,
	 * using mode 1 for recent entries and mode 2 for any category.
	 */
	public void switchCategory(final MapView mMapView, Point zoomPoint) {
		if (mMapView == null)
			return;

		if (mMapView.isLoaded()) {
			GraphicsLayer graphicsLayer = (GraphicsLayer) mMapView.getLayer(1);
			graphicsLayer.removeAll();

			if (StaticObject.selectedID == 9999) {// dummy layerID for Recent 10 items
				StaticObject.myTask = (TaskMap) new TaskMap(1, mMapView, zoomPoint)
						.execute();
			} else {
				StaticObject.myTask = (TaskMap) new TaskMap(2, mMapView, zoomPoint)
						.execute();
			}
		}
	}
}
