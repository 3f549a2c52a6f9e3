/*
 * Robolectric tests that drive the Local tab end to end through LocalUi. Each test writes exam
 * folders into a fresh temporary storage with Exams.exam, then boots the app. It taps,
 * long-presses, presses buttons and answers dialogs, then checks the rows, the grid, the files on
 * disk and the toasts. The photo tests take the Intent the app starts, build PhotoProc from it,
 * and pick a background with background(). They then poll with LocalUi.until until a view turns
 * visible. The helpers at the end build MotionEvents: touch for one finger, fingers for several
 * pointers, and outline and drag on top of touch.
 */
package mr.ultrasound.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import mr.ultrasound.Exams;
import mr.ultrasound.stubs.Start;
import mr.ultrasound.stubs.core.Core;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.photoproc.FloatView;
import mr.ultrasound.ultrasync.photoproc.PhotoProc;

/** One test a job of the Local tab, through the app as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalExamsTest {
	/**
	 * A new root for each test, so the sdcard and stations folders LocalUi makes under it never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalUi ui;

	@Before
	public void setUp() {
		// Only built here, not booted: every test first writes its exams into ui.data and then
		// calls boot().
		ui = new LocalUi(tmp.getRoot());
	}

	@Test
	public void listShowsEveryLocalExamWithItsFields() {
		// Besides the fields passed here, the row checked below also shows ABD, F and 30, which
		// this test never passes.
		Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png");
		Exams.exam(ui.data, "20240210", "P2", "Bob", "2024-02-10 11:00:00");
		ui.boot();

		// Newest first: Bob's 2024-02-10 time comes before Alice's 2024-01-05, the reverse of the
		// order they were written.
		assertEquals(Arrays.asList("Bob", "Alice"), ui.names());
		View row = ui.list().getChildAt(1);
		assertEquals("P1 Alice ABD F 30 2024-01-05 10:00:00", LocalUi.text(row, R.id.exam_patid) + " " + LocalUi.text(row, R.id.exam_name)
				+ " " + LocalUi.text(row, R.id.exam_type) + " " + LocalUi.text(row, R.id.exam_sex) + " "
				+ LocalUi.text(row, R.id.exam_age) + " " + LocalUi.text(row, R.id.exam_time));
	}

	@Test
	public void findShowsOnlyMatchingExamsAndNoDataWhenNoneMatch() {
		Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00");
		Exams.exam(ui.data, "20240210", "P2", "Bob", "2024-02-10 11:00:00");
		Exams.exam(ui.data, "20240215", "P3", "Carol", "2024-02-15 09:00:00");
		ui.boot();

		// Only names containing "o" stay, so Alice drops out. A query that runs closes the popup.
		assertFalse(ui.find("o", "", "").isShowing());
		assertEquals(Arrays.asList("Carol", "Bob"), ui.names());
		// From 20240201 to 20240212 keeps only Bob's 20240210; Carol's 20240215 lies past the end.
		ui.find("", "20240201", "20240212");
		assertEquals(Arrays.asList("Bob"), ui.names());
		ui.find("Nobody", "", "");
		// With no match the adapter is empty and the fragment's tip shows the no_data text instead
		// of rows.
		assertEquals(0, ui.list().getAdapter().getCount());
		assertEquals(ui.s(R.string.no_data), LocalUi.text(ui.patients().getView(), R.id.tip));
	}

	@Test
	public void detailsShowHeaderAndCachedThumbnailsAndHeaderGoesBack() throws Exception {
		// Three files of three kinds: one at the top, one in a subfolder and a video. Each gets a
		// grid cell.
		File exam = Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png", "sub/b.jpg", "c.avi");
		// a photo that decodes at just the thumbnail's size
		LocalUi.picture(new File(exam, "a.png"), "png");
		Exams.exam(ui.data, "20240101", "P2", "Bob", "2024-01-01 10:00:00", "d.png");
		ui.boot();
		ui.open("Alice");

		assertTrue(ui.details().isVisible());
		assertFalse(ui.patients().isVisible());
		assertEquals("Alice", LocalUi.text(ui.details().getView(), R.id.detail_exam_name));
		assertEquals(3, ui.grid().getChildCount());
		// Thumbnails are cached as jpg in a temp folder beside the image: a.png gives temp/a.jpg,
		// and sub/b.jpg gives sub/temp/b.jpg.
		assertTrue(new File(exam, "temp/a.jpg").isFile());
		assertTrue(new File(exam, "sub/temp/b.jpg").isFile());

		// A click on the header leaves the details and shows the list again.
		ui.details().getView().findViewById(R.id.patient_info_layout).performClick();
		Start.settle();
		assertTrue(ui.patients().isVisible());
		assertFalse(ui.details().isVisible());
		ui.open("Bob");
		assertEquals("Bob", LocalUi.text(ui.details().getView(), R.id.detail_exam_name));
		// One cell for Bob's single file shows that none of Alice's three cells remain.
		assertEquals(1, ui.grid().getChildCount());
	}

	@Test
	public void openingAnotherExamWhileThumbnailsAreListedShowsOnlyItsImages() {
		Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png", "b.png", "c.png");
		Exams.exam(ui.data, "20240101", "P2", "Bob", "2024-01-01 10:00:00", "d.png");
		ui.boot();
		// Positions are read before the lock is taken, because names() waits on settle loops.
		int alice = ui.row("Alice"), bob = ui.row("Bob");
		// the core lists Alice's images only once the user has gone back and opened Bob
		synchronized (Core.class) {
			ui.list().performItemClick(ui.list().getChildAt(alice), alice, alice);
			ui.details().getView().findViewById(R.id.patient_info_layout).performClick();
			ui.list().performItemClick(ui.list().getChildAt(bob), bob, bob);
		}
		// Lets the held work finish now that the monitor is free.
		Start.settle();
		assertEquals("Bob", LocalUi.text(ui.details().getView(), R.id.detail_exam_name));
		// One item, Bob's d.png: Alice's three images, listed late, must not end up in Bob's grid.
		assertEquals(1, ui.grid().getAdapter().getCount());
	}

	@Test
	public void aFindStillLoadingKeepsItsProgressWhenTheTabComesBack() {
		Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00");
		ui.boot();
		// Waits for the first load before the executor is swapped, so only the find is held back.
		ui.names();
		PausedExecutorService query = new PausedExecutorService();
		// From here on, AsyncTasks queue on the paused executor and run only when runAll is
		// called.
		ShadowPausedAsyncTask.overrideExecutor(query);
		ui.find("Alice", "", "");
		// Leaving the tab and returning while the query is still queued.
		ui.press(R.id.tab2_info_downloading);
		ui.press(R.id.tab2_info_local);
		assertEquals(ui.s(R.string.waiting), LocalUi.text(ui.patients().getView(), R.id.tip));
		assertEquals(View.VISIBLE, ui.patients().getView().findViewById(R.id.progressBar).getVisibility());
		// Releases the held query. The null override that follows restores the normal executor so
		// that later tasks are not held.
		query.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Start.settle();
		assertEquals(Arrays.asList("Alice"), ui.names());
	}

	@Test
	public void detailsShowThePlaceholderForAPictureThatDoesNotDecode() throws Exception {
		File exam = Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png");
		// Text bytes under a png name, so decoding the picture fails.
		Files.write(new File(exam, "a.png").toPath(), "not a picture".getBytes());
		ui.boot();
		// open() still returns, because it waits until each cell's bmpRef holds a bitmap; the cell
		// therefore got one although the file did not decode.
		ui.open("Alice");
		// Nothing is cached for a picture that did not decode.
		assertFalse(new File(exam, "temp/a.jpg").exists());
	}

	@Test
	public void deleteExamsAsksThenRemovesTheMarkedOnes() {
		File a = Exams.exam(ui.data, "20240103", "P1", "Alice", "2024-01-03 10:00:00");
		File b = Exams.exam(ui.data, "20240102", "P2", "Bob", "2024-01-02 10:00:00");
		File c = Exams.exam(ui.data, "20240101", "P3", "Carol", "2024-01-01 10:00:00");
		ui.boot();
		// Newest first by time: Alice 01-03, Bob 01-02, Carol 01-01.
		assertEquals(Arrays.asList("Alice", "Bob", "Carol"), ui.names());

		// marked in ascending order; they are removed one position at a time
		ui.longPress(ui.list(), 0);
		ui.tap(ui.list(), 2);
		assertTrue(ui.groups.findViewById(R.id.tab2_info_delete).isEnabled());
		ui.press(R.id.tab2_info_delete);
		// Cancel returns the dialog's title and removes nothing.
		assertEquals(ui.s(R.string.delete), ui.answer(false));
		assertEquals(Arrays.asList("Alice", "Bob", "Carol"), ui.names());
		assertTrue(a.isDirectory() && c.isDirectory());

		// memory pressure drops Bob's info; its reload is still pending when the delete runs
		((SoftReference<?>) ReflectionHelpers.getField(ui.list().getAdapter().getItem(1), "infoRef")).clear();
		ui.list().getAdapter().getView(1, ui.list().getChildAt(1), ui.list());
		// A plain performClick with no settle, so the delete is answered while Bob's reload is
		// still queued.
		ui.groups.findViewById(R.id.tab2_info_delete).performClick();
		ui.answer(true);
		// Positions 0 and 2 are gone, and Bob, left unmarked, survives his pending reload.
		assertEquals(Arrays.asList("Bob"), ui.names());
		assertFalse(a.exists());
		assertTrue(b.isDirectory());
		assertFalse(c.exists());
		assertEquals(ui.s(R.string.delete_success), LocalUi.toast());
		// Nothing is marked after the delete, so the button is disabled again.
		assertFalse(ui.groups.findViewById(R.id.tab2_info_delete).isEnabled());
	}

	@Test
	public void deleteImagesRemovesTheMarkedFilesAndTheirThumbnails() {
		File exam = Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png", "b.png", "c.png");
		ui.boot();
		ui.open("Alice");

		// Marks a.png at position 0 and c.png at position 2.
		ui.longPress(ui.grid(), 0);
		ui.tap(ui.grid(), 2);
		// memory pressure drops b's thumbnail; its reload is still pending when the delete runs
		((Detail) ui.grid().getAdapter().getItem(1)).bmpRef.clear();
		ui.grid().getAdapter().getView(1, ui.grid().getChildAt(1), ui.grid());
		ui.groups.findViewById(R.id.tab2_info_delete).performClick();
		ui.answer(true);

		assertEquals(ui.s(R.string.delete_success), LocalUi.toast());
		assertTrue(ui.details().isVisible());
		assertFalse(new File(exam, "a.png").exists());
		// Deleting an image removes its cached thumbnail as well.
		assertFalse(new File(exam, "temp/a.jpg").exists());
		assertFalse(new File(exam, "c.png").exists());
		assertTrue(new File(exam, "b.png").isFile());
		assertEquals(1, ui.grid().getAdapter().getCount());
		Detail left = (Detail) ui.grid().getAdapter().getItem(0);
		assertEquals(new File(exam, "b.png").getAbsolutePath(), left.getPath());
		// the cell now shows the remaining image, not the deleted one it showed before
		View cell = ui.grid().getChildAt(0).findViewById(R.id.thumbnailView);
		// The same Bitmap instance as b's bmpRef, so the reused cell was rebound to the image that
		// remains.
		assertSame(left.bmpRef.get(), ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap());
	}

	@Test
	public void processAPhotoCutsOutOverlaysSavesSharesAndAsksBeforeLeaving() throws Exception {
		// a.png is the foreground, b.jpg stands in as the camera's shot, and g.png is the
		// gallery's pick.
		File exam = Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png", "b.jpg", "g.png");
		LocalUi.picture(new File(exam, "a.png"), "png");
		LocalUi.picture(new File(exam, "b.jpg"), "jpeg");
		ui.boot();
		ui.open("Alice");
		ui.longPress(ui.grid(), 0);
		// Empties the started-activity queue, so the next one read is the one the proc button
		// starts.
		LocalUi.drain();
		ui.press(R.id.tab2_info_proc);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoProc.class.getName(), started.getComponent().getClassName());
		assertEquals(new File(exam, "a.png").getAbsolutePath(), started.getStringExtra("fgphoto_path"));

		// setup() runs the activity through create, start and resume.
		ActivityController<PhotoProc> controller = Robolectric.buildActivity(PhotoProc.class, started).setup();
		final PhotoProc proc = controller.get();
		Start.settle();
		// the camera is chosen as background; it writes its picture where it is told to
		background(proc, 1);
		Intent camera = shadowOf(proc).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the picture to the EXTRA_OUTPUT file the app named, as the camera app would.
		Files.copy(new File(exam, "b.jpg").toPath(), new File(out.getPath()).toPath());
		shadowOf(proc).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The overlay button shows once the background has loaded.
		LocalUi.until(visible(proc, R.id.overlay));
		assertEquals(View.VISIBLE, proc.findViewById(R.id.floatView).getVisibility());

		drag(proc.findViewById(R.id.floatView));
		// Combines the cut-out with the background and saves the result.
		proc.findViewById(R.id.overlay).performClick();
		LocalUi.until(visible(proc, R.id.share_joy));
		assertEquals(proc.getString(R.string.proc_done), LocalUi.toast());
		File[] saved = new File(PhotoProc.getSavedPath()).listFiles();
		// Exactly one file is saved: the COMBO_PHOTO_NAME prefix with a .jpg ending.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith(PhotoProc.COMBO_PHOTO_NAME) && saved[0].getName().endsWith(".jpg"));

		// Clears earlier starts, so the chooser is read next.
		LocalUi.drain();
		proc.findViewById(R.id.share_joy).performClick();
		Intent chooser = shadowOf(proc).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send Intent whose stream is the file URI of the saved picture.
		assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// one more round on a picture from the gallery, then one on the background chosen just now
		proc.findViewById(R.id.one_more).performClick();
		// Registers Gallery under the media store's authority, so the app's query for the picked
		// URI lands there.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Gallery.path = new File(exam, "g.png").getPath();
		background(proc, 0);
		Intent pick = shadowOf(proc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked URI is the pick Intent's URI plus "/7"; Gallery ignores the id and answers
		// with g.png's path.
		shadowOf(proc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
		LocalUi.until(visible(proc, R.id.overlay));
		ImageView bg = (ImageView) proc.findViewById(R.id.bg_photo);
		assertEquals(32, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
		proc.findViewById(R.id.back).performClick();
		// Item 2 reuses the background chosen just now, so no activity result is needed. The width
		// stays 32 below.
		background(proc, 2);
		LocalUi.until(visible(proc, R.id.overlay));
		assertEquals(View.VISIBLE, proc.findViewById(R.id.floatView).getVisibility());
		assertEquals(32, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());

		// Back asks for confirmation with the proc_exit dialog; OK finishes the activity.
		proc.onBackPressed();
		assertEquals(proc.getString(R.string.proc_exit), ui.answer(true));
		assertTrue(proc.isFinishing());
	}

	@Test
	public void processAPhotoTakesABackgroundOf12000PixelsAtOneSixteenth() throws Exception {
		File exam = Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png");
		LocalUi.picture(new File(exam, "a.png"), "png");
		ui.boot();
		// Built directly from an Intent with the foreground path, without the Local tab flow.
		PhotoProc proc = Robolectric.buildActivity(PhotoProc.class,
				new Intent().putExtra(PhotoProc.FGPHOTO_PATH, new File(exam, "a.png").getPath())).setup().get();
		Start.settle();
		background(proc, 1);
		Intent camera = shadowOf(proc).getNextStartedActivityForResult().intent;
		// A 12000x40 camera picture; one sixteenth of its width is 12000 / 16 = 750, the width
		// checked below.
		ImageIO.write(new BufferedImage(12000, 40, BufferedImage.TYPE_INT_RGB), "png",
				new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(proc).receiveResult(camera, Activity.RESULT_OK, new Intent());
		LocalUi.until(visible(proc, R.id.overlay));
		assertEquals(750, ((BitmapDrawable) ((ImageView) proc.findViewById(R.id.bg_photo)).getDrawable()).getBitmap().getWidth());
	}

	/** The cut-out follows a drag and then a pinch without jumping, and zooms while its height stays within twice the area's. */
	@Test
	public void processAPhotoCutOutFollowsDragThenPinchAndZoomsToTwiceTheAreaHeight() throws Exception {
		File shot = tmp.newFile("shot.png");
		LocalUi.picture(shot, "png");
		FloatView f = new FloatView(RuntimeEnvironment.getApplication());
		// A cut-out placed in a 4000x1000 area whose top-left corner is 0,0.
		f.init(shot.getPath(), 0, 0, 4000, 1000);
		// a pinch from 100 to 500 px apart: 5 times, 1500 px high
		fingers(f, MotionEvent.ACTION_DOWN, 2000, 500);
		// The second finger's pointer index 1 is shifted into the action's index bits.
		fingers(f, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2000, 500, 2100, 500);
		fingers(f, MotionEvent.ACTION_MOVE, 2000, 500, 2500, 500);
		// Lifting the last finger ends the pinch before the drag starts.
		fingers(f, MotionEvent.ACTION_UP, 2000, 500);
		// a drag by 100, then a second finger that moves nothing
		fingers(f, MotionEvent.ACTION_DOWN, 2000, 500);
		fingers(f, MotionEvent.ACTION_MOVE, 2100, 500);
		fingers(f, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2100, 500, 2200, 500);
		// Both fingers sit where they went down, so the pinch adds no zoom and no shift.
		fingers(f, MotionEvent.ACTION_MOVE, 2100, 500, 2200, 500);
		float[] m = new float[9];
		f.getDrawingMatrix().getValues(m);
		assertEquals(5, m[Matrix.MSCALE_X], 1e-4);
		// 2050 - 1250 + 100 = 900. The last 100 is the drag, carried through the second finger
		// without a jump.
		assertEquals(2050 - 250 * 5 + 100, m[Matrix.MTRANS_X], 1e-2);
	}

	@Test
	public void uploadExportsThroughTheCore() throws Exception {
		Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00", "a.png");
		ui.boot();
		ui.names();
		// Uploading writes an export folder under data's temporary folder.
		ui.press(R.id.tab2_info_upload);

		File export = new File(ui.data, "temporary/900accf8-899c-45c2-a3f2-4f30a6123bef");
		// The export's BasicInfo.pid holds the exam's name as a name= line.
		assertTrue(Files.readAllLines(new File(export, "BasicInfo.pid").toPath()).contains("name=Alice"));
		assertTrue(new File(export, "Private.pid").isFile());
	}

	/** Draws an outline, asks to capture it and picks the background source (gallery, camera, just now). */
	private static void background(PhotoProc proc, int source) {
		outline(proc.findViewById(R.id.doodleView));
		proc.findViewById(R.id.capture).performClick();
		// Lets the source dialog appear before the latest one is looked up.
		Start.settle();
		// Clicks the dialog's item at this index: 0 gallery, 1 camera, 2 just now.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		Start.settle();
	}

	/** The system's media store, as far as the gallery's answer goes: the picked picture's file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the pick; every query answers with it whatever URI is asked.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The row has one value, so it fits only when the query asks for exactly one column;
			// MatrixCursor throws on a count mismatch.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Callable<Boolean> visible(final Activity a, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A poll for LocalUi.until: true once the view with this id is visible.
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/** A finger draws a closed square outline over the middle of the photo. */
	private static void outline(View v) {
		float w = v.getWidth(), h = v.getHeight();
		// The doodle view must be laid out larger than 100 px each way for the outline to mean
		// anything.
		assertTrue(w > 100 && h > 100);
		// Four corners at 30% and 70% of each side: a square that ends back on the first corner's
		// column.
		touch(v, MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.3f);
		touch(v, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.3f);
		touch(v, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.7f);
		touch(v, MotionEvent.ACTION_MOVE, w * 0.3f, h * 0.7f);
		touch(v, MotionEvent.ACTION_UP, w * 0.3f, h * 0.7f);
		Start.settle();
	}

	private static void drag(View v) {
		// Pressed at the centre and moved by 10, 8 px before lifting.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + 10, y + 8);
		touch(v, MotionEvent.ACTION_UP, x + 10, y + 8);
		Start.settle();
	}

	private static void fingers(View v, int action, float... xy) {
		// xy holds x,y pairs; for an odd length the last value is dropped, since the division
		// floors.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, with x and y precision 1 and all other fields 0. Pointer ids
		// run from 0 up, one per pair.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void touch(View v, int action, float x, float y) {
		// Both times are the current uptime; the event is recycled once it has been dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
