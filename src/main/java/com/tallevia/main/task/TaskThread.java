/*
 * Loads discussion threads or the comments of one thread from a web API off the UI thread, then
 * fills a Spinner or a ListView with the result. The constructor picks the endpoint from option,
 * finds its target widgets by type in the views array, and shows one shared progress dialog while
 * locking the screen orientation. doInBackground builds the query and parses the Data array.
 * onPostExecute either fills the thread spinner and chains a comment load or a survey task, or
 * renders the comments and then starts a survey task. Shared state lives in StaticObject: the
 * title-to-ID map, the dialog and the running tasks.
 */
package com.tallevia.main.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallevia.main.R;
import com.tallevia.main.StaticObject;
import com.tallevia.main.internal.ListCommentAdapter;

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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TaskThread extends AsyncTask<Void, Void, JSONArray> {

	private final String LOG = this.getClass().getSimpleName();
	private Spinner thread;
	private Button next;
	private Activity getActivity;

	private ListView list;
	/**
	 * Comment rows in display order, each a map of field name to string; a new task starts with it
	 * empty, so rows never carry over between runs.
	 */
	public ArrayList<HashMap<String, String>> threadList;

	private String[] key;
	private int option, layerID, locationID, threadID;

	/**
	 * The comment request always asks for page 1 with at most 10 rows.
	 */
	private final String pageNum = "1";
	private final String maxRequest = "10";

	private String url = "http://api.onemap.sg/CSApi/CSService.svc/";

	private View[] views;

	public TaskThread(int option, int layer, int location,
			int threadID, View[] view, Activity act) {

		this.option = option;
		layerID = layer;
		locationID = location;
		this.threadID = threadID;
		views = view;
		this.getActivity = act;

		// Widgets are matched by runtime type, so the array order does not matter; if two views
		// share a type, the last one wins.
		for (int i = 0; i < view.length; i++) {
			if (view[i] instanceof Spinner) {
				thread = (Spinner) view[i];

				// The title-to-ID map is static and created only once, so titles from every
				// earlier run stay in it.
				if (StaticObject.threadKey == null)
					StaticObject.threadKey = new HashMap<String, Integer>();
			} else if (view[i] instanceof ListView) {
				list = (ListView) view[i];

				if (threadList == null)
					threadList = new ArrayList<HashMap<String, String>>();
			} else if (view[i] instanceof Button) {
				next = (Button) view[i];
			}
		}

		// Option 0 requests the thread list and option 1 requests comments; any other value leaves
		// the base URL without an endpoint.
		if (option == 0) {
			url += "get_threads?";
		} else if (option == 1) {
			url += "get_comment?";
		}

		/* Prevent multiple progress bar appear */
		if (StaticObject.progressDialog == null) {
			// The views must include a Spinner, because its context is used here to show the
			// dialog.
			StaticObject.progressDialog = ProgressDialog.show(thread.getContext(),
					"Loading Information", "Please wait...", true);

			Configuration config = getActivity.getResources()
					.getConfiguration();

			/* Prevent screen orientation change during process */
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected JSONArray doInBackground(Void... param) {
		JSONArray getResult = null;

		/* parameter for url to get */
		List<NameValuePair> listParam = new LinkedList<NameValuePair>();
		// Option 0 sends only token and layerid. For example, with layer 5, thread 3 and location
		// 7, option 1 appends threadid=3&locationid=7&pagenum=1&rownum=10 after token and
		// layerid=5.
		listParam.add(new BasicNameValuePair("token", "YOUR_API_TOKEN"));
		listParam.add(new BasicNameValuePair("layerid", Integer
				.toString(layerID)));

		if (option == 1) {
			listParam.add(new BasicNameValuePair("threadid", Integer
					.toString(threadID)));
			listParam.add(new BasicNameValuePair("locationid", Integer
					.toString(locationID)));
			listParam.add(new BasicNameValuePair("pagenum", pageNum));
			listParam.add(new BasicNameValuePair("rownum", maxRequest));

		}

		String extraParam = URLEncodedUtils.format(listParam, "utf-8");
		String requestURL = url + extraParam;

		/* create client to request web server */
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(requestURL);
		ResponseHandler<String> response = new BasicResponseHandler();

		try {
			/* get response from web server */
			String responseMessage = client.execute(get, response);

			/* response is a quoted, escaped JSON string: unescape and strip the quotes */
			JSONObject rObj = new JSONObject((String) new JSONTokener(responseMessage).nextValue());

			if (!isCancelled())
				getResult = rObj.getJSONArray("Data");

		} catch (Exception e) {
			// Any network, HTTP status or parse failure is logged and turns into a null result,
			// which onPostExecute reports with a toast.
			Log.e(LOG, e.toString());
		} finally {
			/* close connection */
			client.getConnectionManager().shutdown();
		}

		return getResult;
	}

	@Override
	protected void onPostExecute(JSONArray arg) {
		if (arg != null) {
			if (option == 0) {
				key = new String[arg.length()];
				try {
					for (int i = 0; i < arg.length(); i++) {

						// This local threadID shadows the field only inside the loop; the chained
						// task below gets the field's value.
						int threadID = arg.getJSONObject(i).getInt("ThreadID");
						String threadTitle = arg.getJSONObject(i).getString(
								"ThreadTitle");

						key[i] = threadTitle;

						// A repeated title overwrites the earlier ID in the map, so the spinner
						// can only resolve it to the last ID seen.
						if (StaticObject.threadKey != null)
							StaticObject.threadKey.put(threadTitle, threadID);

					}

					if (thread != null) {
						ArrayAdapter<String> status_adapter = new ArrayAdapter<String>(
								thread.getContext(),
								android.R.layout.simple_spinner_item, key);
						status_adapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						thread.setAdapter(status_adapter);
						thread.setEnabled(true);
						next.setEnabled(true);

						// With a ListView present, the comments for the same thread are loaded
						// next; without one, a survey task is started instead, and any previous
						// one is cancelled first so only one runs.
						if (list != null) {
							StaticObject.myThread = new TaskThread(1, layerID,
									locationID, threadID, views, getActivity);
							StaticObject.myThread.execute();
						} else {

							if (StaticObject.mySurvey != null) {
								StaticObject.mySurvey.cancel(true);
								StaticObject.mySurvey = null;
							}
							StaticObject.mySurvey = (TaskSurvey) new TaskSurvey(
									getActivity, layerID).execute();
						}

					}
				} catch (JSONException e) {
					Log.e(LOG, e.getMessage());
				}
			} else if (option == 1) {

				try {
					if (arg.length() > 0) {
						int selectedThreadID = 0;

						// A threadID of 0 means no thread was chosen yet, so the thread of the
						// first returned comment is taken as the selection.
						if (threadID == 0) {

							selectedThreadID = arg.getJSONObject(0).getInt(
									"ThreadID");

							try {

								// Each spinner title is mapped back to its ID; any exception here,
								// such as a title missing from the map, is ignored and processing
								// continues with the filtering below.
								for (int i = 0; i < thread.getAdapter()
										.getCount(); i++) {
									int currentThreadID = StaticObject.threadKey
											.get(thread
													.getItemAtPosition(i)
													.toString());

									if (selectedThreadID == currentThreadID) {
										// A match at a position other than 0 moves the spinner
										// there and returns at once, without filling the list or
										// starting a survey task; a match at 0 falls through.
										if (i != 0) {
											thread.setSelection(i);
											return;
										}
									}
								}
							} catch (Exception e) {
							}
						}

						// For a chosen thread every returned comment is kept; otherwise only
						// comments whose ThreadID equals the selected one are kept. A missing
						// field throws JSONException and stops the fill.
						for (int i = 0; i < arg.length(); i++) {
							if (threadID != 0) {
								HashMap<String, String> map = new HashMap<String, String>();

								map.put("Username", arg.getJSONObject(i)
										.getString("Username"));
								map.put("UpdatedDate", arg.getJSONObject(i)
										.getString("UpdatedDate"));
								map.put("Comment", arg.getJSONObject(i)
										.getString("Comment"));
								map.put("ProfileImage", arg.getJSONObject(i)
										.getString("ProfileImage"));
								map.put("CommentID", arg.getJSONObject(i)
										.getString("CommentID"));
								map.put("UploadedImage1", arg.getJSONObject(i)
										.getString("UploadedImage1"));
								map.put("UploadedImage2", arg.getJSONObject(i)
										.getString("UploadedImage2"));
								map.put("VideoURL", arg.getJSONObject(i)
										.getString("VideoURL"));
								map.put("AudioURL", arg.getJSONObject(i)
										.getString("AudioURL"));
								threadList.add(map);
							} else {
								if (selectedThreadID == arg.getJSONObject(i)
										.getInt("ThreadID")) {
									HashMap<String, String> map = new HashMap<String, String>();

									map.put("Username", arg.getJSONObject(i)
											.getString("Username"));
									map.put("UpdatedDate", arg.getJSONObject(i)
											.getString("UpdatedDate"));
									map.put("Comment", arg.getJSONObject(i)
											.getString("Comment"));
									map.put("ProfileImage", arg.getJSONObject(i)
											.getString("ProfileImage"));
									map.put("CommentID", arg.getJSONObject(i)
											.getString("CommentID"));
									map.put("UploadedImage1", arg.getJSONObject(
											i).getString("UploadedImage1"));
									map.put("UploadedImage2", arg.getJSONObject(
											i).getString("UploadedImage2"));
									map.put("VideoURL", arg.getJSONObject(i)
											.getString("VideoURL"));
									map.put("AudioURL", arg.getJSONObject(i)
											.getString("AudioURL"));
									threadList.add(map);
								}
							}
						}

						ListCommentAdapter adapter = new ListCommentAdapter(
								list.getContext(), threadList,
								R.layout.cs_comment_row);
						list.setAdapter(adapter);
					} else {
						// An empty Data array clears the list and shows a toast, yet a survey task
						// is still started below.
						Toast.makeText(list.getContext(),
								"No comment has been added", Toast.LENGTH_SHORT)
								.show();
						list.setAdapter(null);
					}

					if (StaticObject.mySurvey != null) {
						StaticObject.mySurvey.cancel(true);
						StaticObject.mySurvey = null;
					}
					StaticObject.mySurvey = (TaskSurvey) new TaskSurvey(
							getActivity, layerID).execute();

				} catch (JSONException e) {
					Log.e(LOG, e.getMessage());
				}
			}

		} else {
			// On failure the dialog is dismissed and cleared so the next task can show a new one,
			// and the orientation lock is released.
			if (StaticObject.progressDialog != null) {
				StaticObject.progressDialog.dismiss();
				StaticObject.progressDialog = null;
			}
			resetOrientation();
			Toast.makeText(getActivity,
					"Unable to obtain comments details", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void resetOrientation() {
		// Screens of size large or above may rotate with the sensor; smaller screens are held in
		// portrait.
		if ((getActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			getActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
