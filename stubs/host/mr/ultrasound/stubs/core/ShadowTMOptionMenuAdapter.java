// Stands in for the app's native C++ core: cancelling a download task.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBaseAdapter;

import mr.ultrasound.ultrasync.taskmanage.TMOptionMenuAdapter;

@Implements(TMOptionMenuAdapter.class)
public class ShadowTMOptionMenuAdapter extends ShadowBaseAdapter {
	/** 0 when a waiting or running task is cancelled, Core.NO_PERMISSION or Core.NO_SUCH_TASK when not. */
	@Implementation
	protected static int cancelExam(int index) {
		return Core.cancel(index);
	}
}
