/*
 * Robolectric tests of the new-location report screen. It is reached from the map either by a long
 * press and the callout's Add button or by the Add menu item. The tests cover choosing a category
 * and thread, creating a thread, the neighbour-distance refusal, the disabled-location path, and
 * the address search dialog with geocoding of the picked match. select and fill settle after
 * spinner picks and fill the contact fields with fixed valid values.
 */
package com.tallevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationActivityTest extends AppTest {

	/* The location screen from a long press at that point and the callout's Add */
	static LocationActivity reportAt(MapActivity map, Point spot) throws Exception {
		// A 1000 ms hold makes the touch a long press, which opens a callout with an Add button at
		// that spot.
		touch(map(map), map(map).toScreenPoint(spot), 1000);
		map(map).getCallout().getContent().findViewById(R.id.calloutAdd).performClick();
		return follow(map);
	}

	static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Spinner picks start loads, such as threads for a category, so each pick settles before
		// anything is asserted.
		settle();
	}

	static void fill(Activity activity, String comment) {
		type(activity.getWindow().getDecorView(), R.id.field_comment, comment);
		type(activity.getWindow().getDecorView(), R.id.field_name, "Carol");
		type(activity.getWindow().getDecorView(), R.id.field_email, "carol@example.com");
	}

	@Test
	public void reportFromLongPressInANewThreadReturnsToTheMapAtThatPoint() throws Exception {
		MapActivity map = startMap();
		Point spot = new Point(28110, 37940);
		LocationActivity report = reportAt(map, spot);
		assertEquals("45 JALAN KEMUNING 458045", text(report.getWindow().getDecorView(), R.id.loc_address));
		// Category 1 offers 2 threads in the seed data and enables the next-page button.
		select(report, R.id.loc_category, 1);
		assertEquals(2, ((Spinner) report.findViewById(R.id.loc_spinner_thread)).getCount());
		assertTrue(report.findViewById(R.id.loc_next_page).isEnabled());

		report.findViewById(R.id.loc_add_thread).performClick();
		assertEquals(View.VISIBLE, report.findViewById(R.id.loc_new_thread).getVisibility());
		// A two-character thread name is refused; "Kerbs", at five characters, passes the
		// three-character minimum.
		type(report.getWindow().getDecorView(), R.id.loc_new_thread, "Ke");
		report.findViewById(R.id.loc_next_page).performClick();
		assertEquals("Thread name should be minimum 3 characters", toast());
		type(report.getWindow().getDecorView(), R.id.loc_new_thread, "Kerbs");
		report.findViewById(R.id.loc_next_page).performClick();
		settle();

		fill(report, "The kerb here is broken");
		report.findViewById(R.id.field_save_btn).performClick();
		settle();
		// A successful save finishes with RESULT_OK. The test then hands that result to the map
		// itself, with request code 1.
		assertTrue(report.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

		map.onActivityResult(1, Activity.RESULT_OK, shadowOf(report).getResultIntent());
		settle();
		GraphicsLayer locations = layer(map, 1);
		boolean drawn = false;
		// The new marker is found by X alone, within 0.01, on layer 1. Layer 3 must also be empty,
		// and the map centre must lie within 1 unit of the spot on both axes.
		for (int id : locations.getGraphicIDs())
			drawn |= Math.abs(spot.getX() - ((Point) locations.getGraphic(id).getGeometry()).getX()) < 0.01;
		assertTrue(drawn);
		assertEquals(0, layer(map, 3).getNumberOfGraphics());
		Point centre = map(map).toMapPoint(map(map).getWidth() / 2f, map(map).getHeight() / 2f);
		assertEquals(spot.getX(), centre.getX(), 1);
		assertEquals(spot.getY(), centre.getY(), 1);
	}

	@Test
	public void reportNeedsALocationOptionAndNoNeighbourWithinTenMetres() throws Exception {
		MapActivity map = startMap();
		// This spot is 3 and 4 units off (22300, 35600), where CommentActivityTest opens a
		// location: √(9 + 16) = 5 units away. That is close enough for the neighbour refusal.
		LocationActivity report = reportAt(map, new Point(22303, 35604));
		select(report, R.id.loc_category, 1);
		// Address option 0 is refused on next, and the pager stays on page 0.
		select(report, R.id.loc_address_option, 0);
		report.findViewById(R.id.loc_next_page).performClick();
		assertEquals("Please select a location option", toast());
		assertEquals(0, ((android.support.v4.view.ViewPager) report.findViewById(R.id.panelPage)).getCurrentItem());

		select(report, R.id.loc_address_option, 1);
		report.findViewById(R.id.loc_next_page).performClick();
		fill(report, "Another pothole here");
		report.findViewById(R.id.field_save_btn).performClick();
		settle();
		assertTrue(toast().contains("10 meters"));
		// After the neighbour toast the report stays open, so it can be edited.
		assertFalse(report.isFinishing());
	}

	@Test
	public void addWithLocationServiceOffAsksForItAndRefusesNext() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers that LocationFinder checks are turned off before the map starts, so no
		// location service is available.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MapActivity map = startMap();
		map.onOptionsItemSelected(menu(map).findItem(R.id.add));
		LocationActivity report = follow(map);
		assertEquals(report.getString(R.string.loc_address_nothing), text(report.getWindow().getDecorView(), R.id.loc_address));
		assertEquals("Please allow location service.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		report.findViewById(R.id.loc_next_page).performClick();
		assertEquals("Unable to determine your current location. Please enable location service", toast());
	}

	@Test
	public void searchNeedsThreeCharactersListsMatchesAndAPickGeocodesIt() throws Exception {
		MapActivity map = startMap();
		map.onOptionsItemSelected(menu(map).findItem(R.id.add));
		LocationActivity report = follow(map);
		// Address option 2 opens the search dialog.
		select(report, R.id.loc_address_option, 2);
		View search = dialog();
		type(search, R.id.search_et, "zzz");
		search.findViewById(R.id.search_btn).performClick();
		settle();
		// A query with no match shows TaskSearch's no-result toast.
		assertEquals("No result found", toast());

		type(search, R.id.search_et, "Serangoon");
		search.findViewById(R.id.search_btn).performClick();
		settle();
		ListView list = (ListView) search.findViewById(R.id.search_list);
		assertEquals(2, list.getCount());
		// "ab" is refused before any search runs. The toast appears and the list adapter is
		// cleared at once, with no settle needed.
		type(search, R.id.search_et, "ab");
		search.findViewById(R.id.search_btn).performClick();
		assertEquals("At least 3 characters required. Avoid BLK or BLOCK in search", toast());
		assertNull(list.getAdapter());

		type(search, R.id.search_et, "Serangoon");
		search.findViewById(R.id.search_btn).performClick();
		settle();
		assertEquals(2, list.getCount());
		// title[1] is the second match. Picking row 1 geocodes it into the address field, and next
		// then moves the pager to page 1.
		assertEquals("88 SERANGOON NORTH DRIVE 555088", StaticObject.mySearch.title[1]);
		list.performItemClick(null, 1, 1);
		settle();
		assertEquals("88 SERANGOON NORTH DRIVE 555088", text(report.getWindow().getDecorView(), R.id.loc_address));
		report.findViewById(R.id.loc_next_page).performClick();
		assertEquals(1, ((android.support.v4.view.ViewPager) report.findViewById(R.id.panelPage)).getCurrentItem());
	}
}
