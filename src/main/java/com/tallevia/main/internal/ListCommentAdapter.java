/*
 * Feeds a list of comments, each a map with Username, UpdatedDate, Comment and ProfileImage keys,
 * into rows inflated from the given layout, reusing recycled rows. Avatars come from
 * ImageDownload: a cached bitmap shows at once, otherwise the default user image stays until the
 * background task replaces it.
 */
package com.tallevia.main.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallevia.main.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListCommentAdapter extends BaseAdapter {

	private Context context;
	private ImageDownload image;
	private ArrayList<HashMap<String, String>> data;
	private int layoutID;
	private static LayoutInflater inflater = null;

	public ListCommentAdapter(Context c, ArrayList<HashMap<String, String>> d, int lID) {

		context = c;
		data = d;
		layoutID = lID;
		image = new ImageDownload(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final int[] COLORS = { 0x30FFFFFF, 0x30808080 };
		if (convertView == null) {
			vi = inflater.inflate(layoutID, null);
		}

		TextView user_name = (TextView) vi.findViewById(R.id.com_row_username);
		TextView user_date = (TextView) vi.findViewById(R.id.com_row_datetime);
		TextView user_comment = (TextView) vi.findViewById(R.id.com_row_comment);
		ImageView user_image = (ImageView) vi.findViewById(R.id.com_row_userimage);

		HashMap<String, String> commentList = data.get(position);

		user_name.setText(commentList.get("Username"));
		user_date.setText(commentList.get("UpdatedDate"));
		user_comment.setText(commentList.get("Comment"));
		// ProfileImage must be non-null because download hashes it; the call also re-tags this
		// ImageView so an older task for a recycled row leaves it alone.
		Bitmap bitmap = image.download(commentList.get("ProfileImage"), user_image);
		if (bitmap != null) {
			user_image.setImageBitmap(bitmap);
		} else {
			user_image.setImageResource(R.drawable.user);
		}

		// Rows alternate: even positions get translucent white (ARGB alpha 0x30), odd ones
		// translucent gray, e.g. position 5 gives 5 % 2 = 1, gray.
		int colorPos = position % COLORS.length;
		vi.setBackgroundColor(COLORS[colorPos]);

		return vi;
	}
}
