// Stands in for the app's native C++ core: the connected station's exams.
package mr.ultrasound.stubs.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mr.ultrasound.ultrasync.iretrieve.BriefPatientList;

@Implements(BriefPatientList.class)
public class ShadowBriefPatientList {
	/** Series indexes of the connected station's exams, filtered as the local ones; empty without a station. */
	@Implementation
	protected int[] getExamIndexLst(String id, String name, int from, int to) {
		Core.Station s = Core.live();
		if (s == null || !Core.remotePermitted())
			return new int[0];
		return Core.examIndexes(s.dir, id, name, from, to);
	}
}
