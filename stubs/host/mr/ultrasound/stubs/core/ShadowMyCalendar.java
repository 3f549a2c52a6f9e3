// Stands in for the app's native C++ core: its date arithmetic.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

import mr.ultrasound.ultrasync.iretrieve.MyCalendar;

@Implements(MyCalendar.class)
public class ShadowMyCalendar extends ShadowTextView {
	/** The Julian Day Number of a Gregorian date, month 1-12. */
	@Implementation
	protected int gregorianToJulian(int year, int month, int day) {
		return Core.julian(year, month, day);
	}
}
