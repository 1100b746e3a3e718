package com.tallevia.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.tallevia.stubs.Host;
import com.tallevia.stubs.HostRunner;
import com.tallevia.stubs.ServiceServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/* Base of the tests: the seed data served, StaticObject as at a fresh start, the app's own helpers */
@RunWith(HostRunner.class)
public abstract class AppTest {

	@Before
	public void fresh() throws Exception {
		for (Field field : StaticObject.class.getFields())
			if (!Modifier.isFinal(field.getModifiers()))
				field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 9999 : null);
		ServiceServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
	}

	@After
	public void stopServer() {
		ServiceServer.stop();
	}

	private static boolean networkUp;

	/* The connectivity broadcast; every activity started later gets it too, as from a sticky one */
	static void network(boolean up) {
		networkUp = up;
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		settle();
	}

	static void settle() {
		try {
			Host.settle();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/* Starts the activity the given one started, as the system does */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		T activity = (T) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		network(networkUp);
		return activity;
	}

	/* The launcher start with the network up, through to the map with its recent locations */
	static MapActivity startMap() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		network(true);
		return follow(main);
	}

	static MapView map(Activity activity) {
		return (MapView) activity.findViewById(R.id.oneMap);
	}

	static GraphicsLayer layer(Activity activity, int index) {
		return (GraphicsLayer) map(activity).getLayer(index);
	}

	/* A finger on the view for holdMs, then lifted, with the double-tap wait after it */
	static void touch(View view, Point at, long holdMs) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) at.getX(),
				(float) at.getY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
	}

	/* The options menu, as the action bar makes it */
	static Menu menu(Activity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/* The comment screen of the location drawn at that map point */
	static CommentActivity openComments(double x, double y) throws Exception {
		MapActivity map = startMap();
		touch(map(map), map(map).toScreenPoint(new Point(x, y)), 50);
		return follow(map);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/* The first shown view under root whose text is the given one */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
