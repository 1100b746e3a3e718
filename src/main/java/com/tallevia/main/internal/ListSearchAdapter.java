/*
 * Shows an array of search titles, one per row, in rows inflated from the given layout, reusing
 * recycled rows and striping their backgrounds.
 */
package com.tallevia.main.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallevia.main.R;

public class ListSearchAdapter extends BaseAdapter {

	private Context context;
	private String[] data;
	private int layoutID;
	private static LayoutInflater inflater = null;

	public ListSearchAdapter(Context c, String[] d, int lID) {

		context = c;
		data = d;
		layoutID = lID;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the title string.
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

		TextView search_title = (TextView) vi.findViewById(R.id.search_title);

		String title = data[position];
		search_title.setText(title);

		// Position 0 gets translucent white and position 1 translucent gray (ARGB alpha 0x30),
		// then the pattern repeats.
		int colorPos = position % COLORS.length;
		vi.setBackgroundColor(COLORS[colorPos]);

		return vi;
	}
}
