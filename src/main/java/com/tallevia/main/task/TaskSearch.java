/*
 * Runs a basic address search for the typed text on a background thread and shows the matches in
 * the given ListView. doInBackground returns the SearchResults array, or null on error or
 * cancellation. onPostExecute fills the public title array and searchList in parallel and sets a
 * ListSearchAdapter over title. A null or empty result, or a parse failure, clears the list and
 * shows a "No result found" toast instead.
 */
package com.tallevia.main.task;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.esri.core.geometry.Point;
import com.tallevia.main.R;
import com.tallevia.main.internal.ListSearchAdapter;

import java.util.ArrayList;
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
import org.json.JSONObject;

/*
 * Address search; entry i of searchList maps title[i] to its point.
 */
public class TaskSearch extends AsyncTask<Void, Void, JSONArray> {
	private final String LOG = this.getClass().getSimpleName();
	private final String url = "http://www.onemap.sg/API/services.svc/basicSearch?";
	private String input;
	private ListView list;

	/**
	 * title and searchList stay null until a non-empty result arrives. Readers must wait for
	 * onPostExecute.
	 */
	public String[] title;
	public ArrayList<HashMap<String, Point>> searchList;

	public TaskSearch(String input, ListView list) {
		this.input = input;
		this.list = list;
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		JSONArray array = null;

		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token", "YOUR_ONEMAP_TOKEN"));
		URLparams.add(new BasicNameValuePair("searchVal", input));

		String paramString = URLEncodedUtils.format(URLparams, "utf-8");
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url + paramString);
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			String content = client.execute(get, handler);

			// Unlike the CSApi tasks, this response is parsed straight into an object with no
			// outer string.
			JSONObject result = new JSONObject(content);
			if (!isCancelled())
				array = result.getJSONArray("SearchResults");
		} catch (Exception e) {
			Log.e(LOG, e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		return array;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		try {
			// An empty array is handled like a failure and falls through to the no-result path.
			if (result != null && result.length() > 0) {
				title = new String[result.length()];
				searchList = new ArrayList<HashMap<String, Point>>();
				for (int i = 0; i < result.length(); i++) {
					JSONObject address = result.getJSONObject(i);
					title[i] = address.getString("SEARCHVAL");
					HashMap<String, Point> map = new HashMap<String, Point>();
					// Each map holds a single entry keyed by its title, so two matches with the
					// same title remain separate entries.
					map.put(title[i], new Point(address.getDouble("X"), address.getDouble("Y")));
					searchList.add(map);
				}
				list.setAdapter(new ListSearchAdapter(list.getContext(), title, R.layout.cs_search_row));
				// Returning here skips the fallback. An exception part-way through leaves title
				// and searchList half filled but still clears the adapter.
				return;
			}
		} catch (Exception e) {
			Log.e(LOG, e.getMessage());
		}
		list.setAdapter(null);
		Toast.makeText(list.getContext(), "No result found", Toast.LENGTH_LONG).show();
	}
}
