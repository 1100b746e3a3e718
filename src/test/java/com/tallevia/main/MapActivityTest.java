/*
 * Exercises MapActivity's options menu, location updates and long presses against the data
 * ServiceServer serves. Graphics layers are read by index, as the asserts show: 1 holds the chosen
 * category's locations, 2 the device position with its accuracy ring, and 3 the long-press marker.
 * Map coordinates are SVY21 metres, so distances on the map compare directly with a fix's
 * accuracy.
 */
package com.tallevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.tallevia.stubs.ServiceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapActivityTest extends AppTest {

	@Test
	public void unreachableBasemapShowsErrorAndHidesCategoriesAndAdd() throws Exception {
		// ServiceServer is stopped only after network(true), and follow() still reaches the map
		// screen; the refresh below then runs against the stopped server.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		network(true);
		ServiceServer.stop();
		MapActivity map = follow(main);
		Menu menu = menu(map);
		map.onOptionsItemSelected(menu.findItem(R.id.refresh));
		settle();
		assertFalse(map(map).isLoaded());
		// With no basemap the error view replaces the map, and only menu item 0 stays visible;
		// item 1 is the one whose submenu lists the categories in the next test.
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapError).getVisibility());
		assertEquals(View.GONE, map(map).getVisibility());
		assertTrue(menu.getItem(0).isVisible());
		assertFalse(menu.getItem(1).isVisible());
		assertFalse(menu.getItem(2).isVisible());
	}

	@Test
	public void menuSwitchesCategoryClearsRefreshesAndOpensAbout() throws Exception {
		MapActivity map = startMap();
		Menu menu = menu(map);
		SubMenu categories = menu.getItem(1).getSubMenu();
		assertEquals(5, categories.size());
		assertEquals("Road Defects", categories.getItem(1).getTitle().toString());
		assertEquals("Recent 10 entries", categories.getItem(4).getTitle().toString());

		// Choosing "Road Defects" must replace layer 1 with three locations that all carry LayerID
		// 2, so in this seed data that title maps to layer 2.
		map.onOptionsItemSelected(categories.getItem(1));
		settle();
		GraphicsLayer locations = layer(map, 1);
		assertEquals(3, locations.getNumberOfGraphics());
		for (int id : locations.getGraphicIDs())
			assertEquals(2, locations.getGraphic(id).getAttributeValue("LayerID"));

		// A press held for 1000 at screen point (100, 100) drops one marker on layer 3; clear must
		// then empty both layer 1 and layer 3 and hide the callout.
		touch(map(map), new Point(100, 100), 1000);
		assertEquals(1, layer(map, 3).getNumberOfGraphics());
		map.onOptionsItemSelected(menu.findItem(R.id.clear));
		assertEquals(0, layer(map, 1).getNumberOfGraphics());
		assertEquals(0, layer(map, 3).getNumberOfGraphics());
		assertFalse(map(map).getCallout().isShowing());

		// Refresh brings back three graphics, not ten, so it reloads the category chosen before
		// clear rather than the recent list.
		map.onOptionsItemSelected(menu.findItem(R.id.refresh));
		settle();
		assertEquals(3, layer(map, 1).getNumberOfGraphics());

		// The last submenu entry fills layer 1 with ten locations, the count its title names.
		map.onOptionsItemSelected(categories.getItem(4));
		settle();
		assertEquals(10, layer(map, 1).getNumberOfGraphics());

		// About opens AboutActivity, whose window must show the about_text string.
		map.onOptionsItemSelected(menu.findItem(R.id.about));
		AboutActivity about = follow(map);
		assertTrue(withText(about.getWindow().getDecorView(), about.getString(R.string.about_text)).isShown());
	}

	@Test
	public void locationUpdateDrawsPositionWithAccuracyRingAndZooms() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before startMap(), so it is already on when MapActivity is
		// created.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MapActivity map = startMap();

		// SVY21's origin, 103°50' E 1°22' N
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 50 / 60.0 keeps the division in floating point: the fix is 103.8333° E, 1.3667° N, with
		// 30 metres of accuracy.
		fix.setLongitude(103 + 50 / 60.0);
		fix.setLatitude(1 + 22 / 60.0);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		settle();

		GraphicsLayer position = layer(map, 2);
		int[] ids = position.getGraphicIDs();
		// Layer 2 holds exactly two graphics in a fixed order: the accuracy ring first, then the
		// position point.
		assertEquals(2, ids.length);
		Polygon ring = (Polygon) position.getGraphic(ids[0]).getGeometry();
		Point here = (Point) position.getGraphic(ids[1]).getGeometry();
		// A fix at SVY21's origin projects to the system's false easting 28001.642 and false
		// northing 38744.572, checked to a millimetre.
		assertEquals(28001.642, here.getX(), 0.001);
		assertEquals(38744.572, here.getY(), 0.001);
		// The ring's first vertex lies 30 map units from the point, which is the 30 metres of
		// accuracy set above, within 0.01.
		assertEquals(30, Math.hypot(ring.getPoint(0).getX() - here.getX(), ring.getPoint(0).getY() - here.getY()), 0.01);
		MapView view = map(map);
		// The view must be zoomed to MapActivity.Scale level 3 and centred on the fix, so the map
		// x under the screen centre matches the point's x within 1.
		assertEquals(MapActivity.Scale.getScale(3), view.getScale(), 1);
		assertEquals(here.getX(), view.toMapPoint(view.getWidth() / 2f, view.getHeight() / 2f).getX(), 1);
	}

	@Test
	public void longPressMarksPointShowsAddressAndAddOpensLocationScreen() throws Exception {
		MapActivity map = startMap();
		MapView view = map(map);
		// Presses are given as map points turned into screen points; this first one lands where no
		// address is returned, so the callout holds loc_address_nothing.
		touch(view, view.toScreenPoint(new Point(39300, 28800)), 1000);
		TextView address = (TextView) view.getCallout().getContent().findViewById(R.id.calloutAddress);
		assertEquals(map.getString(R.string.loc_address_nothing), address.getText().toString());

		// After the second press, at (28630, 38300), layer 3 holds exactly one marker.
		touch(view, view.toScreenPoint(new Point(28630, 38300)), 1000);
		GraphicsLayer marker = layer(map, 3);
		assertEquals(1, marker.getNumberOfGraphics());
		Point tap = (Point) marker.getGraphic(marker.getGraphicIDs()[0]).getGeometry();
		// The marker may be off the requested x by up to 20 units because the press went through a
		// screen point.
		assertEquals(28630, tap.getX(), 20);
		Callout callout = view.getCallout();
		assertTrue(callout.isShowing());
		address = (TextView) callout.getContent().findViewById(R.id.calloutAddress);
		assertEquals("211 SERANGOON VALE", address.getText().toString());
		View add = callout.getContent().findViewById(R.id.calloutAdd);
		assertEquals(View.VISIBLE, add.getVisibility());

		add.performClick();
		assertFalse(callout.isShowing());
		// Add hides the callout and starts LocationActivity with TAP set; the extras named
		// LONGITUDE and LATITUDE carry the marker's projected x and y exactly, not degrees.
		Intent location = shadowOf(map).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
		assertTrue(location.getBooleanExtra(StaticObject.TAP, false));
		assertEquals(tap.getX(), location.getDoubleExtra(StaticObject.LONGITUDE, 0), 0);
		assertEquals(tap.getY(), location.getDoubleExtra(StaticObject.LATITUDE, 0), 0);
	}
}
