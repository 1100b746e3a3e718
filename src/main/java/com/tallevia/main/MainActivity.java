/*
 * Acts as a startup screen that waits for network connectivity, then fetches a category list and
 * agency settings from a remote web service before handing over to MapActivity. A connectivity
 * broadcast receiver records whether the device is connected and calls executeTask. That method
 * either starts both background fetches or shows the settings dialog and the error layout; the
 * try-again button calls the same method. The category task fills StaticObject with the category
 * array, symbol URLs and downloaded bitmaps keyed by layer ID, then launches MapActivity and
 * finishes this one. The settings task only sets the StaticObject.THREAD flag.
 */
package com.tallevia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.tallevia.main.internal.ImageDownload;

import java.util.HashMap;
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
import org.json.JSONTokener;

public class MainActivity extends Activity implements View.OnClickListener {

	private final String LOG = this.getClass().getSimpleName();
	private ContactServer server;
	private AgencySetting setting;
	private ImageDownload image;
	/**
	 * Last connectivity state reported by Receiver. It is false until the first broadcast arrives,
	 * so executeTask takes the error path before then.
	 */
	private boolean connect;
	private Receiver myReceiver;
	private AlertDialog eDialog;
	private View contactLayout, errorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cs_main);

		contactLayout = findViewById(R.id.main_contact);
		errorLayout = findViewById(R.id.main_error);

		Button tryAgain = (Button) findViewById(R.id.main_try_again);
		tryAgain.setOnClickListener(this);

		image = new ImageDownload(this);
		// A new map is created on each start, so symbol URLs from an earlier run are dropped.
		// ContactServer writes into it, and MapActivity clears it and sets it to null when
		// destroyed.
		StaticObject.imageSrc = new HashMap<Integer, String>();

		// Built once here and reused. executeTask shows it only when it is not already showing,
		// and dismisses it once connectivity returns.
		eDialog = networkAlert("Network connection unavailable", "Please ensure you have a valid network connection.", new Intent(
				android.provider.Settings.ACTION_SETTINGS));

		myReceiver = new Receiver();
		// Connectivity changes drive executeTask through Receiver, so the fetches restart each
		// time the network state changes.
		registerReceiver(myReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_try_again:
			executeTask();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the category task keeps its onPostExecute from starting MapActivity after
		// this activity has been destroyed.
		killTask();
		unregisterReceiver(myReceiver);
		myReceiver = null;
	}

	/**
	 * Builds a dialog that cannot be cancelled, whose Settings button dismisses it and opens the
	 * given intent. The back key cannot close it, so the user must pick one of the two buttons.
	 */
	private AlertDialog networkAlert(String title, String msg, final Intent intent) {
		AlertDialog.Builder network = new AlertDialog.Builder(this);
		network.setTitle(title);
		network.setMessage(msg);
		network.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(intent);
			}
		});
		network.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		network.setCancelable(false);
		return network.create();
	}

	// Execute AsyncTask
	private void executeTask() {
		// Any earlier task is cancelled and replaced before a new one starts. This means repeated
		// broadcasts or button presses leave only the newest category fetch able to start
		// MapActivity.
		if (connect) {
			eDialog.dismiss();
			contactLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			if (server != null) {
				server.cancel(true);
				server = null;
			}
			server = (ContactServer) new ContactServer().execute();
			if (setting != null) {
				setting.cancel(true);
				setting = null;
			}
			setting = (AgencySetting) new AgencySetting().execute();
		} else {
			// Checking isShowing avoids calling show again when several disconnected broadcasts
			// arrive in a row.
			if (!eDialog.isShowing()) eDialog.show();
			contactLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	// Kill AsyncTask
	private void killTask() {
		if (server != null) {
			server.cancel(true);
			server = null;
		}
	}

	/**
	 * Fetches the category list on a background thread. On the UI thread it caches the list and
	 * its symbol bitmaps before switching to the map, and it yields null on any failure.
	 */
	private class ContactServer extends AsyncTask<Void, Void, JSONArray> {

		private final String url = "http://api.onemap.sg/CSApi/CSService.svc/get_categories?";

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray array = null;
			List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
			URLparams.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
			String paramString = URLEncodedUtils.format(URLparams, "utf-8");
			String getCategory = url + paramString;
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(getCategory);
			ResponseHandler<String> handler = new BasicResponseHandler();

			try {
				String content = client.execute(get, handler);
				// The response body is expected to be a JSON string whose content is itself JSON
				// object text, so it is decoded twice. A body of any other shape throws, and the
				// catch below turns that into a null result.
				JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());
				// After cancellation the Data read is skipped and null is returned; a cancelled
				// AsyncTask does not get onPostExecute called.
				if (!isCancelled()) {
					array = result.getJSONArray("Data");
				}

			} catch (Exception e) {
				Log.e(LOG, e.toString());
			} finally {
				// A new client is made for each request, so it is shut down on both success and
				// failure.
				client.getConnectionManager().shutdown();
			}
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// A null result means the request, the parsing or the Data lookup failed, so the error
			// layout replaces the contact layout.
			if (result != null) {
				StaticObject.categoryResult = result;
				try {
					// Prepare for saving of images
					if (StaticObject.imageRef == null)
						StaticObject.imageRef = new HashMap<Integer, Bitmap>();
					else
						StaticObject.imageRef.clear();

					// Multiple downloads
					for (int i = 0; i < result.length(); i++) {
						// Entries sharing a LayerID overwrite each other in both maps, and the
						// last one wins. A download that returns null leaves the URL in imageSrc
						// but puts no bitmap in imageRef.
						String src = result.getJSONObject(i).getString("SymbologyURL");
						int layerID = result.getJSONObject(i).getInt("LayerID");
						StaticObject.imageSrc.put(layerID, src);
						Bitmap bitmap = image.download(src, null);
						if (bitmap != null)
							StaticObject.imageRef.put(layerID, bitmap);
					}

					// Switch to MapActivity
					startActivity(new Intent(MainActivity.this, MapActivity.class));
					// Finishing removes this screen from the back stack, so pressing back on the
					// map does not return here.
					finish();

				} catch (JSONException e) {
					// Entries processed before the bad one stay in imageSrc and imageRef, and
					// MapActivity is not started.
					Log.e(LOG, e.getMessage());
					contactLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
				}
			} else {
				contactLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Reads the agency settings object and turns its AddThread integer into StaticObject.THREAD.
	 */
	private class AgencySetting extends AsyncTask<Void, Void, JSONObject> {

		private final String url = "http://api.onemap.sg/CSApi/CSService.svc/get_agencySettings?";

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
			URLparams.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
			String paramString = URLEncodedUtils.format(URLparams, "utf-8");
			String requestURL = url + paramString;
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(requestURL);
			ResponseHandler<String> handler = new BasicResponseHandler();

			try {
				String content = client.execute(get, handler);
				JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());
				if (!isCancelled()) {
					object = result.getJSONObject("Data");
				}

			} catch (Exception e) {
				Log.e(LOG, e.toString());
			} finally {
				client.getConnectionManager().shutdown();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// A value of 0 disables threads and any other integer enables them, so 2 gives
					// true. A missing or non-integer value throws and leaves THREAD at its
					// previous value.
					int threadOption = result.getInt("AddThread");
					if (threadOption == 0)
						StaticObject.THREAD = false;
					else
						StaticObject.THREAD = true;
				} catch (JSONException e) {
					Log.e(LOG, e.getMessage());
				}
			} else {
				// A failed settings fetch sets THREAD to false and shows the error layout, the
				// same as a failed category fetch.
				StaticObject.THREAD = false;
				contactLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra describes the network whose state changed. Its connected state becomes
			// connect, and executeTask then picks the fetch path or the error path.
			NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (currentNetworkInfo.isConnected())
				connect = true;
			else
				connect = false;
			executeTask();
		}
	}
}
