/*
 * Reverse-geocodes a map point in the background and writes a readable address into an optional
 * TextView. The constructor captures the point as an "x,y" string and shows a placeholder.
 * doInBackground returns the GeocodeInfo array or null, and onPostExecute builds the address from
 * its first entry only. The postal code appears only when the TextView's root view lacks the
 * callout's add button.
 */
package com.tallevia.main.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.esri.core.geometry.Point;
import com.tallevia.main.R;

import java.util.LinkedList;
import java.util.List;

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

public class TaskGeocode extends AsyncTask<Void, Void, JSONArray> {
	private final String LOG = this.getClass().getSimpleName();
	private final String url = "http://www.onemap.sg/API/services.svc/revgeocode?";
	private final String coordinate;
	private TextView addressInfo;

	public TaskGeocode(Point addPoint, TextView info) {
		// A null TextView is allowed; the lookup still runs, but nothing is displayed.
		if (info != null) {
			this.addressInfo = info;
			this.addressInfo.setText("GETTING ADDRESS");
		}

		this.coordinate = Double.toString(addPoint.getX()) + "," + Double.toString(addPoint.getY());
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		JSONArray array = null;

		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token",
				"YOUR_ONEMAP_TOKEN"));
		URLparams.add(new BasicNameValuePair("location", coordinate));

		String paramString = URLEncodedUtils.format(URLparams, "utf-8");

		String requestURL = url + paramString;
		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(requestURL);
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			String content = client.execute(get, handler); // Exceptions
															// generated here

			JSONObject result = new JSONObject(content);

			if (!isCancelled())
				array = result.getJSONArray("GeocodeInfo");
		} catch (Exception e) {
			Log.e(LOG, e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return array;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		// An empty array makes getJSONObject(0) throw; the catch logs it and the placeholder text
		// stays.
		if (result != null) {
			try {
				String address = "";
				if (result.getJSONObject(0).has("BLOCK")) {
					String block = result.getJSONObject(0).getString("BLOCK");
					address += block;

					// The space goes in only after a non-empty block, so block 12 and road Main Rd
					// give "12 Main Rd", and an empty block adds nothing before the road.
					if (!block.isEmpty())
						address += " ";
				}

				if (result.getJSONObject(0).has("ROAD")) {
					String road = result.getJSONObject(0).getString("ROAD");
					address += road;
				}

				/* With Add button in callout bubble */
				final Button add = addressInfo != null
						? (Button) addressInfo.getRootView().findViewById(R.id.calloutAdd)
						: null;
				// With the add button, the text is set before the postal code is appended, so it
				// shows block and road only, and the button is then revealed.
				if (addressInfo != null && add != null) {
					if (address.isEmpty())
						addressInfo.setText(addressInfo.getContext().getString(R.string.loc_address_nothing));
					else
						addressInfo.setText(address);
					
					add.setVisibility(View.VISIBLE);
				}

				if (result.getJSONObject(0).has("POSTALCODE")) {
					String postalCode = result.getJSONObject(0).getString(
							"POSTALCODE");
					// For example, "12 Main Rd" becomes "12 Main Rd 123456". With no block or road
					// the text starts with a space and is not treated as empty.
					address += " " + postalCode;
				}

				/* Without Add button in callout bubble */
				if (addressInfo != null && add == null) {
					if (address.isEmpty())
						addressInfo.setText(addressInfo.getContext().getString(R.string.loc_address_nothing));
					else
						addressInfo.setText(address);
				}
			} catch (JSONException e) {
				Log.e(LOG, e.getMessage());
			}
		} else if (addressInfo != null) {
			// Shown when the request failed, was cancelled or had no GeocodeInfo array.
			addressInfo.setText("NO ADDRESS FOUND");
		}
	}
}
