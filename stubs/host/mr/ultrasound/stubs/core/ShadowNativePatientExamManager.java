// Stands in for the app's native C++ core: the consultation tab's calls on the local exam store.
package mr.ultrasound.stubs.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import mr.ultrasound.ruitong.PatientBasicInfo;
import mr.ultrasound.ruitong.exammanager.NativePatientExamManager;

@Implements(NativePatientExamManager.class)
public class ShadowNativePatientExamManager {
	@Implementation
	protected boolean deleteExam(int index) {
		return Core.deleteExam(index);
	}

	@Implementation
	protected boolean deleteExamFile(int index, String fileName) {
		return Core.deleteFile(index, fileName);
	}

	/** The paths of the exam's images; empty for no exam. */
	@Implementation
	protected ArrayList<String> getExamFilesList(int index) {
		ArrayList<String> list = new ArrayList<String>();
		File exam = Core.localExam(index);
		if (exam != null)
			for (File f : Core.images(exam))
				list.add(f.getAbsolutePath());
		return list;
	}

	/**
	 * Local exams whose id or name holds patientInfo and whose time starts with examTime's digits (e.g. "2017-12"
	 * or "20171204"), empty meaning any; then indexAmount of them from startIndex on (0 or less: all the rest).
	 */
	@Implementation
	protected int[] getExamIndexList(String patientInfo, String examTime, int startIndex, int indexAmount) {
		String when = examTime == null ? "" : examTime.replaceAll("\\D", "");
		List<Integer> found = new ArrayList<Integer>();
		for (File exam : Core.exams(Core.basedir())) {
			Map<String, String> p = Core.patient(exam);
			String time = Core.field(p, "time").replaceAll("\\D", "");
			if (time.length() == 0)
				time = exam.getParentFile().getName();
			if ((Core.holds(Core.field(p, "id"), patientInfo) || Core.holds(Core.field(p, "name"), patientInfo))
					&& time.startsWith(when))
				found.add(Core.index(exam));
		}
		int from = Math.min(Math.max(startIndex, 0), found.size());
		int to = indexAmount <= 0 ? found.size() : Math.min(found.size(), from + indexAmount);
		return Core.ints(found.subList(from, to));
	}

	@Implementation
	protected PatientBasicInfo getPatientInfo(int index) {
		File exam = Core.exam(index);
		if (exam == null)
			return null;
		return Core.basicInfo(ReflectionHelpers.callConstructor(PatientBasicInfo.class), exam);
	}
}
