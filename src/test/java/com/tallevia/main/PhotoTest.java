/*
 * Covers photos attached to a new report and to a comment, and the download cache for images shown
 * in comment rows, using real JPEG files. Gallery answers as the media store, so a picked content
 * URI resolves to a file that picked() wrote in the cache folder. The activities' onActivityResult
 * is called directly with those intents, in place of a real picker. The EXIF position written by
 * picked() is SVY21's origin, so a geotagged pick is expected to move geoPoint to 28001.642,
 * 38744.572.
 */
package com.tallevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.tallevia.main.internal.ImageDownload;
import com.tallevia.main.internal.ListCommentAdapter;
import com.tallevia.stubs.ServiceServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/* Real pictures: the photos are decoded and the cache files read as the device does */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTest {

	/* The media store: a picked image's row holds the path of that file in the cache folder */
	public static class Gallery extends ContentProvider {
		/**
		 * Returning true marks the provider as ready; it keeps no state of its own.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever projection or selection is asked for, one row comes back with only the DATA
			// column, holding the cache-folder path named by the URI's last segment: a URI ending
			// in tagged.jpg gives the cache folder's tagged.jpg.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath() });
			return cursor;
		}

		/**
		 * The picker path only queries, so getType, insert, delete and update just answer null or
		 * 0.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/* The gallery's answer for a JPEG, written with the EXIF position given, if any */
	static Intent picked(String name, String latitude, String longitude) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The file is written only once; a later call with the same name keeps its first contents,
		// EXIF included, which is how the first test gets a duplicate of the tagged photo.
		if (!file.exists()) {
			// A fresh TYPE_INT_RGB image is all black, and ImageIO encodes it as a 320 by 240
			// JPEG.
			ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", file);
			if (latitude != null) {
				// EXIF GPS values are rational degrees, minutes and seconds, so "1/1,22/1,0/1"
				// means 1°22'0"; the refs set north and east, and saveAttributes() rewrites the
				// file.
				ExifInterface exif = new ExifInterface(file.getPath());
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
				exif.saveAttributes();
			}
		}
		// The URI's last segment is the file name, which Gallery.query maps back to the cache
		// file.
		return new Intent().setData(Uri.parse("content://media/external/images/media/" + name));
	}

	/**
	 * The button is one of DialogInterface's BUTTON_ constants; settle() lets whatever the click
	 * starts finish before the test goes on.
	 */
	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	@Test
	public void geotaggedGalleryPhotoPlacesTheReportAndIsUploadedWithIt() throws Exception {
		// Gallery must be registered under the media store's authority before the app resolves a
		// picked URI.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		MapActivity map = startMap();
		map.onOptionsItemSelected(menu(map).findItem(R.id.add));
		LocationActivity report = follow(map);
		LocationActivityTest.select(report, R.id.loc_category, 1);
		// Address option 3 shows "Photo-GeoTag", so the report's position is meant to come from
		// the photo.
		LocationActivityTest.select(report, R.id.loc_address_option, 3);
		assertEquals("Photo-GeoTag", text(report.getWindow().getDecorView(), R.id.loc_address));
		report.findViewById(R.id.loc_next_page).performClick();

		report.findViewById(R.id.field_photo_btn).performClick();
		View upload = dialog();
		upload.findViewById(R.id.upload_gallary).performClick();
		// The gallery button only hands a chooser intent to the system; the test then answers it
		// itself through onActivityResult with request code 1.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(report).getNextStartedActivity().getAction());
		// tagged.jpg carries SVY21's origin in EXIF, so geoPoint lands on 28001.642, 38744.572
		// within 0.5.
		report.onActivityResult(1, Activity.RESULT_OK, picked("tagged.jpg", "1/1,22/1,0/1", "103/1,50/1,0/1"));
		assertNotNull(report.handler.photoOne);
		assertEquals(28001.642, report.handler.geoPoint.getX(), 0.5);
		assertEquals(38744.572, report.handler.geoPoint.getY(), 0.5);
		// picked() leaves the existing tagged.jpg untouched, so this is the same file again and
		// must be refused with the duplicate toast.
		report.onActivityResult(1, Activity.RESULT_OK, picked("tagged.jpg", null, null));
		assertEquals("Duplicate photo found. Please select another photo", toast());
		// A different, untagged file fills the second photo.
		report.onActivityResult(1, Activity.RESULT_OK, picked("plain.jpg", null, null));
		assertNotNull(report.handler.photoTwo);

		// With both photos set, the gallery button now opens a dialog titled "Photo Upload", which
		// is declined here.
		upload.findViewById(R.id.upload_gallary).performClick();
		assertNotNull(withText(dialog(), "Photo Upload"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Long-pressing the second preview and confirming removes photoTwo, while geoPoint stays
		// because it came from the first photo.
		upload.findViewById(R.id.upload_preview).performClick();
		dialog().findViewById(R.id.preview_two).performLongClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Photo has been removed", toast());
		assertNull(report.handler.photoTwo);
		assertNotNull(report.handler.geoPoint);

		// With ServiceServer down the upload fails with a toast and the report stays open; after
		// start() the same save goes through and the activity finishes.
		ServiceServer.stop();
		LocationActivityTest.fill(report, "A fallen tree blocks the path");
		report.findViewById(R.id.field_save_btn).performClick();
		settle();
		assertEquals("Unable to upload photo. Please try again", toast());
		assertFalse(report.isFinishing());
		ServiceServer.start();
		report.findViewById(R.id.field_save_btn).performClick();
		settle();
		assertTrue(report.isFinishing());

		// The map is handed the report's result, and a short touch (50) at the report's position
		// then opens CommentActivity.
		map.onActivityResult(1, Activity.RESULT_OK, shadowOf(report).getResultIntent());
		settle();
		touch(map(map), map(map).toScreenPoint(report.handler.geoPoint), 50);
		CommentActivity comments = follow(map);
		// The newest comment's first image holds the uploaded file's address and the second is
		// empty, since the second photo was removed before saving.
		assertTrue(CommentActivityTest.row(0).get("UploadedImage1").startsWith("http://api.onemap.sg/images/upload-"));
		assertEquals("", CommentActivityTest.row(0).get("UploadedImage2"));
	}

	@Test
	public void photoPickedAsAFileOrReplacingTheSecondBringsItsOwnLocation() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		CommentActivity comments = openComments(28500, 38200);
		comments.findViewById(R.id.com_add).performClick();
		comments.findViewById(R.id.field_photo_btn).performClick();
		comments.onActivityResult(1, Activity.RESULT_OK, picked("plain.jpg", null, null));
		// This pick arrives as a file URI, which does not go through Gallery; picked() is called
		// here only to write tagged.jpg with its EXIF position.
		Uri file = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tagged.jpg"));
		picked("tagged.jpg", "1/1,22/1,0/1", "103/1,50/1,0/1");
		comments.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(28001.642, comments.handler.geoPoint.getX(), 0.5);
		// other.jpg has no EXIF position: it still lands in photoTwo, and geoPoint goes back to
		// null.
		comments.onActivityResult(1, Activity.RESULT_OK, picked("other.jpg", null, null));
		assertNotNull(comments.handler.photoTwo);
		assertNull(comments.handler.geoPoint);
	}

	@Test
	public void downloadedImageIsServedFromMemoryThenFromItsCacheFile() throws Exception {
		String url = "http://api.onemap.sg/images/cat-1.png";
		ImageDownload image = new ImageDownload(RuntimeEnvironment.getApplication());
		// The first request for an image not yet held answers null, and settle() lets the fetch it
		// started finish.
		assertNull(image.download(url, null));
		settle();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (String profile : new String[] { "http://api.onemap.sg/images/profile-2.png", url })
			rows.add(new HashMap<String, String>(Collections.singletonMap("ProfileImage", profile)));
		ListCommentAdapter adapter = new ListCommentAdapter(RuntimeEnvironment.getApplication(), rows, R.layout.cs_comment_row);
		// The view built for row 0 is passed back as the convertView for row 1, as a recycling
		// list would, so one ImageView is bound first to profile-2 and then to cat-1.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		Drawable shown = ((ImageView) row.findViewById(R.id.com_row_userimage)).getDrawable();
		settle();
		// After settle the same drawable is still shown, so the row-0 fetch of profile-2 did not
		// overwrite the reused view.
		assertSame(shown, ((ImageView) row.findViewById(R.id.com_row_userimage)).getDrawable());
		ServiceServer.stop();
		// With the server stopped the image still comes back: from memory for this instance, and
		// from its cache file for a fresh ImageDownload.
		assertNotNull(image.download(url, null));
		assertNotNull(new ImageDownload(RuntimeEnvironment.getApplication()).download(url, null));

		ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
		// An image the server does not have answers null, and after settle the view's background
		// is the cross drawable.
		assertNull(image.download("http://api.onemap.sg/images/none.png", missing));
		settle();
		assertEquals(R.drawable.cross, shadowOf(missing.getBackground()).getCreatedFromResId());
	}
}
