// Stands in for the app's native C++ core: the local exams under Basedir/PATIENTDATA.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ultrasync.main.PatientFragment;

@Implements(PatientFragment.class)
public class ShadowPatientFragment {
	/** Removes the exam's folder. */
	@Implementation
	protected boolean nativeDeletePatient(int index) {
		return Core.deleteExam(index);
	}

	/** id and name match as parts; from/to are Julian day numbers of the exam day, 0 for no bound. */
	@Implementation
	protected int[] getExamIndexLst(String id, String name, int from, int to) {
		return Core.examIndexes(Core.basedir(), id, name, from, to);
	}
}
