// Stands in for the app's native C++ core: its download queue, fed by RetrieveService.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import mr.ultrasound.ultrasync.iretrieve.RetrieveService;

@Implements(RetrieveService.class)
public class ShadowRetrieveService extends ShadowService {
	@Implementation
	protected boolean downloadExam(int index) {
		return Core.download(index);
	}

	@Implementation
	protected static boolean terminateTask(int index) {
		return Core.terminate(index);
	}
}
