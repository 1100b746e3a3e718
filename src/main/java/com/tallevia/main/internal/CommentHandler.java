/*
 * Collects the extras of a comment before it is sent: up to two photos with their locations, audio
 * and video URLs, and answers to an optional survey. For photos, displayPhoto opens a source
 * picker and camera or gallery starts an activity for a result. That result must reach
 * onActivityResult, which resolves a file path, rejects a duplicate and lets decodeFile downsample
 * the image into a slot and project any EXIF location. photoOne/photoTwo, pointOne/pointTwo,
 * photoPath and geoPoint are shared by the preview, remove and geotag dialogs. setForm builds the
 * survey dialog, showForm opens it, and its Submit runs checkSurvey and then submitDetails, which
 * starts TaskPhoto or TaskComment.
 */
package com.tallevia.main.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.tallevia.main.R;
import com.tallevia.main.StaticObject;
import com.tallevia.main.task.TaskComment;
import com.tallevia.main.task.TaskPhoto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the click and long-click listener for the upload and preview dialog views it inflates,
 * telling them apart by view id in onClick and onLongClick.
 */
public class CommentHandler implements OnClickListener, OnLongClickListener {
	private final String LOG = getClass().getSimpleName();
	/**
	 * Hosts every dialog and starts the camera and gallery activities, so their results come back
	 * to this activity rather than to this object.
	 */
	private Activity getActivity;
	/**
	 * Set again on every displayPhoto call; when true, two geotagged photos open a choice dialog
	 * and tapping a preview image changes geoPoint.
	 */
	private boolean geoTag;
	/**
	 * Created together with the upload dialog, so it is null until displayPhoto first runs;
	 * decodeFile also sets its visibility.
	 */
	private Button preview;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int PICK_GALLERY = 1;
	private final int PICK_CAMERA = 2;
	private final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Output location for a camera capture; it is deleted again if the capture is cancelled or the
	 * replace prompt is declined.
	 */
	private Uri imageUri;
	/**
	 * Projected EXIF locations of the two photos, null when a photo carries none.
	 */
	private Point pointOne, pointTwo;
	/**
	 * File paths of slot one and slot two, compared by checkPath to reject picking the same file
	 * twice.
	 */
	private String[] photoPath;
	/**
	 * Default location for the comment; it follows the most recently decoded geotagged photo
	 * unless the user picks one in a dialog or preview.
	 */
	public Point geoPoint;
	/**
	 * Slot two is filled only while slot one is occupied: decodeFile fills slot one first, and
	 * removing slot one moves slot two down.
	 */
	public Bitmap photoOne, photoTwo;
	/**
	 * Both are created together by displayMedia; submitDetails reads their text.
	 */
	public TextView tv_video, tv_audio;	
	/**
	 * Array last given to setAnswer, set to null when it was empty.
	 */
	public JSONArray answer;

	
	/**
	 * Map stored by showForm; the survey Submit button adds SurveyAns to it and submits it.
	 */
	private HashMap<String, String> fields;
	/**
	 * Last non-empty question array given to setForm.
	 */
	public JSONArray question;
	/**
	 * Vertical layout holding one row per survey question; checkSurvey finds each answer view in
	 * it by its question id.
	 */
	private LinearLayout form;

	/**
	 * mediaAlert and uploadAlert are built once and reused, previewAlert is rebuilt on each
	 * preview, and surveyAlert on each setForm.
	 */
	private AlertDialog mediaAlert,uploadAlert,previewAlert, surveyAlert;

	/**
	 * Taken once in the constructor, so every date picker opens on that day.
	 */
	private Calendar calendar;
	
	public CommentHandler(Activity getActivity) {
		this.getActivity = getActivity;
		photoPath = new String[2];
		calendar = Calendar.getInstance();
	}

