/*
 * Fetches locations from the service on a background thread and draws each one as a picture marker
 * on the map's graphics layer at index 1, then optionally zooms. The constructor picks the
 * endpoint: option 1 uses get_recent_locations and any other value uses get_locations.
 * doInBackground returns the response's Data array, or null on any error or cancellation.
 * onPostExecute then runs on the UI thread: it toasts on null, otherwise caches the array in
 * StaticObject.layerResult and adds one graphic per row.
 */
package com.tallevia.main.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.tallevia.main.MapActivity;
import com.tallevia.main.R;
import com.tallevia.main.StaticObject;
import com.tallevia.main.internal.ImageDownload;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Option 1 draws the recent 10 locations, option 2 those of StaticObject.selectedID, on layer 1.
 */
public class TaskMap extends AsyncTask<Void, Void, JSONArray> {
	private final String LOG = this.getClass().getSimpleName();
	private String url = "http://api.onemap.sg/CSApi/CSService.svc/";
	private int option;
	private MapView mMapView;
	private Point zoomPoint;
	private ImageDownload image;

	public TaskMap(int option, MapView mapView, Point zoomPoint) {
		this.option = option;
		this.mMapView = mapView;
		this.zoomPoint = zoomPoint;
		image = new ImageDownload(mapView.getContext());

		if (option == 1)
			url += "get_recent_locations?";
		else
			url += "get_locations?";
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		JSONArray array = null;

		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token", "YOUR_CSAPI_TOKEN"));
		// The layer filter is sent only for option 2, so the recent-locations request carries the
		// token alone.
		if (option == 2)
			URLparams.add(new BasicNameValuePair("layerid", Integer.toString(StaticObject.selectedID)));

		String paramString = URLEncodedUtils.format(URLparams, "utf-8");
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url + paramString);
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			String content = client.execute(get, handler);

			// The body is parsed twice. The tokenizer's first value must be a JSON string whose
			// text is itself the object. A bare object in the response makes the cast throw, and
			// the catch turns that into a null result.
			JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());

			if (!isCancelled())
				array = result.getJSONArray("Data");
		} catch (Exception e) {
			Log.e(LOG, e.toString());
		} finally {
			// Shutting down in finally releases each run's client whether the request returned or
			// threw.
			client.getConnectionManager().shutdown();
		}
		return array;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		if (result == null) {
			Toast.makeText(mMapView.getContext(), "Unable to obtain locations", Toast.LENGTH_LONG).show();
			return;
		}
		StaticObject.layerResult = result;
		GraphicsLayer graphicsLayer = (GraphicsLayer) mMapView.getLayer(1);
		Resources res = mMapView.getResources();
		// Converts 60 dp to whole pixels with rounding. At density 2.0 this is 60 × 2 + 0.5 =
		// 120.5, which truncates to a 120 px square marker.
		int pixels = (int) (60 * res.getDisplayMetrics().density + 0.5f);

		try {
			for (int i = 0; i < result.length(); i++) {
				JSONObject location = result.getJSONObject(i);
				int layerID = location.getInt("LayerID");

				// Category symbol: downloaded at start, else the image cache, else a default
				Bitmap bitmap = null;
				if (StaticObject.imageRef != null)
					bitmap = StaticObject.imageRef.get(layerID);
				// A download is tried only when imageSrc has a URL for this layer. If it returns
				// null, the default icon below is used.
				if (bitmap == null && StaticObject.imageSrc != null && StaticObject.imageSrc.get(layerID) != null)
					bitmap = image.download(StaticObject.imageSrc.get(layerID), null);
				Drawable symbol;
				if (bitmap != null)
					symbol = new BitmapDrawable(res, Bitmap.createScaledBitmap(bitmap, pixels, pixels, false));
				else
					symbol = res.getDrawable(R.drawable.ic_go_light);

				Map<String, Object> attributes = new HashMap<String, Object>();
				// Each graphic carries its row's LayerID and LocationID as attributes. The row's X
				// and Y are used unchanged as map coordinates.
				attributes.put("LayerID", layerID);
				attributes.put("LocationID", location.getInt("LocationID"));
				Point point = new Point(location.getDouble("X"), location.getDouble("Y"));
				graphicsLayer.addGraphic(new Graphic(point, new PictureMarkerSymbol(symbol), attributes, null));
			}
		} catch (JSONException e) {
			// A bad row ends the loop: markers already added stay, later rows are skipped, and the
			// zoom below still runs.
			Log.e(LOG, e.getMessage());
		}

		// Zooms only when the caller passed a point, using scale index 3 from MapActivity.Scale.
		if (zoomPoint != null)
			mMapView.zoomToScale(zoomPoint, MapActivity.Scale.getScale(3));
	}
}
