/*
 * Fetches the survey questions for one layer id and passes them to the calling activity's handler.
 * doInBackground returns the Data array, or null on any error or cancellation. onPostExecute
 * closes the shared progress dialog and restores orientation, then calls setForm with the result,
 * even when it is null. This happens only if the activity is a CommentActivity or a
 * LocationActivity.
 */
package com.tallevia.main.task;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import com.tallevia.main.CommentActivity;
import com.tallevia.main.LocationActivity;
import com.tallevia.main.StaticObject;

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
import org.json.JSONTokener;

/*
 * Last task of the TaskThread chain: hands the layer's survey questions to the activity's handler.
 */
public class TaskSurvey extends AsyncTask<Void, Void, JSONArray> {
	private final String LOG = this.getClass().getSimpleName();
	private final String url = "http://api.onemap.sg/CSApi/CSService.svc/get_survey_questions?";
	private Activity getActivity;
	private int layerID;

	public TaskSurvey(Activity getActivity, int layerID) {
		this.getActivity = getActivity;
		this.layerID = layerID;
	}

	@Override
	protected JSONArray doInBackground(Void... param) {
		JSONArray array = null;

		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token", "YOUR_CSAPI_TOKEN"));
		URLparams.add(new BasicNameValuePair("layerid", Integer.toString(layerID)));

		String paramString = URLEncodedUtils.format(URLparams, "utf-8");
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url + paramString);
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			String content = client.execute(get, handler);

			// As in TaskMap, the response must be a JSON string that holds the object; anything
			// else throws and yields null.
			JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());

			if (!isCancelled())
				array = result.getJSONArray("Data");
		} catch (Exception e) {
			Log.e(LOG, e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		return array;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		// Clearing the field as well as dismissing lets the next task that checks for a dialog
		// open a new one.
		if (StaticObject.progressDialog != null) {
			StaticObject.progressDialog.dismiss();
			StaticObject.progressDialog = null;
		}
		resetOrientation();

		if (getActivity instanceof CommentActivity)
			((CommentActivity) getActivity).handler.setForm(result);
		else if (getActivity instanceof LocationActivity)
			((LocationActivity) getActivity).handler.setForm(result);
	}

	/**
	 * Uses the same rule as TaskPhoto: sensor rotation on large or bigger screens, portrait
	 * otherwise.
	 */
	private void resetOrientation() {
		if ((getActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
