/*
 * Robolectric tests of the station features: choosing a remote station, searching and reloading
 * its exams, downloading them through RetrieveService, managing the download tasks, checking its
 * password, and the address rules. Each test boots with a stations folder in which Exams.station
 * describes the stations and Exams.exam their exams, so rewriting a station's file mid-test
 * changes how that station answers while the app runs. The app works on other threads and the main
 * looper, so the tests poll with waitFor, which calls Start.settle between checks. Core.hold(true)
 * keeps downloads from finishing until hold(false), letting tests see running and waiting tasks.
 */
package mr.ultrasound.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import mr.ultrasound.Exams;
import mr.ultrasound.ruitong.RuitongActivity;
import mr.ultrasound.stubs.Start;
import mr.ultrasound.stubs.core.Core;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.iretrieve.BriefInfo;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient;
import mr.ultrasound.ultrasync.iretrieve.BriefPatient.DownloadStatus;
import mr.ultrasound.ultrasync.iretrieve.BriefPatientList;
import mr.ultrasound.ultrasync.iretrieve.DetailedPatient;
import mr.ultrasound.ultrasync.iretrieve.IRetrieve;
import mr.ultrasound.ultrasync.iretrieve.RefreshableView;
import mr.ultrasound.ultrasync.iretrieve.RetrieveService;
import mr.ultrasound.ultrasync.iretrieve.Server;
import mr.ultrasound.ultrasync.iretrieve.ServerList;
import mr.ultrasound.ultrasync.iretrieve.Verify;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.main.MCoreService;
import mr.ultrasound.ultrasync.main.ServerMng;
import mr.ultrasound.ultrasync.taskmanage.NetTaskPatInfo;
import mr.ultrasound.ultrasync.taskmanage.TaskManage;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The Robolectric application, whose shadow records toasts, broadcasts, popups and started
	 * activities and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * echo is the folder of station Echo-1, where tests add exams while the app runs.
	 */
	private File storage, stations, echo;
	private Groups groups;

	@Before
	public void boot() throws Exception {
		storage = tmp.newFolder("storage");
		stations = tmp.newFolder("stations");
		echo = Exams.station(stations, "Echo-1", "127.0.0.2", "pw1");
		// P100 (Ann, January) is older than P200 (Bob, March), and remote lists show P200 first.
		Exams.exam(echo, "20240102", "P100", "Ann", "2024-01-02 09:30:00", "a.png", "b.avi");
		Exams.exam(echo, "20240315", "P200", "Bob", "2024-03-15 10:00:00", "c.jpg");
		Exams.station(stations, "Echo-2", "127.0.0.3", "pw2");
		Exams.station(stations, "Heart", "127.0.0.4", "pw3");
		groups = Start.boot(storage, stations);
	}

	// ---- jobs

	@Test
	public void searchListsThisDeviceAndTheStationsHoldingTheWord() {
		// The signal button opens the station list too.
		groups.findViewById(R.id.signal).performClick();
		assertEquals(ServerList.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());
		// A paused executor holds the search task, so the waiting toast can be checked before any
		// result arrives; the override is removed once the task has run.
		PausedExecutorService search = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(search);
		ServerList list = openServerList();
		list.findViewById(R.id.server_search).performClick();
		assertTrue(toasted(R.string.server_waiting));
		search.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Start.settle();
		String device = app.getSharedPreferences("setting", 0).getString("device_name", null);
		// This device comes first, marked local, then the stations of the stations folder.
		assertEquals(Arrays.asList(device, "Echo-1", "Echo-2", "Heart"), names(list));
		assertTrue(((Server) list(list).getAdapter().getItem(0)).b_local);

		EditText word = (EditText) list.findViewById(R.id.server_limitedword);
		word.setText("echo");
		// The Done key filters like the search button; "echo" matches Echo-1 and Echo-2 whatever
		// the case, and this device stays listed.
		word.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Start.settle();
		assertEquals(Arrays.asList(device, "Echo-1", "Echo-2"), names(list));
		word.setText("Hea");
		list.findViewById(R.id.server_search).performClick();
		Start.settle();
		assertEquals(Arrays.asList(device, "Heart"), names(list));
	}

	@Test
	public void choosingAStationConnectsAndItIsRestoredAtTheNextStart() {
		connect("Echo-1");
		assertTrue(ServerMng.isConnected());
		assertEquals("127.0.0.2", ServerMng.getIp());

		// Choosing this device instead of a station drops the connection back to local.
		choose(openServerList(), null);
		assertEquals(groups.getString(R.string.local), label());

		ServerList list = openServerList();
		// Without its station.txt, Echo-2 fails the handshake: a toast, and the label stays local.
		new File(stations, "Echo-2/station.txt").delete();
		choose(list, "Echo-2");
		waitFor("failed handshake", () -> toasted(R.string.ctrlconn_connect_to_server_failed));
		assertEquals(groups.getString(R.string.local), label());

		connect("Echo-1");
		// Choosing the consultation tab and then pausing Groups stores the choice; a new boot
		// restores both the station and the tab.
		tab(R.id.ruitong_mode);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(groups);
		groups = Start.boot(storage, stations);
		waitFor("restored station", () -> "Echo-1".equals(label()));
		assertTrue(ServerMng.isConnected());
		assertTrue(current() instanceof RuitongActivity);
	}

	@Test
	public void remoteTabListsFindsShowsAndReloadsTheStationsExams() {
		tab(R.id.tab2_info_remote);
		// Before any connection, the remote tab shows the station-list prompt.
		assertTrue(toasted(R.string.server_list_title));
		connect("Echo-1");
		BriefPatientList list = remoteList("P200", "P100");
		IRetrieve remote = (IRetrieve) current();

		// Each find sets all four fields: id part "p1" finds P100, name part "BO" finds Bob's
		// P200, January finds P100, a range from 1 March with no end finds P200, and empty fields
		// bring back both.
		find("p1", "", "", "");
		waitRows(list, "P100");
		find("", "BO", "", "");
		waitRows(list, "P200");
		find("", "", "20240101", "20240131");
		waitRows(list, "P100");
		find("", "", "20240301", "");
		waitRows(list, "P200");
		find("", "", "", "");
		waitRows(list, "P200", "P100");

		// Tapping P100 swaps the list for its detail; the patient info layout swaps back.
		list.getListView().performItemClick(row(list, 1), 1, 1);
		DetailedPatient detail = (DetailedPatient) remote.getFragmentManager().findFragmentById(R.id.detailedpatient);
		Start.settle();
		assertTrue(list.isHidden());
		assertFalse(detail.isHidden());
		assertEquals("P100", ((TextView) remote.findViewById(R.id.display_patid)).getText().toString());
		assertEquals("Ann", ((TextView) remote.findViewById(R.id.display_patname)).getText().toString());
		remote.findViewById(R.id.remote_patient_info_layout).performClick();
		Start.settle();
		assertFalse(list.isHidden());
		assertTrue(detail.isHidden());

		// A new exam on the station appears only after a pull to refresh.
		Exams.exam(echo, "20240410", "P300", "Cy", "2024-04-10 08:00:00", "d.png");
		RefreshableView pull = (RefreshableView) list.getView();
		// A 20-pixel pull is too short to reload; a 400-pixel one leaves status 3 and reloads with
		// P300 first.
		drag(pull, 20);
		Start.settle();
		assertEquals(2, count(list));
		drag(pull, 400);
		assertEquals(3, pull.getStatus());
		waitRows(list, "P300", "P200", "P100");
	}

	@Test
	public void aReloadDuringAQueryKeepsOnlyTheNewRows() throws Exception {
		connect("Echo-1");
		BriefPatientList list = remoteList("P200", "P100");
		// the first reload's query waits in the core on a thread of its own; the second runs at once
		final List<Thread> first = new ArrayList<Thread>();
		// The first task the executor gets runs on a thread of its own; later ones run inline on
		// the test thread.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (first.isEmpty()) {
				first.add(new Thread(r));
				first.get(0).start();
			} else
				r.run();
		});
		// Holding Core.class's lock stops the first reload's query in the core, seen as its thread
		// reaching BLOCKED within 1000 × 5 ms; the second reload runs inline meanwhile, as the
		// test thread already owns the lock.
		synchronized (Core.class) {
			list.startTask();
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < 1000 && first.get(0).getState() != Thread.State.BLOCKED; i++)
				Thread.sleep(5);
			list.startTask();
			ShadowLooper.idleMainLooper();
		}
		// Once released, the first query ends late; the list must still hold each exam once rather
		// than gaining that query's rows too.
		first.get(0).join();
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitRows(list, "P200", "P100");
	}

	@Test
	public void anUpwardSwipeScrollsTheRemoteListToLaterRows() {
		// Fourteen more exams, 10 to 23 February, make 16 rows in all.
		for (int day = 10; day < 24; day++)
			Exams.exam(echo, "202402" + day, "Q" + day, "Quinn", "2024-02-" + day + " 09:00:00");
		connect("Echo-1");
		tab(R.id.tab2_info_remote);
		final BriefPatientList list = (BriefPatientList) current().getFragmentManager().findFragmentById(R.id.briefpatient_list);
		waitFor("16 rows", () -> count(list) == 16);
		// A drag of -300 moves the finger up, which must scroll the list away from its first row.
		drag(list.getView(), -300);
		Start.settle();
		assertTrue(list.getListView().getFirstVisiblePosition() > 0);
	}

	@Test
	public void markedExamsAreDownloadedIntoTheLocalStore() {
		connect("Echo-1");
		BriefPatientList list = remoteList("P200", "P100");
		// Held, the download stays Retrieving long enough to be seen in the task list.
		Core.hold(true);
		// A long press marks P100 and enables the download button.
		longPress(list, 1);
		assertTrue(groups.findViewById(R.id.tab2_info_download).isEnabled());
		download();

		tab(R.id.tab2_info_downloading);
		TaskManage tasks = (TaskManage) current();
		waitFor("running task", () -> states(tasks).equals(Arrays.asList(DownloadStatus.Retrieving)));
		assertTrue(shows(tasks, "P100") && shows(tasks, "Ann"));
		Core.hold(false);
		waitFor("finished task", () -> states(tasks).isEmpty());
		// The file lands in the local store under PATIENTDATA, then exam date, then patient id.
		assertTrue(new File(storage, "MedSight/data/PATIENTDATA/20240102/P100/a.png").isFile());
		// The remote list keeps each row's state: P200 untouched, P100 succeeded.
		assertEquals(Arrays.asList(DownloadStatus.Init, DownloadStatus.Success), states(list));
		// memory pressure drops P100's info: once it is loaded again, the row still shows its download
		tab(R.id.tab2_info_remote);
		((BriefPatient) list.getListAdapter().getItem(1)).infoRef.clear();
		// Clearing the reference drops the row's loaded info; invalidating makes the row load it
		// again, and the download mark must come back with it.
		list.getListView().invalidateViews();
		waitRows(list, "P200", "P100");
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.layout_download_state).getVisibility());

		tab(R.id.tab2_info_local);
		// The local tab lists the downloaded P100.
		waitFor("local exam", () -> shows(current(), "P100"));
	}

	@Test
	public void aRunningTaskCancelsAndAWaitingOneDeletes() {
		connect("Echo-1");
		BriefPatientList list = remoteList("P200", "P100");
		TaskManage tasks = downloadBothHeld(list);
		// One task runs and the other waits; which is which is not fixed, so the waiting one is
		// found by its state.
		waitFor("a running and a waiting task", () -> states(tasks).size() == 2
				&& states(tasks).containsAll(Arrays.asList(DownloadStatus.Retrieving, DownloadStatus.Wait)));

		int waiting = states(tasks).indexOf(DownloadStatus.Wait);
		// A waiting task offers only Delete, and deleting removes it at once.
		assertEquals(Arrays.asList(groups.getString(R.string.delete)), menu(tasks, waiting));
		chooseMenu();
		assertEquals(Arrays.asList(DownloadStatus.Retrieving), states(tasks));

		// A running task offers only Cancel; cancelling leaves a Canceled task showing the
		// user-cancelled text, which then offers Delete.
		assertEquals(Arrays.asList(groups.getString(R.string.cancel)), menu(tasks, 0));
		chooseMenu();
		waitFor("cancelled task", () -> states(tasks).equals(Arrays.asList(DownloadStatus.Canceled)));
		assertTrue(shows(tasks, groups.getString(R.string.user_canceled)));
		assertEquals(Arrays.asList(groups.getString(R.string.delete)), menu(tasks, 0));
		chooseMenu();
		assertTrue(states(tasks).isEmpty());
		Core.hold(false);
	}

	@Test
	public void aStationWithoutRemotePermissionRefusesTheCancel() {
		connect("Echo-1");
		TaskManage tasks = downloadBothHeld(remoteList("P200", "P100"));
		waitFor("a running task", () -> states(tasks).contains(DownloadStatus.Retrieving));
		// Rewriting Echo-1's station file with permission=0 while the task runs makes the station
		// refuse the cancel; the download then completes.
		Exams.station(stations, "Echo-1", "127.0.0.2", "pw1", "permission=0");
		assertEquals(Arrays.asList(groups.getString(R.string.cancel)), menu(tasks, states(tasks).indexOf(DownloadStatus.Retrieving)));
		chooseMenu();
		assertTrue(toasted(R.string.delete_error_nopermission));
		Core.hold(false);
		waitFor("finished tasks", () -> states(tasks).isEmpty());
		assertTrue(new File(storage, "MedSight/data/PATIENTDATA/20240102/P100/a.png").isFile());
	}

	@Test
	public void aLostNetworkFailsTheTasksAndALostPermissionEmptiesTheList() {
		connect("Echo-1");
		BriefPatientList list = remoteList("P200", "P100");
		TaskManage tasks = downloadBothHeld(list);
		waitFor("two tasks", () -> states(tasks).size() == 2 && !states(tasks).contains(DownloadStatus.Init));
		// Moving Echo-1 to another address while tasks run loses the connection: the label falls
		// back to local, both tasks fail and the remote list empties.
		Exams.station(stations, "Echo-1", "127.0.0.9", "pw1");
		Core.hold(false);
		waitFor("lost network", () -> groups.getString(R.string.local).equals(label()));
		waitFor("failed tasks", () -> states(tasks).equals(Arrays.asList(DownloadStatus.Failed, DownloadStatus.Failed)));
		assertEquals(0, count(list));

		Exams.station(stations, "Echo-1", "127.0.0.2", "pw1");
		tab(R.id.tab2_info_remote);
		connect("Echo-1");
		final BriefPatientList again = remoteList("P200", "P100");
		// With permission=6 the download fails at once: the service broadcasts progress for P100's
		// series index with status 1, progress -1 and a failure text, and the list empties while
		// the station stays connected.
		Exams.station(stations, "Echo-1", "127.0.0.2", "pw1", "permission=6");
		longPress(again, 1);
		int p100 = ((BriefPatient) again.getListAdapter().getItem(1)).getExam_seriesIndex();
		download();
		Intent failed = lastBroadcast(RetrieveService.NEW_PROGRESS);
		assertEquals(p100, failed.getIntExtra("task_id", -1));
		assertEquals(1, failed.getIntExtra("status", -1));
		assertEquals(-1, failed.getIntExtra("progress", 0));
		assertFalse(failed.getStringExtra("failed").isEmpty());
		waitFor("emptied list", () -> count(again) == 0);
		assertEquals("Echo-1", label());
	}

	@Test
	public void aRightPasswordIsKeptEncryptedAndVerifyChecksIt() {
		connect("Echo-1");
		tab(R.id.tab2_info_remote);
		Activity remote = current();
		Verify verify = verify(remote);
		EditText password = (EditText) verify.findViewById(R.id.password);
		// A wrong password toasts, keeps the dialog open and stores nothing.
		password.setText("pw2");
		verify.findViewById(R.id.confirm).performClick();
		assertTrue(toasted(R.string.password_wrong));
		assertTrue(verify.isShowing());
		assertEquals("", ServerMng.getPW(remote));

		password.setText("pw1");
		verify.findViewById(R.id.confirm).performClick();
		assertTrue(toasted(R.string.ip_connect_success));
		assertFalse(verify.isShowing());
		assertEquals(Verify.DialogResult.OK, verify.getDialogResult());
		assertTrue(ServerMng.getChecked());
		// The right one is stored in the ServerMng preferences, flagged encrypted and not as
		// typed, while getPW gives it back as typed.
		SharedPreferences kept = remote.getSharedPreferences("ServerMng", 0);
		assertTrue(kept.getBoolean("ServerMng.PW.Encrypted", false));
		assertNotEquals("pw1", kept.getString("ServerMng.PW", "pw1"));
		assertEquals("pw1", ServerMng.getPW(remote));

		verify = verify(remote);
		// Cancel and Back both close the dialog with CANCEL.
		verify.findViewById(R.id.cancel).performClick();
		assertFalse(verify.isShowing());
		assertEquals(Verify.DialogResult.CANCEL, verify.getDialogResult());

		verify = verify(remote);
		verify.onBackPressed();
		Start.settle();
		assertFalse(verify.isShowing());
		assertEquals(Verify.DialogResult.CANCEL, verify.getDialogResult());
	}

	// ---- rules

	@Test
	public void addressChecksAndTheSameNetworkRule() {
		// Null and the empty string are not addresses.
		assertFalse(ServerMng.isValidIP(null));
		assertFalse(ServerMng.isValidIP(""));
		assertTrue(ServerMng.isIpInSameRouter(groups, "127.0.0.2"));
		assertFalse(ServerMng.isIpInSameRouter(groups, "127.0.0.1"));
		assertFalse(ServerMng.isIpInSameRouter(groups, "127.0.1.2"));
		assertFalse(ServerMng.isIpInSameRouter(groups, "10.0.0.2"));

		// An octet of 300 makes no address: the remote tab reports it.
		Exams.station(stations, "Odd", "127.0.0.300", "x");
		connect("Odd");
		tab(R.id.tab2_info_remote);
		assertTrue(toasted(R.string.ip_err));

		// A station outside the network is not restored at the next boot, and its saved address is
		// cleared to the empty string.
		Exams.station(stations, "Far", "127.0.1.5", "x");
		connect("Far");
		groups = Start.boot(storage, stations);
		assertEquals(groups.getString(R.string.local), label());
		assertEquals("", ServerMng.getIp());
		assertEquals("", app.getSharedPreferences("ServerMng", 0).getString("ServerMng.IP", null));
	}

	@Test
	public void coreStepsMapToTaskStatesAndTheirMenus() {
		tab(R.id.tab2_info_downloading);
		TaskManage tasks = (TaskManage) current();
		// A task the core reports starts as Wait and shows its id and name.
		task(9001, "X1", "Xen");
		waitFor("new task", () -> states(tasks).equals(Arrays.asList(DownloadStatus.Wait)));
		assertTrue(shows(tasks, "X1") && shows(tasks, "Xen"));
		assertEquals(Arrays.asList(groups.getString(R.string.delete)), menu(tasks, 0));
		// Deleting a task the core does not know fails with a toast and keeps the row.
		chooseMenu();
		assertTrue(toasted(R.string.delete_unknown_error));
		assertEquals(1, states(tasks).size());

		// Step numbers map to states: 40 gives Retrieving at progress 40, -3 Wait, -2 Canceled and
		// -1 Failed, with the message shown after the failed text.
		step(tasks, 9001, 40, "", DownloadStatus.Retrieving);
		View row = ((ListView) tasks.findViewById(R.id.tasklist)).getChildAt(0);
		assertEquals(40, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
		assertEquals(Arrays.asList(groups.getString(R.string.cancel)), menu(tasks, 0));
		// Reset so the next toast check cannot be met by the earlier toast.
		ShadowToast.reset();
		chooseMenu();
		assertTrue(toasted(R.string.delete_unknown_error));
		step(tasks, 9001, -3, "", DownloadStatus.Wait);
		step(tasks, 9001, -2, "", DownloadStatus.Canceled);
		assertEquals(Arrays.asList(groups.getString(R.string.delete)), menu(tasks, 0));
		dismissMenu();
		step(tasks, 9001, -1, "disk full", DownloadStatus.Failed);
		assertTrue(shows(tasks, groups.getString(R.string.download_failed) + ":disk full"));
		assertEquals(Arrays.asList(groups.getString(R.string.delete)), menu(tasks, 0));
		dismissMenu();

		task(9002, "X2", "Yu");
		// Later steps, 55 and 101, leave the failed task Failed; 100 for the second task finishes
		// it and takes it off the list.
		step(tasks, 9001, 55, "", null);
		step(tasks, 9001, 101, "", null);
		step(tasks, 9002, 100, "", null);
		waitFor("finished task", () -> states(tasks).size() == 1);
		assertEquals(Arrays.asList(DownloadStatus.Failed), states(tasks));
		menu(tasks, 0);
		chooseMenu();
		assertTrue(states(tasks).isEmpty());
	}

	// ---- helpers: the station screen

	private ServerList openServerList() {
		// The station label opens ServerList; Robolectric only records the intent, so the list is
		// built from it.
		groups.findViewById(R.id.tab1_local_remote).performClick();
		Intent next = shadowOf(groups).getNextStartedActivity();
		assertEquals(ServerList.class.getName(), next.getComponent().getClassName());
		ServerList list = Robolectric.buildActivity(ServerList.class, next).setup().get();
		Start.settle();
		return list;
	}

	private static ListView list(ServerList list) {
		return (ListView) list.findViewById(R.id.server_list);
	}

	private static List<String> names(ServerList list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(list).getAdapter().getCount(); i++)
			names.add(((Server) list(list).getAdapter().getItem(i)).name);
		return names;
	}

	/** Taps the station of that name, or this device for null. */
	private void choose(ServerList list, String name) {
		ListView lv = list(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Server s = (Server) lv.getAdapter().getItem(i);
			// This device is matched by b_local, a station by name; a pick must finish the list,
			// and an unlisted name fails the test.
			if (name == null ? s.b_local : s.name.equals(name)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				assertTrue(list.isFinishing());
				Start.settle();
				return;
			}
		}
		fail(name + " is not listed");
	}

	private void connect(final String name) {
		choose(openServerList(), name);
		// The connection is made once the tab label shows the station's name.
		waitFor("connection to " + name, () -> name.equals(label()));
	}

	private String label() {
		return ((TextView) groups.findViewById(R.id.tab1_local_remote)).getText().toString();
	}

	// ---- helpers: tabs, remote list, tasks

	private Activity current() {
		return groups.getLocalActivityManager().getCurrentActivity();
	}

	private void tab(int id) {
		groups.findViewById(id).performClick();
		Start.settle();
	}

	private BriefPatientList remoteList(String... ids) {
		tab(R.id.tab2_info_remote);
		// The remote tab's list fragment, returned once it shows exactly the given ids in order.
		BriefPatientList list = (BriefPatientList) current().getFragmentManager().findFragmentById(R.id.briefpatient_list);
		waitRows(list, ids);
		return list;
	}

	private static void waitRows(final BriefPatientList list, String... ids) {
		final List<String> want = Arrays.asList(ids);
		waitFor("rows " + want, () -> ids(list).equals(want));
	}

	private static List<String> ids(BriefPatientList list) {
		List<String> ids = new ArrayList<String>();
		ListAdapter a = list.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			BriefPatient p = (BriefPatient) a.getItem(i);
			// A row whose info is not loaded, or was dropped, gives null, so waitRows also waits
			// for every row to load.
			BriefInfo info = p.infoRef == null ? null : p.infoRef.get();
			ids.add(info == null ? null : info.exam_patid);
		}
		return ids;
	}

	private static int count(BriefPatientList list) {
		return list.getListAdapter().getCount();
	}

	private static View row(BriefPatientList list, int pos) {
		ListView lv = list.getListView();
		// A row on screen is taken from the list; one off screen is made fresh by the adapter.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		return row != null ? row : lv.getAdapter().getView(pos, null, lv);
	}

	private static void longPress(BriefPatientList list, int pos) {
		ListView lv = list.getListView();
		// The long-click listener is called directly with the row's view and position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, pos), pos, pos);
		Start.settle();
	}

	private void find(String id, String name, String from, String to) {
		groups.findViewById(R.id.tab2_info_find).performClick();
		// All four fields of the find popup are set, so a blank one clears an earlier criterion.
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.patid)).setText(id);
		((EditText) pop.findViewById(R.id.patname)).setText(name);
		((EditText) pop.findViewById(R.id.fromdate)).setText(from);
		((EditText) pop.findViewById(R.id.todate)).setText(to);
		pop.findViewById(R.id.query).performClick();
		Start.settle();
	}

	private static void drag(View view, int down) {
		// Down at y = 10, moves to half and the full distance, then up, 50 ms apart; a positive
		// down drags downward, a negative one upward.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 10 + down / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 40, 10 + down, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 40, 10 + down, 0));
	}

	/** Both exams of the list downloaded while the core holds the transfer; the Downloading tab. */
	private TaskManage downloadBothHeld(BriefPatientList list) {
		Core.hold(true);
		// The long press on P200 starts the marking and the tap adds P100, so both are downloaded.
		longPress(list, 0);
		list.getListView().performItemClick(row(list, 1), 1, 1);
		download();
		tab(R.id.tab2_info_downloading);
		return (TaskManage) current();
	}

	/** Download, its MyDialog's OK, and the service the system would start. */
	private void download() {
		groups.findViewById(R.id.tab2_info_download).performClick();
		// The confirmation dialog's OK asks for the service; Robolectric only records that, so the
		// test creates it and delivers the start.
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_ok).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RetrieveService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(RetrieveService.class, service).create().startCommand(0, 1);
		Start.settle();
	}

	private static List<DownloadStatus> states(BriefPatientList list) {
		List<DownloadStatus> states = new ArrayList<DownloadStatus>();
		// Each row's download state, in list order.
		for (int i = 0; i < count(list); i++)
			states.add(((BriefPatient) list.getListAdapter().getItem(i)).GetDownloadState());
		return states;
	}

	private static List<DownloadStatus> states(TaskManage tasks) {
		ListAdapter a = ((ListView) tasks.findViewById(R.id.tasklist)).getAdapter();
		List<DownloadStatus> states = new ArrayList<DownloadStatus>();
		for (int i = 0; i < a.getCount(); i++)
			states.add(((BriefPatient) a.getItem(i)).GetDownloadState());
		return states;
	}

	/** Taps a task and gives its menu's entries. */
	private List<String> menu(TaskManage tasks, int pos) {
		ListView lv = (ListView) tasks.findViewById(R.id.tasklist);
		// The task's row is taken by its offset from the first visible position.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
		Start.settle();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		// The menu popup holds a grid; each entry is a group whose second child is its label.
		GridView grid = (GridView) ((ViewGroup) menu.getContentView()).getChildAt(0);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			entries.add(((TextView) ((ViewGroup) grid.getAdapter().getItem(i)).getChildAt(1)).getText().toString());
		return entries;
	}

	private void chooseMenu() {
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		GridView grid = (GridView) ((ViewGroup) menu.getContentView()).getChildAt(0);
		// The first entry is chosen, and the popup must close.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertFalse(menu.isShowing());
		Start.settle();
	}

	private void dismissMenu() {
		shadowOf(app).getLatestPopupWindow().dismiss();
		Start.settle();
	}

	/** A task as the core reports it through MCoreService. */
	private void task(int index, String id, String name) {
		NetTaskPatInfo info = new NetTaskPatInfo();
		info.nSeriesIndex = index;
		info.strPatientID = id;
		info.strPatientName = name;
		info.nTaskContent = 2;
		// The task is announced with TASK_CHANGED carrying its info, then TASK_FINISHED, both as
		// MCoreService broadcasts.
		app.sendBroadcast(new Intent(MCoreService.TASK_CHANGED).putExtra(MCoreService.TASK_CHANGED_OBJ, info));
		app.sendBroadcast(new Intent(MCoreService.TASK_FINISHED));
		Start.settle();
	}

	/** A step as the core reports it through MCoreService; waits for the state it should give, if any. */
	private void step(final TaskManage tasks, int index, int step, String message, final DownloadStatus state) {
		app.sendBroadcast(new Intent(MCoreService.STEP_CHANGED).putExtra(MCoreService.STEP_CHANGED_INDEX, index)
				.putExtra(MCoreService.STEP_CHANGED_STEP, step).putExtra(MCoreService.STEP_CHANGED_ERROR, message));
		// A null state sends the step without waiting.
		if (state != null)
			waitFor("step " + step, () -> states(tasks).equals(Arrays.asList(state)));
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searched from the end, so the latest broadcast of that action is returned.
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		fail("no " + action);
		return null;
	}

	/**
	 * The dialog BriefPatientList.checkOnline shows. showDialog's nested Looper.loop cannot run on
	 * Robolectric's main thread, so the test gives the dialog the handler showDialog would make and shows it.
	 */
	private static Verify verify(Activity owner) {
		Verify verify = new Verify(owner);
		ReflectionHelpers.setField(verify, "mHandler", new Handler(Looper.getMainLooper()));
		verify.show();
		return verify;
	}

	// ---- helpers: waiting and looking

	private boolean toasted(int id) {
		// The app's toasts are custom views; one counts when the text in its R.id.content is the
		// string.
		return ShadowToast.showedCustomToast(app.getString(id), R.id.content);
	}

	private static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	private static boolean shows(View v, String text) {
		// An invisible view hides its whole subtree, so text inside it does not count.
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static void waitFor(String what, BooleanSupplier done) {
		// Each round calls Start.settle and checks again; after 15 s the test fails, naming what
		// it waited for.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			Start.settle();
		}
	}
}
