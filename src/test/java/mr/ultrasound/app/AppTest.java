/*
 * Robolectric tests that start the app through Start.boot with fresh storage and stations folders,
 * then drive the activity that Groups hosts by clicking views and calling Start.settle between
 * steps. They check the files and preferences written at start, the storage permission refusal,
 * the settings and About screens, the Groups handler after destroy, and the double back press. The
 * tests share nothing but the Groups built for each one in boot.
 */
package mr.ultrasound.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import mr.ultrasound.stubs.Start;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.main.IStation;
import mr.ultrasound.ultrasync.player.InitLibs;
import mr.ultrasound.ultrasync.setting.About;
import mr.ultrasound.ultrasync.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Groups groups;

	@Before
	public void boot() throws Exception {
		// Each test gets its own Groups from Start.boot; "storage" is the folder that the first
		// test expects to find in envconfig.ini.
		groups = Start.boot(tmp.newFolder("storage"), tmp.newFolder("stations"));
	}

	/**
	 * The tabs' screens run inside Groups through its LocalActivityManager, so this is the screen
	 * that tests cast to IStation, Setting or About.
	 */
	private Activity current() {
		return groups.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The id is looked up in Groups' own view tree, so it must belong to Groups' layout, such as
	 * the tab buttons, and not to the hosted screen.
	 */
	private void click(int id) {
		groups.findViewById(id).performClick();
		Start.settle();
	}

	/**
	 * The app's toasts use custom views, and ShadowToast matches the message against the TextView
	 * R.id.content inside them.
	 */
	private boolean toasted(Context ctx, int id) {
		return ShadowToast.showedCustomToast(ctx.getString(id), R.id.content);
	}

	@Test
	public void startSetsUpTheStorageAndShowsTheLocalList() throws Exception {
		// The file is read as plain text, so contains finds each key=value wherever it stands in
		// it.
		String ini = new String(Files.readAllBytes(new File(groups.getFilesDir(), "envconfig.ini").toPath()));
		// For a storage folder at /t/storage this gives /t/storage/MedSight/data.
		String base = new File(tmp.getRoot(), "storage").getAbsolutePath() + "/MedSight/data";
		assertTrue(ini, ini.contains("Basedir=" + base));
		assertTrue(ini, ini.contains("DBUpdate=" + groups.getFilesDir().getAbsolutePath()));
		// The default device name is "MedSight-" plus the id kept under PREFS_DEVICE_ID.
		String id = groups.getSharedPreferences("PREFS_ID", 0).getString("PREFS_DEVICE_ID", null);
		assertEquals("MedSight-" + id, groups.getSharedPreferences("setting", 0).getString("device_name", null));
		assertTrue(current() instanceof IStation);
	}

	@Test
	public void deniedStoragePermissionClosesTheStartScreen() {
		// The permission is denied before InitLibs is built, so its request is recorded and is
		// answered below with its own code and permissions.
		shadowOf(groups.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		InitLibs init = Robolectric.buildActivity(InitLibs.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(init).getLastRequestedPermission();
		init.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(init.isFinishing());
	}

	@Test
	public void settingsStoreThePlayerAndTheDeviceName() {
		click(R.id.setting_mode);
		Setting setting = (Setting) current();
		SharedPreferences prefs = setting.getSharedPreferences(Setting.SETTING, 0);

		setting.findViewById(R.id.player_system).performClick();
		assertEquals(2, prefs.getInt(Setting.WHICH_PLAYER, 0));
		assertTrue(toasted(setting, R.string.player_setted));

		EditText name = (EditText) setting.findViewById(R.id.device_name);
		// A name of spaces only is refused with a toast, and the stored name stays non-blank.
		name.setText("   ");
		setting.findViewById(R.id.config_yes).performClick();
		assertTrue(toasted(setting, R.string.device_name_empty));
		assertFalse(prefs.getString(Setting.DEVICE_NAME, "").trim().isEmpty());

		name.setText("Ward 3");
		// The Done key on the keyboard stores the name without config_yes being pressed.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Ward 3", prefs.getString(Setting.DEVICE_NAME, null));
		assertTrue(toasted(setting, R.string.device_name_set));

		setting.findViewById(R.id.config_default).performClick();
		assertEquals("MedSight-" + setting.getUniqueId(), prefs.getString(Setting.DEVICE_NAME, null));
		assertEquals("MedSight-" + setting.getUniqueId(), name.getText().toString());
	}

	@Test
	public void aboutShowsTheVersions() {
		click(R.id.setting_mode);
		click(R.id.tab2_setting_version);
		About about = (About) current();
		String software = ((TextView) about.findViewById(R.id.software_version)).getText().toString();
		assertTrue(software, software.matches("1\\.0\\.\\d+"));
		assertFalse(((TextView) about.findViewById(R.id.protocol_version)).getText().toString().isEmpty());
	}

	@Test
	public void aDestroyedGroupsStopsItsTimer() throws Exception {
		// The handler and the message code are private, so reflection reads them; the loop waits
		// up to 100 × 50 ms = 5 s for the first message to be queued.
		Handler handler = ReflectionHelpers.getField(groups, "mHandler");
		int update = ReflectionHelpers.getStaticField(Groups.class, "UPDATE_EXAMCHANGE_TO_UI");
		for (int i = 0; i < 100 && !handler.hasMessages(update); i++)
			Thread.sleep(50);
		// After destroy the queued message is removed by hand, and the 700 ms wait gives a timer
		// that is still running time to queue another one, which the last assertion would catch.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(groups);
		Thread.sleep(100);
		handler.removeMessages(update);
		Thread.sleep(700);
		assertFalse(handler.hasMessages(update));
	}

	@Test
	public void backTwiceWithinTwoSecondsMovesTheTaskBack() {
		click(R.id.setting_mode);
		// The first back press only shows one_more; the second, inside the same window, moves the
		// task to the back.
		current().onBackPressed();
		Start.settle();
		assertTrue(toasted(groups, R.string.one_more));
		assertFalse(shadowOf(groups).isTaskMovedToBack());
		current().onBackPressed();
		Start.settle();
		assertTrue(shadowOf(groups).isTaskMovedToBack());
	}
}