	/**
	 * Inflating only on the first call means later calls show the same dialog, so text typed into
	 * the video and audio fields is kept.
	 */
	public void displayMedia() {
		if (mediaAlert == null) {
			AlertDialog.Builder mediaDialog = new AlertDialog.Builder(
					getActivity);
			mediaDialog.setTitle("Video & Audio");
			LayoutInflater inflater = (LayoutInflater) getActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_video_audio,
					(ViewGroup) getActivity
							.findViewById(R.id.pop_video_audio_layout));
			tv_video = (TextView) layout.findViewById(R.id.field_video);
			tv_audio = (TextView) layout.findViewById(R.id.field_audio);

			mediaDialog.setView(layout);
			mediaAlert = mediaDialog.create();
		}
		mediaAlert.show();
	}

	public void displayPhoto(boolean geoTag) {
		this.geoTag = geoTag;
		if (uploadAlert == null) {
			AlertDialog.Builder uploadDialog = new AlertDialog.Builder(getActivity);
			uploadDialog.setTitle("Choose your image source");
			LayoutInflater inflater = (LayoutInflater) getActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_upload,
					(ViewGroup) getActivity.findViewById(R.id.pop_upload_layout));

			Button camera = (Button) layout.findViewById(R.id.upload_camera);
			camera.setOnClickListener(this);
			Button gallary = (Button) layout.findViewById(R.id.upload_gallary);
			gallary.setOnClickListener(this);
			preview = (Button) layout.findViewById(R.id.upload_preview);
			preview.setOnClickListener(this);

			uploadDialog.setView(layout);
			uploadAlert = uploadDialog.create();
		}

		// The preview button stays hidden until slot one holds a photo.
		if (photoOne == null)
			preview.setVisibility(View.GONE);
		else
			preview.setVisibility(View.VISIBLE);
		uploadAlert.show();
	}

	/**
	 * Inserts a MediaStore row named cs_ plus the current milliseconds to get a URI for the camera
	 * to write to. If the insert throws, it falls back to a file of that name in the external
	 * storage root.
	 */
	private void displayCamera() {
		long time = System.currentTimeMillis();
		String fileName = "cs_" + Long.toString(time);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

		try {
			imageUri = getActivity.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Log.e(LOG, e.getMessage());

			File f = new File(Environment.getExternalStorageDirectory(), fileName
					+ ".jpg");
			imageUri = Uri.fromFile(f);
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// Both slots are full, so the user must agree to replacing slot two before the camera
		// starts.
		if (photoTwo != null) {
			promptAlert(intent, PICK_CAMERA);
		} else {
			getActivity.startActivityForResult(intent, PICK_CAMERA);
		}
	}

	/**
	 * Any exception raised while building or starting the picker is shown as a toast and logged
	 * instead of being thrown.
	 */
	private void displayGallery() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			if (photoTwo != null) { // both photo slots are already taken
				promptAlert(intent, PICK_GALLERY);
			} else {
				getActivity.startActivityForResult(Intent.createChooser(intent,
						"Select Picture"), PICK_GALLERY);
			}
		} catch (Exception e) {
			Toast.makeText(getActivity, e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(LOG, e.getMessage(), e);
		}
	}

	/**
	 * Rebuilt on every call so the images match the current slots; a tap on an image sets the
	 * default location and a long press removes that photo.
	 */
	private void displayPreview() {
		AlertDialog.Builder previewDialog = new AlertDialog.Builder(getActivity);
		previewDialog.setTitle("Photo Preview");
		LayoutInflater inflater = (LayoutInflater) getActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_preview,
				(ViewGroup) getActivity.findViewById(R.id.pop_preview_layout));

		ImageView previewOne = (ImageView) layout.findViewById(R.id.preview_one);
		previewOne.setOnClickListener(this);
		previewOne.setOnLongClickListener(this);
		
		ImageView previewTwo = (ImageView) layout.findViewById(R.id.preview_two);
		previewTwo.setOnClickListener(this);
		previewTwo.setOnLongClickListener(this);

		previewDialog.setView(layout);
		if (photoOne != null)
			previewOne.setImageBitmap(photoOne);

		if (photoTwo != null) {
			previewTwo.setVisibility(View.VISIBLE);
			previewTwo.setImageBitmap(photoTwo);
		} else
			previewTwo.setVisibility(View.GONE);

		previewAlert = previewDialog.create();
		previewAlert.show();
	}

	/**
	 * Proceed starts the same request that was held back; Cancel deletes the MediaStore row
	 * displayCamera inserted, since no capture will fill it. The dialog cannot be dismissed
	 * without choosing.
	 */
	private void promptAlert(final Intent intent, final int option) {
		AlertDialog.Builder prompt = new AlertDialog.Builder(getActivity);
		prompt.setTitle("Photo Upload");
		prompt.setMessage("You have exceed the upload limit (2 photos).\nNote: Previous uploaded photo will be replaced.");
		prompt.setPositiveButton("Proceed",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						if (option == PICK_CAMERA) {
							getActivity.startActivityForResult(intent, option);
						} else if (option == PICK_GALLERY) {
							getActivity.startActivityForResult(Intent.createChooser(
									intent, "Select Picture"), option);
						}
					}
				});
		prompt.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				if (option == PICK_CAMERA) {
					try {
						getActivity.getContentResolver().delete(imageUri, null,
								null);
					} catch (Exception e) {
						Log.e(LOG, e.getMessage());
					}
				}
			}
		});
		prompt.setCancelable(false);
		prompt.create();
		prompt.show();
	}

	/**
	 * Option 1 with a second photo present moves slot two into slot one and makes its point the
	 * default, even when that point is null. Option 1 alone, or option 2, clears the slot and
	 * clears geoPoint only if it was that photo's point.
	 */
	private void removePhoto(final int option) {
		AlertDialog.Builder removeDialog = new AlertDialog.Builder(getActivity);
		removeDialog.setTitle("Delete Photo");
		removeDialog.setMessage("Delete selected item?");
		removeDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						if (option == 1) {
							if (photoTwo != null) {
								geoPoint = pointTwo;
								photoOne = photoTwo;
								pointOne = pointTwo;
								photoPath[0] = photoPath[1];
								photoTwo = null;
								pointTwo = null;
								photoPath[1] = null;
							} else {
								if (geoPoint != null && pointOne != null) {
									if (geoPoint.equals(pointOne))
										geoPoint = null;
								}

								photoOne=null;
								pointOne=null;
								photoPath[0]=null;
								// With no photo left, the upload dialog is closed as well.
								uploadAlert.dismiss();
							} 
						}
						else if (option == 2) {
							if (geoPoint != null && pointTwo != null) {
								if (geoPoint.equals(pointTwo))
									geoPoint = null;
							}
							photoTwo=null;
							pointTwo=null;
							photoPath[1]=null;
						}
						Toast.makeText(getActivity, "Photo has been removed",
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						
						// The preview is closed rather than refreshed, so reopening it shows the
						// updated slots.
						previewAlert.dismiss();
					}
				});
		removeDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		removeDialog.setCancelable(false);
		removeDialog.create();
		removeDialog.show();
	}

	/**
	 * Compiles the pattern on every call and requires the whole string to match.
	 */
	public boolean validateEmail(String email) {
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Gallery results take the URI from the returned intent, and camera results use imageUri,
	 * which was passed as EXTRA_OUTPUT. A cancelled or failed capture deletes that pre-inserted
	 * row. Unknown request codes leave selectedImageUri null, so nothing further happens.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedImageUri = null;
		String filePath = null;
		switch (requestCode) {
		case PICK_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				selectedImageUri = data.getData();
			}
			break;
		case PICK_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				selectedImageUri = imageUri;
			} else {
				try {
					getActivity.getContentResolver().delete(imageUri, null, null);
				} catch (Exception e) {
					Log.e(LOG, e.getMessage());
				}
				Toast.makeText(getActivity, "Picture was not taken",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}

		if (selectedImageUri != null) {
			try {
				// Prefers the DATA path from the media store and falls back to the URI's own path
				// component.
				String filemanagerstring = selectedImageUri.getPath();
				String selectedImagePath = getPath(selectedImageUri);

				if (selectedImagePath != null) {
					filePath = selectedImagePath;
				} else if (filemanagerstring != null) {
					filePath = filemanagerstring;
				} else {
					Toast.makeText(getActivity, "Unknown photo path",
							Toast.LENGTH_LONG).show();
					Log.e("Bitmap", "Unknown path");
				}
				// A path matching either stored slot (ignoring case) is refused, so the same file
				// cannot fill both slots.
				if (filePath != null) {
					boolean duplicate = checkPath(filePath);
					if (duplicate)
						Toast.makeText(getActivity,
								"Duplicate photo found. Please select another photo",
								Toast.LENGTH_LONG).show();
					else
						decodeFile(filePath);
				} else {
					// With no usable path, it clears the slot this image was meant for: slot two
					// when slot one is filled, dropping any photo there, otherwise slot one.
					if (photoOne != null) {
						photoTwo = null;
						pointTwo = null;
					} else {
						photoOne = null;
						pointOne = null;
					}
				}
			} catch (Exception e) {
				Toast.makeText(getActivity, "Internal error. Please try again",
						Toast.LENGTH_LONG).show();
				Log.e(LOG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Null slots are skipped, so with photoPath {"/a.jpg", null} the path "/A.JPG" is a duplicate
	 * and "/b.jpg" is not.
	 */
	private boolean checkPath(String path) {
		boolean duplicate = false;
		for (String s : photoPath) {
			if (s != null) {
				if (s.equalsIgnoreCase(path)) {
					duplicate = true;
					break;
				}
			}
		}
		return duplicate;
	}

	/**
	 * Reads the DATA column of the first row for uri. If that query yields no cursor, a file URI
	 * gives null, so the caller uses its own path; for any other the last row of the whole
	 * external image table is used instead.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity.managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return null;
		} else {
			cursor = getActivity.managedQuery(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToLast();
			return cursor.getString(column_index);
		}
	}

	/**
	 * The bounds-only decode reads the size without allocating pixels. scale then doubles until
	 * both halved sides fall below 1024. For 3000x2000 that gives 1500x1000 at scale 2 and then
	 * 750x500 at scale 4, so the image is decoded at about a quarter of each side.
	 */
	private void decodeFile(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		final int REQUIRED_SIZE = 1024;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Get Latitude & Longitude (WGS84) From Exif Information
		boolean check = false;
		float output[] = null;
		// getLatLong fills output with latitude then longitude and returns false when the file has
		// no location. A read error leaves check false, so the photo simply gets no point.
		try {
			ExifInterface exifReader = new ExifInterface(filePath);
			output = new float[2];
			check = exifReader.getLatLong(output);
		} catch (IOException e) {
			Log.e(LOG, e.getMessage());
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// A new image fills slot one when it is empty and otherwise replaces whatever is in slot
		// two.
		if (photoOne == null) {
			photoPath[0] = filePath;
			photoOne = BitmapFactory.decodeFile(filePath, o2);
			// An image with either side under 250 pixels is enlarged fivefold by resize; for
			// example 200x300 becomes 1000x1500.
			if(photoOne.getHeight()<250||photoOne.getWidth()<250)
				photoOne=resize(photoOne);
			if (check) {
				SpatialReference sr = SpatialReference.create(3414);
				// Longitude is passed as x and latitude as y, projected into spatial reference
				// 3414, and the result becomes the default location.
				pointOne = GeometryEngine.project(output[1], output[0], sr);
				geoPoint=pointOne;
			} else
				pointOne = null;

		} else {
			photoPath[1] = filePath;
			photoTwo = BitmapFactory.decodeFile(filePath, o2);
			if(photoTwo.getHeight()<250||photoTwo.getWidth()<250)
				photoTwo=resize(photoTwo);
			if (check) {
				SpatialReference sr = SpatialReference.create(3414);
				pointTwo = GeometryEngine.project(output[1], output[0], sr);
				geoPoint=pointTwo;
			} else {
				// The replaced photo's location goes with it, as when a photo is removed.
				if (geoPoint != null && geoPoint.equals(pointTwo))
					geoPoint = null;
				pointTwo = null;
			}
		}
		
		if (photoOne == null)
			preview.setVisibility(View.GONE);
		else
			preview.setVisibility(View.VISIBLE);

		// Once both photos carry locations, geotag mode clears geoPoint until the user chooses in
		// geoTagPhoto; otherwise slot two's point wins.
		if (pointOne != null && pointTwo != null) {
			if (geoTag) {
				geoPoint = null;
				geoTagPhoto();
			} else
				geoPoint = pointTwo;
		}
	}

	/**
	 * The dialog cannot be dismissed without a choice, so geoPoint, cleared just before, is always
	 * set again from one of the two photos.
	 */
	private void geoTagPhoto() {
		AlertDialog.Builder geoDialog = new AlertDialog.Builder(getActivity);
		geoDialog.setTitle("Photo GeoTag");
		geoDialog
				.setMessage("Two locations found. Please select an option for the default location.\nChange default location: Go under Preview and select the photo.");
		geoDialog.setPositiveButton("Photo Two",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						geoPoint = pointTwo;
						Toast.makeText(getActivity,
								"Default location changed to Photo Two",
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				});
		geoDialog.setNegativeButton("Photo One",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						geoPoint = pointOne;
						Toast.makeText(getActivity,
								"Default location changed to Photo One",
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				});
		geoDialog.setCancelable(false);
		geoDialog.create();
		geoDialog.show();
	}

	/**
	 * Uses the pager's window token to close the soft keyboard for that window.
	 */
	public void hideSoftKeyboard(ViewPager mViewPager) {
		InputMethodManager imm = (InputMethodManager) getActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
	}

	/**
	 * Adds the audio and video URLs once displayMedia has created their views, and puts the photos
	 * into the array in slot order. With at least one photo the map goes to TaskPhoto; otherwise
	 * any TaskComment still held in StaticObject.myComment is cancelled and replaced, so only the
	 * newest one is tracked.
	 */
	public void submitDetails(HashMap<String, String> fields) {
		if (tv_audio != null || tv_video != null) {
			fields.put("AudioURL", tv_audio.getText().toString());
			fields.put("VideoURL", tv_video.getText().toString());
		}
		Bitmap[] bitmap = null;
		if (photoTwo != null) 
			bitmap = new Bitmap[] { photoOne, photoTwo };
		else if (photoOne != null)
			bitmap = new Bitmap[] { photoOne };
		if (bitmap != null && bitmap.length > 0) {
			new TaskPhoto(fields, bitmap, getActivity).execute();
		} else {
			if (StaticObject.myComment != null) {
				StaticObject.myComment.cancel(true);
				StaticObject.myComment = null;
			}
			StaticObject.myComment = (TaskComment) new TaskComment(fields, getActivity).execute();
		}
	}

	/**
	 * Upload dialog ids open the camera, the gallery or the preview. Tapping a preview image
	 * changes the default location only when geotag mode is on.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_camera:
			displayCamera();
			break;
		case R.id.upload_gallary:
			displayGallery();
			break;
		case R.id.upload_preview:
			displayPreview();
			break;
		case R.id.preview_one:
			if (geoTag) {
				if (pointOne != null) {
					geoPoint = pointOne;
					Toast.makeText(getActivity,
							"Default location changed to Photo One",
							Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(getActivity, "Photo One: No GeoTag found",
							Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.preview_two:
			if (geoTag) {
				if (pointTwo != null) {
					geoPoint = pointTwo;
					Toast.makeText(getActivity,
							"Default location changed to Photo Two",
							Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(getActivity, "Photo Two: No GeoTag found",
							Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Returning true for the preview images consumes the long press, so their tap handler does not
	 * also run.
	 */
	public boolean onLongClick(View v) {
		boolean click = true;
		switch (v.getId()) {
		case R.id.preview_one:
			removePhoto(1);
			break;
		case R.id.preview_two:
			removePhoto(2);
			break;
		default:
			click = false;
			break;
		}
		return click;
	}
	
	/**
	 * Scales each side by five, so the pixel count grows 25-fold, with filtering turned on.
	 */
	private Bitmap resize(Bitmap image) {
	    return Bitmap.createScaledBitmap(image, image.getWidth()*5, image.getHeight()*5, true);
	}
	
	/**
	 * Does nothing until setForm has built a survey; the map is kept so the Submit button can add
	 * the answers to it.
	 */
	public void showForm(HashMap<String,String> fields){
		if(surveyAlert!=null){
			this.fields=fields;
			surveyAlert.show();
		}
	}

	/**
	 * Each question object must have CtrlValue, QMandatory, QID, QOrderNo, QDesc and OptValue. A
	 * missing key throws JSONException, which is printed, and surveyAlert is then not rebuilt. A
	 * null or empty array clears the survey, so showForm shows nothing.
	 */
	public void setForm(final JSONArray result){
		if(result!=null&& result.length()>0){
			question = result;
			try {
				form=new LinearLayout(getActivity);
				form.setOrientation(LinearLayout.VERTICAL);
				
				ScrollView scroll=new ScrollView(getActivity);
				AlertDialog.Builder surveyDialog = new AlertDialog.Builder(getActivity);
				for (int i = 0; i < result.length(); i++) {
					int value = result.getJSONObject(i).getInt("CtrlValue");
					int mandatory=result.getJSONObject(i).getInt("QMandatory");
					int qID = result.getJSONObject(i).getInt("QID");
					int qOrder = result.getJSONObject(i).getInt("QOrderNo");
					String qDesc = result.getJSONObject(i).getString("QDesc");
					String oValue = result.getJSONObject(i).getString("OptValue");
					questionField(value,mandatory,qID,qOrder,qDesc,oValue);
				}
			
				Button submit=new Button(getActivity);
				submit.setText("Submit");
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity=Gravity.CENTER;
				submit.setLayoutParams(params);
				submit.setTextAppearance(getActivity, android.R.style.TextAppearance_Small);
				submit.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// A null answer means a mandatory question is unanswered, and the dialog
						// stays open. Otherwise the final "^" is cut, so "5^hi^7^^" becomes
						// "5^hi^7^", and the map from showForm is submitted with it.
						String answer = checkSurvey(result);
						if (answer != null) {
							answer = answer.substring(0, answer.length() - 1);
							surveyAlert.dismiss();
							fields.put("SurveyAns", answer);
							submitDetails(fields);
						}
					}
				});
				form.addView(submit);
				
				scroll.setFillViewport(true);
				scroll.addView(form);
				
				surveyDialog.setTitle("Survey Form");
				surveyDialog.setView(scroll);
				surveyAlert = surveyDialog.create();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}else{
			question=null;
			surveyAlert=null;
		}
	}
	
	/**
	 * Inflates one row titled "Q<order>: <desc>", with an icon showing whether the question is
	 * mandatory. CtrlValue 1 builds checkboxes, 2 radio buttons, 3 a text box and 4 a date button,
	 * and options are split on "^". Each answer view gets the question id so checkSurvey can find
	 * it, and choices are kept in the view's tag.
	 */
	private void questionField(int value, int mandatory, int qID, int qOrder, String qDesc, String oValue){
		View view=getActivity.getLayoutInflater().inflate(R.layout.cs_survey, null);
		final Context context=view.getContext();
		
		Display display = ((WindowManager)getActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		TextView title=(TextView)view.findViewById(R.id.survey_title);
		title.setText("Q"+qOrder+": "+qDesc);
		if(mandatory==1){
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_important, 0, 0, 0);
		}else{
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_not_important, 0, 0, 0);
		}
		
		LinearLayout content=(LinearLayout)view.findViewById(R.id.survey_content);
		if(value==1){
			final ArrayList<String> key=new ArrayList<String>();
			final RadioGroup group=new RadioGroup(context);
			group.setOrientation(LinearLayout.VERTICAL);
			
			String[] val=oValue.split("\\^");
			for(int i=0;i<val.length;i++){
				final String text=val[i];
				final CheckBox box=new CheckBox(context);
				box.setText(text);

				box.setTextAppearance(context, android.R.style.TextAppearance_Small);
				// key keeps the checked options in the order they were checked, and the tag joins
				// them with ";". Checking A then C gives "A;C", unchecking A leaves "C", and
				// unchecking everything sets the tag to null.
				box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton btn, boolean check) {
						if(check){
							key.add(text);
							if(key.size()<=1){
								group.setTag(key.get(0));
							}else{
								group.setTag("");
								for(int i=0;i<key.size();i++){
								    if(i==0){
								    	group.setTag(key.get(i));
								    }else{
									    String tag=group.getTag().toString();
										group.setTag(tag+";"+key.get(i));
								    }
								}
							}
						}else{
							for(int i=0;i<key.size();i++){
								if(key.get(i).equals(text)){
									key.remove(i);
									break;
								}
							}
							
							if(key.size()>0){
								group.setTag("");
								for(int i=0;i<key.size();i++){
								    if(i==0){
								    	group.setTag(key.get(i));
								    }else{
									    String tag=group.getTag().toString();
										group.setTag(tag+";"+key.get(i));
								    }
								}
							}else{
								group.setTag(null);
							}
						}
					}
				});

                group.addView(box);
			}
			
			group.setId(qID);
			content.addView(group);
				
		} else if(value==2){
			final ArrayList<String> key=new ArrayList<String>();
			final RadioGroup group=new RadioGroup(context);
			group.setOrientation(LinearLayout.VERTICAL);

			String[] val=oValue.split("\\^");
			for(int i=0;i<val.length;i++){
				final String text=val[i];
				
				Log.e("value",text);

				final RadioButton box=new RadioButton(context);
				box.setText(text);

				box.setTextAppearance(context, android.R.style.TextAppearance_Small);
				// In a radio group, checking one button unchecks the previous one, so after each
				// selection the tag holds just the chosen option.
				box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton btn, boolean check) {
						if(check){
							key.add(text);
							if(key.size()<=1){
								group.setTag(key.get(0));
							}else{
								group.setTag("");
								for(int i=0;i<key.size();i++){
								    if(i==0){
								    	group.setTag(key.get(i));
								    }else{
									    String tag=group.getTag().toString();
										group.setTag(tag+";"+key.get(i));
								    }
								}
							}
						}else{
							for(int i=0;i<key.size();i++){
								if(key.get(i).equals(text)){
									key.remove(i);
									break;
								}
							}
							
							if(key.size()>0){
								group.setTag("");
								for(int i=0;i<key.size();i++){
								    if(i==0){
								    	group.setTag(key.get(i));
								    }else{
									    String tag=group.getTag().toString();
										group.setTag(tag+";"+key.get(i));
								    }
								}
							}else{
								group.setTag(null);
							}
						}
					}
				});

                group.addView(box);
                // The second option is preselected, which also sets the tag through the listener.
                // The group gives a child without an id one when it is added, so this check must
                // follow addView. With a single option nothing is preselected.
                if(i==1){
                	group.check(box.getId());
                }
			}
			
			group.setId(qID);
			content.addView(group);
		} else if(value==3){
			EditText tb=new EditText(context);
			// The text box is sized to 68 percent of the display width.
			tb.setWidth((int) (display.getWidth()*0.68));
			tb.setId(qID);
			content.addView(tb);
		} else if(value==4){			
			final Button dtpBtn = new Button(context);
			final TextView dtpTV=new TextView(context);
			dtpBtn.setText("Choose date");
			dtpBtn.setTextAppearance(context, android.R.style.TextAppearance_Small);
			dtpTV.setTextAppearance(context, android.R.style.TextAppearance_Small);
			dtpBtn.setId(qID);
			// Time.set and the picker both count months from zero, so day 5 of month index 2 is
			// stored in the tag as "03/05/" followed by the year, while the label shows the long
			// "dd MMMM, yyyy" form.
			final DatePickerDialog dateDlg = new DatePickerDialog(getActivity, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Time chosenDate = new Time();
					chosenDate.set(dayOfMonth, monthOfYear, year);
					long chosenMillis = chosenDate.toMillis(true);
					CharSequence strDate = DateFormat.format("dd MMMM, yyyy", chosenMillis);
					dtpTV.setText("Date picked: "+strDate);
					Toast.makeText(context, "Date picked: " + strDate,Toast.LENGTH_SHORT).show();
					dtpBtn.setTag(DateFormat.format("MM/dd/yyyy", chosenMillis).toString());
				}
			}, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dateDlg.setMessage(qDesc);
			dtpBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {dateDlg.show();}
			});
			
			content.addView(dtpBtn);
			content.addView(dtpTV);	
		}
			
		// Rows are appended in array order, before the Submit button that setForm adds afterwards.
		form.addView(view);
	}
	
	/**
	 * Walks the questions in order and finds each answer view by QID. Radio groups and the date
	 * button supply their tag, text boxes their text, and spinners their selection, where position
	 * 0 counts as unanswered. Each question appends "qID^value^", or "qID^^" when left empty, and
	 * the first unanswered mandatory question shows a toast and returns null.
	 */
	private String checkSurvey(JSONArray result){
		String answer="";
		try {
			for (int i = 0; i < result.length(); i++) {
				int qID=result.getJSONObject(i).getInt("QID");
				int qOrder=result.getJSONObject(i).getInt("QOrderNo");
				int mandatory=result.getJSONObject(i).getInt("QMandatory");
				View v=form.findViewById(qID);
				if(v instanceof RadioGroup){
					if(mandatory==1&&(v.getTag()==null||(v.getTag().toString()).isEmpty())){
						Toast.makeText(getActivity, "Please answer question " + qOrder,Toast.LENGTH_SHORT).show();
						return null;
					} else if(v.getTag()!=null)
						answer+=Integer.toString(qID)+"^"+v.getTag().toString()+"^";
					else
						answer+=Integer.toString(qID)+"^^";
				}
				else if(v instanceof Spinner){
					if(mandatory==1&&(((Spinner)v).getSelectedItemPosition() == 0)){
						Toast.makeText(getActivity, "Please answer question " + qOrder,Toast.LENGTH_SHORT).show();
						return null;
					} else if(((Spinner)v).getSelectedItem()!=null&&!(((Spinner)v).getSelectedItemPosition()==0))
						answer+=Integer.toString(qID)+"^"+((Spinner)v).getSelectedItem().toString()+"^";
					else
						answer+=Integer.toString(qID)+"^^";
				}
				else if(v instanceof EditText){
					if(mandatory==1&&(((EditText)v).getText()==null||((EditText)v).getText().toString().isEmpty())){
						Toast.makeText(getActivity, "Please answer question " + qOrder,Toast.LENGTH_SHORT).show();
						return null;
					} else if(((EditText)v).getText()!=null&&!(((EditText)v).getText().toString().isEmpty()))
						answer+=Integer.toString(qID)+"^"+((EditText)v).getText().toString()+"^";
					else
						answer+=Integer.toString(qID)+"^^";
				}
				else if(v instanceof Button){
					if(mandatory==1&&(v.getTag()==null||(v.getTag().toString()).isEmpty())){
						Toast.makeText(getActivity, "Please answer question " + qOrder,Toast.LENGTH_SHORT).show();
						return null;
					} else if(v.getTag()!=null)
						answer+=Integer.toString(qID)+"^"+v.getTag().toString()+"^";
					else
						answer+=Integer.toString(qID)+"^^";
				}
			}
		} catch (JSONException e) {
			// A JSON error is printed and the answers gathered so far are returned.
			e.printStackTrace();
		}
		return answer;
	}
	
	/**
	 * Clears the layout and lists each entry's QText and Ans, numbered by array position rather
	 * than by question order. An answer such as "A;C" is shown as "A, C" and an empty one as
	 * unanswered. A null or empty array shows a single notice instead, and a missing key stops the
	 * listing at that entry.
	 */
	public void setAnswer(final JSONArray result,LinearLayout layout){
		answer=result;
		layout.removeAllViews();
		if(result!=null&& result.length()>0){
			try {
				for (int i = 0; i < result.length(); i++) {
					String questionText= result.getJSONObject(i).getString("QText");
					TextView text=new TextView(getActivity);
					text.setText("Q" + (i+1) + ": " + questionText);
					text.setTypeface(null, Typeface.BOLD);
					layout.addView(text);
					String questionAns=result.getJSONObject(i).getString("Ans");
					TextView ans=new TextView(getActivity);
					ans.setTextAppearance(getActivity, android.R.style.TextAppearance_Small);
					if(questionAns.contains(";")){
						String[] val=questionAns.split(";");
						String str="";
						for(int j=0;j<val.length;j++){
							str+=val[j];
							if(j!=val.length-1){
								str+=", ";
							}
						}
						ans.setText("Answer: " + str);
					}
					else if(questionAns.isEmpty()){
						ans.setText("Question has not been answered");
					}
					else{
						ans.setText("Answer: " + questionAns);
					}
					layout.addView(ans);
				}				
			} catch (JSONException e) {
				Log.e(LOG,e.getMessage());
			}
		}else{
			answer=null;
			TextView view=new TextView(getActivity);
			view.setText("No survey form was answered.");
			view.setTypeface(null, Typeface.BOLD);
			layout.addView(view);
		}
	}
}
