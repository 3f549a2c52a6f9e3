// Stands in for the app's native C++ core: Groups' natives attach and detach the UI; the core keeps its state.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

import mr.ultrasound.ultrasync.main.Groups;

@Implements(Groups.class)
public class ShadowGroups extends ShadowActivityGroup {
	@Implementation
	protected boolean initSoftwareEnv2() {
		return true;
	}

	@Implementation
	protected void releaseInstances2() {
	}
}
