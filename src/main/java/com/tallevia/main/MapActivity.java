/*
 * Hosts the map screen: it shows a map view with category graphics, tracks the device location,
 * and lets the user add entries, clear markers and switch categories from the options menu.
 * Loading is driven by a connectivity receiver, which writes StaticObject.checkConnection and
 * calls prepInit; once connected, prepInit starts map initialisation through MapUtilities. The
 * map's status callback then clears the error view, draws the current category and limits zoom
 * using Scale. Much state is shared through StaticObject, including the location finder, the
 * selected category, the progress dialog and the background tasks that killTask cancels.
 */
package com.tallevia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Point;
import com.tallevia.main.internal.LocationFinder;
import com.tallevia.main.internal.MapSymbol;
import com.tallevia.main.internal.MapUtilities;

public class MapActivity extends Activity implements OnLongPressListener, OnSingleTapListener, OnStatusChangedListener, LocationListener {

	private final String LOG = this.getClass().getSimpleName();
	private AlertDialog aDialog;
	private Menu menu;
	private MapView mMapView;
	private MapSymbol utilS;
	private MapUtilities utilM;
	private Receiver myReceiver;
	private ImageView error;
	private LinearLayout mapMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_onemap);

		// utilS handles tap and long-press output on the map. utilM handles map loading, category
		// switching and location updates. nullify drops both when the activity is destroyed.
		utilS = new MapSymbol(this);
		utilM = new MapUtilities(this);
		aDialog = utilM.settingsAlert(this, "Network connection unavailable", "Please ensure you have a valid network connection.", new Intent(
				android.provider.Settings.ACTION_SETTINGS));

		if (myReceiver == null) {
			myReceiver = new Receiver();
			registerReceiver(myReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		// The finder lives in StaticObject and is only created when it is absent. nullify finishes
		// it and sets it to null, so a later MapActivity creates a new one with itself as the
		// listener.
		if (StaticObject.finder == null) {
			StaticObject.finder = new LocationFinder(this);
			StaticObject.finder.setChangedLocationListener(this);
		}

		// Initialise map
		mMapView = (MapView) findViewById(R.id.oneMap);
		mMapView.setOnLongPressListener(this);
		mMapView.setOnSingleTapListener(this);
		mMapView.setOnStatusChangedListener(this);

		error = (ImageView) findViewById(R.id.mapError);
		mapMessage = (LinearLayout) findViewById(R.id.mapStatusBar);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_option, menu);
		this.menu = menu;
		// utilM receives the menu so it can adjust the items. error and noError leave the menu
		// items untouched until this call has stored the menu.
		utilM.setMenu(menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the LocationActivity launched by the add item.
		case 1:
			if (resultCode == RESULT_OK) {
				// Layer 3 holds the tapped-point marker that the add item checks for; it is
				// cleared after a successful return.
				GraphicsLayer graphicsLayerI = (GraphicsLayer) mMapView.getLayer(3);
				graphicsLayerI.removeAll();

				Point zoomPoint = null;
				if (data != null) {
					// lng and lat arrive as strings and are parsed into a Point with x as
					// longitude and y as latitude. With no data, the category is redrawn without a
					// zoom target.
					double lng = Double.parseDouble(data.getExtras().getString("lng"));
					double lat = Double.parseDouble(data.getExtras().getString("lat"));
					zoomPoint = new Point(lng, lat);
				}

				utilM.switchCategory(mMapView, zoomPoint);
			} else {
				// Cancelled
				StaticObject.finder.getLastBestLocation(20, 5000L);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.unpause();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		nullify();
		killTask();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// When connected, an unloaded map is initialised from scratch, while a loaded one has
			// its running tasks cancelled before the category is redrawn. When offline, only the
			// network dialog appears.
			if (StaticObject.checkConnection) {
				if (!mMapView.isLoaded())
					prepInit();
				else {
					killTask(); // Clean up
					utilM.switchCategory(mMapView, null);
				}
				utilM.setMenu(menu);
			} else
				aDialog.show();
			break;
		case R.id.add:
			Callout mCallout = mMapView.getCallout();
			mCallout.hide();
			Intent location = new Intent(this, LocationActivity.class);
			// LocationActivity receives whether the location service is on and the selected
			// category. If layer 3 has any graphic, it also receives the tapped point as latitude
			// and longitude.
			location.putExtra(StaticObject.LOCATION, StaticObject.finder.isServiceEnabled());
			location.putExtra(StaticObject.CATEGORY, StaticObject.selectedID);

			GraphicsLayer graphicsLayerN = (GraphicsLayer) mMapView.getLayer(3);
			if (graphicsLayerN.getNumberOfGraphics() > 0) {
				location.putExtra(StaticObject.TAP, true);
				location.putExtra(StaticObject.LATITUDE, utilS.tapPoint.getY());
				location.putExtra(StaticObject.LONGITUDE, utilS.tapPoint.getX());
			} else
				location.putExtra(StaticObject.TAP, false);
			startActivityForResult(location, 1);
			break;
		case R.id.clear:
			// Clear empties graphics layers 1 and 3 and forgets the tapped point, so a later add
			// sends TAP as false.
			GraphicsLayer graphicsLayerI = (GraphicsLayer) mMapView.getLayer(1);
			graphicsLayerI.removeAll();
			
			GraphicsLayer graphicsLayerN1 = (GraphicsLayer) mMapView.getLayer(3);
			graphicsLayerN1.removeAll();
			utilS.tapPoint = null;
			mMapView.getCallout().hide();
			break;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			// Other item IDs below 10000 are treated as categories, and higher IDs are ignored.
			// The item titled "Recent 10 entries" is drawn without a location; every other
			// category is drawn around utilM.myCurrentPoint.
			if (item.getItemId() < 10000) {
				killTask();
				StaticObject.selectedID = item.getItemId();
				if ("Recent 10 entries".equals(item.getTitle().toString())) {
					utilM.switchCategory(mMapView, null);
				} else
					utilM.switchCategory(mMapView, utilM.myCurrentPoint);
			}
		}
		return true;
	}

	@Override
	public void onStatusChanged(Object source, OnStatusChangedListener.STATUS status) {
		// A finished initialisation and a loaded layer, both only from the map view, count as
		// success. Any other status, or one from another source, only shows the status bar.
		if ((OnStatusChangedListener.STATUS.INITIALIZED == status && source == mMapView)
				|| (OnStatusChangedListener.STATUS.LAYER_LOADED == status && source == mMapView)) {

			noError();
			utilM.switchCategory(mMapView, null);

			if (StaticObject.finder.isServiceEnabled())
				StaticObject.finder.getLastBestLocation(20, 5000L);

			double scale = mMapView.getScale();
			double resolution = mMapView.getResolution();

			// Used to multiply INT scale value
			double resPerScale = resolution / scale;

			mMapView.setMinResolution(Scale.getScale(1) * resPerScale);
			mMapView.setMaxResolution(Scale.getScale(10) * resPerScale);
		} else if ((OnStatusChangedListener.STATUS.INITIALIZATION_FAILED == status && source == mMapView)
				|| (OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED == status && source == mMapView)) {
			error();
			// Location updates are cancelled when the map fails to load.
			StaticObject.finder.cancel();
		} else {
			mapMessage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLongPress(float x, float y) {
		if (mMapView.isLoaded())
			utilS.showLocation(x, y, mMapView);
	}

	@Override
	public void onSingleTap(float x, float y) {
		if (mMapView.isLoaded())
			utilS.showComment(x, y, mMapView);
	}

	/**
	 * Runs on every connectivity broadcast, but only initialises the map when connected and not
	 * yet loaded. The progress dialog is kept in StaticObject so that noError or error can close
	 * it once the map reports its status.
	 */
	private void prepInit() {
		if (StaticObject.checkConnection) {
			if (!mMapView.isLoaded()) {
				mMapView = (MapView) findViewById(R.id.oneMap);

				StaticObject.progressDialog = ProgressDialog.show(this, "Loading Map", "Please wait...", true);
				StaticObject.progressDialog.setCancelable(true);

				utilM.initOneMap(mMapView);
				mapMessage.setVisibility(View.VISIBLE);
			}
			aDialog.dismiss();
		} else {
			if (!aDialog.isShowing())
				aDialog.show();
		}
	}

	public void error() {
		error.setVisibility(View.VISIBLE);
		mMapView.setVisibility(View.GONE);
		mapMessage.setVisibility(View.GONE);

		// Only the second and third menu items are toggled, and only once the options menu exists;
		// before that the menu is null and this step is skipped.
		if (menu != null && menu.size() != 0) {
			for (int i = 1; i < 3; i++)
				menu.getItem(i).setVisible(false);
		}
		if (StaticObject.progressDialog != null) {
			StaticObject.progressDialog.dismiss();
			StaticObject.progressDialog = null;
		}
	}

	private void noError() {
		error.setVisibility(View.GONE);
		mMapView.setVisibility(View.VISIBLE);
		mapMessage.setVisibility(View.VISIBLE);

		if (menu != null && menu.size() != 0) {
			for (int i = 1; i < 3; i++)
				menu.getItem(i).setVisible(true);
		}
		if (StaticObject.progressDialog != null) {
			StaticObject.progressDialog.dismiss();
			StaticObject.progressDialog.setCancelable(false);
			StaticObject.progressDialog = null;
		}
	}

	/**
	 * Cancels each shared background task still set and clears its slot. It runs before a category
	 * switch and on destroy.
	 */
	private void killTask() {
		// Cancel if still running
		if (StaticObject.myTask != null) {
			StaticObject.myTask.cancel(true);
			StaticObject.myTask = null;
		}
		if (StaticObject.myGeocode != null) {
			StaticObject.myGeocode.cancel(true);
			StaticObject.myGeocode = null;
		}
		if (StaticObject.myThread != null) {
			StaticObject.myThread.cancel(true);
			StaticObject.myThread = null;
		}
		if (StaticObject.mySearch != null) {
			StaticObject.mySearch.cancel(true);
			StaticObject.mySearch = null;
		}
		if (StaticObject.myComment != null) {
			StaticObject.myComment.cancel(true);
			StaticObject.myComment = null;
		}
	}

	private void nullify() {
		// Runs before killTask in onDestroy. The finder is finished before its reference is
		// cleared, and the image maps filled by MainActivity are emptied and dropped.
		StaticObject.finder.finish();

		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
			myReceiver = null;
		}
		utilS = null;
		utilM = null;
		mMapView = null;

		if (StaticObject.imageSrc != null) {
			StaticObject.imageSrc.clear();
			StaticObject.imageSrc = null;
		}
		if (StaticObject.imageRef != null) {
			StaticObject.imageRef.clear();
			StaticObject.imageRef = null;
		}
		StaticObject.finder = null;
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Writes the shared connection flag that the refresh item and prepInit read, then
			// retries loading.
			if (currentNetworkInfo.isConnected())
				StaticObject.checkConnection = true;
			else
				StaticObject.checkConnection = false;
			prepInit();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Non-null location fixes are passed to utilM; the three provider callbacks below do
		// nothing.
		if (location != null) {
			utilM.updateWithNewLocation(mMapView, location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Fixed table of ten scale values from 1129 to 577792, each roughly double the previous one.
	 */
	public static final class Scale {

		private static final int[] scales = { 1129, 2257, 4514, 9028, 18056,
				36112, 72224, 144448, 288896, 577792 };

		private Scale() {
		}

		/**
		 * Clamps level to the range 1 to 10 and uses level - 1 as the index. For example, 0 gives
		 * 1129, 5 gives 18056 and 12 gives 577792.
		 */
		public static final int getScale(final int level) {
			int index;
			if (level <= 1) {
				index = 0;
			} else if (level >= 10) {
				index = 9;
			} else {
				index = level - 1;
			}
			return scales[index];
		}
	}
}
