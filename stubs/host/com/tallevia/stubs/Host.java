// The start: Robolectric stands in for the device and the launcher. It does only the host's part
// (permissions, launch, connectivity broadcast, main looper, activity switches) and shows each
// screen the app reaches as a PNG under target/screens and as the texts it prints.
package com.tallevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.tallevia.main.MainActivity;
import com.tallevia.main.MapActivity;
import com.tallevia.main.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ServiceServer.start();
		// Every permission the manifest requests is granted at once here, whereas on a device the
		// user is asked at run time for dangerous ones such as location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.tallevia.main",
						android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, resume and the first layout at once on this thread, while on
		// a device the system drives these steps through its own messages.
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		network.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The connection is up: each activity that listens gets the state once it has started
		RuntimeEnvironment.getApplication().sendBroadcast(network);

		for (int screen = 0; screen < 5; screen++) {
			settle();
			show(activity);
			if (activity instanceof MapActivity && drawnLocations(activity) > 0)
				break;
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null)
				continue;
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			// The activity left behind stays resumed, unlike on a device, where the system pauses
			// and stops it when the next one comes to the front.
			activity = Robolectric.buildActivity(type, next).setup().get();
			RuntimeEnvironment.getApplication().sendBroadcast(network);
		}
		ServiceServer.stop();
	}

	/* Runs the main looper until no task is running or queued and the looper is idle */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(50);
		}
	}

	private static int drawnLocations(Activity activity) {
		MapView map = (MapView) activity.findViewById(R.id.oneMap);
		return map.isLoaded() ? ((GraphicsLayer) map.getLayer(1)).getNumberOfGraphics() : 0;
	}

	private static void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name + " ==");
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog --");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (activity instanceof MapActivity) {
			Menu menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				System.out.println("menu: " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
				for (int k = 0; item.hasSubMenu() && k < item.getSubMenu().size(); k++)
					System.out.println("  - " + item.getSubMenu().getItem(k).getTitle());
			}
			System.out.println("locations on layer 1: " + drawnLocations(activity));
		}

		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file);
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
