// Stands in for the app's native C++ core: the core's UI message queue. The stand-in reports on the main looper
// directly, so nothing is ever queued here and the pump stops at once.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "mr.ultrasound.ultrasync.main.UiStationHandler")
public class ShadowUiStationHandler {
	@Implementation
	public int processUEFMsg() {
		return 0;
	}
}
