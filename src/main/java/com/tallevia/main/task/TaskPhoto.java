/*
 * Uploads each bitmap as a JPEG POST body and stores the string returned for it in fields as
 * Image1, Image2 and so on. It then starts a TaskComment with the enlarged fields and keeps it in
 * StaticObject.myComment. The constructor shows the shared progress dialog and pins the screen to
 * its current orientation, but only when no dialog is already up. On success the dialog is left
 * open for the comment task. On failure this task dismisses it, resets orientation and shows a
 * toast.
 */
package com.tallevia.main.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.tallevia.main.StaticObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Uploads the comment's photos, adds their URLs as Image1 and Image2, then submits the comment.
 */
public class TaskPhoto extends AsyncTask<Void, Void, Boolean> {
	private final String LOG = this.getClass().getSimpleName();
	private final String url = "https://api.onemap.sg/CSApi/CSService.svc/upload_photo?";

	private Activity getActivity;
	private HashMap<String, String> fields;
	private Bitmap[] bitmaps;

	public TaskPhoto(HashMap<String, String> fields, Bitmap[] bitmaps, Activity getActivity) {
		this.fields = fields;
		this.bitmaps = bitmaps;
		this.getActivity = getActivity;

		// When another task already owns the shared dialog, neither a second dialog nor a new
		// orientation lock is applied.
		if (StaticObject.progressDialog == null) {
			StaticObject.progressDialog = ProgressDialog.show(getActivity, "Uploading photos", "Please wait...", true);
			if (getActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> URLparams = new LinkedList<NameValuePair>();
		URLparams.add(new BasicNameValuePair("token", "YOUR_CSAPI_TOKEN"));
		String paramString = URLEncodedUtils.format(URLparams, "utf-8");
		ResponseHandler<String> handler = new BasicResponseHandler();

		try {
			for (int i = 0; i < bitmaps.length; i++) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Quality 90 JPEG; every bitmap gets its own client and request.
				bitmaps[i].compress(Bitmap.CompressFormat.JPEG, 90, out);

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url + paramString);
				post.setHeader("Content-Type", "image/jpeg");
				post.setEntity(new ByteArrayEntity(out.toByteArray()));
				String content = client.execute(post, handler);
				client.getConnectionManager().shutdown();

				JSONObject result = new JSONObject((String) new JSONTokener(content).nextValue());
				// The key uses i + 1, so bitmaps[0] becomes Image1 and bitmaps[1] becomes Image2.
				// The value is the response's Data string, decoded with the same two-step parse as
				// the other CSApi tasks.
				fields.put("Image" + (i + 1), result.getString("Data"));
			}
			// Any exception, from compressing, sending or parsing, stops the remaining uploads and
			// yields false. In that case fields keeps whatever Image keys were already added.
			return !isCancelled();
		} catch (Exception e) {
			Log.e(LOG, e.toString());
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean uploaded) {
		if (uploaded) {
			// The previous comment task is cancelled and cleared before it is replaced, so
			// myComment never points at a stale task.
			if (StaticObject.myComment != null) {
				StaticObject.myComment.cancel(true);
				StaticObject.myComment = null;
			}
			StaticObject.myComment = (TaskComment) new TaskComment(fields, getActivity).execute();
		} else {
			if (StaticObject.progressDialog != null) {
				StaticObject.progressDialog.dismiss();
				StaticObject.progressDialog = null;
			}
			resetOrientation();
			Toast.makeText(getActivity, "Unable to upload photo. Please try again", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Large and extra-large screens get sensor rotation back; smaller screens are pinned to
	 * portrait. For example, a normal-size phone held in landscape during the upload ends up in
	 * portrait.
	 */
	private void resetOrientation() {
		if ((getActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
