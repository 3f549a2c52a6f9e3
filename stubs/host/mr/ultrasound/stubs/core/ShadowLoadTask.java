// Stands in for the app's native C++ core: one exam's fields, as the app's package-private BasicInfo.
package mr.ultrasound.stubs.core;

import java.io.File;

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
		return Core.basicInfo(ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"mr.ultrasound.ultrasync.main.BasicInfo")), exam);
	}
}
