// Stands in for the app's native C++ core: one exam of the connected station, as a BriefInfo.
package mr.ultrasound.stubs.core;

import java.io.File;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ultrasync.iretrieve.BriefInfo;
import mr.ultrasound.ultrasync.iretrieve.LoadBriefInfo;

@Implements(LoadBriefInfo.class)
public class ShadowLoadBriefInfo {
	@Implementation
	protected BriefInfo getBriefInfo(int index) {
		return briefInfo(Core.remoteExam(index));
	}

	/** The exam's fields, or null for no exam. */
	static BriefInfo briefInfo(File exam) {
		if (exam == null)
			return null;
		Map<String, String> p = Core.patient(exam);
		BriefInfo info = new BriefInfo();
		info.exam_patid = Core.field(p, "id");
		info.exam_name = Core.field(p, "name");
		info.exam_sex = Core.field(p, "sex");
		info.exam_birthday = Core.field(p, "birthday");
		info.exam_time = Core.field(p, "time");
		info.exam_description = Core.field(p, "description");
		return info;
	}
}
