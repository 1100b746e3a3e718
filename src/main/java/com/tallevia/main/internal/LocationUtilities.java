/*
 * Runs the address search dialog and the settings prompt. searchBox opens a dialog whose button
 * starts a TaskSearch that fills its list; tapping a result stores its Point in searchPoint and
 * dismisses the dialog. onDismiss then starts a TaskGeocode that writes the address into the
 * TextView given to searchBox. Running search and geocode tasks live in StaticObject, so each new
 * one cancels the old. searchBox must run before the item-click or dismiss callbacks can fire.
 */
package com.tallevia.main.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Point;
import com.tallevia.main.R;
import com.tallevia.main.StaticObject;
import com.tallevia.main.task.TaskGeocode;
import com.tallevia.main.task.TaskSearch;

import java.util.HashMap;

public class LocationUtilities implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	private final String LOG = getClass().getSimpleName();
	private Dialog searchAlert;
	private TextView addressInfo;

	/**
	 * searchPoint holds the latest chosen result and outlives the dialog; previousPoint is the
	 * last point sent to geocoding, used to skip repeat lookups.
	 */
	public Point searchPoint, previousPoint;

	public void searchBox(final TextView addressInfo) {
		this.addressInfo = addressInfo;
		searchAlert = new Dialog(addressInfo.getContext());
		searchAlert.setContentView(R.layout.cs_search);
		searchAlert.setTitle("OneMap Search");
		searchAlert.setCanceledOnTouchOutside(false);
		searchAlert.setOnDismissListener(this);
		final EditText searchET = (EditText) searchAlert.findViewById(R.id.search_et);
		final ListView list = (ListView) searchAlert.findViewById(R.id.search_list);
		list.setOnItemClickListener(this);
		Button searchBtn = (Button) searchAlert.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only one search task runs: any earlier one is cancelled and cleared, with the
				// results it listed, before a new one starts.
				if (StaticObject.mySearch != null) {
					StaticObject.mySearch.cancel(true);
					StaticObject.mySearch = null;
					list.setAdapter(null);
				}

			    String input = searchET.getText().toString();
			    
			    // The raw text length must exceed 2, spaces included: "ab" shows the toast while
			    // "abc" starts a search.
			    if(input.length() > 2){	
				StaticObject.mySearch = (TaskSearch) new TaskSearch(input, list).execute();
				hideSoftKeyboard(addressInfo.getContext());
			    }
			    else{
				Toast.makeText(addressInfo.getContext(), "At least 3 characters required. Avoid BLK or BLOCK in search"
						, Toast.LENGTH_LONG).show();
			    }
			}
		});

		searchAlert.show();
	}

	/**
	 * Toggles the soft keyboard through the input method service.
	 */
	private void hideSoftKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Builds but does not show a dialog that ignores back and outside taps; the option button
	 * starts intent for a result with request code 1, and Cancel only dismisses.
	 */
	public AlertDialog settingsAlert(final Activity getActivity, String title, String msg, String option,
			final Intent intent) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				getActivity.startActivityForResult(intent, 1);
			}
		});

		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setCancelable(false);
		return alertDialogBuilder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		if (parent.getId() == R.id.search_list) {

			// The search task's searchList and title share positions with the list rows, so pos
			// indexes both; the title at pos is the key into that row's map.
			HashMap<String, Point> map = StaticObject.mySearch.searchList.get(pos);
			searchPoint = map.get(StaticObject.mySearch.title[pos]);
			searchAlert.dismiss();

		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		if (dialog == searchAlert) {

			// Dismissing without a pick leaves the earlier searchPoint, which is the same object
			// as previousPoint, so no geocode starts; a newly picked point differs and replaces
			// any running geocode.
			if (searchPoint != null) {
				if (previousPoint == null) {
					previousPoint = new Point();
				}

				if (!previousPoint.equals(searchPoint)) {
					previousPoint = searchPoint;
					if (StaticObject.myGeocode != null) {
						StaticObject.myGeocode.cancel(true);
						StaticObject.myGeocode = null;
					}
					StaticObject.myGeocode = (TaskGeocode) new TaskGeocode(searchPoint, addressInfo).execute();
				}
			}
			hideSoftKeyboard(addressInfo.getContext());
		}
	}
}
