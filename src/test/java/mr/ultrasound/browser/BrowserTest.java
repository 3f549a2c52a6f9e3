/*
 * Robolectric tests of the image browser, driven as a user would. openExam writes one exam of
 * three frames and two cines with Exams, boots the app and opens the exam's thumbnail grid. tap
 * clicks a grid item by file name and returns the intent the app starts, and browse launches
 * ImageBrowserEx with that intent. The checks read the browser list's highlighted rows, the frame
 * counter and, through a recording Canvas, where a page draws its bitmap. Built MotionEvents drive
 * pinch and drag through the ViewPager, with time advanced between them.
 */
package mr.ultrasound.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mr.ultrasound.Exams;
import mr.ultrasound.ruitong.widget.media.IjkVideoView;
import mr.ultrasound.stubs.Start;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.main.PatientFragment;
import mr.ultrasound.ultrasync.photoalbum.MyImageSwitcher;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageBrowserEx;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageList;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageListAdapter;
import mr.ultrasound.ultrasync.photoalbum.browser.ImageSingle;
import mr.ultrasound.ultrasync.photoalbum.zoom.ImageZoomView;
import mr.ultrasound.ultrasync.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The exam folder, used to build the expected file paths and Uris of the cines.
	 */
	private File exam;
	private GridView grid;
	/**
	 * Event time, raised by 20 ms for each event so that every event comes after the one before.
	 */
	private long time;

	/** Boots with one exam of frames a, c, e and cines b, d, and opens its thumbnail grid. */
	private void openExam() throws Exception {
		File storage = tmp.newFolder("storage");
		// The exam goes under storage/MedSight/data, the base directory that boot writes to
		// envconfig.ini, and it is written before Start.boot runs.
		exam = Exams.exam(new File(storage, "MedSight/data"), "20240105", "P1", "Ann Lee", "2024-01-05 09:30:00",
				"a.png", "b.avi", "c.png", "d.avi", "e.png");
		Groups groups = Start.boot(storage, tmp.newFolder("stations"));
		Activity station = groups.getLocalActivityManager().getCurrentActivity();
		((PatientFragment) station.getFragmentManager().findFragmentById(R.id.patient_list)).getListView()
				.performItemClick(null, 0, 0);
		Start.settle();
		grid = (GridView) station.findViewById(R.id.detailGrid);
		// Up to 50 settles are run until the last item, e.png, has its thumbnail; after that the
		// method goes on either way.
		for (int i = 0; i < 50 && ((Detail) grid.getAdapter().getItem(4)).bmpRef == null; i++)
			Start.settle();
	}

	/** Taps the grid's thumbnail of name and returns what the app asks the system to start. */
	private Intent tap(String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Matching on "/" + name stops a name such as a.png from matching a longer name that
			// ends the same way.
			if (((Detail) grid.getAdapter().getItem(i)).getPath().endsWith("/" + name))
				grid.performItemClick(null, i, i);
		}
		Start.settle();
		// getNextStartedActivity removes the intent it returns and gives null when nothing was
		// started.
		return shadowOf(app).getNextStartedActivity();
	}

	private ImageBrowserEx browse(String name) {
		ImageBrowserEx browser = Robolectric.buildActivity(ImageBrowserEx.class, tap(name)).setup().get();
		Start.settle();
		return browser;
	}

	/** The list rows shown as selected. */
	private static List<Integer> selected(ImageBrowserEx b) {
		Start.settle();
		ListView list = ((ImageList) b.getFragmentManager().findFragmentById(R.id.image_list)).getListView();
		List<Integer> rows = new ArrayList<Integer>();
		// Only rows on screen are checked: a row is counted when its background has the
		// selectedItem colour, at the first visible position plus its child index.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(R.id.image_thumba_layout);
			if (((ColorDrawable) row.getBackground()).getColor() == b.getResources().getColor(R.color.selectedItem))
				rows.add(list.getFirstVisiblePosition() + i);
		}
		return rows;
	}

	private static String indicator(ImageBrowserEx b) {
		return ((TextView) b.findViewById(R.id.full_image_indicator)).getText().toString();
	}

	private static List<String> names(List<Detail> list) {
		List<String> names = new ArrayList<String>();
		for (Detail d : list)
			names.add(new File(d.getPath()).getName());
		return names;
	}

	/**
	 * The coordinates come in x, y pairs, one pair per pointer, and pointer ids run from 0; a
	 * pointer index in the action must already be ORed in by the caller.
	 */
	private MotionEvent event(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 20;
		return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** One finger from (x, y) by dx in steps of 10 px, 20 ms apart. */
	private void drag(View v, float x, float y, float dx) {
		v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		// Moves go in 10 px steps up to dx; for dx = -40 they land at x-10, x-20, x-30 and x-40,
		// and ACTION_UP is always sent at exactly x + dx.
		for (float d = 0; Math.abs(d) < Math.abs(dx);) {
			d += Math.signum(dx) * 10;
			v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + d, y));
		}
		v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + dx, y));
	}

	private static ImageZoomView page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge equals the pager's scroll position.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return (ImageZoomView) pager.getChildAt(i);
		}
		return null;
	}

	/** Where the page draws its image. */
	private static RectF drawn(View page) {
		final RectF r = new RectF();
		// Drawing goes to a throwaway bitmap, and only the drawBitmap overload with a RectF
		// destination is recorded, as the last destination drawn.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				r.set(dst);
			}
		});
		return r;
	}

	@Test
	public void browseOpensOnTheTappedFrameAndFollowsPagerAndList() throws Exception {
		openExam();
		ImageBrowserEx b = browse("c.png");
		// The list holds all five items in file order, while the counter counts frames only, so
		// c.png is frame 2 of 3 but row 2 of the list.
		assertEquals(Arrays.asList("a.png", "b.avi", "c.png", "d.avi", "e.png"), names(b.getPicsData()));
		assertEquals(Arrays.asList(2), selected(b));
		assertEquals("2/3", indicator(b));

		ViewPager pager = (ViewPager) b.findViewById(R.id.viewpager);
		// Dragging 80% of the width to the left from the right side turns to the next frame,
		// e.png, which is row 4 of the list.
		drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2, -pager.getWidth() * 0.8f);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Arrays.asList(4), selected(b));
		assertEquals("3/3", indicator(b));

		ListView thumbs = ((ImageList) b.getFragmentManager().findFragmentById(R.id.image_list)).getListView();
		thumbs.performItemClick(null, 0, 0);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(Arrays.asList(0), selected(b));
		assertEquals("1/3", indicator(b));
	}

	/** A reused row shows its new item's thumbnail; loads in flight when an item is deleted land on their own items. */
	@Test
	public void listRowsShowTheirOwnThumbnailsAfterReuseAndDeletion() throws Exception {
		openExam();
		ImageBrowserEx b = browse("a.png");
		ListView list = ((ImageList) b.getFragmentManager().findFragmentById(R.id.image_list)).getListView();
		ImageListAdapter adapter = (ImageListAdapter) list.getAdapter();
		// Row 1 is passed in as the view to reuse for position 2, and it must then show item 2's
		// own bitmap instance.
		View row = adapter.getView(2, list.getChildAt(1), list);
		assertSame(((Detail) adapter.getItem(2)).bmpRef.get(),
				((BitmapDrawable) ((ImageView) row.findViewById(R.id.image_thumb)).getDrawable()).getBitmap());

		// Every thumbnail is cleared and asked for again, so the loads are in flight while
		// deleting item 0 shifts the other items down by one.
		for (int i = 0; i < 5; i++) {
			((Detail) adapter.getItem(i)).bmpRef = null;
			adapter.getView(i, null, list);
		}
		adapter.deleteItemAt(0);
		Start.settle();
		for (int i = 0; i < 4; i++) {
			Detail d = (Detail) adapter.getItem(i);
			// here a frame's thumbnail is 100x75, the placeholder of a cine 100x100
			assertEquals(d.getPath(), d.getPath().endsWith(".png"), d.bmpRef.get().getHeight() == 75);
		}
	}

	@Test
	public void pinchZoomsAboutTheFingersAndDragPansInsteadOfPaging() throws Exception {
		openExam();
		ImageBrowserEx b = browse("a.png");
		ViewPager pager = (ViewPager) b.findViewById(R.id.viewpager);
		ImageZoomView page = page(pager);
		RectF fit = drawn(page);
		float x = page.getWidth() * 0.3f, y = page.getHeight() / 2;
		// The fingers start 20 px apart and move to 100 px apart about the same midpoint x, so the
		// span goes from 10 to 50 and the zoom factor is 50 / 10 = 5.
		pager.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x - 10, y));
		pager.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 10, y, x + 10, y));
		pager.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - 50, y, x + 50, y));
		pager.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 50, y, x + 50, y));
		pager.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x - 50, y));
		RectF zoomed = drawn(page);
		assertEquals(5 * fit.width(), zoomed.width(), 0.01);
		// The image point between the fingers stays between them.
		assertEquals((x - fit.left) / fit.width(), (x - zoomed.left) / zoomed.width(), 1e-4);
		// Zoomed in five times, the image runs past both sides of the page, so it can scroll
		// either way.
		assertTrue(page.canScrollHorizontally(1) && page.canScrollHorizontally(-1));

		// Panning holds the last point until the slop is passed, so the first pan covers the whole
		// way from the down event and the image moves the full 40 px.
		drag(pager, x, y, -40);
		assertEquals(zoomed.left - 40, drawn(page).left, 0.01);
		// A drag three widths long stops the image with its right edge at the page's right edge,
		// and the pager stays on page 0.
		drag(pager, x, y, -3 * page.getWidth());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(page.getWidth(), drawn(page).right, 0.01);
		assertFalse(page.canScrollHorizontally(1));
		// At its right edge the image lets the pager turn the page.
		drag(pager, x, y, -page.getWidth() * 0.8f);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", indicator(b));
	}

	@Test
	public void cinesPlayInTheBrowserOrGoToTheSystemPlayer() throws Exception {
		openExam();
		// A cine opens in the in-app video view, the pager is hidden, and its list row, 3, is
		// selected.
		ImageBrowserEx b = browse("d.avi");
		IjkVideoView video = (IjkVideoView) b.findViewById(R.id.video_view);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.viewpager).getVisibility());
		assertEquals(new File(exam, "d.avi").getPath(), video.getVideoPath());
		assertEquals(Arrays.asList(3), selected(b));

		// Player 2 is the one that the player_system button stores in the settings test.
		app.getSharedPreferences(Setting.SETTING, 0).edit().putInt(Setting.WHICH_PLAYER, 2).commit();
		Intent view = tap("b.avi");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/x-msvideo", view.getType());
		assertEquals(Uri.fromFile(new File(exam, "b.avi")), view.getData());
		// With checkActivities on, an intent that no activity resolves fails to start, so the
		// second tap starts nothing and shows start_player_failed.
		shadowOf(app).checkActivities(true);
		assertEquals(null, tap("b.avi"));
		assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.start_player_failed), R.id.content));
	}

	/** Grid positions, browser list positions, and frame or cine indexes map onto each other. */
	@Test
	public void positionsMapBetweenGridBrowserFramesAndCines() throws Exception {
		openExam();
		ImageBrowserEx b = browse("d.avi");
		ImageSingle single = (ImageSingle) b.getFragmentManager().findFragmentById(R.id.image_pager);
		// A list position maps to a frame index, and each cine takes the index of the frame before
		// it: b gives 0 and d gives 1.
		assertEquals(Arrays.asList(0, 0, 1, 1, 2), Arrays.asList(single.GetActualPos(0), single.GetActualPos(1),
				single.GetActualPos(2), single.GetActualPos(3), single.GetActualPos(4)));
		b.onPageSelected(1);
		assertEquals(Arrays.asList(2), selected(b));
		assertEquals("2/3", indicator(b));
		// Page 3 leaves row 2 selected, as page 1 did.
		b.onPageSelected(3);
		assertEquals(Arrays.asList(2), selected(b));

		// With the system player the browser gets the frames only, and the tapped one's place among them.
		app.getSharedPreferences(Setting.SETTING, 0).edit().putInt(Setting.WHICH_PLAYER, 2).commit();
		b = browse("e.png");
		// With the system player the browser gets the frames only, and e.png is the third of them.
		assertEquals(Arrays.asList("a.png", "c.png", "e.png"), names(b.getPicsData()));
		assertEquals(Arrays.asList(2), selected(b));
		assertEquals("3/3", indicator(b));
	}

	@Test
	public void imageSwitcherStepsBothWaysWithWrapAround() throws Exception {
		List<String> files = new ArrayList<String>();
		// Three images 10, 20 and 30 px wide, whose widths tell which one is shown.
		for (int w = 10; w <= 30; w += 10) {
			File f = new File(tmp.getRoot(), w + ".png");
			ImageIO.write(new BufferedImage(w, 8, BufferedImage.TYPE_INT_RGB), "png", f);
			files.add(f.getPath());
		}
		MyImageSwitcher switcher = new MyImageSwitcher(app);
		switcher.setListNPos(files, 0);
		int[] widths = new int[5];
		// From position 0, -1 wraps to the last image (30), then +1 goes to 10, +1 to 20, 0 stays
		// on 20 and +1 goes to 30.
		int[] steps = { -1, 1, 1, 0, 1 };
		// The image each step fills (Robolectric's ShadowViewAnimator keeps its own displayed child).
		for (int i = 0; i < steps.length; i++)
			widths[i] = ((BitmapDrawable) switcher.setBitmap(steps[i]).getDrawable()).getBitmap().getWidth();
		assertEquals("[30, 10, 20, 20, 30]", Arrays.toString(widths));
		// Position 7 is past the end of the three images, and the image then shown is the first
		// one, 10 px wide.
		switcher.setListNPos(files, 7);
		assertEquals(10, ((BitmapDrawable) switcher.setBitmap(0).getDrawable()).getBitmap().getWidth());
	}
}
