/*
 * Submits a comment as query parameters of a GET request, taken from a field map keyed by names
 * such as Email, XAddr and Comment, then reports the server's status message. The constructor
 * shows the shared progress dialog and locks orientation. onPostExecute shows a toast, routes
 * success back to LocationActivity or CommentActivity, then dismisses the dialog and restores
 * orientation. doInBackground returns null on any failure, and the UI treats that like a
 * rejection.
 */
package com.tallevia.main.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tallevia.main.CommentActivity;
import com.tallevia.main.LocationActivity;
import com.tallevia.main.StaticObject;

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
import org.json.JSONObject;
import org.json.JSONTokener;

public class TaskComment extends AsyncTask<Void, Void, String> {
	private final String LOG = this.getClass().getSimpleName();
	private final String url = "https://api.onemap.sg/CSApi/CSService.svc/write_comment?";

	private Activity getActivity;
	private HashMap<String, String> fields;

	public TaskComment(HashMap<String, String> fields, Activity getActivity) {
		this.getActivity = getActivity;
		this.fields = fields;

		// If a shared dialog is already showing, none is opened and orientation is not locked, yet
		// onPostExecute still dismisses it.
		if (StaticObject.progressDialog == null) {
			StaticObject.progressDialog = ProgressDialog.show(getActivity,
					"Submitting comment", "Please wait...", true);
			if (getActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				getActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String messages = null;

		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token",
				"YOUR_CSAPI_TOKEN"));
		URLparams.add(new BasicNameValuePair("email", fields.get("Email")));
		URLparams.add(new BasicNameValuePair("username", fields.get("Name")));
		URLparams.add(new BasicNameValuePair("xaddr", fields.get("XAddr")));
		URLparams.add(new BasicNameValuePair("yaddr", fields.get("YAddr")));
		URLparams.add(new BasicNameValuePair("layerid", fields.get("LayerID")));
		URLparams.add(new BasicNameValuePair("threadname", fields
				.get("ThreadName")));
		URLparams.add(new BasicNameValuePair("threadid", fields
				.get("ThreadID")));
		URLparams.add(new BasicNameValuePair("locationid", fields
				.get("LocationID")));
		URLparams.add(new BasicNameValuePair("comment", fields.get("Comment")));

		// Both image parameters are always sent, as empty strings when the map lacks them, whereas
		// surveyans is sent only when present.
		if (fields.containsKey("Image1"))
			URLparams.add(new BasicNameValuePair("image1", fields.get("Image1")));
		else
			URLparams.add(new BasicNameValuePair("image1", ""));

		if (fields.containsKey("Image2"))
			URLparams.add(new BasicNameValuePair("image2", fields.get("Image2")));
		else
			URLparams.add(new BasicNameValuePair("image2", ""));

		URLparams
				.add(new BasicNameValuePair("audiourl", fields.get("AudioURL")));
		URLparams
				.add(new BasicNameValuePair("videourl", fields.get("VideoURL")));

		if (fields.containsKey("SurveyAns")) {
			URLparams.add(new BasicNameValuePair("surveyans", fields
					.get("SurveyAns")));
		}

		String paramString = URLEncodedUtils.format(URLparams, "utf-8");

		String requestURL = url + paramString;
		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(requestURL);
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			// The body is a JSON string holding the real object, so it is tokenised to that string
			// and parsed again.
			String content = client.execute(get, handler); // Exceptions
															// generated here

			JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());

			if (!isCancelled())
				messages = result.getString("StatusMessage");
		} catch (Exception e) {
			// Any network, status or parse error leaves messages null.
			Log.e(LOG, e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return messages;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			// A message containing "successfully" counts as success. The toast shows only the text
			// before its first comma, or the whole message if there is none.
			if (result.contains("successfully")) { // success
				Toast.makeText(getActivity, result.split(",")[0],
						Toast.LENGTH_LONG).show();

				// From LocationActivity the posted coordinates go back to the caller, XAddr as lng
				// and YAddr as lat, and the activity closes.
				if (getActivity instanceof LocationActivity) {
					Intent data = new Intent();
					data.putExtra("lng", fields.get("XAddr"));
					data.putExtra("lat", fields.get("YAddr"));
					getActivity.setResult(Activity.RESULT_OK, data);
					getActivity.finish();
				} else if (getActivity instanceof CommentActivity) {
					// CommentActivity is instead flagged as submitted and switched to its first
					// page.
					CommentActivity ca = (CommentActivity) getActivity;
					ca.submitStatus = true;
					ca.pager.setCurrentItem(0);
				}
			} else if (result.contains("10 meters")) {
				Toast.makeText(getActivity, result, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity,
						"Unable to add comment. Please try again",
						Toast.LENGTH_LONG).show();
			}
		} else
			Toast.makeText(getActivity,
					"Unable to add comment. Please try again",
					Toast.LENGTH_LONG).show();

		// Runs after the toast for every outcome and clears the shared reference, so the next task
		// can show its own dialog.
		if (StaticObject.progressDialog != null) {
			StaticObject.progressDialog.dismiss();
			StaticObject.progressDialog = null;
		}
		
		resetOrientation();
	}
	
	private void resetOrientation() {
		// Same size-class rule as in the other tasks: sensor rotation on large screens, portrait
		// elsewhere.
		if ((getActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
