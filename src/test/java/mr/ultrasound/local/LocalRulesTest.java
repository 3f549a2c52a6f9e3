/*
 * Robolectric tests of the rules the Local tab keeps, driven through LocalUi where the UI is
 * involved. They cover Find's date checks and date bounds, marking and unmarking rows and grid
 * cells, and the checks made before photo processing. They also cover the highest-first order of
 * ComparatorValues, and how IniEditor reads and rewrites an ini file. Each UI test builds its own
 * LocalUi over a fresh temporary folder and boots after writing its exams.
 */
package mr.ultrasound.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mr.ultrasound.Exams;
import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.ComparatorValues;
import mr.ultrasound.ultrasync.tool.IniEditor;

/** The rules the Local tab's jobs rest on: dates of Find, marking, the photo's preconditions, order, the ini. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findRefusesReversedAndFutureDatesAndIgnoresAMalformedOne() {
		LocalUi ui = new LocalUi(tmp.getRoot());
		Exams.exam(ui.data, "20240105", "P1", "Alice", "2024-01-05 10:00:00");
		Exams.exam(ui.data, "20240210", "P2", "Bob", "2024-02-10 11:00:00");
		ui.boot();
		Time t = new Time();
		t.setToNow();
		// normalize carries a day past the month's end into the next month and year.
		t.monthDay += 1;
		t.normalize(false);
		String tomorrow = t.format("%Y%m%d");

		// A start after the end is refused with date_rev; the popup stays open.
		PopupWindow popup = ui.find("", "20240210", "20240101");
		assertEquals(ui.s(R.string.date_rev), LocalUi.toast());
		assertTrue(popup.isShowing());
		popup.dismiss();
		// An end after today is refused with date_pass.
		popup = ui.find("", "20240101", tomorrow);
		assertEquals(ui.s(R.string.date_pass), LocalUi.toast());
		assertTrue(popup.isShowing());
		popup.dismiss();
		// The refused queries left the list unchanged.
		assertEquals(Arrays.asList("Bob", "Alice"), ui.names());

		// only a start date: a lower bound
		assertFalse(ui.find("", "20240201", "").isShowing());
		assertEquals(Arrays.asList("Bob"), ui.names());
		// a malformed date is told and counts as not given
		ui.find("", "2024013", "20240131");
		assertEquals(ui.s(R.string.date_err), LocalUi.toast());
		assertEquals(Arrays.asList("Alice"), ui.names());
	}

	@Test
	public void markingTogglesAndTheLastUnmarkOrALongPressLeavesMarkingMode() {
		LocalUi ui = new LocalUi(tmp.getRoot());
		// Alice has two pngs and a video in her grid; Bob has no files.
		Exams.exam(ui.data, "20240102", "P1", "Alice", "2024-01-02 10:00:00", "a.png", "b.png", "c.avi");
		Exams.exam(ui.data, "20240101", "P2", "Bob", "2024-01-01 10:00:00");
		ui.boot();
		ui.names();
		View delete = ui.groups.findViewById(R.id.tab2_info_delete);

		// A long press on Bob starts marking with him; the taps then mark Alice and unmark Bob.
		ui.longPress(ui.list(), 1);
		assertTrue(checked(ui.list().getChildAt(1), R.id.deleted_pos) && delete.isEnabled());
		ui.tap(ui.list(), 0);
		ui.tap(ui.list(), 1);
		assertTrue(checked(ui.list().getChildAt(0), R.id.deleted_pos) && delete.isEnabled());
		// Unmarking the last row leaves marking mode and hides the checkbox. The tap does not open
		// the details.
		ui.tap(ui.list(), 0);
		assertEquals(View.GONE, ui.list().getChildAt(0).findViewById(R.id.cb_shell).getVisibility());
		assertFalse(delete.isEnabled());
		assertTrue(ui.patients().isVisible());
		// A long press enters marking mode and a second one leaves it, so delete stays disabled.
		ui.longPress(ui.list(), 0);
		ui.longPress(ui.list(), 0);
		assertFalse(delete.isEnabled());

		// the grid: only one marked frame goes to photo processing
		ui.open("Alice");
		// Two marked cells are refused by the proc button.
		ui.longPress(ui.grid(), 0);
		ui.tap(ui.grid(), 1);
		ui.press(R.id.tab2_info_proc);
		assertEquals(ui.s(R.string.should_be_selected_one), LocalUi.toast());
		ui.tap(ui.grid(), 0);
		ui.tap(ui.grid(), 1);
		assertEquals(View.GONE, ui.grid().getChildAt(0).findViewById(R.id.dcb_shell).getVisibility());
		// Position 2 is c.avi, a video, which the proc button refuses; drain first, so the null
		// below shows that nothing was started.
		ui.longPress(ui.grid(), 2);
		LocalUi.drain();
		ui.press(R.id.tab2_info_proc);
		assertEquals(ui.s(R.string.should_be_png_format), LocalUi.toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void markedPositionsAreTakenHighestFirst() {
		List<Integer> marked = new ArrayList<Integer>(Arrays.asList(0, 3, 1));
		List<String> items = new ArrayList<String>(Arrays.asList("a", "b", "c", "d", "e"));
		// Sorted highest first, 3, 1, 0. Removing d at 3, then b at 1, then a at 0 never shifts a
		// position still to come, leaving c and e.
		Collections.sort(marked, new ComparatorValues());
		for (int pos : marked)
			items.remove(pos);
		assertEquals(Arrays.asList("c", "e"), items);
	}

	@Test
	public void iniEditorChangesOnlyWhatItSetsAndKeepsEveryOtherLine() throws Exception {
		File f = tmp.newFile("envconfig.ini");
		// Comment lines with ; and #, a blank line, and spaces around = on some lines.
		String text = "; MedSight core\n[MACROS]\nBasedir = \n# temp folder\nBaseTempDir=/old\n\n[DB]\nBasedir=/db\nMode = 2\n";
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// With true, lookups match case exactly, so basedir below finds nothing; the editor built
		// with false matches macros and BASEDIR.
		IniEditor ini = new IniEditor(true);
		ini.load(f.getPath());

		// An empty value comes back as "", not null.
		assertEquals("", ini.get("MACROS", "Basedir"));
		assertEquals("2", ini.get("DB", "Mode"));
		assertNull(ini.get("MACROS", "Mode"));
		assertNull(ini.get("NONE", "Basedir"));
		assertNull(ini.get("MACROS", "basedir"));
		ini.set("MACROS", "Basedir", "/sd/MedSight/data");
		ini.set("MACROS", "BaseTempDir", "/sd/tmp");
		// A new key goes after the last line of its section; a new section goes at the end after a
		// blank line.
		ini.set("MACROS", "Garbage", "/sd/MedSight");
		ini.set("USER", "Name", "probe");
		ini.save(f.getPath());

		// Existing keys keep their own spacing and comments stay as they were.
		assertEquals("; MedSight core\n[MACROS]\nBasedir = /sd/MedSight/data\n# temp folder\nBaseTempDir=/sd/tmp\nGarbage=/sd/MedSight\n\n"
				+ "[DB]\nBasedir=/db\nMode = 2\n\n[USER]\nName=probe\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		IniEditor other = new IniEditor(false);
		other.load(f.getPath());
		assertEquals("/sd/MedSight/data", other.get("macros", "BASEDIR"));
	}

	private static boolean checked(View row, int id) {
		return ((CheckBox) row.findViewById(id)).isChecked();
	}
}
