// Start command: boots MedSight in Robolectric from its launcher, playing only the system's and the device's part,
// prints what the main window shows and writes a PNG of it. Not a test; the README's start command runs main().
package mr.ultrasound.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import mr.ultrasound.stubs.core.Core;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.main.MCoreService;

public class Start {

	/** Boots the app as the launcher and the system would, and returns the Groups that shows the tabs. */
	public static Groups boot(File storage, File stations) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication system = shadowOf(app);
		system.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		storage.mkdirs();
		stations.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		try {
			shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		System.setProperty("medsight.stations", stations.getAbsolutePath());
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli()); // the device's clock shows today
		MCoreService.started = false; // a new process: the service has not run yet, the core holds nothing
		Core.reset();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Groups hands over to InitLibs and finishes in onCreate: the system goes no further with it.
		Robolectric.buildActivity(Groups.class, launch).create();
		Intent init = next(system, true);
		Robolectric.buildActivity(activityClass(init), init).setup();
		Intent service = next(system, false);
		Robolectric.buildService(MCoreService.class, service).create().startCommand(0, 1);
		Intent shown = next(system, true);
		Groups groups = Robolectric.buildActivity(Groups.class, shown).setup().get();
		settle();
		return groups;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the app asks the system for its next activity (or service). */
	private static Intent next(ShadowApplication system, boolean activity) {
		for (int i = 0; i < 500; i++) {
			Intent intent = activity ? system.getNextStartedActivity() : system.getNextStartedService();
			if (intent != null)
				return intent;
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			pause(10);
		}
		throw new IllegalStateException("the app started no " + (activity ? "activity" : "service"));
	}

	/** Idles the main looper and waits, at most a few seconds, for background tasks to finish. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 300 && quiet < 5; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			boolean busy = pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle() || Core.busy();
			quiet = busy ? 0 : quiet + 1;
			pause(10);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void print(View v, String indent, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(indent).append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void show() throws Exception {
			Groups groups = boot(new File(System.getProperty("medsight.storage")), new File(System.getProperty("medsight.stations")));
			long until = System.currentTimeMillis() + Long.getLong("medsight.seconds", 3) * 1000;
			while (System.currentTimeMillis() < until) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				pause(50);
			}
			View root = groups.getWindow().getDecorView();
			StringBuilder out = new StringBuilder("MedSight main window:\n");
			print(root, "  ", out);
			System.out.print(out);
			Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File(System.getProperty("medsight.png", "target/medsight.png"));
			try (FileOutputStream os = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
	}

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("medsight.storage", args[0]);
		if (args.length > 1) System.setProperty("medsight.stations", args[1]);
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
