/*
 * Robolectric tests of the consultation tab, where the WebView page and the app talk through the
 * JSInterface bridge. The tests call that bridge directly with "Command:json" strings and read the
 * app's answer as the last JavaScript evaluated in the WebView. open() must run first, since it
 * fills the groups and web fields that page() and toPage() use; play() fills subs so a test can
 * later take SubActivity through pause, stop and destroy. A second group drives
 * FileTransferCommunicationThread against a loopback ServerSocket, reading and answering each
 * length-prefixed packet, and checks the NetDataPackage byte layout on its own.
 */
package mr.ultrasound.ruitong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import mr.ultrasound.Exams;
import mr.ultrasound.medsight.R;
import mr.ultrasound.ruitong.filetransfer.FileTransferCommunicationInterface;
import mr.ultrasound.ruitong.filetransfer.FileTransferCommunicationThread;
import mr.ultrasound.ruitong.filetransfer.NetDataPackage;
import mr.ultrasound.ruitong.widget.media.IjkVideoView;
import mr.ultrasound.stubs.Start;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.main.PatientFragment;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageBrowserEx;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageList;

@RunWith(RobolectricTestRunner.class)
public class RuitongTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The Robolectric application, whose shadow records started activities, popups and broadcasts
	 * for the checks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Groups groups;
	private WebView web;
	/**
	 * Set by play() so a test can take the latest SubActivity through its lifecycle.
	 */
	private ActivityController<SubActivity> subs;

	/** Boots the app and opens the consultation tab. */
	private RuitongActivity open() throws Exception {
		// Fresh temporary storage and stations folders give each test an empty app state; the
		// returned Groups hosts the tabs as child activities.
		groups = Start.boot(tmp.newFolder("storage"), tmp.newFolder("stations"));
		groups.findViewById(R.id.ruitong_mode).performClick();
		Start.settle();
		// Drops the activities started during boot, so getNextStartedActivity later sees only what
		// the page's commands start.
		shadowOf(app).clearNextStartedActivities();
		RuitongActivity tab = (RuitongActivity) groups.getLocalActivityManager().getCurrentActivity();
		// The WebView is looked up by type, not by id: the first one found depth first in the
		// tab's window.
		web = find(tab.getWindow().getDecorView(), WebView.class);
		return tab;
	}

	/**
	 * Depth-first, pre-order search: the view itself is tested before its children and the first
	 * match wins; a tree without a match gives null.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** What the page does: a call of JSInterface.AppMethod. */
	private void page(String info) {
		((RuitongActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface")).AppMethod(info);
		// Settling runs what the bridge posted to the main thread, so dialogs, popups and started
		// activities exist once page() returns.
		Start.settle();
	}

	private String toPage() {
		// Null until the app has evaluated any script, which is how the first test shows that a
		// closed tab sent nothing.
		return shadowOf(web).getLastEvaluatedJavascript();
	}

	/** An AVI whose main header says frames of usPerFrame microseconds. */
	static File avi(File f, int usPerFrame, int frames) throws Exception {
		// 88 bytes: a 12-byte RIFF header, a 12-byte hdrl LIST header, the 8-byte avih chunk
		// header and its 56 data bytes; RIFF size 80 and LIST size 68 count what follows their own
		// size fields. In avih, microseconds per frame come first and the total frame count fifth,
		// the three fields between and the rest left zero; with 40000 and 250 the file claims 250
		// × 0.04 s = 10 s.
		ByteBuffer b = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(80).put("AVI ".getBytes()).put("LIST".getBytes()).putInt(68).put("hdrl".getBytes());
		b.put("avih".getBytes()).putInt(56).putInt(usPerFrame).putInt(0).putInt(0).putInt(0).putInt(frames);
		FileOutputStream os = new FileOutputStream(f);
		os.write(b.array());
		os.close();
		return f;
	}

	private SubActivity play(String json) {
		// The page's StartPlay command makes the tab start SubActivity; Robolectric only records
		// that intent, so the test builds the activity from it.
		page("StartPlay:" + json);
		Intent intent = shadowOf(app).getNextStartedActivity();
		subs = Robolectric.buildActivity(SubActivity.class, intent);
		return subs.setup().get();
	}

	/** The media controller's control with the given android id, in whatever window shows it. */
	private static View control(SubActivity sub, String id) {
		// Ids of the platform's own media controller layout are found by name among the system
		// resources, since the controls live in a window of their own and not under the activity's
		// views.
		int res = Resources.getSystem().getIdentifier(id, "id", "android");
		// Every root view the shadowed window manager holds is searched, and a control counts only
		// while shown, so a hidden controller of the other video is passed over; null when none is
		// shown.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(sub.getWindowManager())).getViews()) {
			if (root.findViewById(res) != null && root.findViewById(res).isShown())
				return root.findViewById(res);
		}
		return null;
	}

	private static void touch(View v) {
		// A down then an up at (5, 5) with the same times makes a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void openShowsTheRuntimesWebViewWithTheBridge() throws Exception {
		RuitongActivity tab = open();
		// The tab publishes itself through a static field while it lives.
		assertSame(tab, RuitongActivity.ruitongActivity);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(web).getJavascriptInterface("JSInterface") instanceof RuitongActivity.JavaScriptInterface);
		assertEquals(tab.getString(R.string.ruitong_start_page), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.isShown());

		// Closing the tab lets it go: the static is cleared and the page hears no more commands.
		groups.getLocalActivityManager().destroyActivity("mr.ultrasound.medsight.Ruitong", true);
		assertNull(RuitongActivity.ruitongActivity);
		// A command broadcast that a still-registered receiver would pass on to the page; toPage()
		// staying null shows nothing was evaluated.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mr.ultrasound.ruitong.webview").putExtra("cmd", "x()"));
		Start.settle();
		assertNull(toPage());
	}

	@Test
	public void playStartsBothVideosTogetherSwapsThemAndKeepsThemInStep() throws Exception {
		open();
		// Both files claim 10 s: 250 frames of 40 ms.
		File us = avi(tmp.newFile("us.avi"), 40000, 250), ge = avi(tmp.newFile("ge.avi"), 40000, 250);
		SubActivity sub = play("{\"ultrasound_video\":\"" + us + "\",\"gesture_video\":\"" + ge + "\"}");
		IjkVideoView ultrasound = (IjkVideoView) sub.findViewById(R.id.video_view);
		IjkVideoView gesture = (IjkVideoView) sub.findViewById(R.id.video_view_2);
		assertEquals(us.getPath(), ultrasound.getVideoPath());
		assertEquals(ge.getPath(), gesture.getVideoPath());
		// The paths are set at once, but playing waits for the work posted to the main looper.
		Start.settle();
		assertTrue(ultrasound.isPlaying() && gesture.isPlaying());

		DisplayMetrics dm = sub.getResources().getDisplayMetrics();
		// At first the gesture video is the small one, a quarter of the screen height.
		assertEquals(dm.heightPixels / 4, gesture.getLayoutParams().height);
		// Change swaps the roles: the gesture video takes the full width and the ultrasound one
		// the quarter size.
		sub.findViewById(R.id.change).performClick();
		assertEquals(dm.widthPixels, gesture.getLayoutParams().width);
		assertEquals(dm.widthPixels / 4, ultrasound.getLayoutParams().width);
		assertEquals(dm.heightPixels / 4, ultrasound.getLayoutParams().height);

		// The user pauses the video now large and seeks to the middle: the other follows.
		touch(gesture);
		// The first touch shows the controller for the gesture video; its pause button must pause
		// both players.
		control(sub, "pause").performClick();
		assertFalse(ultrasound.isPlaying() || gesture.isPlaying());
		SeekBar bar = (SeekBar) control(sub, "mediacontroller_progress");
		// Calling the listener with fromUser true acts like a drag to 500 on the bar; on a 10 s
		// video that is half way, 5 s.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		// A touch hides the controls, the next shows them for the touched video, at the same place.
		touch(ultrasound);
		touch(ultrasound);
		// 00:05 on the ultrasound video's controller shows that the seek made on the other video
		// reached this one too.
		assertEquals("00:05", ((TextView) control(sub, "time_current")).getText().toString());
		assertTrue(sub.getSupportActionBar().isShowing());

		// Leaving the screen stops both.
		control(sub, "pause").performClick();
		// Pause toggles: the second press resumes both.
		assertTrue(ultrasound.isPlaying() && gesture.isPlaying());
		// Pausing, stopping and destroying the activity must stop both players.
		subs.pause().stop().destroy();
		assertFalse(ultrasound.isPlaying() || gesture.isPlaying());
		// Both players are released: neither starts again.
		ultrasound.start();
		gesture.start();
		// Start after release leaves both stopped, which tells released players apart from merely
		// paused ones.
		assertFalse(ultrasound.isPlaying() || gesture.isPlaying());
	}

	@Test
	public void conversationsShowAsAPopupOrAskForLogin() throws Exception {
		open();
		// State 0 with two conversations opens a popup listing their subjects in order.
		page("ConversationListToMobile:{\"state\":0,\"conversation_list\":[{\"id\":\"c1\",\"subject\":\"Liver\","
				+ "\"is_single_chat\":0},{\"id\":\"c2\",\"subject\":\"Heart\",\"is_single_chat\":1}]}");
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list_view);
		assertEquals(Arrays.asList("Liver", "Heart"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
		// Position 1 is Heart, so c2's id goes back to the page and the popup closes.
		list.performItemClick(null, 1, 1);
		Start.settle();
		assertEquals("CWorkstationCommunicationMng.RequestAddExamFromMobile({\"SessionId\":\"c2\"})", toPage());
		assertFalse(popup.isShowing());

		// State 1 asks the user to log in again in a dialog.
		page("ConversationListToMobile:{\"state\":1}");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("please try relog in...", shadowOf(login).getMessage().toString());
		// A cut-off JSON and state 2 change nothing: the latest dialog and popup are still the
		// earlier ones.
		page("ConversationListToMobile:{\"state\":");
		page("ConversationListToMobile:{\"state\":2}");
		assertSame(login, ShadowAlertDialog.getLatestAlertDialog());
		assertSame(popup, shadowOf(app).getLatestPopupWindow());
	}

	private static int transferThreads() {
		// Counts live transfer threads across the whole JVM; the test compares before and after
		// AddExam, so threads left by other tests do not matter.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			n += t instanceof FileTransferCommunicationThread && t.isAlive() ? 1 : 0;
		return n;
	}

	private static int[] size(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded, so size() reads a written image's width and height without
		// loading its pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return new int[] { o.outWidth, o.outHeight };
	}

	/**
	 * NATIVE graphics makes BitmapFactory decode and Bitmap hold real pixels, so the written
	 * images have true sizes.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendAnExamBuildsTheTransferResourcesAndStartsTheTransfer() throws Exception {
		RuitongActivity tab = open();
		File exam = Exams.exam(tmp.newFolder("data"), "20240105", "P1", "Ann Lee", "2024-01-05 09:30:00", "a.png", "b.avi", "c.png", "d.avi");
		// c.png cannot be decoded and no frame can be taken from d.avi: both are left out.
		new FileOutputStream(new File(exam, "c.png")).close();
		// b.avi becomes the 88-byte AVI; its copy as DeviceVideo.avi must keep those 88 bytes.
		String video = avi(new File(exam, "b.avi"), 40000, 250).getPath();
		// What the platform's decoder would read from the video: Robolectric's retriever is told.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
		// The frame is registered at 5 000 000 µs, half of the 10 000 ms duration, and is 64 × 48
		// like the poster checked below.
		ShadowMediaMetadataRetriever.addFrame(video, 5000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		// The list mixes a working PNG and AVI with a missing file, an empty PNG and an AVI the
		// retriever knows nothing about.
		tab.prepareTranserExam(3, new ArrayList<String>(Arrays.asList(exam + "/a.png", video, exam + "/gone.png", exam + "/c.png", exam + "/d.avi")));
		Start.settle();
		// Preparing only asks the page for the conversation list; nothing is written until the
		// page answers with AddExam.
		assertEquals("CWorkstationCommunicationMng.QueryConversationListFromMobile()", toPage());

		// Counted before AddExam so that exactly one new transfer thread can be checked.
		int threads = transferThreads();
		// AddExam carries the FTP and server addresses; on it the tab writes the resources beside
		// each source file and starts the transfer thread.
		page("AddExam:{\"FtpServerIP\":\"127.0.0.1\",\"FtpPort\":21,\"FtpUserName\":\"u\",\"FtpPassword\":\"p\","
				+ "\"ServerIP\":\"127.0.0.1\",\"ServerPort\":40123,\"DestDir\":\"/in\",\"SessionId\":7}");
		// Each usable source gets a file of its base name, URF for the image and URC for the
		// video, plus a folder of that name for its pictures.
		assertTrue(new File(exam, "a.URF").exists() && new File(exam, "b.URC").exists());
		assertFalse(new File(exam, "gone.URF").exists());
		assertFalse(new File(exam, "c/SingleFrame.jpg").exists());
		assertFalse(new File(exam, "d/DevicePoster.jpg").exists());
		// a.png gives a 32 × 24 SingleFrame.jpg, and both sources a 200 × 150 thumbnail.
		assertEquals(Arrays.toString(new int[] { 32, 24 }), Arrays.toString(size(new File(exam, "a/SingleFrame.jpg"))));
		assertEquals(Arrays.toString(new int[] { 200, 150 }), Arrays.toString(size(new File(exam, "a/thumbnail.png"))));
		assertEquals(Arrays.toString(new int[] { 64, 48 }), Arrays.toString(size(new File(exam, "b/DevicePoster.jpg"))));
		assertEquals(Arrays.toString(new int[] { 200, 150 }), Arrays.toString(size(new File(exam, "b/thumbnail.png"))));
		assertEquals(88, new File(exam, "b/DeviceVideo.avi").length());
		assertEquals(threads + 1, transferThreads());
	}

	@Test
	public void cinesPlayInTheImageBrowserAgainAfterAFrame() throws Exception {
		File storage = tmp.newFolder("storage");
		// The exam is written under storage/MedSight/data before boot, so the local patient list
		// holds it from the start.
		File exam = Exams.exam(new File(storage, "MedSight/data"), "20240105", "P1", "Ann Lee", "2024-01-05 09:30:00", "a.png", "b.avi");
		avi(new File(exam, "b.avi"), 40000, 250);
		groups = Start.boot(storage, tmp.newFolder("stations"));
		android.app.Activity station = groups.getLocalActivityManager().getCurrentActivity();
		((PatientFragment) station.getFragmentManager().findFragmentById(mr.ultrasound.ultrasync.R.id.patient_list))
				.getListView().performItemClick(null, 0, 0);
		Start.settle();
		GridView grid = (GridView) station.findViewById(mr.ultrasound.ultrasync.R.id.detailGrid);
		// The grid's order is not relied on: the cine is found by its path ending in b.avi.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Detail) grid.getAdapter().getItem(i)).getPath().endsWith("b.avi"))
				grid.performItemClick(null, i, i);
		}
		Start.settle();
		// The browser is built from the intent the grid click started.
		ImageBrowserEx browser = Robolectric.buildActivity(ImageBrowserEx.class, shadowOf(app).getNextStartedActivity()).setup().get();
		IjkVideoView video = (IjkVideoView) browser.findViewById(R.id.video_view);
		Start.settle();
		assertEquals(new File(exam, "b.avi").getPath(), video.getVideoPath());
		assertTrue(video.isPlaying());

		// The frame a.png hides the cine; a tap on the same cine shows and plays it again.
		ListView thumbs = ((ImageList) browser.getFragmentManager().findFragmentById(R.id.image_list)).getListView();
		thumbs.performItemClick(null, 0, 0);
		assertEquals(View.GONE, video.getVisibility());
		thumbs.performItemClick(null, 1, 1);
		Start.settle();
		assertEquals(View.VISIBLE, video.getVisibility());
		assertTrue(video.isPlaying());
	}

	@Test
	public void theBridgePassesOnlyWellFormedCommandsAndTheVideosGiven() throws Exception {
		open();
		File us = avi(tmp.newFile("us.avi"), 40000, 250);
		// An empty gesture_video is dropped: the intent carries no gestureVideo, and the
		// ultrasound video plays alone.
		SubActivity sub = play("{\"ultrasound_video\":\"" + us + "\",\"gesture_video\":\"\"}");
		assertFalse(sub.getIntent().hasExtra("gestureVideo"));
		Start.settle();
		assertTrue(((IjkVideoView) sub.findViewById(R.id.video_view)).isPlaying());
		sub.findViewById(R.id.change).performClick();
		// Two videos start only together: a gesture video that cannot be played holds both.
		File broken = tmp.newFile("broken.avi");
		// broken.avi is an empty file, which the player cannot open.
		sub = play("{\"ultrasound_video\":\"" + us + "\",\"gesture_video\":\"" + broken + "\"}");
		Start.settle();
		assertFalse(((IjkVideoView) sub.findViewById(R.id.video_view)).isPlaying());

		// A cut-off JSON, a command without a colon and an unknown name each start nothing.
		page("SwitchVideo:{\"ultrasound_video\":");
		page("StartPlay");
		page("Unknown:{\"ultrasound_video\":\"x\"}");
		assertNull(shadowOf(app).getNextStartedActivity());
		// SwitchVideo with only a gesture URL starts an activity whose intent carries only
		// gestureVideo.
		page("SwitchVideo:{\"gesture_video\":\"http://127.0.0.1/g.mp4\"}");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("http://127.0.0.1/g.mp4", intent.getStringExtra("gestureVideo"));
		assertFalse(intent.hasExtra("ultrasoundVideo"));
	}

	private static FileTransferCommunicationThread transfer(int port, final BlockingQueue<String> replies) {
		// The thread is returned unstarted, so a test can post commands before it runs.
		FileTransferCommunicationThread thread = new FileTransferCommunicationThread("127.0.0.1", port);
		thread.setFileTransferInterface(new FileTransferCommunicationInterface() {
			@Override
			public void RequestCompleteConfirm(int index, String reply) {
				// Replies are queued as "slot reply", so tests check both the slot a command took
				// and the text that came back.
				replies.add(index + " " + reply);
			}
		});
		return thread;
	}

	private static Socket accept(ServerSocket server) throws Exception {
		// A 10 s accept timeout makes a silent thread fail the test instead of hanging it.
		server.setSoTimeout(10000);
		return server.accept();
	}

	private static String answer(ServerSocket server, String reply) throws Exception {
		return serve(accept(server), reply);
	}

	/** Reads one packet, returns its body, answers with reply. */
	private static String serve(Socket s, String reply) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		// A packet is a command int, a byte-count int, then that many UTF-8 bytes; DataInputStream
		// reads the ints high byte first.
		assertEquals(NetDataPackage.COMMAND_TEXT, in.readInt());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		byte[] r = reply.getBytes("UTF-8");
		out.writeInt(NetDataPackage.COMMAND_TEXT);
		out.writeInt(r.length);
		out.write(r);
		out.flush();
		// Closing after one answer means each command needs a new connection, which the ring test
		// relies on when it accepts one socket per command.
		s.close();
		return new String(body, "UTF-8");
	}

	@Test
	public void transferSendsEachCommandAsAPacketAndHandsOnTheReply() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		FileTransferCommunicationThread thread = transfer(server.getLocalPort(), replies);
		thread.start();
		// The first post takes slot 0; é checks that the body crosses as UTF-8 and comes back
		// intact.
		assertEquals(0, thread.postOneCommand("upload é 1"));
		char[] big = new char[10000];
		Arrays.fill(big, 'x');
		// A 10 000-character reply must be read whole before it is handed to the callback.
		assertEquals("upload é 1", answer(server, new String(big)));
		assertEquals("0 " + new String(big), replies.poll(5, TimeUnit.SECONDS));
		server.close();
	}

	@Test
	public void theRingHoldsTwentyCommandsInOrderAndWraps() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		FileTransferCommunicationThread thread = transfer(server.getLocalPort(), replies);
		// Before start, posts fill slots 0 to 19 in order; the 21st finds the ring full and gets
		// -1.
		for (int i = 0; i < 20; i++)
			assertEquals(i, thread.postOneCommand("c" + i));
		assertEquals(-1, thread.postOneCommand("c20"));
		thread.start();
		assertEquals("c0", answer(server, "r0"));
		// Accepting c1's connection shows the thread has finished with c0.
		Socket next = accept(server);
		// The thread has moved on to c1, so c0's slot is free again.
		assertEquals(0, thread.postOneCommand("c20"));
		assertEquals("c1", serve(next, "r1"));
		// c2 to c19 follow, then c20 from slot 0, so posting order holds across the wrap.
		for (int i = 2; i <= 20; i++)
			assertEquals("c" + i, answer(server, "r" + i));
		// Replies name their slots: r20 comes from slot 20 % 20 = 0.
		for (int i = 0; i <= 20; i++)
			assertEquals(i % 20 + " r" + i, replies.poll(5, TimeUnit.SECONDS));
		server.close();
	}

	@Test
	public void aFailedConnectionKeepsTheCommandForTheNextTry() throws Exception {
		// A port just freed by this probe has no listener, so the thread's first connects fail.
		ServerSocket probe = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		FileTransferCommunicationThread thread = transfer(port, replies);
		thread.start();
		thread.postOneCommand("late");
		// Up to 200 × 10 ms for the thread to reach its timed wait between connection attempts.
		for (int i = 0; i < 200 && thread.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(10);
		// An interrupt ends the retries: the attempt counts as failed.
		thread.interrupt();
		// The listener appears only now; the command kept in slot 0 still reaches it.
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		assertEquals("late", answer(server, "ok"));
		assertEquals("0 ok", replies.poll(5, TimeUnit.SECONDS));
		server.close();
	}

	@Test
	public void thePacketIsCommandLengthAndBodyHighByteFirst() throws Exception {
		byte[] stream = new NetDataPackage("é:1").getByteStream();
		// Command int first, then the byte count 4, since é takes two bytes in UTF-8, then the
		// body; each int is written high byte first.
		assertEquals(Arrays.toString(new byte[] { 0, 0, 0, 1, 0, 0, 0, 4, (byte) 0xC3, (byte) 0xA9, ':', '1' }), Arrays.toString(stream));
		// 0x27 × 256 + 0x10 = 10000.
		assertEquals(10000, NetDataPackage.byteArrayToInt(new byte[] { 0, 0, 0x27, 0x10 }));
		// Bytes are taken unsigned and a set top bit gives a negative int: 0x80FF01FE comes back
		// exactly, with no sign spread from 0xFF or 0xFE.
		assertEquals(0x80FF01FE, NetDataPackage.byteArrayToInt(new byte[] { (byte) 0x80, (byte) 0xFF, 1, (byte) 0xFE }));
	}
}
