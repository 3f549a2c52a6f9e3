// Stands in for the app's native C++ core: the exam of a download task, as a BriefInfo.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBaseAdapter;

import mr.ultrasound.ultrasync.iretrieve.BriefInfo;
import mr.ultrasound.ultrasync.taskmanage.TaskManageListAdapter;

@Implements(TaskManageListAdapter.class)
public class ShadowTaskManageListAdapter extends ShadowBaseAdapter {
	@Implementation
	protected BriefInfo getBriefInfo(long pThis, int index) {
		return ShadowLoadBriefInfo.briefInfo(Core.exam(index));
	}
}
