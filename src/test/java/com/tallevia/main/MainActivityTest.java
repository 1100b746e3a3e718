/*
 * Drives MainActivity through Robolectric while AppTest helpers switch the network and
 * ServiceServer on or off. It checks what the first screen shows when the connection or the web
 * services are missing, and that a normal start ends on a loaded MapActivity. settle() runs
 * between each click and the asserts that read its outcome.
 */
package com.tallevia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.esri.core.map.Graphic;
import com.tallevia.stubs.ServiceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void networkDownShowsErrorUntilTryAgainFindsItBack() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		network(false);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_error).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_contact).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		main.findViewById(R.id.main_try_again).performClick();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_error).getVisibility());
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// While still offline, a retry must start no activity, so MapActivity has not been
		// launched.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Only once the network is back does the same button move on, and follow() must then yield
		// a MapActivity whose map has loaded.
		network(true);
		main.findViewById(R.id.main_try_again).performClick();
		settle();
		MapActivity map = follow(main);
		assertTrue(map(map).isLoaded());
	}

	@Test
	public void startLoadsCategoriesAndSettingsThenMapShowsRecentLocations() throws Exception {
		MapActivity map = startMap();
		// The seed data gives four categories, and StaticObject.THREAD must be true once start-up
		// is done.
		assertEquals(4, StaticObject.categoryResult.length());
		assertTrue(StaticObject.THREAD);
		assertTrue(map(map).isLoaded());
		// Layer 1 holds one graphic per entry of layerResult, and there is at least one, so the
		// first graphic can be checked for its LocationID attribute.
		assertEquals(StaticObject.layerResult.length(), layer(map, 1).getNumberOfGraphics());
		assertTrue(layer(map, 1).getNumberOfGraphics() > 0);
		Graphic first = layer(map, 1).getGraphic(layer(map, 1).getGraphicIDs()[0]);
		assertNotNull(first.getAttributeValue("LocationID"));
	}

	@Test
	public void serverDownShowsErrorLayout() throws Exception {
		// The services are stopped before the activity is built, so its requests fail even though
		// network(true) reports a connection; the activity must show the error layout and stay
		// open rather than finish.
		ServiceServer.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		network(true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_error).getVisibility());
		assertFalse(main.isFinishing());
	}
}
