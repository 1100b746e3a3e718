/*
 * Loads remote images through three tiers: an in-memory map of soft references, PNG files in the
 * app cache directory, and an HTTP GET run on an AsyncTask. download answers at once from the
 * first two tiers and otherwise starts a BitmapDownloaderTask. That task's onPostExecute writes
 * the result back into both tiers and sets it on the requesting view if that view still shows the
 * same URL. Both tiers use the cache file path derived from the URL's hashCode as their key.
 */
package com.tallevia.main.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tallevia.main.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class ImageDownload {

	private final String LOG = getClass().getSimpleName();
	private Context context;
	/**
	 * Keyed by cache file path; soft references let the garbage collector drop bitmaps under
	 * memory pressure, after which get returns null.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache;

	public ImageDownload(Context context) {
		this.context = context;
		this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Returns the cached bitmap, or null when it must be fetched. On null, the background task
	 * later sets the image on mView if mView is an ImageView still tagged with url (a recycled row
	 * is tagged anew), so callers must show a placeholder meanwhile. url must be non-null.
	 */
	public Bitmap download(String url, View mView) {

		SoftReference<Bitmap> bm;
		Bitmap bitmap = null;
		if (mView != null)
			mView.setTag(url);

		// The file name is the decimal hash, e.g. a hash of -42 gives the file "-42" in the cache
		// directory.
		String cachedImage = String.valueOf(url.hashCode());
		File f = new File(getCacheDirectory(context), cachedImage);

		bm = imageCache.get(f.getPath());
		// Only a successful disk decode is put in the map; a missing or undecodable file leaves it
		// untouched and falls through to a download.
		if (bm == null) {
			bitmap = BitmapFactory.decodeFile(f.getPath());
			bm = new SoftReference<Bitmap>(bitmap);
			if (bitmap != null) {
				imageCache.put(f.getPath(), bm);
			}
		} else {
			// An entry whose referent was collected, or one stored empty after a failed download,
			// yields null here; the disk file is not read again and a fresh download starts
			// instead.
			bitmap = bm.get();
		}
		if (bitmap == null) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(context, mView);
			task.execute(new String[] { url });
		}
		return bitmap;
	}

	private File getCacheDirectory(Context context) {

		File cache;

		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			cache = context.getCacheDir();
		} else {
			cache = context.getCacheDir();
		}

		if (!cache.exists()) {
			cache.mkdirs();
		}

		return cache;
	}

	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Runs on the task's background thread with a new HTTP/1.1 client per call, whose connection
	 * manager is shut down in finally. Any status other than 200, an absent entity, an undecodable
	 * body or any exception yields null.
	 */
	private Bitmap downloadBitmap(String url) {

		final HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		final HttpClient client = new DefaultHttpClient(params);
		final HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.e(LOG, "Error " + statusCode + " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			getRequest.abort();
			Log.e(LOG, "Error while retrieving bitmap from " + url + e.toString());
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		private View view;
		private Context context;

		public BitmapDownloaderTask(Context context, View view) {
			this.context = context;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept for onPostExecute, which needs it for the cache key and the tag
			// check.
			url = params[0];
			return downloadBitmap(params[0]);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// Runs on the UI thread, so the map update, file write and view changes all happen
			// there; a cancelled task is handled like a failed download.
			if (isCancelled()) {
				bitmap = null;
			}

			if (this.context != null) {

				String cachedImage = String.valueOf(url.hashCode());
				File file = new File(getCacheDirectory(context), cachedImage);
				SoftReference<Bitmap> bm = new SoftReference<Bitmap>(bitmap);
				// A null result is still stored as an empty reference, so the next download call
				// for this URL finds a cleared entry and retries the network.
				imageCache.put(file.getPath(), bm);
				if (bitmap != null)
					writeFile(bitmap, file);

				// On failure the cross drawable becomes the background; on success that background
				// is cleared before the bitmap is set.
				if (view != null && view instanceof ImageView && url.equals(view.getTag())) {
					if (bitmap != null) {
						view.setBackgroundDrawable(null);
						((ImageView) view).setImageBitmap(bitmap);
					} else {
						view.setBackgroundResource(R.drawable.cross);
					}
				}
			}
		}
	}

	static class DownloadedDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
}
