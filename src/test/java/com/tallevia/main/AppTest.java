package com.tallevia.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.tallevia.stubs.Host;
import com.tallevia.stubs.ServiceServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/* Base of the tests: the seed data served, StaticObject as at a fresh start, the app's own helpers */
@RunWith(RobolectricTestRunner.class)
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

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
