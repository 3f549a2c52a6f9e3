/*
 * Holds one exam's six text fields, which DetailFragment copies into its labels; clear resets them
 * all to null.
 */
package mr.ultrasound.ultrasync.main;

class BasicInfo {

	String exam_patid = null, exam_name = null, exam_type = null, exam_sex = null, exam_age = null, exam_time = null;
	
	public void clear() {
		exam_patid = exam_name = exam_type = exam_time =
		exam_sex = exam_age = null;
	}
}
