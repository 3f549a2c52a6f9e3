// Stands in for the app's native C++ core: its self test, which does nothing here.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ultrasync.main.UnitTest;

@Implements(UnitTest.class)
public class ShadowUnitTest {
	@Implementation
	protected static void process() {
	}
}
