/*
 * Drives the Local tab for the tests as a person would. Storage and data paths are fixed at
 * construction, and boot() starts the app through Start.boot. The fragment, list and grid are
 * found through the current activity of the Groups' LocalActivityManager. Each action ends with
 * Start.settle, and until repeats a check, settling between tries, up to 100 times. names, row and
 * open build on until to wait for rows and thumbnails to load.
 */
package mr.ultrasound.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mr.ultrasound.stubs.Start;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.Detail;
import mr.ultrasound.ultrasync.main.DetailFragment;
import mr.ultrasound.ultrasync.main.Groups;
import mr.ultrasound.ultrasync.main.IStation;
import mr.ultrasound.ultrasync.main.PatientFragment;

/** Drives the Local tab as a person would: buttons, list taps and long presses, the dialogs. */
class LocalUi {
	/**
	 * The fake sdcard under the temporary root.
	 */
	final File storage;
	/**
	 * Where the tests write exam folders: MedSight/data on the fake sdcard.
	 */
	final File data;
	Groups groups;

	LocalUi(File tmp) {
		storage = new File(tmp, "sdcard");
		data = new File(storage, "MedSight/data");
	}

	LocalUi boot() {
		// The stations folder sits beside the sdcard, under the same temporary root.
		groups = Start.boot(storage, new File(storage.getParentFile(), "stations"));
		return this;
	}

	IStation station() {
		// The Local tab's station is the current activity of the Groups' activity manager.
		return (IStation) groups.getLocalActivityManager().getCurrentActivity();
	}

	PatientFragment patients() {
		return (PatientFragment) station().getFragmentManager().findFragmentById(R.id.patient_list);
	}

	DetailFragment details() {
		return (DetailFragment) station().getFragmentManager().findFragmentById(R.id.detail_list);
	}

	ListView list() {
		return patients().getListView();
	}

	GridView grid() {
		return (GridView) station().findViewById(R.id.detailGrid);
	}

	void press(int button) {
		groups.findViewById(button).performClick();
		Start.settle();
	}

	/** Names of the rows shown, once every row has its info; waits for the loads. */
	List<String> names() {
		// Rebuilt on each try, so a failed pass leaves no stale names.
		final List<String> names = new ArrayList<String>();
		until(new Callable<Boolean>() {
			public Boolean call() {
				names.clear();
				ListView l = list();
				for (int i = 0; i < l.getChildCount(); i++) {
					View row = l.getChildAt(i);
					// A row whose shell is hidden has not loaded its info yet.
					if (row.findViewById(R.id.patient_shell).getVisibility() != View.VISIBLE)
						return false;
					names.add(text(row, R.id.exam_name));
				}
				// Holds only when every adapter item has a child on screen; a list longer than the
				// screen never passes.
				return names.size() == l.getAdapter().getCount();
			}
		});
		return names;
	}

	int row(String name) {
		List<String> names = names();
		// -1 plus the first visible position when the name is not shown.
		return list().getFirstVisiblePosition() + names.indexOf(name);
	}

	void tap(AbsListView l, int pos) {
		// Children are counted from the first visible row, adapter positions from the top.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		Start.settle();
	}

	void longPress(AbsListView l, int pos) {
		AdapterView.OnItemLongClickListener listener = l.getOnItemLongClickListener();
		// Calls the listener directly, so no long-press timing is involved.
		listener.onItemLongClick(l, l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		Start.settle();
	}

	/** Opens an exam and waits until every cell of its grid shows its thumbnail. */
	void open(String name) {
		tap(list(), row(name));
		until(new Callable<Boolean>() {
			public Boolean call() {
				GridView g = grid();
				// No adapter, no items or cells not laid out yet; an exam with no images never
				// passes this check.
				if (g.getAdapter() == null || g.getAdapter().getCount() == 0 || g.getChildCount() < g.getAdapter().getCount())
					return false;
				for (int i = 0; i < g.getAdapter().getCount(); i++) {
					Detail d = (Detail) g.getAdapter().getItem(i);
					if (d.bmpRef == null || d.bmpRef.get() == null)
						return false;
				}
				return true;
			}
		});
	}

	PopupWindow find(String name, String from, String to) {
		press(R.id.tab2_info_find);
		// The Find popup just opened by the press.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup.getContentView();
		((TextView) v.findViewById(R.id.patname)).setText(name);
		((TextView) v.findViewById(R.id.fromdate)).setText(from);
		((TextView) v.findViewById(R.id.todate)).setText(to);
		v.findViewById(R.id.query).performClick();
		Start.settle();
		return popup;
	}

	/** Answers the latest MyDialog: OK or Cancel; returns its title. */
	String answer(boolean ok) {
		Dialog d = ShadowDialog.getLatestDialog();
		String title = text(d.getWindow().getDecorView(), R.id.mydialog_title);
		// Clicks the dialog's own OK or Cancel view, then settles so the answer takes effect.
		d.findViewById(ok ? R.id.mydialog_ok : R.id.mydialog_cancel).performClick();
		Start.settle();
		return title;
	}

	/** Forgets the activities started so far, so the next one asked for is the next one started. */
	static void drain() {
		// Reads started activities until none are left.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** A 400x300 photo: a light disc on a dark ground. */
	static void picture(File f, String format) throws Exception {
		BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				picture.setRGB(x, y, (x - 200) * (x - 200) + (y - 150) * (y - 150) < 10000 ? 0xeeeeee : 0x202040);
		ImageIO.write(picture, format, f);
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast was shown; otherwise the text of the content view in the toast's
		// custom layout.
		return t == null ? null : text(t.getView(), R.id.content);
	}

	String s(int id) {
		return groups.getString(id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void until(Callable<Boolean> done) {
		try {
			for (int i = 0; !done.call(); i++) {
				// Settles up to 100 times; a check still false after that fails the test.
				if (i == 100)
					throw new AssertionError("the app did not get there");
				Start.settle();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
