/*
 * Fetches survey questions and answers for one comment on one layer in the background, then hands
 * the JSON array to CommentActivity's handler with the target layout. The constructor shows a
 * shared progress dialog and locks the current orientation. onPostExecute dismisses that dialog
 * and releases the lock, so the dialog closes only if the task is executed.
 */
package com.tallevia.main.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import com.tallevia.main.CommentActivity;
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

public class TaskAnswer extends AsyncTask<Void, Void, JSONArray> {
	private final String LOG = this.getClass().getSimpleName();
	private Activity getActivity;

	private String url = "http://api.onemap.sg/CSApi/CSService.svc/"
			+ "get_survey_questions_answers?";
	private int layerID, commentID;

	private LinearLayout layout;

	public TaskAnswer(Activity getActivity, int layerID, int commentID,
			LinearLayout layout) {
		this.getActivity = getActivity;
		this.layerID = layerID;
		this.commentID = commentID;
		this.layout = layout;
		
		// The dialog lives in StaticObject. If another task already shows one, no new dialog opens
		// and orientation stays as it is, but onPostExecute still dismisses the existing one.
		if(StaticObject.progressDialog == null) {
			StaticObject.progressDialog = ProgressDialog.show(getActivity,
					"Loading Information", "Please wait...", true);
			if (getActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	@Override
	protected JSONArray doInBackground(Void... param) {
		JSONArray array = null;

		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token",
				"YOUR_CSAPI_TOKEN"));
		URLparams.add(new BasicNameValuePair("layerid", Integer
				.toString(layerID)));
		URLparams.add(new BasicNameValuePair("commentid", Integer
				.toString(commentID)));

		String paramString = URLEncodedUtils.format(URLparams, "utf-8");

		String requestURL = url + paramString;
		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(requestURL);
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			// The body is a JSON string value whose text is the actual object, so it is tokenised
			// once to get that string and parsed a second time; a body that is not a string fails
			// the cast.
			String content = client.execute(get, handler); // Exceptions
															// generated here

			JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());

			if (!isCancelled())
				array = result.getJSONArray("Data");
		} catch (Exception e) {
			// Network errors, statuses of 300 or above, parse failures and the cast all end here,
			// so the task returns null.
			Log.e(LOG, e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return array;
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		if(StaticObject.progressDialog != null) {
			StaticObject.progressDialog.dismiss();
			StaticObject.progressDialog = null;
		}

		resetOrientation();
		if (getActivity instanceof CommentActivity) {
			CommentActivity ca = (CommentActivity) getActivity;
			// The result may be null; setAnswer receives it unchanged.
			ca.handler.setAnswer(result, layout);
		}
	}
	
	private void resetOrientation() {
		// Masking screenLayout gives the size class. Large and larger screens get sensor rotation,
		// and smaller ones return to portrait whatever the constructor locked.
		if ((getActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
