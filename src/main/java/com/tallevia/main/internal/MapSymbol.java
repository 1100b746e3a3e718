/*
 * showComment hit-tests each GraphicsLayer at the tap: a hit on layer 1 looks up the graphic's
 * LayerID and LocationID in StaticObject.layerResult and opens CommentActivity with its
 * coordinates, while a hit on layer 3 reshows the callout. showLocation converts the tap to a map
 * point, puts a marker on layer 3, and shows a callout whose address a TaskGeocode fills in. The
 * callout's add button leads to onClick, which needs the tapPoint and mMapView that showLocation
 * stores.
 */
package com.tallevia.main.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.tallevia.main.CommentActivity;
import com.tallevia.main.LocationActivity;
import com.tallevia.main.R;
import com.tallevia.main.StaticObject;
import com.tallevia.main.task.TaskGeocode;

import org.json.JSONException;

/*
 * MapSymbol handles taps on the map.
 * 
 * It has two types, one for showing location and the
 * other for showing comment.
 */

public class MapSymbol implements View.OnClickListener {

	private Activity getActivity;
	private final String LOG = getClass().getSimpleName();
	/**
	 * Map coordinates of the last showLocation tap; onClick sends Y as latitude and X as
	 * longitude.
	 */
	public Point tapPoint;
	private MapView mMapView;

	public MapSymbol(Activity getActivity) {
		this.getActivity = getActivity;
	}

	public void showComment(float x, float y, MapView mMapView) {

		Callout mCallout = mMapView.getCallout();
		mCallout.hide();

		Layer[] layers = mMapView.getLayers();
		for (Layer layer : layers) {
			if (layer instanceof GraphicsLayer) {
				GraphicsLayer graphicLayer = (GraphicsLayer) layer;
				// Finds graphics within a 10-pixel tolerance of the screen point.
				int[] graphicIDs = graphicLayer.getGraphicIDs(x, y, 10);
				if (graphicIDs != null && graphicIDs.length > 0) {
					// Layers are told apart by index: 1 holds the graphics matched against
					// layerResult, 3 the marker that showLocation draws.
					if (layer == mMapView.getLayer(1)) {
						if (StaticObject.layerResult != null) {
							Graphic g = graphicLayer.getGraphic(graphicIDs[0]);
							// These casts need the graphic's attributes to be Integer values.
							int layerID = (Integer) g.getAttributeValue("LayerID");
							int locationID = (Integer) g.getAttributeValue("LocationID");
							double lng;
							double lat;
							try {
								// Linear scan for the entry whose two ids both match; its X
								// becomes longitude and Y latitude.
								for (int k = 0; k < StaticObject.layerResult.length(); k++) {
									int layerIDkey = StaticObject.layerResult.getJSONObject(k).getInt("LayerID");
									int locationIDkey = StaticObject.layerResult.getJSONObject(k).getInt("LocationID");
									if (layerID == layerIDkey && locationID == locationIDkey) {
										lng = StaticObject.layerResult.getJSONObject(k).getDouble("X");
										lat = StaticObject.layerResult.getJSONObject(k).getDouble("Y");
										Intent comment = new Intent(getActivity, CommentActivity.class);
										comment.putExtra("LayerID", layerIDkey);
										comment.putExtra("LocationID", locationIDkey);
										comment.putExtra(StaticObject.LATITUDE, lat);
										comment.putExtra(StaticObject.LONGITUDE, lng);
										// The activity starts only when categoryResult is loaded;
										// the tag name is added only if some category has the same
										// LayerID.
										if (StaticObject.categoryResult != null) {
											for (int c = 0; c < StaticObject.categoryResult.length(); c++) {
												if (StaticObject.categoryResult.getJSONObject(c).getInt("LayerID") == layerIDkey) {
													comment.putExtra(StaticObject.TAGNAME, StaticObject.categoryResult.getJSONObject(c).getString(
															StaticObject.TAGNAME));
													break;
												}
											}
											getActivity.startActivity(comment);
										}
										break;
									}
								}
							} catch (JSONException e) {
								Log.e(LOG, e.getMessage());
							}
						}
						// Stops at the first hit on layer 1 or 3, so later layers go untested;
						// hits on other layers let the loop go on.
						break;
					} else if (layer == mMapView.getLayer(3)) {
						mCallout.show();
						break;
					}
				}

			}
		}
	}

	public void showLocation(float x, float y, MapView mMapView) {

		this.mMapView = mMapView;
		Callout mCallout = mMapView.getCallout();
		mCallout.hide();

		LayoutInflater inflater = (LayoutInflater) getActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.calloutview, null);

		TextView info = (TextView) myView.findViewById(R.id.calloutAddress);
		Button add = (Button) myView.findViewById(R.id.calloutAdd);
		// The add button starts hidden; its clicks go to this class's onClick.
		add.setVisibility(View.GONE);
		add.setOnClickListener(this);

		tapPoint = mMapView.toMapPoint(x, y);
		mCallout.setCoordinates(tapPoint);

		if (isTablet()) {
			mCallout.setOffset(0, 35);
		} else {
			mCallout.setOffset(0, 60);
		}

		mCallout.setMaxWidth(Integer.MAX_VALUE);
		mCallout.setMaxHeight(Integer.MAX_VALUE);
		// The previous geocode is cancelled so only this one fills the callout's address view.
		if (StaticObject.myGeocode != null) {
			StaticObject.myGeocode.cancel(true);
			StaticObject.myGeocode = null;
		}
		StaticObject.myGeocode = (TaskGeocode) new TaskGeocode(tapPoint, info).execute();

		GraphicsLayer gl = (GraphicsLayer) mMapView.getLayer(3);
		// Clearing layer 3 leaves a single tap marker on the map.
		gl.removeAll();

		final float scale = getActivity.getResources().getDisplayMetrics().density;
		// 60 dp in pixels, rounded: density 2.0 gives 60*2.0+0.5 = 120.5, cast to 120; density 1.5
		// gives 90.
		int pixels = (int) (60 * scale + 0.5f);
		BitmapDrawable bd = (BitmapDrawable) getActivity.getResources().getDrawable(R.drawable.location);
		Bitmap bm = Bitmap.createScaledBitmap(bd.getBitmap(), pixels, pixels, false);

		Symbol mSymbol = new PictureMarkerSymbol(new BitmapDrawable(bm));
		Graphic g = new Graphic(tapPoint, mSymbol, null, null);
		gl.addGraphic(g);
		mCallout.setContent(myView);
		mCallout.setStyle(R.xml.calloutstyle);
		mCallout.show();
	}

	private boolean isTablet() {
		// Large and xlarge size classes both pass, giving the smaller 35 callout offset.
		return (getActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.calloutAdd:

			Intent location = new Intent(getActivity, LocationActivity.class);
			// StaticObject.finder must be set; its enabled flag goes with the intent, and the
			// finder is cancelled before the activity starts.
			location.putExtra(StaticObject.LOCATION, StaticObject.finder.isServiceEnabled());
			location.putExtra(StaticObject.CATEGORY, StaticObject.selectedID);
			location.putExtra(StaticObject.TAP, true);
			location.putExtra(StaticObject.LATITUDE, tapPoint.getY());
			location.putExtra(StaticObject.LONGITUDE, tapPoint.getX());
			StaticObject.finder.cancel();
			Callout mCallout = mMapView.getCallout();
			mCallout.hide();
			getActivity.startActivityForResult(location, 1);

			break;

		default:
			break;
		}
	}

}
