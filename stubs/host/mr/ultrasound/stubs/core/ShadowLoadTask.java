// Stands in for the app's native C++ core: one exam's fields, as the app's package-private BasicInfo.
package mr.ultrasound.stubs.core;

import java.io.File;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import mr.ultrasound.ultrasync.main.LoadTask;

@Implements(LoadTask.class)
public class ShadowLoadTask {
	/** A BasicInfo, or null for no exam. */
	@Implementation
	protected Object getPatientInfo(int index) {
		File exam = Core.exam(index);
		if (exam == null)
			return null;
		Map<String, String> p = Core.patient(exam);
		Object info = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"mr.ultrasound.ultrasync.main.BasicInfo"));
		ReflectionHelpers.setField(info, "exam_patid", Core.field(p, "id"));
		ReflectionHelpers.setField(info, "exam_name", Core.field(p, "name"));
		ReflectionHelpers.setField(info, "exam_type", Core.field(p, "type"));
		ReflectionHelpers.setField(info, "exam_sex", Core.field(p, "sex"));
		ReflectionHelpers.setField(info, "exam_age", Core.field(p, "age"));
		ReflectionHelpers.setField(info, "exam_time", Core.field(p, "time"));
		return info;
	}
}
