/*
 * Holds the app's process-wide state as public static fields that activities and tasks read and
 * overwrite directly. It contains intent extra keys, flags, the selected layer id, cached JSON
 * results, per-layer image maps, the location finder, a single shared progress dialog and the
 * current instance of each task type. For example, TaskPhoto cancels whatever TaskComment sits in
 * myComment before storing its own. Apart from selectedID, every field starts as null or false.
 */
package com.tallevia.main;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.tallevia.main.internal.LocationFinderInterface;
import com.tallevia.main.task.TaskAnswer;
import com.tallevia.main.task.TaskComment;
import com.tallevia.main.task.TaskGeocode;
import com.tallevia.main.task.TaskMap;
import com.tallevia.main.task.TaskSearch;
import com.tallevia.main.task.TaskSurvey;
import com.tallevia.main.task.TaskThread;

import java.util.HashMap;

import org.json.JSONArray;

/*
 * Values shared between the activities and their tasks.
 */
public class StaticObject {

	/* Intent extras; TAGNAME is also the category title field of get_categories */
	public static final String LOCATION = "Location";
	public static final String CATEGORY = "Category";
	public static final String TAP = "Tap";
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String TAGNAME = "TagName";

	public static boolean THREAD;
	public static boolean ORIENTATION;
	public static boolean checkConnection;

	/* 9999 is "Recent 10 entries" */
	public static int selectedID = 9999;

	public static JSONArray categoryResult;
	public static JSONArray layerResult;
	/**
	 * imageSrc and imageRef are both keyed by layer id. TaskMap reads imageRef first and downloads
	 * from imageSrc only when no bitmap is cached for that layer.
	 */
	public static HashMap<Integer, String> imageSrc;
	public static HashMap<Integer, Bitmap> imageRef;
	public static HashMap<String, Integer> threadKey;

	public static LocationFinderInterface finder;
	public static ProgressDialog progressDialog;

	public static TaskMap myTask;
	public static TaskGeocode myGeocode;
	public static TaskThread myThread;
	public static TaskSearch mySearch;
	public static TaskComment myComment;
	public static TaskAnswer myAnswer;
	public static TaskSurvey mySurvey;
}
